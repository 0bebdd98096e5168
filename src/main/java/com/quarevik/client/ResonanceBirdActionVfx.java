/*
 * On each unpaused client tick, walks the rendered entities and keeps resonance birds that are
 * alive, visible and within 48 blocks of the camera. Each kept bird gets a beat tracker, stored by
 * entity in a weak map. The per-bird pass feeds that tracker a run key and the current animation
 * tick. It then switches on the action and spawns particles, ground rings, slash marks or a hum
 * when a beat lands or a span of beats is crossed. Directions come from the body yaw, so effects
 * follow the bird's facing.
 */
package com.quarevik.client;

import com.quarevik.client.vfx.ActionBeats;
import com.quarevik.client.vfx.GroundRings;
import com.quarevik.client.vfx.RibbonTrail;
import com.quarevik.client.vfx.SlashMarks;
import com.quarevik.client.vfx.VfxBursts;
import com.quarevik.entity.ResonanceBirdAction;
import com.quarevik.entity.ResonanceBirdEntity;
import com.quarevik.registry.ModParticles;
import com.quarevik.registry.ResonanceBirdSounds;
import com.quarevik.vfx.GroundTint;
import com.quarevik.vfx.VfxParticleOptions;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

/**
 * Client-side particles and sounds for the resonance bird's actions, fired on beat ticks of the
 * current action for every visible bird near the camera.
 */
public final class ResonanceBirdActionVfx {
    /**
     * Squared so it compares directly with distanceToSqr: 48 blocks gives 2304.
     */
    private static final double RANGE_SQR = 48.0 * 48.0;
    private static final int AMBER_GLOW = 0xFFB347;
    private static final int WATER = 0xA9C8DC;
    private static final int STRAW = 0xC9B07A;
    /**
     * Package-private, so other classes in this package can draw slash marks in the same style as
     * the kicks.
     */
    static final RibbonTrail.Style AMBER = new RibbonTrail.Style(0xFFF2D6, AMBER_GLOW, 0.95f, 1.5f, 0x5A3413, 0.55f);

    /**
     * Per-bird holder for the beat state that the at and crossed checks read.
     */
    private static final class Tracker {
        final ActionBeats beats = new ActionBeats();
    }

    /**
     * Weak keys let a bird that is no longer referenced elsewhere lose its tracker without
     * explicit removal; clear() empties the map outright.
     */
    private static final Map<ResonanceBirdEntity, Tracker> TRACKERS = new WeakHashMap<>();

    private ResonanceBirdActionVfx() {}

    /** Drops all per-bird beat trackers. */
    public static void clear() {
        TRACKERS.clear();
    }

