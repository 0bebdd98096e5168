// Stand-in for Minecraft's PositionSource: where a game-event listener sits.
package net.minecraft.world.level.gameevent;

public interface PositionSource {
}
