/*
 * Keeps short-lived client visuals in two static lists tied to one ClientLevel: flying block
 * fragments and expanding ring waves. wave, emergenceWave, burst and quarryRupture add entries
 * stamped with the current game time. render, at the after-particles stage, prunes expired
 * entries, draws fragments as tumbling single blocks and draws waves as additive ring bands. Both
 * lists are cleared when a call sees a different level, or when render finds the client level
 * changed or effects disabled. Each list is capped at 12 waves or 288 fragments, dropping the
 * oldest first.
 */
package com.quarevik.client.combat;

import com.quarevik.arena.SanctuaryCrystalLedger;
import com.quarevik.client.vfx.VfxBursts;
import com.quarevik.forge.client.RenderBridge;
import com.quarevik.vfx.GroundTint;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;

/** Client-only block fragments and ring waves for the Crystal Scorpion, kept in bounded lists. */
public final class ScorpionWorldEffects {
    private ScorpionWorldEffects() {
    }

    /**
     * born is the spawn game tick, delay is the number of ticks before it appears, life is the
     * number of visible ticks after that delay, spin is degrees per tick, and floorY is the lowest
     * height it is drawn at.
     */
    private record Fragment(Vec3 origin, Vec3 velocity, BlockState block, long born, int delay,
            int life, float size, float spin, double floorY) {
    }

    private static final List<Fragment> FRAGMENTS = new ArrayList<>();

    /**
     * normal is a unit axis that the ring is drawn around; radius is the largest ring radius in
     * blocks.
     */
    private record Wave(Vec3 center, Vec3 normal, long born, int life, double radius) {
    }

    private static final List<Wave> WAVES = new ArrayList<>();
    /**
     * The level that the stored effects belong to; it is null after clear.
     */
    private static ClientLevel world;

    public static void clear() {
        FRAGMENTS.clear();
        WAVES.clear();
        world = null;
    }

    public static int fragmentCount() {
        return FRAGMENTS.size();
    }

    /** Adds an expanding ring wave around the given axis; a near-zero normal falls back to up. */
    public static void wave(ClientLevel level, Vec3 center, Vec3 normal, int ticks, double range) {
        // Switching level discards effects whose positions and birth times belong to the old
        // level.
        if (world != level) {
            clear();
            world = level;
        }
        Vec3 axis = normal.lengthSqr() < 1.0E-8 ? new Vec3(0, 1, 0) : normal.normalize();
        // life is clamped to 13..60 ticks and range to 0.1..16 blocks, so ticks 100 gives 60.
        // After adding, the oldest waves are dropped to keep at most 12.
        int life = Math.max(13, Math.min(60, ticks));
        double finalRange = Math.max(0.1, Math.min(16.0, range));
        WAVES.add(new Wave(center, axis, level.getGameTime(), life, finalRange));
        while (WAVES.size() > 12) WAVES.removeFirst();
    }

    /** Same as {@link #wave} but allows a longer life. */
    public static void emergenceWave(ClientLevel level, Vec3 center, Vec3 normal, int ticks,
            double range) {
        if (world != level) {
            clear();
            world = level;
        }
        Vec3 axis = normal.lengthSqr() < 1.0E-8 ? new Vec3(0, 1, 0) : normal.normalize();
        // The only difference from wave is that the life cap is 76 ticks instead of 60.
        int life = Math.max(13, Math.min(76, ticks));
        double finalRange = Math.max(0.1, Math.min(16.0, range));
        WAVES.add(new Wave(center, axis, level.getGameTime(), life, finalRange));
        while (WAVES.size() > 12) WAVES.removeFirst();
    }

    public static void burst(ClientLevel level, Vec3 center, double radius, boolean crystalBlocks) {
        // By default a burst is mob-scale only when it is non-crystal and has a radius of 3 or
        // less.
        burst(level, center, radius, crystalBlocks, !crystalBlocks && radius <= 3.0);
    }

