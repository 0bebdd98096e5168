/*
 * Client-side handling for a shield item: while it is raised, attack clicks become bash requests
 * to the server, and each bash start is stamped per player so the first-person hand pose can play
 * a short thrust. A per-tick watcher catches the moment the held shield turns ready, plays a
 * sound, spawns sparkles and stamps a flare time that the glow value adds onto its pulse. FX
 * payloads from the server spawn one of three particle sets and also restart the thrust for the
 * bashing player. BASHED is written by the key hook and the FX handler and read by the thrust
 * curve, while wasReady and readyFlash link the ready watcher to the glow.
 */
package com.quarevik.client.gear;

import com.quarevik.client.frost.FrostFx;
import com.quarevik.client.frost.FrostHaze;
import com.quarevik.client.frost.FrostSheet;
import com.quarevik.forge.network.Packets;
import com.quarevik.item.VaelrimeShieldItem;
import com.quarevik.network.RimewallBashPayload;
import com.quarevik.network.VaelrimeGearFxPayload;
import com.quarevik.registry.VaelrimeGearSounds;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

/**
 * Client half of the Rimewall: the bash input and lunge pose, the bash FX and the ready flare.
 */
public final class RimewallClient {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private RimewallClient() {}

    /**
     * Bashes whose thrust we animate, by game time. Keyed weakly so unloaded players drop out on
     * their own.
     */
    private static final Map<Player, Double> BASHED = new WeakHashMap<>();

    /**
     * Starts true so that holding an already-ready shield on the first tick does not count as
     * becoming ready.
     */
    private static boolean wasReady = true;
    /**
     * Far enough in the past that the flare term max(0, 1 - (now + 100) / 14) is zero for any
     * non-negative game time.
     */
    private static double readyFlash = -100.0;
    /** Length of the thrust animation in ticks. */
    private static final int THRUST = 7;

    /**
     * Restores every static field to its starting value, so no thrust pose, pending edge or flare
     * carries over.
     */
    public static void clear() {
        BASHED.clear();
        wasReady = true;
        readyFlash = -100.0;
    }

    // ---------------------------------------------------------------- the bash

    /**
     * Runs on the pre tick, before the attack key is handled: while the shield is raised, every
     * queued attack click is consumed and turned into a bash.
     */
    public static void beforeKeys(TickEvent.ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Nothing happens without a player and level, or while a screen has focus.
        if (player == null || mc.screen != null || mc.level == null) return;
        // Only an actively used shield of this item class turns clicks into bashes.
        if (!player.isUsingItem() || !(player.getUseItem().getItem() instanceof VaelrimeShieldItem)) return;
        // The loop drains every queued click so the normal attack handling later in the tick finds
        // none; several clicks in one tick still make a single bash.
        boolean rising = false;
        while (mc.options.keyAttack.consumeClick()) rising = true;
        if (!rising) return;
        // The start time is recorded locally right after sending, so the pose starts at once; a
        // later FX arrival for this player overwrites it with its own arrival time.
        Packets.sendToServer(RimewallBashPayload.INSTANCE);
        BASHED.put(player, (double) mc.level.getGameTime());
    }

    /** The thrust envelope of the bash: sharp out and soft home. */
    static float thrust(Player player, float partial) {
        Double started = BASHED.get(player);
        ClientLevel level = Minecraft.getInstance().level;
        if (started == null || level == null) return 0f;
        // Normalises elapsed time, partial tick included, to 0..1 over THRUST ticks. For example,
        // 1.05 ticks after the start gives t = 0.15 and sin(pi/4) ≈ 0.71, and 4.55 ticks gives t =
        // 0.65 and cos(pi/4) ≈ 0.71.
        double t = (level.getGameTime() + (double) partial - started) / THRUST;
        // Outside the window the curve is zero; the map entry is simply left in place until
        // replaced or until the player is collected.
        if (t < 0 || t > 1) return 0f;
        return (float) (t < 0.3 ? Math.sin(t / 0.3 * Math.PI / 2) : Math.cos((t - 0.3) / 0.7 * Math.PI / 2));
    }

    public static boolean handTransform(PoseStack pose, LocalPlayer player, HumanoidArm arm,
                                        ItemStack stack, float partial, float equip, float swing) {
        // The identity check on the stack means only the exact stack being used is posed;
        // returning false leaves the normal hand rendering in place.
        if (!player.isUsingItem() || player.getUseItem() != stack || player.getUseItemRemainingTicks() <= 0) {
            return false;
        }
        // Mirrors the horizontal offsets, so a left arm sits at the same distance on the other
        // side.
        float side = arm == HumanoidArm.RIGHT ? 1f : -1f;
        // raised: planted forward in front of the body
        pose.translate(side * 0.56f, -0.52f + equip * -0.6f, -0.72f);
        float thrust = thrust(player, partial);
        if (thrust > 0) {
            // At full thrust the shield moves 0.32 forward, 0.14 down and 0.06 toward the centre,
            // and tips 14 degrees.
            pose.translate(-side * 0.06f * thrust, -0.14f * thrust, -0.32f * thrust);
            pose.mulPose(Axis.XP.rotationDegrees(-14f * thrust));
        }
        return true;
    }

