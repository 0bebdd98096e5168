/*
 * Listens within 20 blocks of the bird for block breaks and placements. Each one is passed to the
 * bird's mind with a surface factor: 0 in fluid, 0.5 when the changed block or the block below it
 * is soft ground, and 1 otherwise. Events are ignored when the bird is dead or has no AI, when the
 * bird or a spectator caused them, or when either block is in an unloaded chunk.
 */
package com.quarevik.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gameevent.EntityPositionSource;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.level.gameevent.PositionSource;
import net.minecraft.world.phys.Vec3;

final class ResonanceGroundListener implements GameEventListener {
    private final ResonanceBirdEntity bird;
    private final PositionSource source;

    ResonanceGroundListener(ResonanceBirdEntity bird) {
        this.bird = bird;
        // Follows the bird's position with no vertical offset.
        this.source = new EntityPositionSource(bird, 0);
    }

    @Override
    public PositionSource getListenerSource() {
        return this.source;
    }

    @Override
    public int getListenerRadius() {
        return 20;
    }

    @Override
    public boolean handleGameEvent(ServerLevel level, Holder<GameEvent> event, GameEvent.Context context, Vec3 position) {
        if (!event.is(GameEvent.BLOCK_DESTROY) && !event.is(GameEvent.BLOCK_PLACE)) return false;
        if (!this.bird.isAlive() || this.bird.isNoAi()
                || context.sourceEntity() == this.bird
                || context.sourceEntity() != null && context.sourceEntity().isSpectator()) return false;
        BlockPos at = BlockPos.containing(position);
        if (!level.hasChunkAt(at) || !level.hasChunkAt(at.below())) return false;
        double surface = !level.getFluidState(at).isEmpty() ? 0.0
                : context.affectedState() != null
                && context.affectedState().is(ResonanceFootSense.SOFT_GROUND)
                || level.getBlockState(at.below()).is(ResonanceFootSense.SOFT_GROUND)
                ? 0.5 : 1.0;
        this.bird.mind().groundEvent(position, event, context.sourceEntity(), surface);
        // Returning true reports the event as handled.
        return true;
    }
}
