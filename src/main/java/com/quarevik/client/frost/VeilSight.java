/*
 * Draws a full-screen post-processing shader over the finished world while the local player holds
 * their own veil, and adds a short pulse and a field-of-view kick after a cast. Each frame, render
 * eases a strength value toward a target built from the player's own drawn veils. cast() stores
 * the game tick that both the pulse in render and the curve in fov measure from. The shader chain
 * is created lazily through resources and resized when the main target's size changes. If
 * rendering throws, the chain is marked failed and every later frame skips it until
 * reloadResources runs. A change of client level calls reset.
 */
package com.quarevik.client.frost;

import com.quarevik.QuareVik;
import com.quarevik.client.gear.WhiteVeilClient;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import org.lwjgl.opengl.GL11;

public final class VeilSight {
    private static final int PULSE_TICKS = 22;
    private static final int FOV_TICKS = 18;
    private static final PostEffectResources<PostChain> resources = new PostEffectResources<>();
    private static ClientLevel world;
    private static int width;
    private static int height;
    private static double eased;
    /**
     * NaN means there is no previous frame, so ease takes the target directly instead of stepping
     * toward it.
     */
    private static double easedAt = Double.NaN;
    /**
     * Game tick of the last cast; NaN means no cast has happened since the last reset.
     */
    private static double castAt = Double.NaN;

    private VeilSight() {
    }

    public static void reset() {
        resources.reset();
        world = null;
        eased = 0;
        easedAt = Double.NaN;
        castAt = Double.NaN;
    }

    public static void reloadResources(ResourceManager manager) {
        resources.onResourceManagerReload(manager);
        // Zeroing the cached size makes the next render call resize on the chain.
        width = 0;
        height = 0;
    }

    public static void cast() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) castAt = level.getGameTime();
    }

    public static float strength() {
        return (float) eased;
    }

    public static String debugStatus() {
        return "strength=" + eased + ", failed=" + resources.failed();
    }

    // the one seeing light this player currently draws - only their own drawn veil counts
    private static double target(float partial) {
        double best = 0;
        for (WhiteVeilClient.Drawn drawn : WhiteVeilClient.drawn(partial)) {
            if (!drawn.mine()) continue;
            // The age factor ramps up over 16 ticks: age 8 gives 0.5 times presence, and any age
            // of 16 or more gives full presence.
            best = Math.max(best, Math.min(1.0, drawn.age() / 16.0) * drawn.presence());
        }
        return best;
    }

    private static void ease(float partial) {
        double target = target(partial);
        double frame = Util.getMillis();
        // Snaps to the target on the first frame, when the clock has gone backwards, or after a
        // gap of more than 2 s, so a stale value never slides slowly into place.
        if (Double.isNaN(easedAt) || frame < easedAt || frame - easedAt > 2000) {
            eased = target;
        } else {
            // dt counts 50 ms ticks, so the rates are per tick. For example, a 100 ms frame while
            // rising allows a step of at most 0.14.
            double dt = (frame - easedAt) / 50;
            // opens faster than it falls away
            double rate = target > eased ? 0.07 : 0.025;
            eased += Math.clamp(target - eased, -rate * dt, rate * dt);
        }
        easedAt = frame;
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        if (world != mc.level) {
            reset();
            world = mc.level;
        }
        if (world == null || resources.failed() || mc.player == null) return;
        float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        ease(partial);
        double now = world.getGameTime() + (double) partial;
        // Pulse runs from 0 to 1 over 22 ticks, so 11 ticks after a cast gives 0.5. Any value
        // outside that range becomes -1, which means no pulse.
        double pulse = Double.isNaN(castAt) ? -1 : (now - castAt) / PULSE_TICKS;
        if (pulse >= 1 || pulse < 0) pulse = -1;
        // Skips the whole pass when the effect would be invisible and no pulse is running.
        if (eased <= 0.002 && pulse < 0) return;
        try {
            RenderTarget target = mc.getMainRenderTarget();
            PostChain chain = resources.getOrCreate(() -> {
                // A fresh chain has not been sized yet, so forcing width and height to 0 triggers
                // resize below.
                width = 0;
                height = 0;
                return new PostChain(mc.getTextureManager(), mc.getResourceManager(), target, QuareVik.id("shaders/post/veil_sight.json"));
            });
            if (width != target.width || height != target.height) {
                width = target.width;
                height = target.height;
                chain.resize(width, height);
            }
            float sky = world.getSkyDarken(partial);
            // Maps sky darkening from 0.2–1.0 onto 0–1; for example, 0.6 gives 0.5.
            float day = Mth.clamp((sky - 0.2F) / 0.8F, 0, 1);
            // horizontal speed only
            LocalPlayer player = mc.player;
            double run = Math.hypot(player.getX() - player.xo, player.getZ() - player.zo);
            chain.setUniform("Aspect", (float) width / Math.max(1, height));
            // Game time within one day, converted from ticks to seconds.
            chain.setUniform("Clock", (float) (now % 24000) / 20.0F);
            // A running pulse keeps the strength at 0.25 or more even when nothing is drawn.
            chain.setUniform("Strength", (float) Math.max(eased, pulse >= 0 ? 0.25 : 0));
            chain.setUniform("Pulse", (float) pulse);
            chain.setUniform("Night", 1.0F - day);
            chain.setUniform("Near", 0.05F);
            chain.setUniform("Far", mc.gameRenderer.getDepthFar());
            chain.setUniform("Wobble", mc.options.screenEffectScale().get().floatValue());
            // Horizontal speed of 0.16 per tick gives 0 and 0.36 gives 1, and the result is then
            // scaled by the eased strength.
            chain.setUniform("Speed", (float) Math.clamp((run - 0.16) / 0.2, 0, 1) * (float) eased);
            chain.process(partial);
            FrostVisualObservation.sightPass();
        } catch (Exception error) {
            resources.fail();
            LogUtils.getLogger().error("White Veil view disabled until resource reload", error);
        } finally {
            // Restores the main target and default GL state on every path, including failure,
            // because the chain changes bindings.
            mc.getMainRenderTarget().bindWrite(true);
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1, 1, 1, 1);
        }
    }

    public static void fov(ViewportEvent.ComputeFov event) {
        if (Double.isNaN(castAt) || world == null) return;
        double t = world.getGameTime() + event.getPartialTick() - castAt;
        if (t < 0 || t > FOV_TICKS) return;
        double shake;
        if (t < 3) {
            // During the first 3 ticks the field of view narrows toward -6 along a quarter sine.
            shake = -6 * Math.sin(t / 3 * Math.PI / 2);
        } else {
            double u = (t - 3) / (FOV_TICKS - 3);
            // snap in, swing wide, then settle
            double w = Math.min(1, u * 5);
            // Smoothsteps from -6 to 8 over ticks 3–6, damped by (1-u)^1.5. At t=6, u=0.2 and w=1,
            // giving 8·0.8^1.5 ≈ 5.7.
            shake = Mth.lerp(w * w * (3 - 2 * w), -6, 8) * Math.pow(1 - u, 1.5);
        }
        double scale = Minecraft.getInstance().options.fovEffectScale().get();
        // The user's FOV effect scale multiplies the shake, so a scale of 0 removes it.
        event.setFOV(event.getFOV() + shake * scale);
    }
}
