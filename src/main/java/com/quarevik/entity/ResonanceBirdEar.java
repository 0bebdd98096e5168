/*
 * Listens for game-event vibrations around the bird and passes accepted ones to its mind. The
 * vibration system takes its range, eye-height position and tag of hearable events from this
 * listener. canReceiveVibration then drops block break and place events, events when the bird is
 * dead or has no AI, and the bird's own events, and it shortens the range while the bird sleeps.
 * onReceiveVibration hands the block centre, event and source entity to mind().heard.
 */
package com.quarevik.entity;

import com.quarevik.QuareVik;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gameevent.EntityPositionSource;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.PositionSource;
import net.minecraft.world.level.gameevent.vibrations.VibrationSystem;
import net.minecraft.world.phys.Vec3;

/**
 * Vibration listener that passes what the bird hears on to its mind.
 */
final class ResonanceBirdEar implements VibrationSystem.User {
	static final TagKey<GameEvent> CAN_HEAR = TagKey.create(
		Registries.GAME_EVENT, QuareVik.id("resonance_bird_can_hear")
	);
	static final int RADIUS = 24;
	static final int ASLEEP_RADIUS = 8;

	private final ResonanceBirdEntity bird;
	private final PositionSource source;

	ResonanceBirdEar(ResonanceBirdEntity bird) {
		this.bird = bird;
		// The source follows the bird at eye height, so distances are measured from its head.
		this.source = new EntityPositionSource(bird, bird.getEyeHeight());
	}

	@Override
	public int getListenerRadius() {
		return RADIUS;
	}

	@Override
	public PositionSource getPositionSource() {
		return source;
	}

	@Override
	public TagKey<GameEvent> getListenableEvents() {
		return CAN_HEAR;
	}

	@Override
	public boolean canReceiveVibration(
		ServerLevel level, BlockPos position, Holder<GameEvent> event, GameEvent.Context context
	) {
		if (event.is(GameEvent.BLOCK_DESTROY) || event.is(GameEvent.BLOCK_PLACE)) {
			// Block breaking and placing are ignored.
			return false;
		}
		// Checking the source entity keeps the bird from reacting to sounds it makes itself.
		if (!bird.isAlive() || bird.isNoAi() || context.sourceEntity() == bird) {
			return false;
		}
		// Asleep, the bird only hears nearby sounds.
		double reach = bird.mind().asleep() ? ASLEEP_RADIUS : RADIUS;
		// Squared distances avoid a square root: asleep, reach 8 gives 64, so a block centre 10
		// blocks away (100) is rejected.
		return position.distToCenterSqr(bird.position()) <= reach * reach;
	}

	@Override
	public void onReceiveVibration(
		ServerLevel level, BlockPos position, Holder<GameEvent> event,
		@Nullable Entity source, @Nullable Entity projectileOwner, float distance
	) {
		// The block position is turned into its centre point before the mind receives it.
		bird.mind().heard(Vec3.atCenterOf(position), event, source);
	}
}
