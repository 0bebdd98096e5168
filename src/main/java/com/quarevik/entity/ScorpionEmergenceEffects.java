/*
 * Plays the server-side sound and visual cues of the scorpion's emergence, driven by the elapsed
 * tick count. tick asks the emergence timeline which cues are due for elapsedTick and the entity's
 * cue mask, and emits a cue only when markEmergenceCue returns true. emit gives each cue a world
 * point, a sound and a VFX event with a variant. play and publish both switch to louder sound and
 * wider broadcast for scorpions whose tags start with sanctuary_v2_ or sanctuary_v3_.
 */
package com.quarevik.entity;

import com.quarevik.combat.ScorpionContactTracks;
import com.quarevik.combat.ScorpionSoundscape;
import com.quarevik.forge.network.Packets;
import com.quarevik.network.CrystalVfxPayload;
import com.quarevik.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Authoritative, tick-indexed sound and VFX cues for the 8.8 s emergence performance. */
public final class ScorpionEmergenceEffects {
    private ScorpionEmergenceEffects() {
    }

    public static void tick(CrystalScorpionEntity scorpion, int elapsedTick) {
        // Returns silently for a null or dead scorpion and on a client level; the ServerLevel
        // bound here is what play receives.
        if (scorpion == null || !(scorpion.level() instanceof ServerLevel level) || !scorpion.isAlive()) return;
        for (var cue : ScorpionEmergenceTimeline.dueCues(elapsedTick, scorpion.getEmergenceCueMask())) {
            if (scorpion.markEmergenceCue(cue)) emit(level, scorpion, cue);
        }
    }

    private static void emit(ServerLevel level, CrystalScorpionEntity scorpion, ScorpionEmergenceTimeline.Cue cue) {
        switch (cue) {
            case RUPTURE -> {
                // Locator arguments are model pixels; the two claw cues mirror each other at X =
                // -106 and +106.
                Vec3 point = authoredPoint(scorpion, 0, 0, 90);
                play(level, scorpion, point, new ScorpionSoundscape.SoundCue(ModSounds.CRYSTAL_IMPACT.get(), .82f, .78f));
                publish(scorpion, CrystalVfxPayload.VfxEvent.EMERGENCE_IMPACT, point, 1);
            }
            case TAIL_IMPACT -> {
                Vec3 point = authoredPoint(scorpion, 0, 4, -85);
                play(level, scorpion, point, new ScorpionSoundscape.SoundCue(ModSounds.TAIL_IMPACT.get(), 1.08f, .94f));
                publish(scorpion, CrystalVfxPayload.VfxEvent.EMERGENCE_IMPACT, point, 2);
            }
            case LEFT_CLAW -> {
                Vec3 point = authoredPoint(scorpion, -106, 3, -208);
                play(level, scorpion, point, new ScorpionSoundscape.SoundCue(ModSounds.CLAW_IMPACT.get(), .92f, 1));
                publish(scorpion, CrystalVfxPayload.VfxEvent.EMERGENCE_IMPACT, point, 3);
            }
            case RIGHT_CLAW -> {
                Vec3 point = authoredPoint(scorpion, 106, 3, -208);
                play(level, scorpion, point, new ScorpionSoundscape.SoundCue(ModSounds.CLAW_IMPACT.get(), .92f, 1));
                publish(scorpion, CrystalVfxPayload.VfxEvent.EMERGENCE_IMPACT, point, 3);
            }
            case ROAR -> {
                Vec3 point = authoredPoint(scorpion, .7300475626, 56.8512702432, -80.408387976);
                play(level, scorpion, point, ScorpionSoundscape.roar());
                publish(scorpion, CrystalVfxPayload.VfxEvent.EMERGENCE_ROAR, point, 0);
            }
            case PEAK -> {
                // PEAK uses one block above the entity's position instead of a rotated locator.
                Vec3 point = scorpion.position().add(0, 1, 0);
                play(level, scorpion, point, ScorpionSoundscape.crystalImpact());
                publish(scorpion, CrystalVfxPayload.VfxEvent.EMERGENCE_IMPACT, point, 4);
            }
        }
    }

    // Transforms a model-space locator through yBodyRot and the 0.5 render scale into a world position.
    private static Vec3 authoredPoint(CrystalScorpionEntity scorpion, double pixelX, double groundY, double pixelZ) {
        var local = new ScorpionContactTracks.Vec3(pixelX, groundY, pixelZ);
        var offset = ScorpionContactTracks.worldPoint(local, java.lang.Math.toRadians(scorpion.yBodyRot), .5);
        // Adding the rotated offset to the entity position makes each point turn with the body
        // yaw.
        return scorpion.position().add(offset.x(), offset.y(), offset.z());
    }

    /** Scorpions tagged for the large sanctuary present emergence as a quarry spectacle. */
    private static boolean largeQuarry(CrystalScorpionEntity scorpion) {
        // A prefix match on any single tag is enough.
        return scorpion.getTags().stream().anyMatch(tag ->
                tag.startsWith("sanctuary_v2_") || tag.startsWith("sanctuary_v3_"));
    }

    private static void play(ServerLevel level, CrystalScorpionEntity scorpion, Vec3 point,
                             ScorpionSoundscape.SoundCue cue) {
        // Volume becomes max(7, volume * 6): CRYSTAL_IMPACT's 0.82 gives 4.92, which is raised to
        // 7, and only volumes above about 1.167 end up louder than 7; pitch is unchanged.
        if (largeQuarry(scorpion)) cue = new ScorpionSoundscape.SoundCue(
                cue.soundSupplier(), java.lang.Math.max(7f, cue.volume() * 6f), cue.pitch());
        ScorpionSoundscape.play(level, point, cue);
    }

    private static void publish(CrystalScorpionEntity scorpion, CrystalVfxPayload.VfxEvent event, Vec3 point,
                                int variant) {
        if (largeQuarry(scorpion)) {
            // ROAR maps to QUARRY_EMERGENCE_ROAR; every other event maps to
            // QUARRY_EMERGENCE_IMPACT.
            event = event == CrystalVfxPayload.VfxEvent.EMERGENCE_ROAR
                    ? CrystalVfxPayload.VfxEvent.QUARRY_EMERGENCE_ROAR
                    : CrystalVfxPayload.VfxEvent.QUARRY_EMERGENCE_IMPACT;
            var payload = new CrystalVfxPayload(event, scorpion.getId(), point.x, point.y, point.z, variant);
            // Sends to every player strictly within 112 blocks (squared 12544), whether or not
            // they track the entity; the cast relies on tick having already checked for a
            // ServerLevel.
            for (ServerPlayer player : ((ServerLevel) scorpion.level()).players()) {
                if (player.distanceToSqr(scorpion) < 112 * 112) Packets.sendToPlayer(player, payload);
            }
            return;
        }
        // Ordinary scorpions send only to players tracking the entity, plus the entity itself.
        Packets.sendToPlayersTrackingEntityAndSelf(scorpion,
                new CrystalVfxPayload(event, scorpion.getId(), point.x(), point.y(), point.z(), variant));
    }
}