    public static void burst(ClientLevel level, Vec3 center, double radius, boolean crystalBlocks,
            boolean mobScale) {
        if (world != level) {
            clear();
            world = level;
        }
        // Non-crystal fragments are taken from and placed on the local floor.
        boolean smallImpact = !crystalBlocks && mobScale;
        // Fragment count: crystal bursts 60, small impacts 12, other bursts 64 when radius exceeds
        // 8 and otherwise 32.
        int count = crystalBlocks ? 60 : smallImpact ? 12 : radius > 8.0 ? 64 : 32;
        long now = level.getGameTime();
        Set<BlockPos> sampledBlocks = new HashSet<>();
        for (int i = 0; i < count; i++) {
            // Each index turns by a fixed angle, and r grows with the square root of the index, so
            // the points fill the disc about evenly. For example, with radius 4 and count 32, i=0
            // gives r = 4*sqrt(0.5/32) = 0.5.
            double angle = i * 2.3999632297;
            double r = radius * Math.sqrt((i + 0.5) / count);
            // Non-crystal probes start 2 blocks above the center, so the 8-block downward ray
            // finds floors from 2 above to 6 below it.
            Vec3 probe = center.add(Math.cos(angle) * r, crystalBlocks ? 0.0 : 2.0,
                    Math.sin(angle) * r);
            final BlockState block;
            final Vec3 origin;
            if (crystalBlocks) {
                // Crystal fragments sit on the outer circle at full radius, at heights cycling
                // through 0.5 to 4.4 over every 7 indices.
                origin = center.add(Math.cos(angle) * radius,
                        0.5 + (i % 7) * 0.65, Math.sin(angle) * radius);
                block = Blocks.AMETHYST_BLOCK.defaultBlockState();
            } else {
                BlockHitResult hit = level.clip(new ClipContext(probe, probe.add(0.0, -8.0, 0.0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                        Minecraft.getInstance().player));
                // Points with no floor under the ray are skipped, so fewer than count fragments
                // may spawn.
                if (hit.getType() != HitResult.Type.BLOCK) continue;
                // Keep at most one fragment per supporting block.
                BlockPos support = BlockPos.containing(hit.getLocation().add(0.0, -0.02, 0.0));
                if (!sampledBlocks.add(support)) continue;
                block = level.getBlockState(support);
                // Only blocks drawn as a baked model can be shown by renderSingleBlock later; air
                // and other shapes are skipped.
                if (block.isAir() || block.getRenderShape() != RenderShape.MODEL) continue;
                origin = new Vec3(support.getX() + 0.5, hit.getLocation().y + 0.03,
                        support.getZ() + 0.5);
            }
            // Delay grows with distance, so outer fragments lift off later and the burst ripples
            // outward; r = 5 gives a 4-tick delay.
            int delay = crystalBlocks ? 0 : (int) (r * 0.8);
            Vec3 velocity = new Vec3(
                    Math.cos(angle) * (crystalBlocks ? 0.23 : smallImpact ? 0.06 : 0.09),
                    crystalBlocks ? 0.26 + (i % 4) * 0.055
                            : smallImpact ? 0.22 : 0.38 + (i % 5) * 0.045,
                    Math.sin(angle) * (crystalBlocks ? 0.23 : smallImpact ? 0.06 : 0.09));
            // floorY is 0.35 below the spawn height; render never draws the fragment lower than
            // that.
            FRAGMENTS.add(new Fragment(origin, velocity,
                    block, now, delay, crystalBlocks ? 44 : smallImpact ? 26 : 48,
                    crystalBlocks ? 0.30F + (i % 4) * 0.09F
                            : smallImpact ? 0.22F + (i % 3) * 0.07F : 0.36F + (i % 4) * 0.08F,
                    (i % 2 == 0 ? 1 : -1) * (crystalBlocks ? 7 + i % 5 : 2 + i % 4),
                    origin.y - 0.35));
            // Each fragment also emits one vanilla block particle with the same horizontal
            // velocity.
            level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, block),
                    origin.x, origin.y, origin.z, velocity.x, 0.12, velocity.z);
        }
        while (FRAGMENTS.size() > 288) FRAGMENTS.removeFirst();
        // The dust colour is sampled from the ground just below the center.
        int dust = GroundTint.below(level, center.add(0, 0.3, 0));
        if (!crystalBlocks) {
            // The dust ring radius is half the burst radius, capped at 4 blocks.
            VfxBursts.dustRing(level, center, Math.min(radius * 0.5, 4.0),
                    smallImpact ? 8 : radius > 8.0 ? 26 : 18, dust,
                    smallImpact ? 1.1F : 1.6F, smallImpact ? 0.14 : 0.30);
        } else {
            VfxBursts.glints(level, center.add(0, 1.2, 0), 10, radius * 1.4,
                    0xE8FFFF, 1.2F);
        }
    }

    /** Throws fragments from the exposed sanctuary crystal cells, rotated to the boss's facing. */
    public static void quarryRupture(ClientLevel level, Vec3 center, float bossYaw) {
        if (world != level) {
            clear();
            world = level;
        }
        Rotation[] rotations = Rotation.values();
        // The yaw is offset by 180 and snapped to the nearest quarter turn; floorMod keeps the
        // index in 0..3. For example, yaw 270 gives round(1.0) = 1, so rotations[1].
        Rotation rotation =
                rotations[Math.floorMod(Math.round((bossYaw - 180.0F) / 90.0F), 4)];
        var cells = SanctuaryCrystalLedger.cells();
        Set<BlockPos> occupied = new HashSet<>();
        for (var cell : cells) occupied.add(cell.offset());
        List<SanctuaryCrystalLedger.Cell> exposed = new ArrayList<>();
        for (var cell : cells) {
            for (Direction direction : Direction.values()) {
                // A cell counts as exposed when any of its six neighbours is not a cell, so fully
                // buried cells throw nothing.
                if (!occupied.contains(cell.offset().relative(direction))) {
                    exposed.add(cell);
                    break;
                }
            }
        }
        int count = Math.min(192, exposed.size());
        for (int i = 0; i < count; i++) {
            // This picks up to 192 cells evenly spread across the exposed list; 384 exposed cells
            // yields every second one.
            var cell = exposed.get(i * exposed.size() / count);
            BlockPos offset = cell.offset().rotate(rotation);
            Vec3 origin = center.add(offset.getX(), offset.getY() + 0.5, offset.getZ());
            // Fragments fly horizontally away from the center, with the angle nudged by -0.15, 0
            // or +0.15 radians.
            double angle =
                    Math.atan2(offset.getZ(), offset.getX()) + ((i % 3) - 1) * 0.15;
            double speed = 0.36 + (i % 7) * 0.065;
            Vec3 velocity = new Vec3(Math.cos(angle) * speed,
                    0.25 + (i % 5) * 0.075, Math.sin(angle) * speed);
            // The block state gets the same rotation as its offset so its orientation matches the
            // turned layout; the floor is 0.25 below the center.
            FRAGMENTS.add(new Fragment(origin, velocity, cell.expected().rotate(rotation),
                    level.getGameTime(), 0, 34 + i % 7,
                    0.60F + (i % 5) * 0.14F,
                    (i % 2 == 0 ? 1 : -1) * (7 + i % 7), center.y - 0.25));
        }
        while (FRAGMENTS.size() > 288) FRAGMENTS.removeFirst();
        // The rupture ends with a flat, full-size, 24-tick ground wave.
        wave(level, center.add(0, 0.12, 0), new Vec3(0, 1, 0), 24, 16.0);
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        var mc = Minecraft.getInstance();
        // A level change or disabled effects drops everything rather than drawing stale entries.
        if (world != mc.level || !CrystalVfxClientEffects.isEffectsEnabled()) {
            clear();
            return;
        }
        if (world == null || (FRAGMENTS.isEmpty() && WAVES.isEmpty())) return;
        long now = world.getGameTime();
        // Drops fragments past delay plus life, and any whose birth time is ahead of the clock.
        FRAGMENTS.removeIf(f -> now < f.born || now - f.born > f.delay + f.life);
        Vec3 cam = event.getCamera().getPosition();
        // The partial tick interpolates between game ticks so motion stays smooth between updates.
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack pose = RenderBridge.pose(event);
        for (Fragment f : FRAGMENTS) {
            // Age counts from the end of the delay; fragments still waiting have a negative age
            // and are skipped.
            double age = now - f.born - f.delay + pt;
            if (age < 0 || age > f.life) continue;
            // Fragments scale down linearly over their last 10 ticks; with life 48, age 43 gives
            // 0.5.
            double shrink = Math.min(1.0, (f.life - age) / 10.0);
            // Motion is the velocity times age plus a drop of 0.01 times age squared; at age 10
            // with vertical velocity 0.38 the height gain is 3.8 - 1.0 = 2.8.
            Vec3 p = f.origin.add(f.velocity.scale(age)).add(0, -0.01 * age * age, 0);
            // Clamping to floorY leaves landed fragments resting on the ground instead of sinking
            // through it.
            double displayY = Math.max(f.floorY, p.y);
            pose.pushPose();
            // The pose works in camera-relative space, so the camera position is subtracted; the
            // size-based lift keeps the block clear of the floor.
            pose.translate(p.x - cam.x, displayY - cam.y + f.size * 0.32, p.z - cam.z);
            pose.mulPose(Axis.XP.rotationDegrees((float) age * f.spin));
            pose.mulPose(Axis.ZP.rotationDegrees((float) age * f.spin * 0.63F));
            float size = (float) (f.size * shrink);
            pose.scale(size, size, size);
            // Shifting by half a block centres the unit block model on the pivot, so spin and
            // scale act around its middle.
            pose.translate(-0.5, -0.5, -0.5);
            // Light is sampled at the fragment's spawn block, not at its current position.
            mc.getBlockRenderer().renderSingleBlock(f.block, pose, buffers,
                    LevelRenderer.getLightColor(world, BlockPos.containing(f.origin)),
                    OverlayTexture.NO_OVERLAY, ModelData.EMPTY, RenderType.solid());
            pose.popPose();
        }
        // The solid batch is flushed before the additive ring buffer is requested.
        buffers.endBatch(RenderType.solid());
        WAVES.removeIf(wave -> now < wave.born || now - wave.born > wave.life);
        RenderType additive = RenderType.lightning();
        VertexConsumer out = buffers.getBuffer(additive);
        for (Wave wave : WAVES) {
            double age = now - wave.born + pt;
            if (age < 0 || age > wave.life) continue;
            // The helper axis is chosen so it is never near-parallel to the normal; the two cross
            // products then give unit vectors u and v spanning the ring plane.
            Vec3 side = Math.abs(wave.normal.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            Vec3 u = wave.normal.cross(side).normalize();
            Vec3 v = wave.normal.cross(u).normalize();
            for (int ring = 0; ring < 3; ring++) {
                // Three rings, each starting four ticks after the previous one.
                double progress = (age - ring * 4) / (wave.life - ring * 4.0);
                if (progress < 0.0 || progress >= 1.0) continue;
                // For near-vertical normals the front grows at a fixed speed and reaches full
                // radius after 0.8*radius ticks (12.8 for radius 16). Other normals follow
                // progress.
                double front = Math.abs(wave.normal.y) > 0.9
                        ? Math.min(1.0, (age - ring * 4) / Math.max(1.0, wave.radius * 0.8))
                        : progress;
                double r = 0.25 + wave.radius * front;
                double thickness = 0.10 + 0.25 * (1.0 - progress);
                // Alpha falls off quadratically: progress 0.5 gives 185*0.25 = 46.
                int alpha = (int) (185.0 * (1.0 - progress) * (1.0 - progress));
                // Flat waves sit 0.025 above the center; other waves also travel up to 5 blocks
                // along their normal over their life.
                Vec3 waveCenter = wave.center
                        .add(wave.normal.scale(Math.abs(wave.normal.y) > 0.9
                                ? 0.025 : progress * 5.0))
                        .subtract(cam);
                // Each of the 64 segments emits two quads: an inner band from r-2.5*thickness up
                // to the crest, and an outer band from the crest to r+thickness.
                for (int i = 0; i < 64; i++) {
                    double a = i * Math.PI * 2.0 / 64;
                    double b = (i + 1) * Math.PI * 2.0 / 64;
                    Vec3 da = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
                    Vec3 db = u.scale(Math.cos(b)).add(v.scale(Math.sin(b)));
                    Vec3 aForward = waveCenter.add(da.scale(Math.max(0.0, r - thickness * 2.5)));
                    Vec3 bForward = waveCenter.add(db.scale(Math.max(0.0, r - thickness * 2.5)));
                    Vec3 aCrest = waveCenter.add(da.scale(r));
                    Vec3 bCrest = waveCenter.add(db.scale(r));
                    Vec3 aTail = waveCenter.add(da.scale(r + thickness));
                    Vec3 bTail = waveCenter.add(db.scale(r + thickness));
                    // Inner band fades to transparent; crest and outer band carry the alpha.
                    out.addVertex(pose.last(), (float) aForward.x, (float) aForward.y, (float) aForward.z)
                            .setColor(150, 120, 255, 0);
                    out.addVertex(pose.last(), (float) bForward.x, (float) bForward.y, (float) bForward.z)
                            .setColor(150, 120, 255, 0);
                    out.addVertex(pose.last(), (float) bCrest.x, (float) bCrest.y, (float) bCrest.z)
                            .setColor(170, 200, 255, alpha / 2);
                    out.addVertex(pose.last(), (float) aCrest.x, (float) aCrest.y, (float) aCrest.z)
                            .setColor(170, 200, 255, alpha / 2);
                    out.addVertex(pose.last(), (float) aCrest.x, (float) aCrest.y, (float) aCrest.z)
                            .setColor(200, 240, 255, alpha);
                    out.addVertex(pose.last(), (float) bCrest.x, (float) bCrest.y, (float) bCrest.z)
                            .setColor(200, 240, 255, alpha);
                    out.addVertex(pose.last(), (float) bTail.x, (float) bTail.y, (float) bTail.z)
                            .setColor(230, 250, 255, alpha);
                    out.addVertex(pose.last(), (float) aTail.x, (float) aTail.y, (float) aTail.z)
                            .setColor(230, 250, 255, alpha);
                }
            }
        }
        // This flushes the additive ring geometry written above.
        buffers.endBatch(additive);
    }
}