    /**
     * Glow strength of the shield: a slow pulse while ready, dim while cooling down, plus a flare
     * right after it becomes ready.
     */
    public static float glow(ItemStack stack, float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no stack or level the glow falls back to full strength 1.
        if (stack == null || level == null) return 1f;
        double now = level.getGameTime() + (double) partial;
        // Readiness is tested on whole game time, while the pulse uses the partial-tick time so it
        // animates smoothly between ticks.
        boolean ready = VaelrimeShieldItem.ready(stack, level.getGameTime());
        // Ready breathing swings between 0.70 and 1.00; while cooling it stays flat at 0.22.
        float breathing = ready ? 0.85f + 0.15f * (float) Math.sin(now * 0.08) : 0.22f;
        // the moment of readiness flares hot and dies back (~14 ticks).
        float flare = (float) Math.max(0, 1 - (now - readyFlash) / 14.0) * 0.6f;
        return breathing + (ready ? flare : 0f);
    }

    // ---------------------------------------------------------------- ready flare

    public static void tick(TickEvent.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Skipping while paused keeps game time and the ready edge from being processed out of
        // step.
        if (player == null || mc.level == null || mc.isPaused()) return;
        long gameTime = mc.level.getGameTime();

        ItemStack shield = ItemStack.EMPTY;
        // Main hand is checked before off hand, so the main-hand shield wins when both hold one.
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).getItem() instanceof VaelrimeShieldItem) {
                shield = player.getItemInHand(hand);
                break;
            }
        }
        if (shield.isEmpty()) {
            // With no shield held the state resets to ready, so drawing a shield that is already
            // ready never flares.
            wasReady = true;
            return;
        }
        boolean ready = VaelrimeShieldItem.ready(shield, gameTime);
        // Only the tick on which the shield turns ready fires the flare.
        if (ready && !wasReady) {
            readyFlash = gameTime;
            mc.level.playLocalSound(player.getX(), player.getY() + 1, player.getZ(),
                    VaelrimeGearSounds.READY.get(), SoundSource.PLAYERS, 0.8f, 1.0f, false);
            // Partial 0 places the sparkles at the current body yaw.
            Vec3 at = shieldPoint(player, 0);
            RandomSource random = FrostFx.random();
            for (int i = 0; i < FrostFx.count(9); i++) {
                FrostFx.glow(at.add(random.nextGaussian() * 0.3, random.nextGaussian() * 0.35,
                                random.nextGaussian() * 0.3))
                        .crystal()
                        .vel(random.nextGaussian() * 0.01, 0.02 + random.nextDouble() * 0.02,
                                random.nextGaussian() * 0.01)
                        .size(0.12f + random.nextFloat() * 0.1f)
                        .life(14 + random.nextInt(10))
                        .tint(random.nextBoolean() ? 15661050 : 8382207)
                        .alpha(0.9f)
                        .twinkle(0.6f);
            }
        }
        // Remembered so the next tick can detect the not-ready to ready edge.
        wasReady = ready;
    }

    /** World position of the shield in front of the bearer's body. */
    static Vec3 shieldPoint(LivingEntity player, float partial) {
        float yaw = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
        double rad = Math.toRadians(yaw);
        // For yaw 0 the forward vector is (0, 0, 1) and right is (-1, 0, 0).
        Vec3 forward = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
        Vec3 right = new Vec3(-Math.cos(rad), 0, -Math.sin(rad));
        // off hand of a right-hander or main hand of a left-hander: the shield is on the left
        boolean leftArm = player.getUsedItemHand() == InteractionHand.OFF_HAND
                ^ player.getMainArm() == HumanoidArm.LEFT;
        // A negative offset along the right vector puts the shield on the bearer's left.
        double side = leftArm ? -0.3 : 0.3;
        // Chest height 1.05 above the feet, 0.55 forward and 0.3 to the side.
        return player.getPosition(partial).add(0, 1.05, 0)
                .add(forward.scale(0.55)).add(right.scale(side));
    }

    // ---------------------------------------------------------------- FX arrivals

    static void bash(VaelrimeGearFxPayload p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // a bash by any player also drives that player's thrust pose
        if (level.getEntity(p.entity()) instanceof Player bearer) BASHED.put(bearer, (double) level.getGameTime());
        Vec3 dir = new Vec3(p.dx(), 0, p.dz());
        // A near-zero horizontal direction falls back to +Z so normalising never divides by zero.
        if (dir.lengthSqr() < 1e-6) dir = new Vec3(0, 0, 1);
        dir = dir.normalize();
        RandomSource random = FrostFx.random();
        // Converts the direction to a yaw in degrees: (0, 0, 1) gives 0 and (1, 0, 0) gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
        // Kind 0 is a ground burst, kind 1 is the strike face, and any other value gives a small
        // puff.
        switch (p.kind()) {
            case 0 -> {
                // ground burst at the foot, facing the bash direction
                Vec3 at = FrostFx.ground(p.at(), 1.5);
                FrostFx.flip(FrostSheet.RAMPART_BASH, at)
                        .ground(yaw).size(3.4f).life(12).fadeFrom(1.0f).light(1);
                FrostFx.flip(FrostSheet.KICK_BURST, at.add(dir.scale(0.3)))
                        .upright().size(2.0f).life(12).fadeFrom(1.0f).alpha(0.8f);
                for (int i = 0; i < FrostFx.count(10); i++) {
                    // Each spark leaves within ±0.7 radians of the bash direction.
                    double spread = (random.nextDouble() - 0.5) * 1.4;
                    Vec3 vel = dir.yRot((float) spread).scale(0.12 + random.nextDouble() * 0.16)
                            .add(0, 0.08 + random.nextDouble() * 0.1, 0);
                    FrostFx.spark(at.add(0, 0.15, 0), vel)
                            .gravity(-0.03f).drag(0.92f).life(8 + random.nextInt(8))
                            .tint(random.nextBoolean() ? 15661050 : 11132140).width(0.05f);
                }
                FrostHaze.pulse(at.add(0, 0.7, 0), 1.8, 12, 0.7f);
            }
            case 1 -> {
                Vec3 at = p.at();
                // the strike face: ice and crosswind in the swing's plane, out past the edge.
                Vec3 up = new Vec3(0, 1, 0);
                FrostFx.flip(FrostSheet.RAMPART_BASH, at.add(dir.scale(0.15)))
                        .plane(dir, up).size(1.6f, 3.0f).life(10).fadeFrom(1.0f).light(1);
                FrostFx.flip(FrostSheet.AIR_SHOCK, at.add(dir.scale(0.8)))
                        .plane(dir, up).size(2.0f, 4.0f).life(9).fadeFrom(1.0f).light(0.7f)
                        .vel(dir.scale(0.3));
                for (int i = 0; i < FrostFx.count(14); i++) {
                    // Sparks kick back against the bash direction and upward, away from the struck
                    // face.
                    Vec3 vel = dir.scale(-0.12 - random.nextDouble() * 0.1)
                            .add(random.nextGaussian() * 0.1, 0.1 + random.nextDouble() * 0.12,
                                    random.nextGaussian() * 0.1);
                    FrostFx.spark(at, vel).gravity(-0.04f).drag(0.92f).life(8 + random.nextInt(8))
                            .tint(random.nextInt(3) == 0 ? 11132140 : 15661050)
                            .width(0.05f + random.nextFloat() * 0.03f);
                }
                // the rime it hits with
                for (int i = 0; i < FrostFx.count(6); i++) {
                    FrostFx.glow(at.add(random.nextGaussian() * 0.4, random.nextGaussian() * 0.5,
                                    random.nextGaussian() * 0.4))
                            .crystal()
                            .vel(dir.scale(0.04))
                            .size(0.16f + random.nextFloat() * 0.12f)
                            .life(12 + random.nextInt(8))
                            .tint(15661050).alpha(0.9f).twinkle(0.7f);
                }
                // The haze here is larger and lasts longer than the ground burst's pulse.
                FrostHaze.pulse(at, 2.6, 14, 0.9f);
            }
            default -> {
                // The fallback kind uses only a few vapor puffs and sparks drifting along the
                // direction, with no sheet or haze.
                Vec3 at = p.at();
                for (int i = 0; i < FrostFx.count(4); i++) {
                    FrostFx.puff(at.add(dir.scale(0.2)))
                            .vel(dir.scale(0.04 + random.nextDouble() * 0.03)
                                    .add(random.nextGaussian() * 0.01, 0.01, random.nextGaussian() * 0.01))
                            .drag(0.9f).size(0.25f, 0.8f).life(16 + random.nextInt(8))
                            .tint(13229546).alpha(0.4f).vapor();
                }
                for (int i = 0; i < FrostFx.count(3); i++) {
                    FrostFx.spark(at, dir.scale(0.08).add(random.nextGaussian() * 0.05, 0.05,
                                    random.nextGaussian() * 0.05))
                            .gravity(-0.03f).life(6 + random.nextInt(4)).tint(15661050).width(0.035f);
                }
            }
        }
    }
}
