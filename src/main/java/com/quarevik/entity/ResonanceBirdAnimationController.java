/*
 * Drives the bird's GeckoLib animation from the entity's current action. Each frame, process reads
 * the action and sets playback speed from growth. On a new action, or a restart of a finite
 * action, it builds a play-and-hold animation and resets the controller. adjustTick then replaces
 * the controller's own tick with the entity's clamped action clock, so finite clips stay in step
 * with the server. handleAnimationState returns that animation for finite actions, and WALK or
 * IDLE from movement otherwise.
 */
package com.quarevik.entity;

import java.util.Map;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Plays the bird's current action. Finite actions are pinned to the entity's
 * action clock; otherwise the bird idles or walks.
 */
final class ResonanceBirdAnimationController
	extends AnimationController<ResonanceBirdEntity>
{
	private static final RawAnimation IDLE =
		RawAnimation.begin().thenLoop(ResonanceBirdAction.IDLE.animation());
	private static final RawAnimation WALK =
		RawAnimation.begin().thenLoop(ResonanceBirdAction.WALK.animation());

	private ResonanceBirdAction seen = ResonanceBirdAction.IDLE;
	/**
	 * Starts below any real action start, so the first finite action always counts as changed.
	 */
	private long epoch = Long.MIN_VALUE;
	private double elapsed;
	private boolean finite;
	private RawAnimation requested = IDLE;

	ResonanceBirdAnimationController(ResonanceBirdEntity bird) {
		super(bird, "main", 0, state -> PlayState.CONTINUE);
	}

	protected PlayState handleAnimationState(
		AnimationState<ResonanceBirdEntity> state
	) {
		return state.setAndContinue(finite ? requested : (state.isMoving() ? WALK : IDLE));
	}

	@Override
	public void process(
		GeoModel<ResonanceBirdEntity> model,
		AnimationState<ResonanceBirdEntity> state,
		Map<String, GeoBone> bones,
		Map<String, BoneSnapshot> snapshots,
		double seekTime,
		boolean crash
	) {
		ResonanceBirdAction action = animatable.getAction();
		finite = action.finite();
		// Younger birds play their clips faster.
		setAnimationSpeed(1.0 + 0.7 * (1.0F - animatable.growth()));
		// A finite action restarted with a new start time counts as changed even when the action
		// itself is the same.
		boolean changed = action != seen
			|| finite && epoch != animatable.getActionStart();
		// Keeps the tick between 0 and just under the clip length, so a held clip never plays past
		// its end.
		elapsed = Math.max(
			0.0,
			Math.min(action.animationDuration() - 0.001,
				animatable.animationTick(state.getPartialTick()))
		);
		if (changed) {
			seen = action;
			epoch = animatable.getActionStart();
			requested = RawAnimation.begin().thenPlayAndHold(action.animation());
			forceAnimationReset();
			isJustStarting = true;
		}
		super.process(model, state, bones, snapshots, seekTime, crash);
		// After the reset pass, the state is marked running and processed again so that transition
		// frames are never shown.
		if (changed && finite && currentAnimation != null) {
			// Skip the transition so the first pose comes straight from the new clip.
			animationState = State.RUNNING;
			justStartedTransition = false;
			shouldResetTick = false;
			isJustStarting = false;
			super.process(model, state, bones, snapshots, seekTime, crash);
		}
	}

	@Override
	protected double adjustTick(double tick) {
		if (!finite) {
			return super.adjustTick(tick);
		}
		// Finite actions follow the entity's action clock, not the controller's.
		shouldResetTick = false;
		return elapsed;
	}
}
