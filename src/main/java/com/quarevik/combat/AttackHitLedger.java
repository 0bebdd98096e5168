/*
 * Tracks, for one attack instance, which targets have already been hit in each numbered beat, plus
 * a separate set of claimed cue indices. Callers claim a target for a beat before applying a hit.
 * Only the first claim of a given beat and target succeeds, so a repeat is refused. All access is
 * synchronized on the ledger, so concurrent callers get exactly one winner per pair. A HitKey is
 * only issued for a pair that has already been claimed.
 */
package com.quarevik.combat;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class AttackHitLedger {
    /**
     * The compact constructor rejects null ids and negative indices, so every HitKey holds a valid
     * attack, beat and target.
     */
    public record HitKey(UUID attackInstanceId, int windowIndex, UUID targetId) {
        public HitKey {
            if (attackInstanceId == null || targetId == null || windowIndex < 0) {
                throw new IllegalArgumentException("invalid action beat key");
            }
        }
    }

    private final UUID attackInstanceId;
    /**
     * Maps each beat index to the set of target ids claimed in it; a set is created only when its
     * beat gets a first claim.
     */
    private final Map<Integer, Set<UUID>> targetsByBeat = new HashMap<>();
    private final Set<Integer> claimedCues = new HashSet<>();

    public AttackHitLedger(UUID attackInstanceId) {
        this.attackInstanceId = Objects.requireNonNull(attackInstanceId, "attack instance id");
    }

    public UUID attackInstanceId() { return attackInstanceId; }

    /**
     * Same as tryClaimBeat; the window and beat names refer to the same index space.
     */
    public synchronized boolean tryClaim(int windowIndex, UUID targetId) {
        return tryClaimBeat(windowIndex, targetId);
    }

    public synchronized boolean tryClaimBeat(int beatIndex, UUID targetId) {
        if (beatIndex < 0 || targetId == null) throw new IllegalArgumentException("invalid hit beat or target");
        // Set.add returns false for a target already in the set, so a second claim for beat 2 and
        // target T fails. A claim of T in beat 3 still succeeds.
        return targetsByBeat.computeIfAbsent(beatIndex, ignored -> new HashSet<>()).add(targetId);
    }

    public synchronized boolean hasClaimed(int windowIndex, UUID targetId) {
        return hasClaimedBeat(windowIndex, targetId);
    }

    public synchronized boolean hasClaimedBeat(int beatIndex, UUID targetId) {
        // Invalid input returns false here instead of throwing as the claim methods do.
        return beatIndex >= 0 && targetId != null && targetsByBeat.getOrDefault(beatIndex, Set.of()).contains(targetId);
    }

    public synchronized Set<UUID> claimedTargets(int windowIndex) {
        if (windowIndex < 0) throw new IllegalArgumentException("beat index must be non-negative");
        // The copy keeps later claims from changing the returned set, and a beat with no claims
        // yields an empty set.
        return Collections.unmodifiableSet(new HashSet<>(targetsByBeat.getOrDefault(windowIndex, Set.of())));
    }

    public synchronized HitKey keyFor(int windowIndex, UUID targetId) {
        // Refuses to build a key for a pair that was never claimed, including negative indices or
        // a null target.
        if (!hasClaimedBeat(windowIndex, targetId)) throw new IllegalArgumentException("target was not claimed in this beat");
        return new HitKey(attackInstanceId, windowIndex, targetId);
    }

    public synchronized boolean claimCue(int cueIndex) {
        if (cueIndex < 0) throw new IllegalArgumentException("cue index must be non-negative");
        // True only for the first claim of a cue index; repeated calls return false.
        return claimedCues.add(cueIndex);
    }

    public synchronized boolean cueClaimed(int cueIndex) {
        return cueIndex >= 0 && claimedCues.contains(cueIndex);
    }
}
