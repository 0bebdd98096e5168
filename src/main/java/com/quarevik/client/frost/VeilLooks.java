/*
 * Spawns client-side frost effects each game tick for living players for whom
 * WhiteVeilClient.active is true: a reaping arc and flurry when a main-hand scythe swing starts, a
 * ground crack with vapor every 1.6 blocks walked on the ground, vapor and glints near the held
 * scythe, and breath puffs at random intervals. tick keeps per-player State in a shared map across
 * calls, and clear empties it and resets the once-per-game-tick guard.
 */
package com.quarevik.client.frost;

import com.quarevik.client.gear.WhiteVeilClient;
import com.quarevik.item.VaelrimeScytheItem;
import com.quarevik.registry.VaelrimeGearSounds;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

public final class VeilLooks {
    /**
     * Per-player memory between ticks. lastSwing starts at -1 so no earlier swing is assumed,
     * lastStep stays null until the first ground step, and nextBreath defaults to 0 so breath
     * fires on the first tick at any non-negative game time.
     */
    private static final class State {
        int lastSwing = -1;
        boolean wasSwinging;
        Vec3 lastStep;
        long nextBreath;
    }

    /**
     * Weak keys let entries for players that are no longer referenced elsewhere disappear; tick
     * also removes entries explicitly.
     */
    private static final Map<Player, State> STATES = new WeakHashMap<>();
    /**
     * Game time of the last processed tick; starting at Long.MIN_VALUE guarantees the first call
     * is never skipped.
     */
    private static long ticked = Long.MIN_VALUE;

    private VeilLooks() {
    }

    /**
     * Dropping the states restarts swing, step and breath tracking, and resetting ticked lets the
     * next tick run whatever the game time is.
     */
    public static void clear() {
        STATES.clear();
        ticked = Long.MIN_VALUE;
    }

