/*
 * Picks and holds a single combat target for a crystal scorpion and mirrors it onto the mob's own
 * target field. Every canUse, canContinueToUse and tick call does the same two things first: it
 * adopts a valid target that other code set on the mob, and it answers a fresh hit. It then asks
 * ScorpionTargetPolicy whether the held lock survives. With no lock, it tries the mob's current
 * target, then the nearest eligible player, then the nearest hostile mob, then a recent attacker,
 * and backs off for a few calls when all of these fail. The lock, its UUID and the last
 * line-of-sight time are shared state that lockTarget sets and clearLockedTarget resets.
 */
package com.quarevik.entity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

public final class ScorpionTargetGoal extends Goal {
    /**
     * After a search finds nothing, this many later canUse calls only count down before searching
     * again, e.g. ten skipped calls; locking any target resets the count to zero.
     */
    private static final int ACQUISITION_RETRY_TICKS = 10;

    private final CrystalScorpionEntity scorpion;
    private final TargetingConditions acquisitionConditions;
    /**
     * lockedTargetId is kept beside the entity so clearLockedTarget can tell whether the mob's
     * target still points at this lock.
     */
    private LivingEntity lockedTarget;
    private UUID lockedTargetId;
    /**
     * Long.MIN_VALUE marks no lock; evaluateLockedTarget swaps in the current game time because a
     * policy Lock rejects negative times.
     */
    private long lastLineOfSightGameTime = Long.MIN_VALUE;
    private int acquisitionCooldown;
    /**
     * Timestamp and attacker UUID of the last hit already answered, with -1 meaning none yet, so
     * one blow triggers only one re-lock.
     */
    private int answeredHurt = -1;
    private UUID answeredAttackerId;

    public ScorpionTargetGoal(CrystalScorpionEntity scorpion) {
        this.scorpion = scorpion;
        // Search conditions for players only, within the initial acquisition range and excluding
        // creative and spectator players.
        this.acquisitionConditions = TargetingConditions.forCombat()
            .range(ScorpionTargetPolicy.INITIAL_ACQUISITION_RANGE)
            .selector(this::isAcquisitionModeAllowed);
        // The TARGET flag keeps other goals using that flag from running alongside this one.
        this.setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        this.adoptExplicitTarget();
        this.answerRecentBlow();
        long now = this.scorpion.level().getGameTime();
        // A lock that passes the policy has its line-of-sight time copied back and is pushed to
        // the mob; otherwise it is dropped and a new target is sought.
        if (this.lockedTarget != null) {
            ScorpionTargetPolicy.Evaluation evaluation = this.evaluateLockedTarget(now);
            if (evaluation.decision() == ScorpionTargetPolicy.Decision.KEEP) {
                this.lastLineOfSightGameTime = evaluation.lock().lastLineOfSightGameTime();
                this.applyLockedTarget();
                return true;
            }
            this.clearLockedTarget();
        }
        LivingEntity current = this.scorpion.getTarget();
        if (current != null && this.isInitialCandidate(current)) {
            this.lockTarget(current, now);
            return true;
        }
        // The mob's target failed the candidate check, so it is cleared rather than left stale.
        if (current != null) {
            this.scorpion.setTarget(null);
        }

        if (this.acquisitionCooldown > 0) {
            this.acquisitionCooldown--;
            return false;
        }
        // Priority order: nearest player first, then the nearest hostile mob, then a recent
        // attacker.
        LivingEntity acquired = this.findInitialTarget();
        if (acquired == null) {
            acquired = this.findHostileTarget();
        }
        if (acquired == null) {
            LivingEntity attacker = this.retaliationTarget();
            if (attacker != null) {
                this.lockTarget(attacker, now);
                return true;
            }
            this.acquisitionCooldown = ACQUISITION_RETRY_TICKS;
            return false;
        }
        this.lockTarget(acquired, now);
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        this.adoptExplicitTarget();
        this.answerRecentBlow();
        if (this.lockedTarget == null) {
            return false;
        }
        ScorpionTargetPolicy.Evaluation evaluation =
            this.evaluateLockedTarget(this.scorpion.level().getGameTime());
        if (evaluation.decision() != ScorpionTargetPolicy.Decision.KEEP) {
            this.clearLockedTarget();
            return false;
        }
        this.lastLineOfSightGameTime = evaluation.lock().lastLineOfSightGameTime();
        this.applyLockedTarget();
        return true;
    }

    @Override
    public void start() {
        this.applyLockedTarget();
    }

