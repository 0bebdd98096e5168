package com.quarevik.client;

import com.quarevik.client.vfx.ActionBeats;
import com.quarevik.client.vfx.GroundRings;
import com.quarevik.client.vfx.SlashMarks;
import com.quarevik.client.vfx.VfxBursts;
import com.quarevik.entity.DunereaverAction;
import com.quarevik.entity.DunereaverEntity;
import com.quarevik.vfx.GroundTint;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

/** Crisp per-phase ground-cast shapes driven by the host action clock. */
public final class DunereaverActionVfx {
    /** Render cull distance (48 blocks squared). */
    private static final double RANGE_SQR = 48.0 * 48.0;

    private static final class Tracker {
        /** Rising-edge latches for the once-per-action cast beats. */
        final ActionBeats beats = new ActionBeats();
        long landing = -1L;
        long lastTick = Long.MIN_VALUE;
        boolean airborne;
        boolean command;
        /** Accumulated travelled distance for footfalls. */
        double stride;
    }

    /** Per alpha per-frame tracker. Weak keys: dead/unloaded hosts evict themselves. */
    private static final Map<DunereaverEntity, Tracker> TRACKERS = new WeakHashMap<>();

    private DunereaverActionVfx() {
    }

    public static void clear() {
        TRACKERS.clear();
    }

