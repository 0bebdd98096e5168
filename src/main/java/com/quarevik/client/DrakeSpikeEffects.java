package com.quarevik.client;

import com.quarevik.client.frost.FrostIce;
import com.quarevik.forge.client.RenderBridge;
import com.quarevik.forge.network.PayloadContext;
import com.quarevik.network.DrakeSpikePayload;
import com.quarevik.registry.ModParticles;
import com.quarevik.vfx.VfxParticleOptions;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * Client reaction to {@link DrakeSpikePayload}. Lances are tracked per level and
 * every pose is computed from the server's timeline.
 *
 * <ul>
 *   <li><b>warn</b> — a ground mark shortly before the rise.</li>
 *   <li><b>rise</b> — the GeckoLib spike grows out of the floor with shards,
 *       snow, dust and frost.</li>
 *   <li><b>stand</b> — snowflakes while chilled; a primed lance sheds ice and
 *       clinks.</li>
 *   <li><b>sink</b> — an unprimed lance sinks and fades over its last ticks.</li>
 *   <li><b>break</b> — mesh pieces, shards and {@link FrostIce}; a primed lance
 *       that is not launched bursts harder.</li>
 * </ul>
 *
 * <p>The live set is capped, cleared on world change, and pruned after each
 * lance breaks.
 */
public final class DrakeSpikeEffects {

    /** Live-lance ceiling, evicted past it. */
    private static final int MAX = 256;
    /** Ticks the telegraph mark fires before the rise. */
    private static final int WARN = 4;

    private static final ResourceLocation TEXTURE =
            BakedGeoDraw.texture("textures/block/drake_ice_lance.png");
    private static final String SMALL = "geo/block/drake_ice_lance_small.geo.json";
    private static final String LANCE = "geo/block/drake_ice_lance.geo.json";
    private static final String TALL = "geo/block/drake_ice_lance_tall.geo.json";
    /** The shackle rig. */
    private static final String SHACKLE = "geo/block/drake_ice_lance_shackle.geo.json";
    /** Nominal lengths (blocks) of each asset at scale 1. */
    private static final float SMALL_H = 1.1F;
    private static final float LANCE_H = 1.9F;
    private static final float TALL_H = 2.7F;
    private static final float SHACKLE_H = 0.9F;

    /** Per-model cache of the shaft's bend direction (see {@link #bend}). */
    private static final Map<BakedGeoModel, Float> BEND = new WeakHashMap<>();

    /** Client mirror of a server-placed lance. */
    static final class Lance {
        final int drake;
        final int id;
        final int life;
        final int seed;
        final int flags;
        final Vec3 base;
        final Vec3 axis;
        final float leanYaw;
        final float lean;
        final float spin;
        final double height;
        final long rise;

        /**
         * -1 means not broken; otherwise this is the game tick of the break.
         */
        long broken = -1L;
        boolean burst;
        /** The telegraph mark has fired. */
        boolean marked;
        /** Chill wash (interpolated client-side) + wind-up. */
        float fromChill, toChill, windup;
        boolean primed;
        /** Tick the latest chill state landed. */
        double chillAt;

        Lance(int drake, DrakeSpikePayload.Spike s) {
            this.drake = drake;
            this.id = s.id();
            this.life = s.life();
            this.seed = s.seed();
            this.flags = s.flags();
            this.base = s.base();
            this.height = s.height();
            this.rise = s.rise();
            this.leanYaw = s.leanYaw();
            this.lean = s.lean();
            double p = Math.toRadians(s.lean());
            double y = Math.toRadians(s.leanYaw());
            // Unit axis from base to tip.
            this.axis = new Vec3(-Math.sin(y) * Math.sin(p), Math.cos(p), Math.cos(y) * Math.sin(p)).normalize();
            // Seed bits 8 to 23 map onto a full turn, so 0x8000 in those bits gives half a turn.
            this.spin = (seed >>> 8 & 0xFFFF) / 65536F * (float) (Math.PI * 2);
        }

        boolean small() {
            return (flags & 8) != 0;
        }

        /** Drawn with the shackle rig. */
        boolean shackle() {
            return (flags & 2) != 0;
        }

        Vec3 tip() {
            return base.add(axis.scale(height));
        }

