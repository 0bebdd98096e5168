/*
 * Samples each scorpion's server-reported attack ordinal and start time into a frame through
 * ClientAttackEpochMath, and remembers the last epoch seen for each entity. Callers can then tell
 * when an attack has just started or changed. Entries live in a weak map, so they are dropped once
 * an entity is no longer referenced elsewhere; clear drops one sooner.
 */
package com.quarevik.client.combat;

import com.quarevik.entity.CrystalScorpionEntity;

import java.util.Map;
import java.util.WeakHashMap;

/** Client-only tracking of attack epoch changes for Crystal Scorpion combat. */
public final class ScorpionCombatClientState {
    private final Map<CrystalScorpionEntity, ClientAttackEpochMath.Epoch> lastEpochs =
            new WeakHashMap<>();

    public record Observation(ClientAttackEpochMath.Frame frame, boolean epochChanged,
            boolean firstObservation) {
        /** Seek only when an active attack's epoch has changed. */
        public boolean shouldSeek() {
            return frame.active() && epochChanged;
        }

        public boolean shouldRender() {
            // A frame with no clip id is not drawn, even while an attack is active.
            return frame.active() && frame.clipId() != null;
        }
    }

    public synchronized Observation sample(CrystalScorpionEntity entity, float partialTick) {
        if (entity == null || entity.level() == null) {
            throw new IllegalArgumentException(
                    "client attack state requires an entity with a level");
        }
        ClientAttackEpochMath.Frame frame = ClientAttackEpochMath.sample(
                entity.getServerAttackOrdinal(), entity.getServerAttackStartGameTime(),
                entity.level().getGameTime(), partialTick);
        // put returns the epoch stored by the previous call, or null for an entity never sampled
        // (or cleared). A first sample therefore always reports a change, so an attack already
        // under way is sought to at once.
        ClientAttackEpochMath.Epoch previous = lastEpochs.put(entity, frame.epoch());
        boolean firstObservation = previous == null;
        boolean epochChanged = firstObservation || !frame.epoch().equals(previous);
        return new Observation(frame, epochChanged, firstObservation);
    }

    public synchronized void clear(CrystalScorpionEntity entity) {
        if (entity != null) lastEpochs.remove(entity);
    }
}
