/*
 * Draws a screen-space haze post-effect centred on the nearest qualifying Crystal Scorpion, or on
 * a short pulse if that pulse is stronger. All state is static and tied to one client level; a
 * level change triggers reset, which closes the post chain and clears the failure latch. pulse
 * records a fading haze source. render runs each frame after the level stage: it picks a centre
 * and strength, projects the centre to screen coordinates, lazily builds and sizes the chain, sets
 * its uniforms, then restores render state.
 */
package com.quarevik.client.combat;

import com.quarevik.QuareVik;
import com.quarevik.combat.ScorpionPhaseState;
import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.forge.client.RenderBridge;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Vector4f;

/** Screen-space heat haze around the nearest active Crystal Scorpion and short haze pulses. */
public final class ScorpionAtmosphere {
    /**
     * Created on the first frame that needs it; closed and nulled by reset or after a failure.
     */
    private static PostChain chain;
    /**
     * Level the current state belongs to; comparing it by identity detects level changes.
     */
    private static ClientLevel world;
    /**
     * Once set, render draws nothing until reset clears it.
     */
    private static boolean failed;
    /**
     * Last size passed to chain.resize; zeroed when the chain is built so the first frame always
     * resizes.
     */
    private static int width, height;
    private static Vec3 pulseCenter;
    private static long pulseStart;
    private static int pulseDuration;
    private static float pulseStrength;
    private static double pulseRange = 36.0;
    /**
     * Strength applied on the last processed frame, 0 otherwise; reported by debugStatus.
     */
    private static float lastStrength;

    private ScorpionAtmosphere() {
    }

    public static void reset() {
        if (chain != null) chain.close();
        chain = null;
        world = null;
        failed = false;
        pulseCenter = null;
        lastStrength = 0.0F;
    }

    public static void pulse(Vec3 center, int ticks, float strength) {
        pulse(center, ticks, strength, 36.0);
    }

    /**
     * A new pulse replaces any running one. Ticks are clamped to 1..96, strength to 0..0.04 and
     * range to 1..112 blocks.
     */
    public static void pulse(Vec3 center, int ticks, float strength, double range) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Resetting and adopting the level here keeps render from resetting again and discarding
        // this pulse.
        if (world != level) {
            reset();
            world = level;
        }
        pulseCenter = center;
        pulseStart = level.getGameTime();
        pulseDuration = Math.max(1, Math.min(96, ticks));
        pulseStrength = Math.max(0.0F, Math.min(0.04F, strength));
        pulseRange = Math.max(1.0, Math.min(112.0, range));
    }

    public static String debugStatus() {
        return "{\"loaded\":" + (chain != null) + ",\"failed\":" + failed + ",\"strength\":"
                + lastStrength + ",\"fragments\":" + ScorpionWorldEffects.fragmentCount() + "}";
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        if (world != mc.level) {
            reset();
            world = mc.level;
        }
        lastStrength = 0.0F;
        if (world == null || failed || !CrystalVfxClientEffects.isEffectsEnabled()) return;
        float partialTick = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        double time = world.getGameTime() + (double) partialTick;
        Vec3 camera = event.getCamera().getPosition();
        Vec3 center = null;
        float strength = 0.0F;
        // Squared 36-block limit, so only bosses closer than 36 blocks count and the closest wins.
        double nearest = 36.0 * 36.0;
        for (Entity entity : world.entitiesForRendering()) {
            if (!(entity instanceof CrystalScorpionEntity boss) || !boss.isAlive()) continue;
            boolean transition = boss.getCombatPhase() == ScorpionPhaseState.Phase.TRANSITIONING;
            // A boss qualifies while transitioning, or when it is in phase two and in combat.
            if (!transition && (!boss.isPhaseTwo() || !boss.isInCombatSynced())) continue;
            Vec3 p = boss.position().add(0.0, 2.0, 0.0);
            double distance = p.distanceToSqr(camera);
            if (distance >= nearest) continue;
            nearest = distance;
            center = p;
            // During a transition the envelope rises and falls as a sine over 124 ticks, e.g.
            // elapsed 62 gives sin(π/2)=1; otherwise it stays at 0.20.
            float envelope = transition
                    ? (float) Math.sin(Math.PI * Math.min(1.0,
                            (boss.getPhaseTransitionElapsed() + partialTick) / 124.0))
                    : 0.20F;
            // Linear distance falloff: steady envelope 0.20 gives 0.0024, and at 18 blocks that
            // halves to 0.0012.
            strength = (0.001F + 0.007F * envelope)
                    * (float) (1.0 - Math.sqrt(distance) / 36.0);
        }
        if (pulseCenter != null) {
            double age = time - pulseStart;
            // A negative age, such as after the game clock moves backwards, also ends the pulse.
            if (age >= pulseDuration || age < 0.0) {
                pulseCenter = null;
            } else {
                // Fades linearly with age and with camera distance over pulseRange; the pulse is
                // used only if it beats the boss strength.
                float p = pulseStrength * (float) (1.0 - age / pulseDuration)
                        * (float) Math.max(0.0, 1.0 - pulseCenter.distanceTo(camera) / pulseRange);
                if (p > strength) {
                    strength = p;
                    center = pulseCenter;
                }
            }
        }
        if (center == null || strength < 0.00015F) return;
        Vec3 relative = center.subtract(camera);
        var projected = new Vector4f((float) relative.x, (float) relative.y,
                (float) relative.z, 1.0F);
        projected.mul(RenderBridge.modelView(event)).mul(RenderBridge.projection(event));
        // A w of 0 or less means the point is at or behind the camera.
        if (projected.w <= 0.0F) return;
        // Maps NDC to 0..1; a 0.3 margin past the screen edge is still accepted, since the haze
        // radius can reach into view.
        float x = projected.x / projected.w * 0.5F + 0.5F;
        float y = projected.y / projected.w * 0.5F + 0.5F;
        if (x < -0.30F || x > 1.30F || y < -0.30F || y > 1.30F) return;
        try {
            RenderTarget target = mc.getMainRenderTarget();
            if (chain == null) {
                chain = new PostChain(mc.getTextureManager(), mc.getResourceManager(),
                        target, QuareVik.id("shaders/post/crystal_haze.json"));
                width = 0;
                height = 0;
            }
            if (width != target.width || height != target.height) {
                width = target.width;
                height = target.height;
                chain.resize(width, height);
            }
            chain.setUniform("CenterX", x);
            chain.setUniform("CenterY", y);
            chain.setUniform("Aspect", (float) width / Math.max(1, height));
            // Radius is 5/distance clamped to 0.12..0.70; at 10 blocks it is 0.5, and beyond about
            // 41.7 blocks it stays at 0.12.
            chain.setUniform("Radius", (float) Math.min(0.70, Math.max(0.12,
                    5.0 / Math.max(3.0, center.distanceTo(camera)))));
            chain.setUniform("Strength", strength);
            // Game ticks wrap every 12000 and are divided by 20, giving seconds from 0 to 600.
            chain.setUniform("Clock", (float) (time % 12_000.0) / 20.0F);
            chain.process(0.0F);
            lastStrength = strength;
        } catch (Exception error) {
            if (chain != null) {
                chain.close();
                chain = null;
            }
            failed = true;
            LogUtils.getLogger().error("Lithaculeus heat haze disabled until resource reload",
                    error);
        } finally {
            // Runs on every path through the try, rebinding the main target and restoring default
            // depth, blend and colour state for later rendering.
            mc.getMainRenderTarget().bindWrite(true);
            RenderSystem.depthFunc(
                    org.lwjgl.opengl.GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }
}