    @Override
    public void tick() {
        this.adoptExplicitTarget();
        this.answerRecentBlow();
        if (this.lockedTarget == null) {
            return;
        }
        ScorpionTargetPolicy.Evaluation evaluation =
            this.evaluateLockedTarget(this.scorpion.level().getGameTime());
        if (evaluation.decision() != ScorpionTargetPolicy.Decision.KEEP) {
            this.clearLockedTarget();
            return;
        }
        this.lastLineOfSightGameTime = evaluation.lock().lastLineOfSightGameTime();
        this.applyLockedTarget();
    }

    @Override
    public void stop() {
        this.clearLockedTarget();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    /**
     * Lets outside code force a lock without candidate checks, or clear it with null; a new lock
     * reaches the mob on the next applyLockedTarget.
     */
    public void setTarget(@Nullable LivingEntity target) {
        if (target == null) {
            this.clearLockedTarget();
            return;
        }
        this.lockTarget(target, this.scorpion.level().getGameTime());
    }

    @Nullable
    public LivingEntity getLockedTarget() {
        return this.lockedTarget;
    }

    /**
     * An invalid requested target is not adopted and is overwritten when applyLockedTarget next
     * pushes the held lock back.
     */
    private void adoptExplicitTarget() {
        LivingEntity requested = this.scorpion.getTarget();
        if (requested != null && requested != this.lockedTarget && this.isInitialCandidate(requested)) {
            this.lockTarget(requested, this.scorpion.level().getGameTime());
        }
    }

    private void answerRecentBlow() {
        LivingEntity attacker = this.retaliationTarget();
        int hurtAt = this.scorpion.getLastHurtByMobTimestamp();
        // Returns early when there is no valid recent attacker or this same timestamp and attacker
        // were already answered; re-locking on every call would keep resetting the line-of-sight
        // time, and the lock could never time out.
        if (attacker == null || (hurtAt == this.answeredHurt
            && attacker.getUUID().equals(this.answeredAttackerId))) {
            return;
        }
        this.answeredHurt = hurtAt;
        this.answeredAttackerId = attacker.getUUID();
        this.lockTarget(attacker, this.scorpion.level().getGameTime());
        // Applied immediately so the mob turns on the attacker within the same call.
        this.applyLockedTarget();
    }

    private Player findInitialTarget() {
        return this.scorpion.level().getNearestPlayer(
            this.acquisitionConditions,
            this.scorpion,
            this.scorpion.getX(),
            this.scorpion.getEyeY(),
            this.scorpion.getZ()
        );
    }

    private LivingEntity findHostileTarget() {
        // The inflated box is a cube, so the squared-distance test trims its corners to a 2304
        // limit. Only Enemy mobs count, and other scorpions, the two named kinds and owned mobs
        // are skipped.
        List<LivingEntity> candidates = this.scorpion.level().getEntitiesOfClass(
            LivingEntity.class,
            this.scorpion.getBoundingBox().inflate(ScorpionTargetPolicy.INITIAL_ACQUISITION_RANGE),
            entity -> entity instanceof Enemy
                && !(entity instanceof CrystalScorpionEntity)
                && !(entity instanceof ResonanceBirdEntity)
                && !(entity instanceof DunereaverEntity)
                && !(entity instanceof OwnableEntity owned && owned.getOwnerUUID() != null)
                && this.isValidOpponent(entity)
                && this.scorpion.distanceToSqr(entity)
                    <= ScorpionTargetPolicy.INITIAL_ACQUISITION_RANGE
                        * ScorpionTargetPolicy.INITIAL_ACQUISITION_RANGE
                && this.scorpion.hasLineOfSight(entity)
                && this.scorpion.level().getDifficulty() != Difficulty.PEACEFUL
        );
        // Nearest by squared distance, or null when nothing qualifies.
        return candidates.stream()
            .min(Comparator.comparingDouble(this.scorpion::distanceToSqr))
            .orElse(null);
    }

    @Nullable
    private LivingEntity retaliationTarget() {
        LivingEntity attacker = this.scorpion.getLastHurtByMob();
        // A null attacker fails here through isValidOpponent.
        if (!this.isInitialCandidate(attacker)) {
            return null;
        }
        // Example: hurt at tick 500 with tickCount 580 gives 80, which is within 100 and allowed
        // if the attacker is inside 48 blocks; at 601 it is 101 and denied.
        long sinceHurt = this.scorpion.tickCount - this.scorpion.getLastHurtByMobTimestamp();
        return ScorpionTargetPolicy.isRetaliationAllowed(
            sinceHurt,
            this.scorpion.distanceToSqr(attacker)
        ) ? attacker : null;
    }

    private boolean isAcquisitionModeAllowed(LivingEntity candidate) {
        return candidate instanceof Player player
            && !player.isCreative()
            && !player.isSpectator();
    }

    private boolean isInitialCandidate(LivingEntity candidate) {
        if (!this.isValidOpponent(candidate)) {
            return false;
        }
        double distanceSquared = this.scorpion.distanceToSqr(candidate);
        // Validity is already checked, so the policy flags are passed as alive and not removed,
        // elsewhere, creative, spectator or allied, which leaves only the range test.
        return Double.isFinite(distanceSquared)
            && ScorpionTargetPolicy.isInitialAcquisitionAllowed(
            candidate.getUUID(),
            distanceSquared,
            true,
            false,
            false,
            false,
            false,
            false
        );
    }

    /**
     * Broader than the policy flags: it also covers invulnerability, alliance and the mob's own
     * canAttack rule, and its result is fed to the policy as the alive flag.
     */
    private boolean isValidOpponent(LivingEntity candidate) {
        return candidate != null
            && !(candidate instanceof CrystalScorpionEntity)
            && candidate.level() == this.scorpion.level()
            && !candidate.isRemoved()
            && candidate.isAlive()
            && !candidate.isDeadOrDying()
            && !candidate.isSpectator()
            && !candidate.isInvulnerable()
            && (!(candidate instanceof Player player)
                || (!player.isCreative() && !player.getAbilities().invulnerable))
            && !this.scorpion.isAlliedTo(candidate)
            && this.scorpion.canAttack(candidate);
    }

    private ScorpionTargetPolicy.Evaluation evaluateLockedTarget(long gameTime) {
        // Callers must hold a lock; every caller checks lockedTarget first.
        if (this.lockedTarget == null || this.lockedTargetId == null) {
            throw new IllegalStateException("target lock is not initialized");
        }
        LivingEntity target = this.lockedTarget;
        UUID targetId = this.lockedTargetId;
        boolean differentWorld = target.level() != this.scorpion.level();
        double distanceSquared = differentWorld ? Double.POSITIVE_INFINITY : this.scorpion.distanceToSqr(target);
        // A target in another level yields infinite distance, which Observation would reject, so
        // CLEAR is returned directly.
        if (!Double.isFinite(distanceSquared)) {
            return new ScorpionTargetPolicy.Evaluation(
                ScorpionTargetPolicy.Decision.CLEAR,
                ScorpionTargetPolicy.lock(
                    targetId,
                    this.lastLineOfSightGameTime >= 0L ? this.lastLineOfSightGameTime : gameTime
                )
            );
        }
        ScorpionTargetPolicy.Observation observation = new ScorpionTargetPolicy.Observation(
            target.getUUID(),
            distanceSquared,
            this.isValidOpponent(target),
            target.isRemoved(),
            differentWorld,
            target instanceof Player player && player.isCreative(),
            target.isSpectator(),
            this.scorpion.isAlliedTo(target),
            !differentWorld && this.scorpion.hasLineOfSight(target)
        );
        ScorpionTargetPolicy.Lock lock = ScorpionTargetPolicy.lock(
            targetId,
            this.lastLineOfSightGameTime >= 0L ? this.lastLineOfSightGameTime : gameTime
        );
        // KEEP may carry a lock with a refreshed time, which callers copy back into
        // lastLineOfSightGameTime.
        return ScorpionTargetPolicy.evaluate(lock, observation, gameTime);
    }

    /**
     * Starts a fresh lock with the line-of-sight clock at now, giving the full grace window, and
     * cancels any search back-off.
     */
    private void lockTarget(LivingEntity target, long gameTime) {
        this.lockedTarget = target;
        this.lockedTargetId = target.getUUID();
        this.lastLineOfSightGameTime = gameTime;
        this.acquisitionCooldown = 0;
    }

    private void applyLockedTarget() {
        if (this.lockedTarget != null) {
            this.scorpion.setTarget(this.lockedTarget);
        }
    }

    private void clearLockedTarget() {
        UUID previousId = this.lockedTargetId;
        LivingEntity current = this.scorpion.getTarget();
        // Clears the mob's target only if it still matches this lock, so a target set by other
        // code is left alone.
        if (previousId != null && current != null && previousId.equals(current.getUUID())) {
            this.scorpion.setTarget(null);
        }
        this.lockedTarget = null;
        this.lockedTargetId = null;
        this.lastLineOfSightGameTime = Long.MIN_VALUE;
    }
}
