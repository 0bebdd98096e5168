/*
 * Tracks short frost pulses for the current client level and, once per frame after the level is
 * drawn, runs one post-processing pass for the strongest of them. pulse() records clamped pulses
 * stamped with game time, and render() drops the expired ones, scores the rest by age and camera
 * distance, projects the winner's centre to screen coordinates and passes it to a shader chain as
 * uniforms. The chain is built lazily through the shared resources and resized when the main
 * target changes size. All state is static and tied to one ClientLevel, and a change of level
 * clears the pulses.
 */
package com.quarevik.client.frost;

import com.quarevik.QuareVik;
import com.quarevik.forge.client.RenderBridge;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;

/** Screen-space cold shimmer around short frost pulses; the strongest one in view is drawn. */
public final class FrostHaze {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Beyond this many pulses, the oldest are dropped first.
     */
    private static final int MAX_PULSES = 16;
    private static final PostEffectResources<PostChain> resources = new PostEffectResources<>();
    private static final List<Pulse> PULSES = new ArrayList<>();
    private static ClientLevel world;
    /**
     * The size last passed to the chain's resize; it is zeroed whenever a chain is built so that
     * the new chain is resized before its first use.
     */
    private static int width;
    private static int height;

    private record Pulse(Vec3 center, double radius, long born, int ticks, float strength) {
    }

    private FrostHaze() {
    }

    public static void reset() {
        resources.reset();
        PULSES.clear();
        world = null;
        width = 0;
        height = 0;
    }

    /** A haze of {@code radius} blocks around {@code center}, fading over {@code ticks}. */
    public static void pulse(Vec3 center, double radius, int ticks, float strength) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || center == null) return;
        // Pulses and the chain from a previous level are discarded before the new level's pulse is
        // added.
        if (world != level) {
            reset();
            world = level;
        }
        PULSES.add(new Pulse(center, Math.clamp(radius, 0.5, 16.0), level.getGameTime(),
                Math.clamp(ticks, 1, 96), Math.clamp(strength, 0.0F, 1.0F)));
        while (PULSES.size() > MAX_PULSES) PULSES.removeFirst();
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        if (world != mc.level) {
            PULSES.clear();
            world = mc.level;
        }
        if (world == null || PULSES.isEmpty() || resources.failed()) return;
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        double now = world.getGameTime() + (double) partial;
        // Also drops pulses born more than 40 ticks ahead of now, as can happen when game time
        // moves backwards.
        PULSES.removeIf(p -> now - p.born >= p.ticks || now < p.born - 40);
        Vec3 camera = event.getCamera().getPosition();
        Pulse best = null;
        float strength = 0.0F;
        // Example: strength 1, ticks 20, age 5, radius 4 and camera distance 12 score 1 × 0.75 ×
        // (1 − 12/24) = 0.375.
        for (Pulse p : PULSES) {
            double age = Math.max(0.0, now - p.born);
            // Felt out to four radii from the centre, fading with age.
            float s = p.strength * (float) (1.0 - age / p.ticks)
                    * (float) Math.max(0.0, 1.0 - p.center.distanceTo(camera) / (p.radius * 4.0 + 8.0));
            if (s > strength) {
                strength = s;
                best = p;
            }
        }
        if (best == null || strength < 0.01F) return;
        Vec3 relative = best.center.subtract(camera);
        Vector4f projected = new Vector4f((float) relative.x, (float) relative.y, (float) relative.z, 1.0F);
        projected.mul(RenderBridge.modelView(event)).mul(RenderBridge.projection(event));
        // A w of zero or less puts the centre behind the camera.
        if (projected.w <= 0.0F) return;
        // Maps normalised device coordinates from −1..1 to 0..1 across the screen.
        float x = projected.x / projected.w * 0.5F + 0.5F;
        float y = projected.y / projected.w * 0.5F + 0.5F;
        // A centre up to 30% off screen still draws, so haze near an edge stays visible.
        if (x < -0.30F || x > 1.30F || y < -0.30F || y > 1.30F) return;
        try {
            RenderTarget target = mc.getMainRenderTarget();
            PostChain chain = resources.getOrCreate(() -> {
                width = 0;
                height = 0;
                return new PostChain(mc.getTextureManager(), mc.getResourceManager(), target,
                        QuareVik.id("shaders/post/frost_haze.json"));
            });
            if (width != target.width || height != target.height) {
                width = target.width;
                height = target.height;
                chain.resize(width, height);
            }
            chain.setUniform("CenterX", x);
            chain.setUniform("CenterY", y);
            chain.setUniform("Aspect", (float) width / Math.max(1, height));
            // The radius as a share of the screen: radius 4 seen from 10 blocks gives 0.4, and the
            // distance is floored at 2.
            chain.setUniform("Radius", (float) Math.clamp(best.radius / Math.max(2.0, best.center.distanceTo(camera)),
                    0.08, 0.8));
            chain.setUniform("Strength", strength);
            // The game time is wrapped at 24000 ticks and converted to seconds at 20 ticks each.
            chain.setUniform("Clock", (float) (now % 24000) / 20.0F);
            chain.process(partial);
        } catch (Exception error) {
            // Marks the resources failed, so later frames return early at the failed() check.
            resources.fail();
            LOGGER.error("Frost haze disabled until resource reload", error);
        } finally {
            // Restores the main target and the depth and blend state after the pass, including
            // when it threw.
            mc.getMainRenderTarget().bindWrite(true);
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1, 1, 1, 1);
        }
    }
}
