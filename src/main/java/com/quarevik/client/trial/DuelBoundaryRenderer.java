/*
 * Draws a glowing ring of radius 9 around the duel center reported by the server, lying on the
 * terrain. Payloads are fed into a shared DuelBoundaryState on the client thread, and each frame
 * the renderer asks that state whether the ring is visible, where its center is and what color to
 * use. Ground heights for the ring are sampled into a shared static array and refreshed at most
 * every 10 ticks unless the center moves. The world is reset whenever the client level changes or
 * the player is missing, dead or spectating.
 */
package com.quarevik.client.trial;

import com.quarevik.client.vfx.VfxRenderTypes;
import com.quarevik.forge.client.RenderBridge;
import com.quarevik.forge.network.PayloadContext;
import com.quarevik.network.DuelBoundaryPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

public final class DuelBoundaryRenderer {
  private static final DuelBoundaryState STATE = new DuelBoundaryState();
  private static final int SEGMENTS = 128;
  private static final double[] HEIGHTS = new double[SEGMENTS];
  private static ClientLevel world;
  private static Vec3 sampledCenter = Vec3.ZERO;
  /**
   * Long.MIN_VALUE marks that no height sample exists yet, which forces a resample on the next
   * frame.
   */
  private static long sampledAt = Long.MIN_VALUE;

  public static void handle(DuelBoundaryPayload payload, PayloadContext context) {
    // The state update is deferred through enqueueWork, so it runs where mc.level can be read.
    context.enqueueWork(() -> {
      var mc = Minecraft.getInstance();
      if (mc.level == null) return;
      // Old boundary data is dropped when the payload arrives in a different level than the one
      // last seen.
      if (world != mc.level) { clear(); world = mc.level; }
      STATE.accept(payload, mc.level.dimension().location().toString(), mc.level.getGameTime());
    });
  }

  public static void clear() { STATE.clear(); world = null; sampledAt = Long.MIN_VALUE; }

  public static void render(RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
    var mc = Minecraft.getInstance();
    if (world != mc.level || mc.player == null || !mc.player.isAlive() || mc.player.isSpectator()) { clear(); return; }
    if (world == null || !STATE.visible(world.dimension().location().toString(), world.getGameTime())) return;
    var center = STATE.center();
    // Heights are resampled when the center moves, on the first frame, or when 10 or more game
    // ticks have passed since the last sample.
    if (!center.equals(sampledCenter) || sampledAt == Long.MIN_VALUE || world.getGameTime() - sampledAt >= 10) {
      for (int i = 0; i < SEGMENTS; i++) {
        double angle = Math.PI * 2.0 * i / SEGMENTS;
        HEIGHTS[i] = surface(center.x + Math.cos(angle) * 9.0,
            center.z + Math.sin(angle) * 9.0, center.y);
      }
      sampledCenter = center; sampledAt = world.getGameTime();
    }
    boolean outside = STATE.outside(mc.player.position());
    int rgb = STATE.color(mc.player.position());
    // Unpacks a 0xRRGGBB color into 0 to 1 floats, so 0xFF8000 gives r = 1.0, g ≈ 0.502 and b = 0.
    float r = ((rgb >> 16) & 255) / 255.0F, g = ((rgb >> 8) & 255) / 255.0F, b = (rgb & 255) / 255.0F;
    double time = world.getGameTime() + (double) Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
    // Outside the ring the alpha pulses between 0.70 and 1.00.
    float pulse = outside ? 0.85F + 0.15F * (float) Math.sin(time * 0.55) : 0.90F;
    double width = outside ? 0.42 : 0.22, height = outside ? 0.70 : 0.18;
    Vec3 camera = event.getCamera().getPosition();
    var buffers = mc.renderBuffers().bufferSource();
    VertexConsumer out = buffers.getBuffer(VfxRenderTypes.GLOW);
    var pose = RenderBridge.pose(event).last();
    for (int i = 0; i < SEGMENTS; i++) {
      // The modulo closes the ring, so segment 127 joins back to point 0.
      int j = (i + 1) % SEGMENTS;
      // Skip segments spanning a steep height jump
      if (Math.abs(HEIGHTS[i] - HEIGHTS[j]) > 2.0) continue;
      double a = Math.PI * 2.0 * i / SEGMENTS, next = Math.PI * 2.0 * j / SEGMENTS;
      // Adding the height offset to center.y gives an absolute y of HEIGHTS[i] + 0.055, which is
      // then made relative to the camera.
      Vec3 p = center.add(Math.cos(a) * 9.0, HEIGHTS[i] - center.y + 0.055, Math.sin(a) * 9.0).subtract(camera);
      Vec3 q = center.add(Math.cos(next) * 9.0, HEIGHTS[j] - center.y + 0.055, Math.sin(next) * 9.0).subtract(camera);
      // These radial offsets stretch the band from radius 9 − width to 9 + width.
      Vec3 dp = new Vec3(Math.cos(a) * width, 0, Math.sin(a) * width), dq = new Vec3(Math.cos(next) * width, 0, Math.sin(next) * width);
      vertex(out, pose, p.subtract(dp), r, g, b, pulse); vertex(out, pose, p.add(dp), r, g, b, pulse);
      vertex(out, pose, q.add(dq), r, g, b, pulse); vertex(out, pose, q.subtract(dq), r, g, b, pulse);
      vertex(out, pose, p, r, g, b, outside ? 0.55F : 0.22F); vertex(out, pose, q, r, g, b, outside ? 0.55F : 0.22F);
      // The second quad rises by height above the ground line and fades from the ground alpha to
      // zero at its top.
      vertex(out, pose, q.add(0, height, 0), r, g, b, 0); vertex(out, pose, p.add(0, height, 0), r, g, b, 0);
    }
    buffers.endBatch(VfxRenderTypes.GLOW);
  }

  private static void vertex(VertexConsumer out, PoseStack.Pose pose, Vec3 p, float r, float g, float b, float a) {
    out.addVertex(pose, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, b, a);
  }

  // Searches up and down from the base height for a solid block with free space above it
  private static double surface(double x, double z, double baseY) {
    // Probe order alternates around baseY − 1: first baseY − 1, then baseY and baseY − 2, and so
    // on out to baseY + 7 and baseY − 9.
    for (int step = 0; step <= 8; step++) for (int sign : step == 0 ? new int[] {1} : new int[] {1, -1}) {
      BlockPos pos = BlockPos.containing(x, baseY - 1.0 + step * sign, z);
      if (!world.hasChunkAt(pos)) continue;
      var shape = world.getBlockState(pos).getCollisionShape(world, pos);
      // The returned height is the top of the block's collision shape, so slabs and similar blocks
      // give a fractional y.
      if (!shape.isEmpty() && world.getBlockState(pos.above()).getCollisionShape(world, pos.above()).isEmpty()) return pos.getY() + shape.max(Direction.Axis.Y);
    }
    return baseY;
  }
  private DuelBoundaryRenderer() {}
}