        /** Point 55% up the shaft, where the break bursts centre. */
        Vec3 heart() {
            return base.add(axis.scale(height * 0.55));
        }

        long key() {
            // Drake fills the high 32 bits and id the low 32; the mask stops a negative id from
            // sign-extending over the drake, so drake 1 with id -1 gives 0x00000001FFFFFFFF.
            return (long) drake << 32 | id & 0xFFFFFFFFL;
        }

        /** Current chill, eased over a short window so a state push never pops. */
        float chill(double now) {
            // The ease takes 2 ticks: going from 0 to 1, the value is 0.5 one tick after the push
            // and 1 from two ticks on.
            return fromChill + (toChill - fromChill) * (float) Math.clamp((now - chillAt) / 2.0, 0, 1);
        }

        /** The held wind-up, projected forward so it builds between sends. */
        float windup(double now) {
            // The wind-up gains 1/6 per tick since the last push and is capped at 1; for example,
            // 0.5 three ticks later gives 1.0.
            return primed ? Math.min(1F, windup + (float) ((now - chillAt) / 6.0)) : 0F;
        }
    }

    /** Lifecycle side effects; {@link #render} draws, nothing else. */
    interface Effects {
        void mark(Lance lance);

        void burst(Lance lance);

        void breakApart(Lance lance);

        void standing(Lance lance);
    }

    /** Tracked lances, keyed by {@code drake<<32|id}. */
    private static final Map<Long, Lance> LANCES = new HashMap<>();

    /** Level the tracked state belongs to, for the switch-world reset. */
    private static ClientLevel world;

    private DrakeSpikeEffects() {
    }

    /** Drop all tracked lances and the level they belong to. */
    public static void clear() {
        LANCES.clear();
        world = null;
    }

    /** Queues the packet onto the client thread. */
    public static void handle(DrakeSpikePayload p, PayloadContext ctx) {
        // LANCES is a plain HashMap that tick and render also use, so all changes to it must run
        // on the client thread.
        ctx.enqueueWork(() -> apply(p));
    }

    /**
     * Fold a S→C packet into {@link #LANCES}. Spawns and chill updates only change
     * state; breaks also fire the break effects.
     */
    static void apply(DrakeSpikePayload p) {
        ClientLevel w = net.minecraft.client.Minecraft.getInstance().level;
        if (w == null) {
            return;
        }
        if (world != w) {
            clear();
            world = w;
        }
        // gameTime at arrival, the clock every `rise` is measured on.
        long now = w.getGameTime();
        // Only kind-2 breaks carry the packet's push and speed; the others shatter in place.
        apply(p, now, (lance, launch) -> breakApart(w, lance, launch ? p.push() : Vec3.ZERO, launch ? p.speed() : 0));
    }

    /**
     * The break effect is passed in, so the lifecycle can be folded without a level.
     */
    static void apply(DrakeSpikePayload p, long now, BiConsumer<Lance, Boolean> breaking) {
        switch (p.kind()) {
            case 0 -> {
                for (DrakeSpikePayload.Spike s : p.spikes()) {
                    Lance lance = new Lance(p.drake(), s);
                    // A spawn with an existing key replaces that lance and resets its whole state.
                    LANCES.put(lance.key(), lance);
                }
                while (LANCES.size() > MAX) {
                    // This evicts whichever key the HashMap iterates first, which need not be the
                    // oldest lance.
                    LANCES.remove(LANCES.keySet().iterator().next());
                }
            }
            case 3 -> {
                for (DrakeSpikePayload.Spike s : p.spikes()) {
                    // Must pack exactly like Lance.key(), or chill updates miss their lance.
                    Lance lance = LANCES.get((long) p.drake() << 32 | s.id() & 0xFFFFFFFFL);
                    if (lance != null && lance.broken < 0) {
                        // The ease restarts from the currently drawn chill rather than the old
                        // target, so a second push arriving mid-ease does not jump.
                        lance.fromChill = lance.chill(now);
                        lance.toChill = s.chill();
                        lance.windup = s.windup();
                        // A lance is primed while the server holds a wind-up or once it is fully
                        // chilled; primed lances hold past their life and do not sink.
                        lance.primed = s.windup() > 0 || s.chill() >= 1F;
                        lance.chillAt = now;
                    }
                }
            }
            default -> {
                // Kind 2 launches the pieces; other break kinds crumble in place.
                boolean launch = p.kind() == 2;
                for (DrakeSpikePayload.Spike s : p.spikes()) {
                    // Same packing as Lance.key(); a break for an unknown or already broken key is
                    // ignored.
                    Lance lance = LANCES.get((long) p.drake() << 32 | s.id() & 0xFFFFFFFFL);
                    if (lance == null || lance.broken >= 0) {
                        continue;
                    }
                    if (!lance.burst) {
                        // Broken before it ever rose: there is nothing to
                        // shatter — drop it, particle-free.
                        LANCES.remove(lance.key());
                        continue;
                    }
                    // The break tick is stamped before the effect fires, so the effect sees the
                    // lance as broken.
                    lance.broken = now;
                    breaking.accept(lance, launch);
                }
            }
        }
    }