    public static void tick(TickEvent.ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level there is nothing to scan; returning while paused also leaves every tracker
        // unadvanced, so no beats are consumed during the pause.
        if (minecraft.level == null || minecraft.isPaused()) {
            return;
        }
        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            // The pattern match binds bird only for resonance birds, and the other tests then drop
            // dead, invisible or distant ones before any tracker is made.
            if (!(entity instanceof ResonanceBirdEntity bird)
                    || !bird.isAlive() || bird.isInvisible() || bird.distanceToSqr(camera) >= RANGE_SQR) {
                continue;
            }
            // A tracker is created the first time a bird passes the filter and is reused on later
            // ticks.
            tick(minecraft.level, bird, TRACKERS.computeIfAbsent(bird, ignored -> new Tracker()));
        }
    }

    private static void tick(ClientLevel level, ResonanceBirdEntity bird, Tracker tracker) {
        ResonanceBirdAction action = bird.getAction();
        // The key changes whenever a different action starts or the same action restarts, for
        // example PECK:120 versus PECK:300, so the tracker can tell one run from the next.
        tracker.beats.advance(action.name() + ':' + bird.getActionStart(), bird.animationTick(0.0f));
        // Animation tick and positions are read at partial tick 0, since this runs per game tick
        // rather than per frame.
        Vec3 forward = forward(bird.yBodyRot);
        // A quarter turn of forward in the horizontal plane: at yaw 0 forward is (0,0,1) and this
        // gives (-1,0,0).
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        switch (action) {
            case PECK -> {
                if (tracker.beats.at(21.0) || tracker.beats.at(34.0)) {
                    // Both offsets are multiplied by the bird's scale, so the beak point tracks
                    // bigger or smaller birds.
                    Vec3 tip = bird.position().add(forward.scale(1.9 * bird.getScale())).add(0.0, 1.15 * bird.getScale(), 0.0);
                    VfxBursts.spray(level, tip, forward.scale(-1.0).add(up.scale(0.4)), 55.0, 5, 0.14, 0xF4E9D2, 0.7f);
                    VfxBursts.dust(level, tip, forward.scale(0.02), GroundTint.below(level, bird.position()), 0.9f);
                }
            }
            case KICK_LEFT, KICK_RIGHT -> {
                if (tracker.beats.at(20.0)) {
                    boolean left = action == ResonanceBirdAction.KICK_LEFT;
                    // The left kick flips both the sideways offset and the slash direction, so the
                    // two kicks mirror each other.
                    Vec3 side = right.scale(left ? -1.0 : 1.0);
                    Vec3 center = bird.position().add(side.scale(1.3)).add(forward.scale(0.4)).add(0.0, 0.55, 0.0);
                    SlashMarks.add(level, center, forward.scale(left ? 1.0 : -1.0).add(up.scale(0.35)),
                            1.6, 2, 0.18, 0.06, 5, AMBER);
                    VfxBursts.spray(level, center.add(0.0, -0.4, 0.0), side.add(0.0, 0.4, 0.0), 45.0, 8,
                            0.25, GroundTint.below(level, bird.position()), 1.0f);
                }
            }
            case SONIC, RECALL, ECHO_PING -> {
                Vec3 mouth = bird.mouthPosition(0.0f);
                if (tracker.beats.at(8.0)) {
                    level.playLocalSound(mouth.x, mouth.y, mouth.z,
                            ResonanceBirdSounds.HUM.get(), bird.getSoundSource(), 0.42f, 1.0f, false);
                }
                // Glints drawn in toward the mouth every second tick until just before the sonic hit.
                if (tracker.beats.crossed(8.0, ResonanceBirdAction.SONIC.firstHitTick() - 3, 2.0) > 0) {
                    // The window's end is taken from SONIC's first hit tick even for RECALL and
                    // ECHO_PING, so all three gather glints over the same span.
                    VfxParticleOptions mote = new VfxParticleOptions(ModParticles.VFX_GLINT.get(), AMBER_GLOW, 0.6f);
                    for (int i = 0; i < 3; i++) {
                        double angle = level.random.nextDouble() * Math.PI * 2.0;
                        // Elevation runs from -0.36 to 0.84 radians, so most glints start level
                        // with or above the mouth.
                        double lift = (level.random.nextDouble() - 0.3) * 1.2;
                        Vec3 out = new Vec3(Math.cos(angle) * Math.cos(lift), Math.sin(lift), Math.sin(angle) * Math.cos(lift))
                                .scale(0.9 + level.random.nextDouble() * 0.5);
                        Vec3 spawn = mouth.add(out);
                        // Velocity points back along the spawn offset, so glints drift toward the
                        // mouth.
                        Vec3 drift = out.scale(-0.2);
                        level.addParticle(mote, spawn.x, spawn.y, spawn.z, drift.x, drift.y, drift.z);
                    }
                }
                if (tracker.beats.at(46.0)) {
                    // Echo particle sent forward from the mouth.
                    level.addParticle(ModParticles.RESONANCE_ECHO.get(),
                            mouth.x, mouth.y, mouth.z, forward.x, forward.y, forward.z);
                }
            }
            case FOOT_LISTEN -> {
                if (tracker.beats.at(18.0)) {
                    GroundRings.add(level, bird.position(), 1.1, 15, AMBER_GLOW, 0.32f);
                }
            }
            case GROUND_STOMP_SENSE -> {
                if (tracker.beats.at(14.0) || tracker.beats.at(24.0)) {
                    GroundRings.add(level, bird.position(), 2.2, 18, AMBER_GLOW, 0.45f);
                }
            }
            case SIT_DOWN -> {
                if (tracker.beats.at(14.0)) {
                    VfxBursts.dustRing(level, bird.position(), 0.9 * bird.getScale(), 7,
                            GroundTint.below(level, bird.position()), 0.8f, 0.05);
                }
            }
            case STAND_UP -> {
                if (tracker.beats.at(4.0)) {
                    VfxBursts.dustRing(level, bird.position(), 0.6 * bird.getScale(), 4,
                            GroundTint.below(level, bird.position()), 0.6f, 0.04);
                }
            }
            case SHAKE -> {
                if (tracker.beats.at(4.0) || tracker.beats.at(11.0) || tracker.beats.at(17.0)) {
                    Vec3 rain = bird.position().add(0.0, bird.getBbHeight() * 0.55, 0.0);
                    // Only the beat at 11 flips the direction, so the middle shake throws water to
                    // the opposite side from the first and last.
                    VfxBursts.spray(level, rain, right.scale(tracker.beats.at(11.0) ? -1.0 : 1.0).add(up.scale(0.3)),
                            70.0, 5, 0.16, WATER, 0.55f);
                }
            }
            case TEND -> {
                if (tracker.beats.at(24.0)) {
                    VfxBursts.spray(level, bird.position().add(forward.scale(0.6 * bird.getScale())).add(0.0, 0.25, 0.0),
                            up, 60.0, 5, 0.09, STRAW, 0.6f);
                }
            }
            case GREET -> {
                if (tracker.beats.at(6.0)) {
                    VfxBursts.glints(level, bird.mouthPosition(0.0f), 2, 0.35, AMBER_GLOW, 0.45f);
                }
            }
            case BOOM -> {
                Vec3 throat = bird.mouthPosition(0.0f);
                // Glints under the throat while the boom builds up.
                if (tracker.beats.crossed(18.0, 38.0, 4.0) > 0) {
                    VfxBursts.glints(level, throat.add(0.0, -0.25, 0.0), 2, 0.5, AMBER_GLOW, 0.5f);
                }
                if (tracker.beats.at(40.0)) {
                    // Ring radius scales with the bird, so a bird at scale 2 sends an 11-block
                    // ring.
                    GroundRings.add(level, bird.position(), 5.5 * bird.getScale(), 32, AMBER_GLOW, 0.3f);
                    VfxBursts.dustRing(level, bird.position(), 2.4 * bird.getScale(), 14,
                            GroundTint.below(level, bird.position()), 1.1f, 0.12);
                }
            }
            case HOP, TREMOR_STOMP -> {
                if (tracker.beats.at(51.0)) {
                    // Stomp/landing shockwave: rings + a dust doughnut.
                    Vec3 feet = bird.position();
                    // Ground colour is sampled once and shared by the rings, doughnut and spray.
                    int dust = GroundTint.below(level, feet);
                    GroundRings.add(level, feet, 3.6, 16, dust, 0.5f);
                    VfxBursts.dustRing(level, feet, 1.3, 20, dust, 1.3f, 0.3);
                    VfxBursts.spray(level, feet.add(0.0, 0.1, 0.0), up, 70.0, 16, 0.36, dust, 1.0f);
                }
            }
            // Any other action spawns nothing.
            default -> {}
        }
    }

    /**
     * Converts yaw in degrees to a horizontal unit vector: 0 gives (0,0,1) and 90 gives (-1,0,0).
     */
    private static Vec3 forward(float yaw) {
        double radians = yaw * (Math.PI / 180.0);
        return new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
    }
}