    public static void tick(TickEvent.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.isPaused()) return;
        long now = level.getGameTime();
        // Skips repeated calls within one game tick, so effects are not spawned twice for the same
        // tick.
        if (now == ticked) return;
        ticked = now;
        RandomSource random = FrostFx.random();
        for (Player p : level.players()) {
            // Removing the entry means a player who becomes active again starts with fresh state.
            if (!WhiteVeilClient.active(p) || !p.isAlive()) {
                STATES.remove(p);
                continue;
            }
            State state = STATES.computeIfAbsent(p, key -> new State());
            boolean scythe = p.getMainHandItem().getItem() instanceof VaelrimeScytheItem;
            // A swing starts when swinging turns on, or when swingTime drops below the previous
            // value while swinging continues, e.g. lastSwing 4 and swingTime 0 means a new swing.
            boolean swingStart = p.swinging && (!state.wasSwinging || p.swingTime < state.lastSwing)
                    && p.swingingArm == InteractionHand.MAIN_HAND;
            state.wasSwinging = p.swinging;
            state.lastSwing = p.swingTime;
            if (swingStart && scythe) {
                reap(p, random);
            }
            // idle tread: one etched crack per ~1.6m travelled on the ground, never per footstep
            Vec3 at = p.position();
            // Squared distances are compared, so 2.56 stands for 1.6 blocks and no square root is
            // needed.
            if (p.onGround() && (state.lastStep == null || state.lastStep.distanceToSqr(at) > 1.6 * 1.6)) {
                state.lastStep = at;
                Vec3 ground = FrostFx.ground(at, 1.0);
                FrostFx.flip(FrostSheet.FROST_CRACK, ground)
                    .ground(p.getYRot() + (random.nextFloat() - 0.5F) * 40)
                    .size(0.9F + random.nextFloat() * 0.3F)
                    .play(8)
                    .life(60 + random.nextInt(30))
                    .fadeFrom(0.4F)
                    .light(0.7F)
                    .alpha(0.75F);
                for (int i = 0; i < FrostFx.count(2); i++) {
                    FrostFx.puff(ground.add((random.nextDouble() - 0.5) * 0.4, 0.1, (random.nextDouble() - 0.5) * 0.4))
                        .vel(random.nextGaussian() * 0.015, 0.01, random.nextGaussian() * 0.015)
                        .drag(0.88F)
                        .size(0.25F, 0.8F)
                        .life(18 + random.nextInt(10))
                        .tint(0xC9DDEA)
                        .alpha(0.35F)
                        .vapor();
                }
            }
            // weapon ambience
            if (scythe && random.nextFloat() < 0.35F * FrostFx.share()) {
                Vec3 blade = bladePoint(p, mc.getTimer().getGameTimeDeltaPartialTick(false));
                FrostFx.puff(blade.add(random.nextGaussian() * 0.25, random.nextGaussian() * 0.2, random.nextGaussian() * 0.25))
                    .vel(random.nextGaussian() * 0.008, -0.012 - random.nextDouble() * 0.01, random.nextGaussian() * 0.008)
                    .drag(0.92F)
                    .gravity(-0.002F)
                    .size(0.2F, 0.7F)
                    .life(20 + random.nextInt(12))
                    .tint(0xC9DDEA)
                    .alpha(0.32F)
                    .vapor()
                    .fadeIn(3);
                // About one call in four adds a crystal glint.
                if (random.nextInt(4) == 0) {
                    FrostFx.glow(blade.add(random.nextGaussian() * 0.3, random.nextGaussian() * 0.3, random.nextGaussian() * 0.3))
                        .crystal()
                        .size(0.08F + random.nextFloat() * 0.06F)
                        .life(10 + random.nextInt(8))
                        .tint(0xEEF7FA)
                        .alpha(0.8F)
                        .twinkle(0.7F);
                }
            }
            // The next breath is 50 to 89 ticks later.
            if (now >= state.nextBreath) {
                state.nextBreath = now + 50 + random.nextInt(40);
                // The mouth is 0.3 along the look direction and 0.12 below eye height.
                Vec3 mouth = p.getEyePosition().add(p.getLookAngle().scale(0.3)).add(0, -0.12, 0);
                FrostFx.breath(mouth, p.getLookAngle(), 0.45, false);
            }
        }
        // Prunes entries for removed players or players from another level, which the loop over
        // this level's players never reaches.
        STATES.keySet().removeIf(player -> player.isRemoved() || player.level() != level);
    }

    private static void reap(Player p, RandomSource random) {
        float yaw = p.getYRot();
        // Clamping keeps the chest height within 1.1 ± 0.2; pitch 30 gives 1.1 - (30/90)*0.6 =
        // 0.9.
        float pitch = Mth.clamp(p.getXRot(), -30, 30);
        double a = Math.toRadians(yaw);
        // At yaw 0, fwd is (0,0,1) and right is (-1,0,0).
        Vec3 fwd = new Vec3(-Math.sin(a), 0, Math.cos(a));
        Vec3 right = new Vec3(-Math.cos(a), 0, -Math.sin(a));
        boolean leftHanded = p.getMainArm() == HumanoidArm.LEFT;
        Vec3 chest = p.position().add(0, 1.1 - (pitch / 90) * 0.6, 0).add(fwd.scale(0.6));
        // the swept plane tilts with pitch: flat when level, tall when you reach high or step under
        Vec3 normal = new Vec3(0, 1, 0).add(right.scale(leftHanded ? 0.32 : -0.32))
            .add(fwd.scale((pitch / 90) * 0.8 - 0.55)).normalize();
        FrostFx.Flip arc = FrostFx.flip(FrostSheet.REAP_ARC, chest).plane(normal, fwd).size(4.6F).life(9).fadeFrom(1).light(1);
        // Mirrors the arc texture so a left-handed sweep runs the other way.
        if (leftHanded) arc.flipU();
        // flurry at the arc
        for (int i = 0; i < FrostFx.count(8); i++) {
            // Each index covers one eighth of a half-turn from -π/2, with random jitter inside its
            // slot; t = -π/2 puts the point 2 blocks to one side and t = 0 puts it 2 blocks ahead
            // of the chest.
            double t = (i + random.nextDouble()) / 8 * Math.PI - Math.PI / 2;
            Vec3 point = chest.add(fwd.scale(Math.cos(t) * 2)).add(right.scale((leftHanded ? -1 : 1) * Math.sin(t) * 2));
            FrostFx.puff(point)
                .vel(fwd.scale(0.03).add(random.nextGaussian() * 0.01, 0.005, random.nextGaussian() * 0.01))
                .drag(0.90F)
                .size(0.3F, 1.0F)
                .life(16 + random.nextInt(8))
                .tint(0xC9DDEA)
                .alpha(0.3F)
                .vapor();
            // Only even indices add a glint, roughly halving the crystal count.
            if (i % 2 == 0) {
                FrostFx.glow(point).crystal().size(0.1F + random.nextFloat() * 0.08F).life(8 + random.nextInt(6)).tint(0xEEF7FA).alpha(0.85F).twinkle(0.6F);
            }
        }
        Level level = p.level();
        // playLocalSound plays the sound on this client only, at volume 0.55 and pitch 0.95 to
        // 1.05.
        level.playLocalSound(p.getX(), p.getY() + 1, p.getZ(), VaelrimeGearSounds.REAP.get(), SoundSource.PLAYERS,
            0.55F, 0.95F + random.nextFloat() * 0.1F, false);
    }

    // the blade tip follows the held scythe: body yaw and arm side are all it needs
    private static Vec3 bladePoint(Player p, float partial) {
        // Interpolating body yaw with the partial tick keeps the effect aligned with the rendered
        // body between ticks.
        float yaw = Mth.rotLerp(partial, p.yBodyRotO, p.yBodyRot);
        double a = Math.toRadians(yaw);
        Vec3 fwd = new Vec3(-Math.sin(a), 0, Math.cos(a));
        Vec3 right = new Vec3(-Math.cos(a), 0, -Math.sin(a));
        boolean leftHanded = p.getMainArm() == HumanoidArm.LEFT;
        // The point sits 2.6 above the feet, 0.2 forward and 0.55 toward the main-arm side.
        return p.getPosition(partial).add(0, 2.6, 0).add(fwd.scale(0.2)).add(right.scale(leftHanded ? -0.55 : 0.55));
    }
}
