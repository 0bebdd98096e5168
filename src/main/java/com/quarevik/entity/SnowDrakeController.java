package com.quarevik.entity;

import java.util.Map;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * The drake's main animation controller. Triggers with the {@link #ZERO} suffix are held until the drake's
 * committed action matches and its start time is reached, then play without blending on the drake's clock from
 * that start. The walk loop is reset whenever {@code walkStart} changes, and the walk and plough loops follow the
 * drake's own clip clocks.
 */
public final class SnowDrakeController extends AnimationController<SnowDrakeEntity> {
    /** Suffix that defers a trigger until the drake's committed action reaches its start. */
    public static final String ZERO = "@0";
    /** Seconds after which an unreleased pending trigger is dropped. */
    private static final double PENDING_LIMIT = 3.0; // s

    private final SnowDrakeEntity drake;
    /** Deferred zero-entry trigger, if any. */
    private String pending;
    private double pendingSince;
    /** While set, the triggered clip runs on the drake's clock from zeroStart. */
    private boolean zero;
    private double zeroStart;

    private final RawAnimation walk;
    private long walkStartSeen = Long.MIN_VALUE;

    public SnowDrakeController(SnowDrakeEntity drake, int transitionLength, AnimationStateHandler<SnowDrakeEntity> handler,
            RawAnimation walk) {
        super(drake, "main", transitionLength, handler);
        this.drake = drake;
        this.walk = walk;
    }

    @Override
    public boolean tryTriggerAnimation(String name) {
        if (name.endsWith(ZERO)) {
            // Parked until release() sees the matching action.
            if (!triggerableAnimations.containsKey(name)) return false;
            pending = name;
            pendingSince = drake.clientNow();
            return true;
        }
        pending = null;
        zero = false;
        if (transitionLength == 0) transitionLength(4); // restore the blend after a zero-entry trigger
        return super.tryTriggerAnimation(name);
    }

    @Override
    public void process(GeoModel<SnowDrakeEntity> model, AnimationState<SnowDrakeEntity> state, Map<String, GeoBone> bones,
            Map<String, BoneSnapshot> snapshots, double seekTime, boolean crashWhenCantFindBone) {
        if (pending != null) release();
        // Restart the walk loop whenever the drake rebases its walk clock.
        if (currentRawAnimation == walk && triggeredAnimation == null) {
            long start = drake.walkStart();
            if (walkStartSeen != Long.MIN_VALUE && start != walkStartSeen) forceAnimationReset();
            walkStartSeen = start;
        } else walkStartSeen = Long.MIN_VALUE;
        super.process(model, state, bones, snapshots, seekTime, crashWhenCantFindBone);
    }

    /**
     * Fires the pending trigger once the committed action plays its animation and its start time has been reached;
     * drops it after {@link #PENDING_LIMIT} seconds otherwise.
     */
    private void release() {
        double now = drake.clientNow();
        String base = pending.substring(0, pending.length() - ZERO.length());
        SnowDrakeAction action = drake.getAction();
        if (action.triggered() && action.animationName().equals(base) && drake.actionLead() == 0) {
            if (now < drake.getActionStart() + drake.actionShift()) return;
            String name = pending;
            pending = null;
            zero = true;
            zeroStart = drake.getActionStart() + drake.actionShift();
            // Enter without blending.
            transitionLength(0);
            super.tryTriggerAnimation(name);
            return;
        }
        if (now - pendingSince > PENDING_LIMIT) pending = null;
    }

    // Clock frozen at the moment of death.
    private double diedAt = java.lang.Double.NaN;

    @Override
    protected double adjustTick(double tick) {
        // Freeze the clock while dying; resume live time if the drake is alive again.
        if (drake.isDeadOrDying()) {
            if (java.lang.Double.isNaN(diedAt)) diedAt = liveTick(tick);
            return diedAt;
        }
        diedAt = java.lang.Double.NaN;
        return liveTick(tick);
    }

    private double liveTick(double tick) {
        double base = super.adjustTick(tick);
        if (animationState != AnimationController.State.RUNNING || currentRawAnimation == null) return base;
        if (zero && triggeredAnimation != null && currentRawAnimation == triggeredAnimation) {
            // Zero-entry clips run on elapsed drake time since the action's start.
            return drake.clipClock(Math.max(0.0, drake.clientNow() - zeroStart));
        }
        if (triggeredAnimation != null && currentRawAnimation == triggeredAnimation)
            return drake.clipClock(base);
        // The walk and plough loops follow the drake's own clocks.
        if (currentRawAnimation == walk && triggeredAnimation == null) return drake.walkClipTime(drake.clientNow());
        if (currentRawAnimation == SnowDrakeEntity.PLOUGH_LOOP && triggeredAnimation == null)
            return drake.ploughClipTime(drake.clientNow());
        return base;
    }
}