    // ── frame loop (client thread) ──────────────────────────────────────────

    private static long ticked = Long.MIN_VALUE;

    public static void tick(TickEvent.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        // After a level change this tick only resets; the lifecycle starts on the next tick.
        if (world != mc.level) {
            clear();
            world = mc.level;
            return;
        }
        // Run once per game tick, gated on the level's own time.
        long now = world.getGameTime();
        if (now == ticked) {
            return;
        }
        ticked = now;
        final RandomSource random = world.random;
        advance(now, new Effects() {
            @Override
            public void mark(Lance lance) {
                // The 4s mirror WARN, so the mark starts at rise - WARN; keep them in step if WARN
                // changes.
                DrakeIceEffects.lanceMark(lance.base, lance.rise - 4, 4, 4 + Math.min(60, lance.life),
                        lance.seed, lance.small());
            }

            @Override
            public void burst(Lance lance) {
                burstUp(world, lance, random);
            }

            @Override
            public void breakApart(Lance lance) {
                // Breaks that come from expiry never launch, so there is no push and speed is 0.
                DrakeSpikeEffects.breakApart(world, lance, Vec3.ZERO, 0);
            }

            @Override
            public void standing(Lance lance) {
                standingEffects(world, lance, now, random);
            }
        });
    }

    /**
     * One tick of the lifecycle. Each of mark, burst and break fires at most
     * once per lance; broken lances are pruned a few ticks later.
     */
    static void advance(long now, Effects effects) {
        Iterator<Lance> it = LANCES.values().iterator();
        while (it.hasNext()) {
            Lance lance = it.next();
            if (lance.broken >= 0) {
                // A broken entry lingers until the third tick after its break, so repeat break
                // packets in that window hit the broken check and do nothing.
                if (now > lance.broken + 2) {
                    it.remove();
                }
                continue;
            }
            // A lance can arrive already inside its warn window or even past
            // its rise — fire everything overdue, in order, once.
            if (!lance.marked && now >= lance.rise - WARN) {
                // Each flag flips before its effect fires, so every effect runs at most once per
                // lance.
                lance.marked = true;
                effects.mark(lance);
            }
            if (!lance.burst && now >= lance.rise) {
                lance.burst = true;
                effects.burst(lance);
            }
            // A primed lance holds 26 ticks past its life before it breaks.
            long end = lance.rise + lance.life + (lance.primed ? 26 : 0);
            if (lance.broken < 0 && now >= end) {
                // Unclaimed lances crumble where they stand.
                lance.broken = now;
                effects.breakApart(lance);
            }
            // A lance that breaks this tick leaves here and gets no standing effects on its last
            // tick.
            if (lance.broken >= 0) {
                if (now > lance.broken + 2) {
                    it.remove();
                }
                continue;
            }
            if (!lance.burst) {
                // Still inside its telegraph; nothing stands yet.
                continue;
            }
            effects.standing(lance);
        }
    }

