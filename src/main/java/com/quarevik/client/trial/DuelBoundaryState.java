/*
 * Keeps the latest active duel boundary payload for the client's current dimension. It reports
 * whether the boundary is fresh enough to draw, and in what colour to draw it for a given player
 * position.
 */
package com.quarevik.client.trial;

import com.quarevik.network.DuelBoundaryPayload;
import com.quarevik.pack.DuelArena;

import net.minecraft.world.phys.Vec3;

public final class DuelBoundaryState {
  public static final int GOLD = 0xF6CC74;
  public static final int RED = 0xFF2028;
  private DuelBoundaryPayload arena;
  private long received;

  public void accept(DuelBoundaryPayload payload, String dimension, long time) {
    if (!payload.dimension().equals(dimension)) return;
    if (!payload.active()) {
      // An inactive payload clears the boundary only when it names the stored pack; one for
      // another pack is ignored.
      if (arena != null && arena.packId().equals(payload.packId())) clear();
      return;
    }
    arena = payload;
    received = time;
  }

  public boolean visible(String dimension, long time) {
    // Visible for 30 time units after arrival: received at 100, it shows through 130 and hides at
    // 131, or earlier if time goes backwards.
    return arena != null && arena.dimension().equals(dimension) && time >= received && time - received <= 30L;
  }

  public Vec3 center() { return arena == null ? Vec3.ZERO : Vec3.atBottomCenterOf(arena.center()); }
  public boolean outside(Vec3 player) { return !DuelArena.within(player, center()); }
  public int color(Vec3 player) { return outside(player) ? RED : GOLD; }
  public void clear() { arena = null; }
}
