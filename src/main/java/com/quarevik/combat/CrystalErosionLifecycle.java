/*
 * Holds server-side Forge event handlers that keep crystal erosion and the scorpion grab
 * consistent. When a living entity joins or a player logs in, the erosion speed modifier is
 * restored from stored state. Dismounts from an active scorpion grab are blocked, except during a
 * dimension change or when the grab can no longer hold, and the grab is released when the rider
 * logs out. Each server tick decays erosion and syncs the mirror, and each player tick advances
 * shield crystal inventory handling. Client-side events are ignored throughout.
 */
package com.quarevik.combat;

import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.forge.attachment.ForgeAttachments;
import com.quarevik.forge.event.EntityTickEvent;
import com.quarevik.registry.ModAttachments;
import com.quarevik.registry.ModEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "bestiary_unbound")
public final class CrystalErosionLifecycle {
    private CrystalErosionLifecycle() {}

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only living entities have the movement-speed attribute that restore works on.
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof LivingEntity living) restore(living);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!event.getEntity().level().isClientSide()) restore(event.getEntity());
    }

    @SubscribeEvent
    public static void onGrabMount(EntityMountEvent event) {
        // Mounting passes through untouched; only dismounting is ever cancelled or turned into a
        // release.
        if (event.getLevel().isClientSide() || !event.isDismounting()) return;
        Entity vehicle = event.getEntityBeingMounted();
        Entity rider = event.getEntityMounting();
        // Acts only when the vehicle is a crystal scorpion and the rider is its active grab rider,
        // so ordinary riding of the scorpion is left alone.
        if (!(vehicle instanceof CrystalScorpionEntity boss) || !boss.getGrabAttachment().isActiveRider(rider)) return;
        // A player changing dimension releases the grab and the dismount proceeds. Otherwise the
        // dismount is cancelled only while both are alive, not removed and in the same level, so a
        // dead or separated rider can still get off.
        if (rider instanceof ServerPlayer player && player.isChangingDimension()) boss.releaseGrabForDimensionChange();
        else if (rider.isAlive() && !rider.isRemoved() && boss.isAlive() && !boss.isRemoved()
                && rider.level() == boss.level()) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Releases the grab on logout only if the leaving player is still the scorpion's active
        // grab rider.
        if (!event.getEntity().level().isClientSide()
                && event.getEntity().getVehicle() instanceof CrystalScorpionEntity boss
                && boss.getGrabAttachment().isActiveRider(event.getEntity())) boss.releaseGrabForCancel();
    }

    @SubscribeEvent
    public static void onLivingTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide()) return;
        // Entities without erosion data are skipped before getData is called.
        if (!ForgeAttachments.hasData(living, ModAttachments.CRYSTAL_EROSION.get())) return;
        CrystalErosionState state = ForgeAttachments.getData(living, ModAttachments.CRYSTAL_EROSION.get());
        // With stacks, decay runs and the mirror is synced. At zero stacks, sync runs only while
        // the erosion effect is still on the entity, so entities with neither do no work each
        // tick.
        if (state.stacks() > 0) {
            state = CrystalErosionService.tickDecay(living, ModAttachments.CRYSTAL_EROSION.get(), living.level().getGameTime());
            ErosionMirror.sync(living, state, living.level().getGameTime());
        } else if (living.hasEffect(ModEffects.CRYSTAL_EROSION.getHolder())) {
            ErosionMirror.sync(living, state, living.level().getGameTime());
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent.Post event) {
        if (!event.player.level().isClientSide()) ShieldCrystalService.tickInventory(event.player, event.player.level().getGameTime());
    }

    private static void restore(LivingEntity entity) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        boolean hasState = ForgeAttachments.hasData(entity, ModAttachments.CRYSTAL_EROSION.get());
        // Restore also runs when the modifier is present without state, so a leftover modifier
        // gets removed or reapplied from whatever state is read.
        boolean hasStaleModifier = speed != null && speed.hasModifier(CrystalErosionService.SPEED_MODIFIER_ID);
        if (hasState || hasStaleModifier) {
            CrystalErosionService.restoreModifier(entity, ModAttachments.CRYSTAL_EROSION.get());
        }
    }
}