    /** Snowflakes while chilled; a primed lance sheds ice and clinks. */
    private static void standingEffects(ClientLevel world, Lance lance, long now, RandomSource random) {
        float chill = lance.chill(now);
        // The flake chance is half the chill per tick, so chill 0.6 spawns one about 30% of ticks,
        // and chill 0.15 or less spawns none.
        if (chill > 0.15F && random.nextFloat() < chill * 0.5F) {
            Vec3 p = lance.base.add(lance.axis.scale(lance.height * random.nextDouble()));
            world.addParticle(ParticleTypes.SNOWFLAKE, p.x + (random.nextDouble() - 0.5) * 0.4, p.y,
                    p.z + (random.nextDouble() - 0.5) * 0.4,
                    (random.nextDouble() - 0.5) * 0.02, 0.015, (random.nextDouble() - 0.5) * 0.02);
        }
        if (lance.primed) {
            for (int i = 0; i < 2; i++) {
                world.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                        lance.base.x + (random.nextDouble() - 0.5) * 0.5, lance.base.y + 0.15,
                        lance.base.z + (random.nextDouble() - 0.5) * 0.5,
                        (random.nextDouble() - 0.5) * 0.15, 0.12 + random.nextDouble() * 0.1,
                        (random.nextDouble() - 0.5) * 0.15);
            }
            // The clink plays on every third game tick.
            if (now % 3 == 0) {
                world.playLocalSound(lance.base.x, lance.base.y + 0.5, lance.base.z,
                        SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 0.25F, 0.9F + random.nextFloat() * 0.3F, false);
            }
        }
    }

    private static final int CLEAR = 0xEEF7FA;
    private static final int BLUE = 0xA9DCEC;

    /**
     * The eruption: shards along the axis, a snow puff and frost dust off the
     * base, a tip glint on a tall lance, and ground frost. The ice body itself
     * is the GeckoLib mesh, growing in {@link #drawLance}.
     */
    private static void burstUp(ClientLevel level, Lance lance, RandomSource rng) {
        Vec3 b = lance.base;
        int shards = lance.small() ? 3 : 6;
        for (int i = 0; i < shards; i++) {
            Vec3 v = lance.axis.scale(0.12 + rng.nextDouble() * 0.18)
                    .add((rng.nextDouble() - 0.5) * 0.22, 0.05, (rng.nextDouble() - 0.5) * 0.22);
            level.addParticle(options(ModParticles.VFX_SHARD.get(), i % 3 == 0 ? CLEAR : BLUE,
                    0.6F + rng.nextFloat() * 0.5F), b.x, b.y + 0.15, b.z, v.x, v.y, v.z);
        }
        BlockParticleOption snow = new BlockParticleOption(
                ParticleTypes.BLOCK, Blocks.SNOW_BLOCK.defaultBlockState());
        for (int i = 0; i < (lance.small() ? 3 : 7); i++) {
            level.addParticle(snow, b.x + (rng.nextDouble() - 0.5) * 0.9, b.y + 0.1,
                    b.z + (rng.nextDouble() - 0.5) * 0.9,
                    (rng.nextDouble() - 0.5) * 0.25, 0.15 + rng.nextDouble() * 0.2,
                    (rng.nextDouble() - 0.5) * 0.25);
        }
        // Frost dust at the base, and a glint at the tip of a tall lance.
        for (int i = 0; i < 2; i++) {
            level.addParticle(options(ModParticles.VFX_DUST.get(), CLEAR, 0.9F + rng.nextFloat() * 0.4F),
                    b.x + (rng.nextDouble() - 0.5) * 0.7, b.y + 0.1,
                    b.z + (rng.nextDouble() - 0.5) * 0.7, 0, 0.03, 0);
        }
        if (lance.height > 1.8) {
            Vec3 tip = lance.tip();
            level.addParticle(options(ModParticles.VFX_GLINT.get(), CLEAR, 1.8F), tip.x, tip.y, tip.z, 0, 0, 0);
        }
        FrostIce.erupt(b, lance.small() ? 0.6 : 1.0, lance.height);
    }

    // ── break: mesh pieces + crystal shards ─────────────────────────────────

    /** Shatter a lance into mesh pieces + shards; a {@code push} launches it. */
    private static void breakApart(ClientLevel level, Lance lance, Vec3 push, double speed) {
        if (!lance.burst) {
            // Never rose: no ice is drawn yet, so nothing may explode out of
            // the floor.
            return;
        }
        // Mesh pieces of the lance, thrown along the push.
        DrakeIceEffects.lancePieces(lance.base, lance.axis, lance.height, push, speed, lance.seed, lance.small());
        // Ice shatter at the heart; it stays in place when not launched.
        FrostIce.shatter(lance.heart(), push, lance.small() ? 0.45 : 0.8, speed <= 0);
        // The test is written as !(speed > 0), so a zero or NaN speed counts as unlaunched.
        if (lance.primed && !(speed > 0)) {
            // An unlaunched primed lance bursts harder: a flat shard ring at
            // the heart, dust and a core glint.
            RandomSource rng = level.random;
            Vec3 heart = lance.heart();
            for (int i = 0; i < 12; i++) {
                double a = rng.nextDouble() * Math.PI * 2;
                double s = 0.25 + rng.nextDouble() * 0.25;
                level.addParticle(options(ModParticles.VFX_SHARD.get(), i % 3 == 0 ? BLUE : CLEAR,
                        0.7F + rng.nextFloat() * 0.5F),
                        heart.x, heart.y, heart.z, Math.cos(a) * s, 0.12 + rng.nextDouble() * 0.2, Math.sin(a) * s);
            }
            for (int i = 0; i < 4; i++) {
                level.addParticle(options(ModParticles.VFX_DUST.get(), CLEAR, 1.1F + rng.nextFloat() * 0.4F),
                        heart.x, heart.y, heart.z,
                        (rng.nextDouble() - 0.5) * 0.3, 0.05, (rng.nextDouble() - 0.5) * 0.3);
            }
            level.addParticle(options(ModParticles.VFX_GLINT.get(), CLEAR, 2.0F), heart.x, heart.y, heart.z, 0, 0, 0);
        }
    }

    // ── lance meshes (AFTER_PARTICLES; camera-relative) ─────────────────────

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Until tick has reset state for a new level, nothing is drawn.
        if (world != mc.level || world == null || LANCES.isEmpty()) {
            return;
        }
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // The fractional tick keeps grow, sink and chill smooth between ticks.
        double now = world.getGameTime() + (double) partial;
        Vec3 camera = event.getCamera().getPosition();

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack poses = RenderBridge.pose(event);
        poses.pushPose();
        // Lance positions are world coordinates, so the stack is shifted to camera space once for
        // all lances.
        poses.translate(-camera.x, -camera.y, -camera.z);

        VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucentCull(TEXTURE));
        for (Lance lance : LANCES.values()) {
            // Lances are drawn only from their rise; the mark alone shows during the warn window.
            if (lance.broken >= 0 || now < lance.rise) {
                continue;
            }
            drawLance(out, poses, lance, now);
        }
        // Flushing here draws the translucent lances inside this stage while the pose is still
        // pushed.
        buffers.endBatch(RenderType.entityTranslucentCull(TEXTURE));
        poses.popPose();
    }

    /** An asset and the world length it cuts at scale 1. */
    private record Asset(BakedGeoModel model, float height) {
    }

    @Nullable
    private static Asset asset(Lance lance) {
        // The shackle rig is picked by its flag, the rest by length.
        String file;
        float len;
        if (lance.shackle()) {
            file = SHACKLE;
            len = SHACKLE_H;
        } else if (lance.height < 1.4) {
            file = SMALL;
            len = SMALL_H;
        } else if (lance.height < 2.2) {
            file = LANCE;
            len = LANCE_H;
        } else {
            file = TALL;
            len = TALL_H;
        }
        BakedGeoModel model = BakedGeoDraw.model(file);
        return model == null ? null : new Asset(model, len);
    }

    /**
     * Draws one standing lance; grow-in and sink-out are computed from its age
     * (no interpolation state).
     */
    private static void drawLance(VertexConsumer out, PoseStack poses, Lance lance, double now) {
        Asset asset = asset(lance);
        if (asset == null) {
            return;
        }
        double age = now - lance.rise;
        // Growth runs 0.25 at age 0, overshoots to 1.15 at age 2, and settles to 1 at age 4; age 1
        // gives 0.7.
        double grow = age < 2 ? 0.25 + 0.9 * (age / 2)
                : age < 4 ? 1.15 - 0.15 * ((age - 2) / 2)
                : 1;
        double end = lance.life - age;
        // An unprimed lance sinks through its last 5 ticks; a primed one holds
        // its full size.
        double sink = lance.primed ? 0 : end < 5 ? (5 - Math.max(0, end)) / 5 : 0;
        float chill = lance.chill(now);
        float windup = lance.windup(now);
        float w = DrakeChillLooks.smooth(windup);
        // Sinking fades the lance out.
        int alpha = (int) (245 - 80 * sink);
        int light = LevelRenderer.getLightColor(world, BlockPos.containing(lance.heart().add(0, 0.2, 0)));
        // Chill and wind-up fatten the mesh.
        float swell = 1F + 0.05F * chill + 0.12F * w;

        poses.pushPose();
        poses.translate(lance.base.x, lance.base.y, lance.base.z);
        // The pose stack applies the lean about X first and then the yaw, which yields the same
        // unit axis the constructor builds, so the mesh lines up with tip() and heart().
        poses.mulPose(Axis.YP.rotationDegrees(-lance.leanYaw));
        poses.mulPose(Axis.XP.rotationDegrees(lance.lean));
        // The wind-up shudder: a wobble of the whole spike.
        if (w > 0) {
            // The amplitude is 2.5 degrees times the smoothed wind-up, and the low 4 seed bits
            // offset the phase so neighbouring lances do not wobble in step.
            poses.mulPose(Axis.ZP.rotationDegrees((float) (Math.sin(now * 2.6 + (lance.seed & 0xF)) * 2.5 * w)));
        }
        // Sink by up to a quarter of the lance's height.
        poses.translate(0, -lance.height * 0.25 * sink, 0);
        // A shackle is turned by its shaft bend, other lances by their spin.
        poses.mulPose(Axis.YP.rotation(lance.shackle() ? bend(asset.model) : lance.spin));

        // Width eases in with growth; length fits the asset to the lance height.
        float across = (float) Math.min(1, 0.6 + 0.4 * grow) * swell;
        // The length is fitted to the asset: a 2.0-block lance on the 1.9 asset scales by about
        // 1.05 before grow and swell.
        poses.scale(across, (float) (lance.height / asset.height * grow) * swell, across);
        BakedGeoDraw.draw(out, poses, asset.model, light, OverlayTexture.NO_OVERLAY,
                (alpha << 24) | 0xFFFFFF,
                bone -> DrakeChillLooks.grown(asset.model, bone, chill));
        poses.popPose();
    }

    /**
     * Yaw toward the highest vertex of the model's {@code body} bone, cached per
     * model; 0 when there is none or it lies on the vertical axis.
     */
    private static float bend(BakedGeoModel model) {
        // The WeakHashMap lets an entry go once its model is no longer referenced elsewhere.
        return BEND.computeIfAbsent(model, m -> {
            @Nullable Vector4f best = null;
            for (GeoBone top : m.topLevelBones()) {
                best = highest(top, best);
            }
            // A horizontal offset under 0.001 blocks counts as vertical.
            if (best == null || best.x * best.x + best.z * best.z < 1e-6) {
                return 0F;
            }
            return (float) Math.atan2(-best.x, best.z);
        });
    }

    /** Highest vertex of any {@code body} bone, under its cubes' pivot+rotation. */
    @Nullable
    private static Vector4f highest(GeoBone bone, @Nullable Vector4f best) {
        if (bone.getName().equals("body")) {
            for (GeoCube cube : bone.getCubes()) {
                Vec3 p = cube.pivot();
                Vec3 r = cube.rotation();
                // The pivot goes from pixels to blocks (16 per block), and each vertex is rotated
                // about it X first, then Y, then Z.
                Matrix4f m = new Matrix4f().translate((float) p.x / 16, (float) p.y / 16, (float) p.z / 16)
                        .rotateZ((float) r.z).rotateY((float) r.y).rotateX((float) r.x)
                        .translate((float) -p.x / 16, (float) -p.y / 16, (float) -p.z / 16);
                for (GeoQuad quad : cube.quads()) {
                    if (quad == null) {
                        continue;
                    }
                    for (GeoVertex v : quad.vertices()) {
                        Vector4f at = m.transform(new Vector4f(v.position().x(), v.position().y(), v.position().z(), 1));
                        // The strict comparison keeps the first vertex found on ties.
                        if (best == null || at.y > best.y) {
                            best = at;
                        }
                    }
                }
            }
        }
        // Children are searched too, so nested body bones count.
        for (GeoBone child : bone.getChildBones()) {
            best = highest(child, best);
        }
        return best;
    }

    private static VfxParticleOptions options(ParticleType<VfxParticleOptions> type, int rgb, float scale) {
        return new VfxParticleOptions(type, rgb, scale);
    }
}
