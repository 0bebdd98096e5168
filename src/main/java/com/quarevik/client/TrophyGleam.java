/*
 * Spawns ambient particles around dropped trophy items near the camera on each client tick. The
 * tick handler walks the entities being rendered and keeps visible item entities within 20 blocks
 * of the camera. It passes each one to gleam with a per-drop clock. gleam picks a particle recipe
 * by item and fires it only on ticks where the clock hits that item's period, using mote for
 * drifting specks and VfxBursts.glints for sparkles. Nothing runs while no level is loaded or the
 * game is paused.
 */
package com.quarevik.client;

import com.quarevik.client.vfx.VfxBursts;
import com.quarevik.item.DunereaverHunterGear;
import com.quarevik.registry.ModItems;
import com.quarevik.registry.ModParticles;
import com.quarevik.vfx.VfxParticleOptions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side ambient particles around dropped trophy items near the camera. */
@Mod.EventBusSubscriber(modid = "bestiary_unbound", value = Dist.CLIENT)
public final class TrophyGleam {

    /**
     * The radius is squared so it compares directly with distanceToSqr without a square root.
     */
    private static final double RANGE_SQR = 20.0 * 20.0;
    private static final int FROST_MOTE = 0xA9DFFF;

    private TrophyGleam() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        long now = mc.level.getGameTime();
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof ItemEntity drop
                    && !drop.isInvisible()
                    && drop.distanceToSqr(camera) < RANGE_SQR) {
                // Adding the id times 7 staggers drops of the same trophy so they do not all emit
                // on the same tick.
                gleam(mc.level, drop, now + drop.getId() * 7L);
            }
        }
    }

    private static void gleam(ClientLevel level, ItemEntity drop, long clock) {
        Item trophy = drop.getItem().getItem();
        // Particles centre on a point that bobs between 0.18 and 0.38 blocks above the drop,
        // driven by the drop's age and bob offset.
        Vec3 at = drop.position().add(0, 0.28 + 0.1 * Math.sin((drop.getAge() + drop.bobOffs * 20) / 10.0), 0);
        RandomSource random = level.random;
        if (trophy == ModItems.CRYSTALLINE_HEART.get()) {
            // A mote appears every 5 ticks, and every third one (clock a multiple of 15) takes the
            // other colour, e.g. clock 10 gives 0x7FF3FF and clock 15 gives 0xB07CFF.
            if (clock % 5 == 0) mote(level, at, clock % 15 == 0 ? 0xB07CFF : 0x7FF3FF, 0.8f, 0.016);
            if (clock % 17 == 0) VfxBursts.glints(level, at, 1, 0.35, 0xE8FFFF, 0.55f);
        } else if (trophy == ModItems.LITHACULEUS_CARAPACE.get() || trophy == ModItems.LITHACULEUS_TAIL_STINGER.get()) {
            if (clock % 31 == 0) VfxBursts.glints(level, at, 1, 0.4, 0xD8FAFF, 0.45f);
        } else if (trophy == DunereaverHunterGear.ALPHA_CORE.get()) {
            if (clock % 6 == 0) {
                // The ember starts within 0.1 blocks horizontally of the point and rises at 0.012
                // to 0.022 per tick, with a sideways drift of at most 0.003.
                level.addParticle(new VfxParticleOptions(ModParticles.VFX_EMBER.get(), 0xFFE08A, 0.9f),
                        at.x + (random.nextDouble() - 0.5) * 0.2, at.y, at.z + (random.nextDouble() - 0.5) * 0.2,
                        (random.nextDouble() - 0.5) * 0.006, 0.012 + random.nextDouble() * 0.01, (random.nextDouble() - 0.5) * 0.006);
            }
        } else if (trophy == ModItems.RESONANCE_BONE.get()) {
            if (clock % 19 == 0) mote(level, at, 0xFFB347, 0.6f, 0.01);
        } else if (trophy == ModItems.VAELRIME_FROST_CORE.get()) {
            if (clock % 7 == 0) mote(level, at, FROST_MOTE, 0.7f, -0.006);
            if (clock % 23 == 0) VfxBursts.glints(level, at, 1, 0.3, 0xE8F6FF, 0.5f);
        } else if (trophy == ModItems.VAELRIME_SCALE.get()) {
            if (clock % 37 == 0) VfxBursts.glints(level, at, 1, 0.35, 0xCFE6FF, 0.4f);
        }
    }

    /**
     * Places a mote at a random angle 0.08 to 0.22 blocks out from the point and 0.05 below it,
     * drifting outward at 0.004. Its vertical speed is riseSpeedScale times 0.7 to 1.3, so the
     * frost core's -0.006 gives a sinking speed of -0.0042 to -0.0078.
     */
    private static void mote(ClientLevel level, Vec3 at, int colour, float scale, double riseSpeedScale) {
        RandomSource random = level.random;
        double angle = random.nextDouble() * Math.PI * 2.0;
        double reach = 0.08 + random.nextDouble() * 0.14;
        level.addParticle(new VfxParticleOptions(ModParticles.VFX_MOTE.get(), colour, scale),
                at.x + Math.cos(angle) * reach, at.y - 0.05, at.z + Math.sin(angle) * reach,
                Math.cos(angle) * 0.004, riseSpeedScale * (0.7 + random.nextDouble() * 0.6), Math.sin(angle) * 0.004);
    }
}