    public static void tick(TickEvent.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof DunereaverEntity alpha && !alpha.isInvisible()
                    && alpha.distanceToSqr(camera) < RANGE_SQR) {
                tick(mc.level, alpha, TRACKERS.computeIfAbsent(alpha, a -> new Tracker()));
            }
        }
    }

    private static void tick(ClientLevel level, DunereaverEntity alpha, Tracker t) {
        DunereaverAction action = alpha.getAction();
        double age = alpha.animationTick(0.0f);
        double now = level.getGameTime();
        // Keying on the action and its start tick resets the beats whenever a new action begins.
        t.beats.advance(action.name() + ":" + alpha.getActionStart(), age);
        float size = alpha.renderScale() / 0.78f;
        boolean frenzy = alpha.isFrenzied();
        Vec3 forward = forward(alpha.yBodyRot);
        Vec3 feet = alpha.position();
        DunereaverSwingTrails.State trails = DunereaverSwingTrails.peek(alpha);

        switch (action) {
            case CLAW_LEFT, CLAW_RIGHT -> {
                if (t.beats.at(9)) {
                    clawMark(level, alpha, forward, size, action == DunereaverAction.CLAW_RIGHT, frenzy);
                    DunereaverSwingTrails.Part part = action == DunereaverAction.CLAW_LEFT
                            ? DunereaverSwingTrails.Part.LEFT_CLAW : DunereaverSwingTrails.Part.RIGHT_CLAW;
                    Vec3 tip = trails == null ? null : trails.freshTip(part, now);
                    if (tip == null) {
                        tip = feet.add(forward.scale(1.4 * size)).add(0, 0.5 * size, 0);
                    }
                    int dust = GroundTint.below(level, tip);
                    // Impact spray at the paw tip, arcing up and forward over the mark.
                    VfxBursts.spray(level, tip, forward.add(0, 0.35, 0), 40, 7, 0.2, dust, 1.0f);
                    VfxBursts.dust(level, new Vec3(tip.x, feet.y + 0.1, tip.z), forward.scale(0.05), dust, 0.8f * size);
                    if (frenzy) {
                        VfxBursts.embers(level, tip, 6, 0.3, forward.scale(0.05), 0xFFE08A, 1.0f);
                    }
                }
            }
            case BITE -> {
                if (t.beats.at(9)) {
                    // The bite lands at the tracked mouth position, or an estimate in front of the body.
                    Vec3 mouth = DunereaverFrenzyEffects.state(alpha).mouth(now);
                    if (mouth == null) {
                        mouth = feet.add(forward.scale(1.4 * size)).add(0, 0.9 * size, 0);
                    }
                    VfxBursts.spray(level, mouth, forward.add(0, -0.2, 0), 24, 4, 0.13, 0xF4E9D2, 0.65f * size);
                    Vec3 ground = new Vec3(mouth.x, feet.y + 0.08, mouth.z);
                    VfxBursts.dust(level, ground, forward.scale(0.035), GroundTint.below(level, ground), 0.45f * size);
                }
            }
            case PACK_ROAR, ROAR, THREAT_ROAR -> {
                boolean alphaCall = action != DunereaverAction.PACK_ROAR;
                int puffs = t.beats.crossed(24, 56, 2);
                if (puffs > 0) {
                    roarGust(level, alpha, forward, size, alphaCall ? 3 : 1);
                }
                if (t.beats.at(30)) {
                    // One expanding ground ring, plus a forward spray for the louder roars.
                    int dust = GroundTint.below(level, feet);
                    GroundRings.add(level, feet.add(forward.scale(1.2 * size)), alphaCall ? 6.0 : 3.0,
                            alphaCall ? 26 : 16, dust, alphaCall ? 0.6f : 0.35f);
                    if (alphaCall) {
                        VfxBursts.spray(level, feet.add(forward.scale(1.4 * size)).add(0, 0.15, 0),
                                forward.add(0, 0.1, 0), 30, 20, 0.5, dust, 1.0f);
                    }
                }
            }
            case POUNCE -> {
                if (t.beats.at(13) && alpha.onGround() && !alpha.isDuelLunging()) {
                    // Push-off: dust sprays backwards and rings out behind the feet.
                    int dust = GroundTint.below(level, feet);
                    Vec3 rear = feet.subtract(forward.scale(0.8 * size)).add(0, 0.05, 0);
                    VfxBursts.spray(level, rear, forward.scale(-1).add(0, 0.55, 0), 35, 14, 0.32, dust, 1.1f);
                    VfxBursts.dustRing(level, rear, 0.9, 8, dust, 1.2f, 0.12);
                }
                if (!alpha.onGround()) {
                    t.airborne = true;
                }
            }
            case SPIN -> {
                // Centre footing burst opens the spin; the tail trail supplies the position
                // that the arc dust is drawn around.
                int dust = GroundTint.below(level, feet);
                if (t.beats.at(18)) {
                    VfxBursts.dustRing(level, feet, 1.1 * size, 10, dust, 1.1f, 0.10);
                }
                int steps = t.beats.crossed(18, 33, 1);
                Vec3 tip = trails == null ? null : trails.freshTip(DunereaverSwingTrails.Part.TAIL, now);
                if (steps > 0 && tip != null) {
                    // The tail tip moves along a circle around the feet: dust is dragged along
                    // the tangent of that circle and pushed slightly outwards.
                    Vec3 radial = new Vec3(tip.x - feet.x, 0, tip.z - feet.z);
                    Vec3 tangent = radial.lengthSqr() < 1.0e-4 ? forward
                            : new Vec3(radial.z, 0, -radial.x).normalize();
                    Vec3 ground = new Vec3(tip.x, feet.y + 0.12, tip.z);
                    VfxBursts.dust(level, ground, tangent.scale(0.14).add(radial.normalize().scale(0.06))
                            .add(0, 0.02, 0), dust, 1.15f * size);
                    VfxBursts.spray(level, ground, tangent.add(0, 0.6, 0), 30, 3, 0.3, dust, 1.0f);
                }
            }
            case ENRAGE -> {
                // Mouth embers while it howls, then a ground eruption with an ember burst at the jaws.
                Vec3 mouth = DunereaverFrenzyEffects.state(alpha).mouth(now);
                if (mouth != null && t.beats.crossed(31, 48, 5) > 0) {
                    VfxBursts.embers(level, mouth, 6, 0.35, forward.scale(0.16).add(0, 0.02, 0), 0xFFE08A, 1.0f);
                }
                if (t.beats.at(31)) {
                    int dust = GroundTint.below(level, feet);
                    GroundRings.add(level, feet, 3.4, 16, dust, 0.55f);
                    GroundRings.add(level, feet, 2.4, 12, 0xFF8A2A, 0.45f);
                    VfxBursts.dustRing(level, feet, 1.8, 22, dust, 1.3f, 0.30);
                    VfxBursts.spray(level, feet.add(0, 0.1, 0), new Vec3(0, 1, 0), 75, 22, 0.38, dust, 1.0f);
                    Vec3 jaws = DunereaverFrenzyEffects.state(alpha).mouth(now);
                    if (jaws != null) {
                        VfxBursts.embers(level, jaws, 14, 0.5, forward.scale(0.12).add(0, 0.03, 0), 0xFFE08A, 1.2f);
                    }
                }
            }
            case DEATH, DOWNED -> {
                if (t.beats.at(10)) {
                    VfxBursts.dustRing(level, feet, 1.2 * size, 14, GroundTint.below(level, feet), 1.3f * size, 0.12);
                }
            }
            default -> { }
        }

        // Landing impact: edge-detected so the burst fires exactly once per impact.
        long landing = alpha.landingTime();
        if (landing >= 0 && landing != t.landing && now - landing <= 3) {
            land(level, alpha, t.airborne && !alpha.isDuelLunging(), size);
            t.airborne = false;
        }
        if (action != DunereaverAction.POUNCE) {
            t.airborne = false;
        }
        t.landing = landing;

        // One signal burst when a command begins on a non-alpha.
        boolean command = alpha.commandActive();
        if (command && !t.command && !alpha.isAlpha()) {
            commandSignal(level, alpha, forward);
        }
        t.command = command;

        // Everything below runs once per game tick: the render clock interpolates between ticks
        // and would turn these cadence thresholds into sub-tick jitter.
        if ((long) now == t.lastTick) {
            return;
        }
        t.lastTick = (long) now;

        footfalls(level, alpha, t, forward, size);
        // Frenzied alphas shed embers from their eyes.
        if (frenzy && alpha.isAlpha()) {
            frenzyEmbers(level, alpha, forward);
        }
    }

    /** Claw mark: a forward-aimed slash rendered by {@link SlashMarks}. */
    private static void clawMark(ClientLevel level, DunereaverEntity alpha, Vec3 forward, float size,
            boolean rightPaw, boolean frenzied) {
        Vec3 right = new Vec3(-forward.z, 0, forward.x);
        Vec3 up = new Vec3(0, 1, 0);
        double reach = (alpha.isAlpha() ? 2.85 : 2.25) * 0.62;
        Vec3 centre = alpha.position().add(forward.scale(reach)).add(0, 0.8 * size + 0.15, 0);
        Vec3 swing = right.scale(rightPaw ? -0.6 : 0.6).add(up.scale(-0.8));
        SlashMarks.add(level, centre, swing, 1.35 * size, 3, 0.2 * size, 0.055 * size, 6,
                frenzied ? DunereaverSwingTrails.EMBER : DunereaverSwingTrails.BONE);
    }

    private static void land(ClientLevel level, DunereaverEntity alpha, boolean fromLeap, float size) {
        Vec3 feet = alpha.position();
        int dust = GroundTint.below(level, feet);
        if (!fromLeap) {
            VfxBursts.dustRing(level, feet, 0.8 * size, 9, dust, 1.1f, 0.14);
            return;
        }
        // Heavy landing: ground rings, a dust ring and a fountain of debris.
        GroundRings.add(level, feet, 5.2, 18, dust, 0.6f);
        GroundRings.add(level, feet, 2.2, 11, 0xFFF4DE, 0.4f);
        VfxBursts.dustRing(level, feet, 1.7, 28, dust, 1.5f, 0.36);
        VfxBursts.spray(level, feet.add(0, 0.1, 0), new Vec3(0, 1, 0), 70, 26, 0.46, dust, 1.1f);
        for (int i = 0; i < 4; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0;
            VfxBursts.dust(level, feet.add(Math.cos(angle) * 1.2, 0.2, Math.sin(angle) * 1.2),
                    new Vec3(Math.cos(angle) * 0.04, 0.01, Math.sin(angle) * 0.04), dust, 2.3f);
        }
        if (alpha.isFrenzied()) {
            VfxBursts.embers(level, feet.add(0, 0.4, 0), 12, 1.6, new Vec3(0, 0.04, 0), 0xFFE08A, 1.0f);
        }
    }

    /** A short gust of dust puffing forward from in front of the jaws. */
    private static void roarGust(ClientLevel level, DunereaverEntity alpha, Vec3 forward, float size, int puffs) {
        Vec3 feet = alpha.position();
        int dust = GroundTint.below(level, feet);
        Vec3 mouth = feet.add(forward.scale(1.3 * size)).add(0, 0.15, 0);
        for (int i = 0; i < puffs; i++) {
            // Fan the puffs slightly so the gust reads as a breath, not a laser.
            double spread = (level.random.nextDouble() - 0.5) * 1.2;
            Vec3 dir = new Vec3(forward.x * Math.cos(spread) - forward.z * Math.sin(spread), 0,
                    forward.x * Math.sin(spread) + forward.z * Math.cos(spread));
            VfxBursts.dust(level, mouth.add(dir.scale(0.4)), dir.scale(0.34 + level.random.nextDouble() * 0.14)
                    .add(0, 0.012, 0), dust, 1.45f * size);
        }
        VfxBursts.spray(level, mouth, forward.add(0, 0.12, 0), 30, 2 * puffs, 0.42, dust, 0.9f);
    }

    /** Ember signal at the head, with a small dust ring at the feet. */
    private static void commandSignal(ClientLevel level, DunereaverEntity alpha, Vec3 forward) {
        Vec3 head = alpha.position().add(forward.scale(alpha.getBbWidth() * 0.55))
                .add(0, alpha.getBbHeight() * 0.78, 0);
        VfxBursts.embers(level, head, 5, 0.25, new Vec3(0, 0.03, 0), 0xFFE08A, 0.9f);
        VfxBursts.dustRing(level, alpha.position(), 0.6, 6, GroundTint.below(level, alpha.position()), 0.9f, 0.08);
    }

    private static void footfalls(ClientLevel level, DunereaverEntity alpha, Tracker t, Vec3 forward, float size) {
        double speed = Math.hypot(alpha.getX() - alpha.xo, alpha.getZ() - alpha.zo);
        if (!alpha.onGround() || alpha.getAction().fullBody() || speed < 0.16) {
            t.stride = 0.0;
            return;
        }
        t.stride += speed;
        double step = 1.05 * size;
        if (t.stride < step) {
            return;
        }
        t.stride -= step;
        boolean left = level.random.nextBoolean();
        Vec3 side = new Vec3(-forward.z, 0, forward.x).scale((left ? 1 : -1) * alpha.getBbWidth() * 0.28);
        Vec3 foot = alpha.position().subtract(forward.scale(alpha.getBbWidth() * 0.45)).add(side).add(0, 0.08, 0);
        VfxBursts.dust(level, foot, forward.scale(-0.05).add(0, 0.015, 0), GroundTint.below(level, foot),
                alpha.isAlpha() ? 0.95f : 0.7f);
    }

    /** Occasional embers from each recently tracked eye. */
    private static void frenzyEmbers(ClientLevel level, DunereaverEntity alpha, Vec3 forward) {
        DunereaverFrenzyEffects.State s = DunereaverFrenzyEffects.state(alpha);
        for (DunereaverTrailHistory eye : s.eyes) {
            DunereaverTrailHistory.Point p = eye.latest();
            if (p == null || level.getGameTime() - p.time() > 2 || level.random.nextFloat() > 0.4f) {
                continue;
            }
            VfxBursts.embers(level, p.position(), 1, 0.06, forward.scale(-0.03).add(0, 0.02, 0), 0xFFE08A, 0.8f);
        }
    }

    private static Vec3 forward(float yaw) {
        double radians = Math.toRadians(yaw);
        return new Vec3(-Math.sin(radians), 0, Math.cos(radians));
    }
}
