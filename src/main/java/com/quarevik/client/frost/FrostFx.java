/*
 * Keeps client-side frost effects in static lists, moves them forward each client tick and draws
 * them during the after-particles render stage. The factory methods (puff, glow, spark, decal,
 * ring, flip) build an effect and store it only while a client level exists. They return the
 * object so callers can chain setters on it. The composite spawners (impact, footfall, clump,
 * breath, heave) combine many of these, scaling counts by the particle setting. The lists, the
 * tracked level, the last stepped game time and the per-frame light scale are shared between tick
 * and render. A change of level wipes them all.
 */
package com.quarevik.client.frost;

import com.quarevik.QuareVik;
import com.quarevik.forge.client.RenderBridge;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;

import org.joml.Vector3f;

/**
 * Client-side frost effects: puffs, glows, sparks, ground decals, rings,
 * flipbook sheets and heaving blocks. Each kind has a live cap.
 */
public final class FrostFx {

    /**
     * Every texture constant below is built through here, so each name must match a PNG in the
     * mod's textures/effect/frost folder under the id that QuareVik.id gives.
     */
    private static ResourceLocation tex(String name) {
        return QuareVik.id("textures/effect/frost/" + name + ".png");
    }

    // ---- textures ----
    public static final ResourceLocation[] PUFFS = {tex("puff_0"), tex("puff_1"), tex("puff_2"), tex("puff_3")};
    public static final ResourceLocation GLOW  = tex("glow");
    public static final ResourceLocation FLARE  = tex("flare");
    public static final ResourceLocation SPARK = tex("spark");
    public static final ResourceLocation WISP  = tex("wisp");
    public static final ResourceLocation FOG_SHEET  = tex("fog_sheet");
    public static final ResourceLocation FOG_CARD  = tex("fog_card");
    public static final ResourceLocation RING  = tex("ring");
    public static final ResourceLocation SPIRIT  = tex("spirit");
    public static final ResourceLocation CRYSTAL  = tex("crystal");
    /**
     * Decal.variant indexes this array, and render issues one soft and one additive batch per
     * entry.
     */
    public static final ResourceLocation[] DECALS = {tex("frost_decal_0"), tex("frost_decal_1")};
    /** Vapour puff variants. */
    public static final ResourceLocation[] VAPORS = {tex("vapor_0"), tex("vapor_1"), tex("vapor_2")};

    // ---- palette ----
    public static final int FROST   = 0xEEF7FA;
    /**
     * Colours are packed 0xRRGGBB with no alpha byte; every draw method unpacks the three channels
     * by shifting, and opacity travels separately as a float.
     */
    public static final int ICE     = 0xA9DCEC;
    public static final int CYAN    = 0x7FE6FF;
    public static final int AZURE   = 0x3FA8FF;
    public static final int NAVY    = 0x1E3A56;
    public static final int SNOW    = 0xDCE7EF;
    public static final int MIST    = 0xC9DDEA;
    public static final int SHADE   = 0xA7BDCE;
    public static final int SLATE   = 0x7F9AB3;
    public static final int FROSTBLUE = 0x8DB9DA;

    /** Live caps per effect kind. */
    private static final int MAX_PUFFS = 700;
    /**
     * Puffs, glows and sparks refuse new entries once their cap is reached, so the newest spawns
     * are lost; decals, rings, flips and heaves instead drop their oldest entry.
     */
    private static final int MAX_GLOWS = 700;
    private static final int MAX_SPARKS = 500;
    private static final int MAX_DECALS = 72;
    private static final int MAX_RINGS = 40;

    /** A soft translucent puff that drifts, grows and thins out. */
    public static final class Puff {
        /**
         * prev holds the position at the start of the last step and pos the position after it;
         * render draws at prev.lerp(pos, partialTick) so motion stays smooth between ticks.
         */
        Vec3 pos, prev, vel = Vec3.ZERO;
        /**
         * size0 grows to size1 along an out-quad curve over the life; each step multiplies the
         * velocity by drag, then adds gravity to its Y; spin is radians per tick.
         */
        float size0 = 0.5f, size1 = 1.5f, rot, spin, alpha = 0.6f, drag = 0.9f, gravity;
        /**
         * fadeIn is the number of ticks for the opacity ramp; hold is the life fraction before the
         * fade-out starts, so hold 0.35 keeps full strength for the first 35% of the life.
         */
        float fadeIn = 3f, hold = 0.35f;
        /**
         * age counts completed steps and the puff is removed once it passes life; variant picks a
         * PUFFS texture, or a group of churn frames for vapour puffs.
         */
        int rgb = FROST, life = 30, age, variant;
        boolean grounded, vapor; // vapor: drawn from the vapour churn sheet
        float sway, swayRate, swayPhase; // drift across the direction of motion
        /**
         * Gives each puff a random starting roll over a full turn, a spin of up to 0.03 rad per
         * tick either way, a texture variant, a sway rate between 0.28 and 0.50 and a sway phase,
         * so puffs spawned together do not move in step.
         */
        Puff(Vec3 p, RandomSource r) {
            pos = prev = p;
            rot = r.nextFloat() * 6.2832f;
            spin = (r.nextFloat() - 0.5f) * 0.06f;
            variant = r.nextInt(PUFFS.length);
            swayRate = 0.28f + r.nextFloat() * 0.22f;
            swayPhase = r.nextFloat() * 6.2832f;
        }
        /** Weave sideways to the velocity with this amplitude. */
        public Puff sway(float amp) { this.sway = amp; return this; }
        /**
         * Setters return this for chaining; puff() has already stored the object, so values set
         * after spawning take effect on the live effect at its next step or frame.
         */
        public Puff vel(Vec3 v) { this.vel = v; return this; }
        public Puff vel(double x, double y, double z) { this.vel = new Vec3(x, y, z); return this; }
        public Puff size(float from, float to) { size0 = from; size1 = to; return this; }
        /**
         * A minimum of 2 ticks keeps the age / life fractions used in drawing from dividing by
         * zero or jumping straight to the end.
         */
        public Puff life(int ticks) { life = Math.max(2, ticks); return this; }
        public Puff tint(int rgb) { this.rgb = rgb; return this; }
        public Puff alpha(float a) { this.alpha = a; return this; }
        public Puff drag(float d) { this.drag = d; return this; }
        public Puff gravity(float g) { this.gravity = g; return this; }
        public Puff spin(float s) { this.spin = s; return this; }
        public Puff hold(float fraction) { this.hold = fraction; return this; }
        /**
         * The 0.5 floor keeps the fade-in division from blowing up when 0 is passed.
         */
        public Puff fadeIn(float ticks) { this.fadeIn = Math.max(0.5f, ticks); return this; }
        /** Stops sinking once it reaches the floor. */
        public Puff grounded() { this.grounded = true; return this; }
        /** Draws from the vapour churn sheet instead of the puff textures. */
        public Puff vapor() { this.vapor = true; this.variant %= VAPORS.length; return this; }
    }

    /** An additive glow point, optionally twinkling or drawn as a crystal glint. */
    public static final class Glow {
        Vec3 pos, prev, vel = Vec3.ZERO;
        /**
         * size1 below zero means a constant size; otherwise drawGlow and drawGlintShade
         * interpolate linearly from size to size1 over the life.
         */
        float size = 0.3f, size1 = -1f, alpha = 0.8f, drag = 0.92f, gravity, twinkle, phase;
        /**
         * drawGlow scales alpha by distanceFade over this range; by default the glow is full
         * strength at the camera and gone at 48 blocks.
         */
        float near = 0f, far = 48f; // camera-distance fade range
        int rgb = CYAN, life = 20, age;
        boolean crystal;
        float sway, swayRate;
        /**
         * phase is random per glow and feeds both the twinkle sine and the sway, and it also sets
         * the fixed roll of a crystal glint.
         */
        Glow(Vec3 p, RandomSource r) {
            pos = prev = p;
            phase = r.nextFloat() * 6.2832f;
            swayRate = 0.28f + r.nextFloat() * 0.22f;
        }
        /** Weave sideways to the velocity with this amplitude. */
        public Glow sway(float amp) { this.sway = amp; return this; }
        public Glow vel(Vec3 v) { this.vel = v; return this; }
        public Glow vel(double x, double y, double z) { this.vel = new Vec3(x, y, z); return this; }
        public Glow size(float s) { this.size = s; return this; }
        public Glow size(float from, float to) { this.size = from; this.size1 = to; return this; }
        public Glow life(int ticks) { life = Math.max(2, ticks); return this; }
        public Glow tint(int rgb) { this.rgb = rgb; return this; }
        public Glow alpha(float a) { this.alpha = a; return this; }
        public Glow drag(float d) { this.drag = d; return this; }
        public Glow gravity(float g) { this.gravity = g; return this; }
        /**
         * Twinkle multiplies alpha by a value between 1 - amount and 1; with 0.8 the glow swings
         * between 20% and full strength.
         */
        public Glow twinkle(float amount) { this.twinkle = amount; return this; }
        /** Draws as an animated glint with a dark shade under it. */
        public Glow crystal() { this.crystal = true; return this; }
        /** Fade out between these camera distances. */
        public Glow fade(float near, float far) { this.near = near; this.far = far; return this; }
    }

    /** A velocity-aligned streak. */
    public static final class Spark {
        Vec3 pos, prev, vel;
        /**
         * The trail is drawn from head back to head - vel * stretch, so its length is the current
         * speed times stretch; a spark moving 0.3 blocks per tick with stretch 2.5 shows a 0.75
         * block streak.
         */
        float width = 0.06f, stretch = 2.5f, alpha = 0.9f, drag = 0.9f, gravity = -0.02f;
        int rgb = FROST, life = 12, age;
        /**
         * The given motion vector is used directly as the starting velocity.
         */
        Spark(Vec3 p, Vec3 v) { pos = prev = p; vel = v; }
        public Spark width(float w) { this.width = w; return this; }
        /** Trail length in ticks of travel. */
        public Spark stretch(float ticks) { this.stretch = ticks; return this; }
        public Spark life(int ticks) { life = Math.max(2, ticks); return this; }
        public Spark tint(int rgb) { this.rgb = rgb; return this; }
        public Spark alpha(float a) { this.alpha = a; return this; }
        public Spark drag(float d) { this.drag = d; return this; }
        public Spark gravity(float g) { this.gravity = g; return this; }
    }

    /** A flat frost disc on the ground that grows then fades. */
    public static final class Decal {
        /**
         * Decals do not move; born is the game time at spawn, and both drawing and expiry are
         * measured from it in game time rather than by counting steps.
         */
        final Vec3 centre;
        /**
         * The radius eases from radius0 to radius1 over grow ticks on a cubic ease-out, then stays
         * at radius1 while the decal fades.
         */
        float radius0 = 0.5f, radius1 = 2f, alpha = 0.8f, rot;
        int rgb = FROST, grow = 8, life = 120, variant;
        long born;
        boolean glow;
        /**
         * Roll and texture variant are random per decal so overlapping discs do not look
         * identical.
         */
        Decal(Vec3 c, RandomSource r, long now) {
            centre = c;
            born = now;
            rot = r.nextFloat() * 6.2832f;
            variant = r.nextInt(DECALS.length);
        }
        public Decal radius(float from, float to) { this.radius0 = from; this.radius1 = to; return this; }
        /**
         * grow is a divisor in the radius ease, so it is kept at 1 or more.
         */
        public Decal grow(int ticks) { grow = Math.max(1, ticks); return this; }
        public Decal life(int ticks) { life = Math.max(2, ticks); return this; }
        public Decal tint(int rgb) { this.rgb = rgb; return this; }
        public Decal alpha(float a) { this.alpha = a; return this; }
        /** Draw in the additive pass instead of the soft one. */
        public Decal glow() { this.glow = true; return this; }
    }

    /** An expanding wavefront ring. */
    public static final class Ring {
        final Vec3 centre;
        /**
         * axis is the ring plane's normal, straight up by default so the ring lies flat; travel is
         * added as travel × age, so the centre drifts in a straight line.
         */
        Vec3 axis = new Vec3(0, 1, 0), travel = Vec3.ZERO;
        /**
         * The drawn radius eases from start to start + radius, so a ring with start 0.3 and radius
         * 6 ends at 6.3 blocks; width is the band thickness before it narrows with age.
         */
        float radius = 6f, width = 1.2f, alpha = 0.7f, start = 0.3f;
        int rgb = FROST, life = 16;
        long born;
        boolean glow; // true: drawn in the additive pass
        /**
         * Only the birth time is recorded; the ring's whole animation is derived from the game
         * time minus born.
         */
        Ring(Vec3 c, long now) { centre = c; born = now; }
        /** Orients the ring's plane by its normal. */
        public Ring facing(Vec3 n) { if (n.lengthSqr() > 1.0E-8) this.axis = n.normalize(); return this; }
        /** Drift of the centre in blocks per tick. */
        public Ring travel(Vec3 v) { this.travel = v; return this; }
        /**
         * Sets the radius the ring starts at; radius() sets how much it grows on top of that.
         */
        public Ring from(float r) { this.start = r; return this; }
        public Ring radius(float r) { this.radius = r; return this; }
        public Ring width(float w) { this.width = w; return this; }
        public Ring life(int ticks) { life = Math.max(2, ticks); return this; }
        public Ring tint(int rgb) { this.rgb = rgb; return this; }
        public Ring alpha(float a) { this.alpha = a; return this; }
        public Ring glow() { this.glow = true; return this; }
    }

    /**
     * Entries are appended, so each list runs from oldest to newest; the removeFirst caps rely on
     * that order to drop the oldest.
     */
    private static final List<Puff> PUFF_LIST = new ArrayList<>();
    private static final List<Glow> GLOW_LIST = new ArrayList<>();
    private static final List<Spark> SPARK_LIST = new ArrayList<>();
    private static final List<Decal> DECAL_LIST = new ArrayList<>();
    private static final List<Ring> RING_LIST = new ArrayList<>();

    /**
     * The level the stored effects belong to; level() compares it by identity with the current
     * client level.
     */
    private static ClientLevel world;
    /**
     * Game time up to which steps have been run; Long.MIN_VALUE marks that no tick has run since
     * the last clear.
     */
    private static long stepped = Long.MIN_VALUE;
    /** Per-channel light scale for this frame, set in render. */
    private static float[] lit = {1, 1, 1};

    /**
     * Only static members are used; no instance is ever created.
     */
    private FrostFx() {
    }

    /**
     * Drops every effect, forgets the level and resets the step clock, so the next tick starts
     * counting afresh.
     */
    public static void clear() {
        PUFF_LIST.clear();
        GLOW_LIST.clear();
        SPARK_LIST.clear();
        DECAL_LIST.clear();
        RING_LIST.clear();
        HEAVES.clear();
        FLIP_LIST.clear();
        world = null;
        stepped = Long.MIN_VALUE;
    }

    /**
     * Every spawner and both tick and render go through here, so a world change or leaving a world
     * (level becoming null) clears all effects before anything new is stored or drawn.
     */
    @Nullable
    public static ClientLevel level() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != world) {
            clear();
            world = level;
        }
        return level;
    }

    /**
     * Falls back to a fresh random source with no level, so builders called then still receive
     * values.
     */
    public static RandomSource random() {
        ClientLevel level = level();
        return level == null ? RandomSource.create() : level.random;
    }

    /** The player's particle setting, as a spawn-rate multiplier. */
    public static float share() {
        ParticleStatus status = Minecraft.getInstance().options.particles().get();
        // ALL gives 1.0, DECREASED 0.55 and any other setting 0.25; count() and heave() read this
        // value.
        return status == ParticleStatus.ALL ? 1f : status == ParticleStatus.DECREASED ? 0.55f : 0.25f;
    }

    /** Scales a dense burst by the setting, keeping at least one. */
    public static int count(int full) {
        // Non-positive requests give zero, so callers can pass scaled amounts that round down to
        // nothing.
        if (full <= 0) return 0;
        float n = full * share();
        int whole = (int) n;
        // The fractional part becomes a chance of one extra effect: 9 at DECREASED is 4.95, giving
        // 4 plus one more 95% of the time; 1 at the lowest setting is 0.25, which the max raises
        // to 1.
        return Math.max(1, whole + (random().nextFloat() < n - whole ? 1 : 0));
    }

    /**
     * The puff is always built and returned, so callers can chain without null checks; with no
     * level or a full list it is simply never stepped or drawn.
     */
    public static Puff puff(Vec3 at) {
        Puff p = new Puff(at, random());
        if (level() != null && PUFF_LIST.size() < MAX_PUFFS) PUFF_LIST.add(p);
        return p;
    }

    public static Glow glow(Vec3 at) {
        Glow g = new Glow(at, random());
        if (level() != null && GLOW_LIST.size() < MAX_GLOWS) GLOW_LIST.add(g);
        return g;
    }

    public static Spark spark(Vec3 at, Vec3 motion) {
        Spark s = new Spark(at, motion);
        if (level() != null && SPARK_LIST.size() < MAX_SPARKS) SPARK_LIST.add(s);
        return s;
    }

    /**
     * With no level the birth time is 0 and the decal is not stored, only returned.
     */
    public static Decal decal(Vec3 centre) {
        ClientLevel level = level();
        Decal d = new Decal(centre, random(), level == null ? 0 : level.getGameTime());
        if (level != null) {
            DECAL_LIST.add(d);
            while (DECAL_LIST.size() > MAX_DECALS) DECAL_LIST.removeFirst();
        }
        return d;
    }

    /**
     * Same drop-oldest rule as decals, capped at MAX_RINGS.
     */
    public static Ring ring(Vec3 centre) {
        ClientLevel level = level();
        Ring r = new Ring(centre, level == null ? 0 : level.getGameTime());
        if (level != null) {
            RING_LIST.add(r);
            while (RING_LIST.size() > MAX_RINGS) RING_LIST.removeFirst();
        }
        return r;
    }

    // ---- flipbook sheets ----
    public enum Mode { BILLBOARD, UPRIGHT, GROUND, PLANE }

    /**
     * Flips past this count push out the oldest flip rather than refusing the new one.
     */
    private static final int MAX_FLIPS = 260;

    /**
     * A flipbook sprite from a {@link FrostSheet}. Loop sheets cycle at
     * {@code fps}; others play once over their life, over an explicit play
     * time, or split into a buildup share and a tail. GROUND sheets lie flat
     * on the floor; UPRIGHT ones turn to the camera around the vertical axis.
     */
    public static final class Flip {
        /**
         * The sheet supplies the frame count, loop flag, body and glow textures and per-frame UVs
         * used in drawing.
         */
        final FrostSheet sheet;
        Mode mode = Mode.BILLBOARD;
        Vec3 pos, prev, vel = Vec3.ZERO;
        /**
         * Only PLANE mode reads right and upward; they are the sheet's half-axes before scaling by
         * half the width.
         */
        Vec3 right = new Vec3(1, 0, 0), upward = new Vec3(0, 1, 0); // PLANE: the sheet's own frame
        /**
         * light multiplies alpha in the glow pass only, and a flip with light at or below zero is
         * left out of that pass.
         */
        float size0 = 2f, size1 = -1f, rot, spin, alpha = 1f, light = 1f;
        /**
         * drag 1 keeps velocity unchanged each step; fadeFrom is the life fraction where the
         * fade-out begins, and 1 means no fade-out at all.
         */
        float drag = 1f, gravity, fadeIn = 1f, fadeFrom = 0.85f;
        float fps = 0.4f; // loop sheets: frames per game tick
        int rgb = 0xFFFFFF, glowRgb = 0xFFFFFF, life = 16, age;
        /**
         * play at or below zero means the one-shot spreads over the whole life; a positive play
         * finishes early and then holds the last frame.
         */
        int play = -1; // one-shot ticks (-1 = whole life)
        /**
         * splitTicks above zero switches frame() to the two-phase timing; offset only affects loop
         * sheets.
         */
        int offset, splitTicks = -1; float splitShare;
        boolean flipU;
        /**
         * A new flip starts as a camera-facing billboard two blocks wide with no motion.
         */
        Flip(FrostSheet sheet, Vec3 p) { this.sheet = sheet; pos = prev = p; }
        public Flip billboard(float roll) { mode = Mode.BILLBOARD; rot = roll; return this; }
        public Flip upright() { mode = Mode.UPRIGHT; return this; }
        public Flip ground(float yawDegrees) { mode = Mode.GROUND; rot = (float) Math.toRadians(yawDegrees); return this; }
        /** Lays the sheet in the plane with this normal, its up as close to {@code up} as possible. */
        public Flip plane(Vec3 normal, Vec3 up) {
            // A zero normal falls back to +Z so the basis below can still be built.
            Vec3 n = normal.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : normal.normalize();
            // Removes the part of up that lies along the normal, leaving the projection of up onto
            // the plane.
            Vec3 u = up.subtract(n.scale(up.dot(n)));
            // When up is parallel to the normal, world Y projected onto the plane is used instead,
            // or world X if the normal is itself close to vertical.
            if (u.lengthSqr() < 1.0e-6) {
                u = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0).subtract(n.scale(n.y))
                        : new Vec3(1, 0, 0).subtract(n.scale(n.x));
            }
            upward = u.normalize();
            // right = up × normal; for normal (0,0,1) and up (0,1,0) this gives (1,0,0), so the
            // sheet reads the right way round when viewed against the normal.
            right = upward.cross(n).normalize();
            mode = Mode.PLANE;
            return this;
        }
        /** PLANE with an explicit right/up basis. */
        public Flip basis(Vec3 right, Vec3 up) {
            // Unlike plane(), the vectors are stored as given; their lengths scale the quad and
            // any angle between them shears it.
            mode = Mode.PLANE;
            this.right = right;
            this.upward = up;
            return this;
        }
        public Flip vel(Vec3 v) { vel = v; return this; }
        /**
         * Passing one size resets size1 to -1, so the width stays constant.
         */
        public Flip size(float s) { size0 = s; size1 = -1f; return this; }
        public Flip size(float a, float b) { size0 = a; size1 = b; return this; }
        public Flip spin(float radiansPerTick) { spin = radiansPerTick; return this; }
        public Flip life(int ticks) { life = Math.max(2, ticks); return this; }
        /** One-shot: the full sheet plays once over this many ticks. */
        public Flip play(int ticks) { play = Math.max(1, ticks); return this; }
        /** Loop sheets: frames advanced per game tick. */
        public Flip fps(float framesPerTick) { fps = framesPerTick; return this; }
        /** One-shot: spend {@code share} of the frames (the buildup) over this many ticks, the rest over the remaining life. */
        public Flip split(float share, int buildupTicks) { splitShare = share; splitTicks = Math.max(1, buildupTicks); return this; }
        /** Loop: start the cycle at this frame. */
        public Flip offset(int startFrame) { offset = startFrame; return this; }
        public Flip alpha(float a) { alpha = a; return this; }
        public Flip light(float a) { light = a; return this; }
        public Flip tint(int rgb) { this.rgb = rgb; return this; }
        /** Tint of the glow pass (defaults to white). */
        public Flip glowTint(int rgb) { this.glowRgb = rgb; return this; }
        public Flip drag(float d) { this.drag = d; return this; }
        public Flip gravity(float g) { this.gravity = g; return this; }
        public Flip fadeIn(float ticks) { this.fadeIn = Math.max(0.5f, ticks); return this; }
        /** Fade out over the tail from this life fraction. */
        public Flip fadeFrom(float fraction) { this.fadeFrom = fraction; return this; }
        /** Mirrors the sheet horizontally. */
        public Flip flipU() { this.flipU = true; return this; }

        /**
         * Loop sheets return offset + floor(age × fps) with no upper bound: fps 0.4 at age 10
         * gives frame offset + 4.
         */
        int frame(float partial) {
            float a = age + partial;
            if (sheet.loop) return offset + (int) (a * fps);
            if (splitTicks > 0) {
                // With share 0.6, buildup 10, life 30 and 20 frames: age 5 gives u 0.3 and frame
                // 6; age 20 gives u 0.6 + 0.4 × 10/20 = 0.8 and frame 16; the max guards a life no
                // longer than the buildup.
                float u = a < splitTicks
                        ? splitShare * a / splitTicks
                        : splitShare + (1f - splitShare) * (a - splitTicks) / Math.max(1, life - splitTicks);
                return Math.min(sheet.frames - 1, (int) (u * sheet.frames));
            }
            // Frames spread evenly over span and are clamped to the last, so a play(11) sheet
            // holds its final frame for the rest of a 150-tick life.
            int span = play > 0 ? play : life;
            return Math.min(sheet.frames - 1, (int) ((a / span) * sheet.frames));
        }

        /**
         * The fade-in ramp over fadeIn ticks multiplies a linear fade from fadeFrom to the end of
         * life.
         */
        float strength(float partial) {
            float a = age + partial;
            float t = Mth.clamp(a / life, 0f, 1f);
            float in = Math.min(1f, a / fadeIn);
            // With fadeFrom 0.55, at 75% of the life out is 1 - 0.2/0.45 ≈ 0.56; with fadeFrom 1
            // the subtraction is zero even at the end, so out stays 1.
            float out = t < fadeFrom ? 1f : Math.max(0f, 1f - (t - fadeFrom) / Math.max(0.001f, 1f - fadeFrom));
            return in * out;
        }

        /**
         * Growth eases out quadratically: halfway through the life the width has covered 75% of
         * the way from size0 to size1.
         */
        float width(float partial) {
            if (size1 < 0f) return size0;
            float t = Mth.clamp((age + partial) / life, 0f, 1f);
            return Mth.lerp(1f - (1f - t) * (1f - t), size0, size1);
        }
    }

    private static final List<Flip> FLIP_LIST = new ArrayList<>();

    /** Spawns a flipbook sprite; the oldest is dropped past the cap. */
    public static Flip flip(FrostSheet sheet, Vec3 at) {
        Flip f = new Flip(sheet, at);
        if (level() != null) {
            FLIP_LIST.add(f);
            while (FLIP_LIST.size() > MAX_FLIPS) FLIP_LIST.removeFirst();
        }
        return f;
    }

    /**
     * Slam on the ground: a shockwave sheet, an upright burst, a frost
     * crack, dust puffs, a haze pulse, sparks and crystal glints.
     * {@code power} scales reach and counts.
     */
    public static void impact(Vec3 ground, double power, boolean awake) {
        // The plain form is the non-great impact.
        impact(ground, power, awake, false);
    }

    /** As {@link #impact}; {@code great} swaps in the quake wave and adds a second, wider burst. */
    public static void impact(Vec3 ground, double power, boolean awake, boolean great) {
        // No level means nothing can be stored, so the whole burst is skipped early.
        ClientLevel level = level();
        if (level == null) return;
        RandomSource r = random();
        // Power is floored at 0.3 so weak impacts still produce visible sizes and counts.
        double p = Math.max(0.3, power);
        float yaw = r.nextFloat() * 360f;
        // ground shockwave sheet
        float reach = (float) (2.4 * p + 1.3);
        // At power 1 the reach is 3.7, so the slam wave is 7.4 / 0.86 ≈ 8.6 blocks wide and lives
        // 17 ticks; it holds full strength to its end, and its glow pass dims when not awake.
        flip(great ? FrostSheet.QUAKE_WAVE : FrostSheet.SLAM_WAVE, ground).ground(yaw)
                .size(reach * 2f / (great ? 0.92f : 0.86f)).life((int) ((great ? 18 : 13) + 4 * p))
                .fadeFrom(1f)
                .light(awake ? 1.0f : 0.6f);
        // upright burst at the core
        flip(FrostSheet.SLAM_BURST, ground).upright().size((float) (3.0 + 2.5 * p))
                .life((int) (16 + 5 * p)).fadeFrom(1f);
        // A great impact adds a second, larger burst at 80% opacity that lasts five ticks longer.
        if (great) flip(FrostSheet.SLAM_BURST, ground).upright().size((float) (4.2 + 2.6 * p))
                .life((int) (21 + 5 * p)).fadeFrom(1f).alpha(0.8f);
        // lingering frost crack on the ground
        flip(FrostSheet.FROST_CRACK, ground).ground(yaw + 37f)
                .size((float) (2.0 * (1.3 + 1.2 * p) / 0.93)).play(11).life(150 + r.nextInt(40))
                .fadeFrom(0.55f)
                .light(awake ? 1.0f : 0.55f);
        // outward dust along the ground
        int puffs = count((int) (9 * p));
        // Dust starts on a circle of radius 0.6 × power and moves outward along the same angle,
        // with speed growing with the square root of power; at power 1 and full particles about 9
        // puffs spawn.
        for (int i = 0; i < puffs; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double out = (0.14 + r.nextDouble() * 0.22) * Math.sqrt(p);
            Vec3 at = ground.add(Math.cos(a) * 0.6 * p, 0.2 + r.nextDouble() * 0.5, Math.sin(a) * 0.6 * p);
            puff(at).vel(Math.cos(a) * out, 0.04 + r.nextDouble() * 0.1 * p, Math.sin(a) * out)
                    .drag(0.86f).gravity(-0.004f).size((float) (0.8 + 0.5 * p), (float) ((2.6 + 1.4 * r.nextDouble()) * Math.sqrt(p)))
                    .life(34 + r.nextInt(26)).tint(r.nextInt(3) == 0 ? FrostFx.SHADE : FrostFx.SNOW).alpha(0.7f)
                    .grounded().sway(0.015f);
        }
        // rising dust column
        for (int i = 0; i < count((int) (3 * p)); i++) {
            // Column puffs start 0.6 above the ground within ±power/2 horizontally and rise, with
            // a short hold (0.2) so they thin out sooner than the ground dust.
            puff(ground.add((r.nextDouble() - 0.5) * p, 0.6, (r.nextDouble() - 0.5) * p))
                    .vel((r.nextDouble() - 0.5) * 0.06, 0.09 + r.nextDouble() * 0.08 * p, (r.nextDouble() - 0.5) * 0.06)
                    .drag(0.9f).gravity(-0.0035f).size((float) (1.1 * p), (float) (3.8 * Math.sqrt(p)))
                    .life(46 + r.nextInt(22)).tint(r.nextBoolean() ? FrostFx.SNOW : FrostFx.SHADE).alpha(0.58f).hold(0.2f);
        }
        FrostHaze.pulse(ground.add(0, 0.9, 0), 2.4 + 1.6 * p, 16, 0.9f);
        // radial sparks and crystal glints
        for (int i = 0; i < count((int) (16 * p)); i++) {
            // Each spark flies outward at a random angle, its horizontal speed scaled by the
            // square root of power and its upward speed between 0.2 and 0.55, then falls under
            // gravity -0.045.
            double a = r.nextDouble() * Math.PI * 2;
            double s = (0.18 + r.nextDouble() * 0.3) * Math.sqrt(p);
            spark(ground.add(0, 0.3, 0), new Vec3(Math.cos(a) * s, 0.2 + r.nextDouble() * 0.35, Math.sin(a) * s))
                    .gravity(-0.045f).drag(0.94f).life(10 + r.nextInt(12))
                    .tint(r.nextBoolean() ? FrostFx.FROST : FrostFx.ICE)
                    .width(0.05f + r.nextFloat() * 0.04f).stretch(2.2f);
        }
        // Crystal glints scatter within ±power horizontally and up to 1.4 above the ground,
        // drifting slowly upward while they twinkle.
        for (int i = 0; i < count((int) (8 * p)); i++) {
            glow(ground.add((r.nextDouble() - 0.5) * 2 * p, 0.2 + r.nextDouble() * 1.2, (r.nextDouble() - 0.5) * 2 * p))
                    .vel((r.nextDouble() - 0.5) * 0.04, 0.02 + r.nextDouble() * 0.03, (r.nextDouble() - 0.5) * 0.04)
                    .crystal()
                    .size(0.18f + r.nextFloat() * 0.14f)
                    .life(14 + r.nextInt(14)).tint(FrostFx.FROST).alpha(0.9f).twinkle(0.8f);
        }
    }

    /** A footstep: a kick-up puff, dust and a frost disc. */
    public static void footfall(Vec3 paw, Vec3 travel, double weight, boolean awake) {
        // NaN is the marker for no claw print, which swaps the print for a frost disc.
        footfall(paw, travel, weight, awake, Float.NaN);
    }

    /**
     * @param pawYaw yaw of the claw print in degrees, or NaN for a plain
     *               frost disc instead of a print
     */
    public static void footfall(Vec3 paw, Vec3 travel, double weight, boolean awake, float pawYaw) {
        // Nothing is spawned without a level.
        if (level() == null) return;
        RandomSource r = random();
        // The kick-up puff sits 0.3 of a travel step ahead of the paw and carries a quarter of the
        // travel as velocity, damped by drag 0.85.
        flip(FrostSheet.FOOT_PUFF, paw.add(travel.scale(0.3))).upright()
                .size((float) (1.1 + 0.8 * weight)).life(10 + r.nextInt(4)).fadeFrom(1f)
                .vel(travel.scale(0.25)).drag(0.85f);
        // The print's yaw is jittered by up to 7 degrees either way so repeated steps do not line
        // up exactly.
        if (!Float.isNaN(pawYaw)) {
            flip(FrostSheet.CLAW_PRINT, paw).ground(pawYaw + (r.nextFloat() - 0.5f) * 14f)
                    .size((float) (1.25 + 0.35 * weight)).play(7).life(110 + r.nextInt(40)).fadeFrom(0.5f)
                    .light(awake ? 0.9f : 0.45f);
        }
        // Weight 1 asks for 3 dust puffs at full particles; count() keeps at least one.
        int n = count((int) (1 + 2 * weight));
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double out = 0.04 + r.nextDouble() * 0.06 * weight;
            // Dust rises from a 0.35 ring around the paw, each puff pushed outward plus a quarter
            // of the travel so it trails the step.
            puff(paw.add(Math.cos(a) * 0.35, 0.12, Math.sin(a) * 0.35))
                    .vel(Math.cos(a) * out + travel.x * 0.25, 0.015 + r.nextDouble() * 0.03,
                            Math.sin(a) * out + travel.z * 0.25)
                    .drag(0.84f).gravity(-0.002f).size(0.3f, (float) (1.0 + 0.7 * weight))
                    .life(18 + r.nextInt(12)).tint(r.nextInt(3) == 0 ? FrostFx.SHADE : FrostFx.SNOW)
                    .alpha(0.5f).grounded();
        }
        // without a claw print, a frost disc marks the step
        if (Float.isNaN(pawYaw)) {
            // The disc grows from 0.2 to 0.6 + 0.3 × weight in 3 ticks and fades over 100 to 139
            // ticks.
            decal(paw).radius(0.2f, (float) (0.6 + 0.3 * weight)).grow(3).life(100 + r.nextInt(40))
                    .tint(FrostFx.FROSTBLUE).alpha(0.5f);
        }
    }

    /** A tumbling snow clump sprite that falls under gravity. */
    public static Flip clump(Vec3 at, Vec3 vel, float size) {
        // The flip is returned so callers can adjust it further; it falls with gravity -0.035,
        // spins randomly and is gone after 12 to 19 ticks.
        RandomSource r = random();
        return flip(FrostSheet.SNOW_CLUMP, at).billboard(r.nextFloat() * 6.28f)
                .spin((r.nextFloat() - 0.5f) * 0.3f).vel(vel).gravity(-0.035f)
                .drag(0.96f).size(size).life(12 + r.nextInt(8)).fadeFrom(1f);
    }

    /** A frost breath: vapour puffs along {@code facing}, plus an occasional glow when awake. */
    public static void breath(Vec3 mouth, Vec3 facing, double power, boolean awake) {
        if (level() == null) return;
        RandomSource r = random();
        // Power 1 asks for 8 vapour puffs at full particles.
        int n = count((int) (3 + 5 * power));
        for (int i = 0; i < n; i++) {
            // Speed along facing scales with power; small random sideways offsets and a slight
            // downward pull make the breath spread and sink.
            double s = (0.05 + r.nextDouble() * 0.08) * power;
            Vec3 v = facing.scale(s).add((r.nextDouble() - 0.5) * 0.03, -0.005 - r.nextDouble() * 0.01,
                    (r.nextDouble() - 0.5) * 0.03);
            puff(mouth.add(facing.scale(r.nextDouble() * 0.3))).vel(v).drag(0.9f).gravity(-0.0025f)
                    .size(0.18f, (float) (0.9 + 0.8 * power)).life(26 + r.nextInt(16))
                    .tint(MIST).alpha(0.5f).fadeIn(2f).hold(0.25f).vapor();
        }
        // When awake, a cyan glow follows the breath on about half of the calls, shrinking from
        // 0.25 to 0.05.
        if (awake && r.nextInt(2) == 0) {
            glow(mouth).vel(facing.scale(0.05)).size(0.25f, 0.05f).life(12).tint(CYAN).alpha(0.5f);
        }
    }

    /**
     * Steps nothing while there is no level or the game is paused, so effects freeze in place
     * during a pause.
     */
    public static void tick(TickEvent.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = level();
        if (level == null || mc.isPaused()) return;
        long now = level.getGameTime();
        // On the first tick after a clear, or if game time went backwards, exactly one step is
        // run.
        if (stepped == Long.MIN_VALUE || now < stepped) stepped = now - 1;
        // catch up on missed ticks, at most four
        int ticks = (int) Math.min(4, now - stepped);
        stepped = now;
        // A gap of 10 game ticks runs only 4 steps; the remaining motion is skipped rather than
        // replayed.
        for (int i = 0; i < ticks; i++) step(level);
        // Decals, rings and heaves expire by comparing game time with their birth here, while
        // puffs, glows, flips and sparks are removed by their own age inside step.
        DECAL_LIST.removeIf(d -> now > d.born + d.life);
        RING_LIST.removeIf(r -> now > r.born + r.life);
        HEAVES.removeIf(h -> now > h.born + h.delay + HEAVE_TICKS);
    }

    /**
     * One tick of motion for every effect list with its own age; removal goes through each
     * iterator so the lists can shrink while being walked.
     */
    private static void step(ClientLevel level) {
        Iterator<Puff> puffs = PUFF_LIST.iterator();
        while (puffs.hasNext()) {
            Puff p = puffs.next();
            // age is incremented before the test, so an effect with life L is stepped L times and
            // removed on the next step.
            if (++p.age > p.life) { puffs.remove(); continue; }
            // prev is saved before moving so render can interpolate from the old position to the
            // new one.
            p.prev = p.pos;
            // Drag applies before gravity: vel.y 0.1 with drag 0.9 and gravity -0.004 becomes
            // 0.086.
            p.vel = p.vel.scale(p.drag).add(0, p.gravity, 0);
            Vec3 next = p.pos.add(p.vel);
            // Sway is added to the position, not stored in the velocity, so drag never damps it.
            if (p.sway > 0f)
                next = next.add(swayOffset(p.vel, p.sway, p.age * p.swayRate + p.swayPhase));
            // Only grounded puffs that are moving down probe for a floor; floorBelow returns -1e9
            // when nothing is within 0.6 blocks, so the clamp then never fires.
            if (p.grounded && p.vel.y < 0) {
                double floor = floorBelow(level, next, 0.6);
                if (next.y < floor + 0.1) {
                    next = new Vec3(next.x, floor + 0.1, next.z);
                    p.vel = new Vec3(p.vel.x, 0, p.vel.z);
                }
            }
            p.pos = next;
            // The spin contribution shrinks linearly to zero by the end of the life, so puffs
            // settle their rotation as they fade.
            p.rot += p.spin * (1 - (float) p.age / p.life);
        }
        Iterator<Glow> glows = GLOW_LIST.iterator();
        while (glows.hasNext()) {
            Glow g = glows.next();
            if (++g.age > g.life) { glows.remove(); continue; }
            g.prev = g.pos;
            g.vel = g.vel.scale(g.drag).add(0, g.gravity, 0);
            g.pos = g.pos.add(g.vel);
            if (g.sway > 0f) g.pos = g.pos.add(swayOffset(g.vel, g.sway, g.age * g.swayRate + g.phase));
        }
        Iterator<Flip> flips = FLIP_LIST.iterator();
        while (flips.hasNext()) {
            Flip f = flips.next();
            if (++f.age > f.life) { flips.remove(); continue; }
            f.prev = f.pos;
            f.vel = f.vel.scale(f.drag).add(0, f.gravity, 0);
            f.pos = f.pos.add(f.vel);
            // Flips have neither a floor test nor a spin taper; rot keeps turning at a constant
            // rate.
            f.rot += f.spin;
        }
        Iterator<Spark> sparks = SPARK_LIST.iterator();
        while (sparks.hasNext()) {
            Spark s = sparks.next();
            if (++s.age > s.life) { sparks.remove(); continue; }
            s.prev = s.pos;
            s.vel = s.vel.scale(s.drag).add(0, s.gravity, 0);
            // Sparks bounce off the floor instead of sinking through it.
            Vec3 next = s.pos.add(s.vel);
            // On a downward hit the spark stays where it was this tick, its horizontal speed cut
            // to 40% and its vertical speed reversed at 25%: (0.2, -0.3, 0) becomes (0.08, 0.075,
            // 0).
            if (s.vel.y < 0 && next.y < floorBelow(level, next, 1.2) + 0.05) {
                s.vel = new Vec3(s.vel.x * 0.4, -s.vel.y * 0.25, s.vel.z * 0.4);
                next = s.pos;
            }
            s.pos = next;
        }
    }

    private static Vec3 swayOffset(Vec3 vel, float amp, float tau) {
        // The sideways axis is the horizontal velocity turned a quarter turn, (-z, x)/h; for
        // near-vertical or still motion it falls back to world X.
        double h = Math.hypot(vel.x, vel.z);
        double ax = h < 1.0e-5 ? 1 : -vel.z / h, az = h < 1.0e-5 ? 0 : vel.x / h;
        // sideways swing across the horizontal motion plus a vertical bob
        double side = Math.cos(tau * 0.73) * amp, bob = Math.sin(tau) * amp * 0.6;
        return new Vec3(ax * side, bob, az * side);
    }

    /** Floor Y under {@code at}, or -1e9 when nothing solid is within reach. */
    static double floorBelow(ClientLevel level, Vec3 at, double reach) {
        // The ray starts 0.3 above the point so a particle just under a surface still finds it,
        // uses collision shapes and ignores fluids.
        BlockHitResult hit = level.clip(new ClipContext(at.add(0, 0.3, 0), at.add(0, -reach, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().y : -1.0e9;
    }

    /**
     * The block state is captured at spawn and drawn as a separate model with an offset; the block
     * in the world is not changed here.
     */
    private record Heave(BlockState state, BlockPos pos, long born, int delay, float height, float tiltX, float tiltZ) {}

    private static final List<Heave> HEAVES = new ArrayList<>();
    private static final int MAX_HEAVES = 140;
    /**
     * Each block's lift lasts this many ticks after its delay; tick() removes the heave at born +
     * delay + HEAVE_TICKS.
     */
    private static final int HEAVE_TICKS = 9;

    /**
     * Lifts and tilts the top blocks in a ring between {@code from} and
     * {@code to} around {@code centre}, the wave moving outward at
     * {@code speed} blocks per tick. Block states are captured now.
     */
    public static void heave(Vec3 centre, double from, double to, double speed, float height) {
        // Skipped entirely below half the particle share, so the lowest particle setting gets no
        // heaving blocks while DECREASED (0.55) still does.
        ClientLevel level = level();
        if (level == null || share() < 0.5f) return;
        RandomSource r = random();
        long now = level.getGameTime();
        int cx = Mth.floor(centre.x), cz = Mth.floor(centre.z);
        // Scans the square of half-width ceil(to) around the centre column and keeps only columns
        // whose distance lies between from and to.
        int r0 = (int) Math.ceil(to);
        for (int dx = -r0; dx <= r0; dx++) for (int dz = -r0; dz <= r0; dz++) {
            double d = Math.hypot(dx, dz);
            if (d < from || d > to) continue;
            // About 18% of candidate columns are skipped at random.
            if (r.nextFloat() < 0.18f) continue;   // leave gaps between tiles
            // The search starts one and a half blocks above the centre so a centre resting on a
            // block top can still find a raised block next to it.
            BlockPos top = topBlock(level, cx + dx, Mth.floor(centre.y + 1.5), cz + dz);
            if (top == null) continue;
            BlockState state = level.getBlockState(top);
            // delay grows with distance; lift is higher close in, with jitter
            int delay = (int) Math.round((d - from) / Math.max(0.05, speed));
            // Lift falls from full height at the inner edge to 55% at the outer edge, then gets a
            // random factor between 0.65 and 1.15.
            float h = height * (float) (1.0 - 0.45 * (d - from) / Math.max(0.001, to - from))
                    * (0.65f + r.nextFloat() * 0.5f);
            // Each block gets its own random tilt of up to 9 degrees around X and around Z.
            HEAVES.add(new Heave(state, top, now, delay, h,
                    (r.nextFloat() - 0.5f) * 18f, (r.nextFloat() - 0.5f) * 18f));
        }
        while (HEAVES.size() > MAX_HEAVES) HEAVES.removeFirst();
    }

    /** The first non-air block up to 4 below {@code y}, if it is a full block without a block entity and has air above. */
    @Nullable
    private static BlockPos topBlock(ClientLevel level, int x, int y, int z) {
        // Checks y down to y - 4; the first non-air block found decides the result and the loop
        // does not look past it.
        for (int k = 0; k <= 4; k++) {
            BlockPos p = new BlockPos(x, y - k, z);
            BlockState s = level.getBlockState(p);
            if (s.isAir()) continue;
            // A block without a full collision box, or with a block entity, ends the search with
            // null rather than letting it continue lower.
            if (!s.isCollisionShapeFullBlock(level, p) || s.hasBlockEntity()) return null;
            return level.getBlockState(p.above()).isAir() ? p : null;
        }
        return null;
    }

    /** Nearest ground under a floor-level anchor, or the anchor's own Y. */
    public static Vec3 ground(Vec3 at, double search) {
        // With no level the anchor is returned unchanged.
        ClientLevel level = level();
        if (level == null) return at;
        // The ray runs from search above to search + 2 below and uses outline shapes, unlike
        // floorBelow's collision shapes, so blocks with an outline but no collision also count as
        // ground.
        BlockHitResult hit = level.clip(new ClipContext(at.add(0, search, 0), at.add(0, -search - 2, 0),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, CollisionContext.empty()));
        double y = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().y : at.y;
        // A missed ray keeps the anchor's own Y; the 0.02 lift keeps flat sheets just above the
        // surface.
        return new Vec3(at.x, y + 0.02, at.z);
    }

    // ---- render ----

    public static void render(RenderLevelStageEvent event) {
        // Everything is drawn once per frame at the after-particles stage; other stages return at
        // once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        ClientLevel level = level();
        if (level == null) return;
        if (PUFF_LIST.isEmpty() && GLOW_LIST.isEmpty() && SPARK_LIST.isEmpty()
                && DECAL_LIST.isEmpty() && RING_LIST.isEmpty() && HEAVES.isEmpty() && FLIP_LIST.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        // Fractional game time, used by decals, rings and heaves whose animation is tied to birth
        // time rather than to a step count.
        double now = level.getGameTime() + (double) partial;
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // The pose stack is pushed here and popped at the end of render, so the camera translation
        // does not leak into later rendering.
        PoseStack poses = RenderBridge.pose(event);
        poses.pushPose();
        // Translating by the negated camera position lets every effect pass plain world
        // coordinates to corner().
        poses.translate(-cam.x, -cam.y, -cam.z);
        PoseStack.Pose pose = poses.last();
        // Camera left and up vectors span the billboard plane for puffs and glows.
        Vector3f left = camera.getLeftVector();
        Vector3f up = camera.getUpVector();
        // Light scale for the soft passes, computed once per frame.
        lit = FrostFog.light(level, now);

        // Heaving blocks: each rises and tilts along a sine after its delay.
        if (!HEAVES.isEmpty()) {
            // Each heave is drawn only while its normalised progress u is strictly between 0 and
            // 1, that is after its delay and before HEAVE_TICKS have passed.
            BlockRenderDispatcher blocks = mc.getBlockRenderer();
            for (Heave h : HEAVES) {
                double u = (now - h.born - h.delay) / (double) HEAVE_TICKS;
                if (u <= 0 || u >= 1) continue;
                // The lift follows a half sine on u^0.8, so it peaks at u ≈ 0.42 rather than
                // midway and comes down more slowly than it rises.
                double lift = h.height * Math.sin(Math.PI * Math.pow(u, 0.8));
                poses.pushPose();
                // Moving to the block centre, rotating and moving back makes the tilt pivot around
                // the block's middle rather than its corner.
                poses.translate(h.pos.getX() + 0.5, h.pos.getY() + lift + 0.5, h.pos.getZ() + 0.5);
                float tilt = (float) Math.sin(Math.PI * u);
                poses.mulPose(Axis.XP.rotationDegrees(h.tiltX * tilt));
                poses.mulPose(Axis.ZP.rotationDegrees(h.tiltZ * tilt));
                poses.translate(-0.5, -0.5, -0.5);
                // Light is sampled from the block above, which topBlock requires to be air.
                int light = LevelRenderer.getLightColor(level, h.pos.above());
                blocks.renderSingleBlock(h.state, poses, buffers, light, OverlayTexture.NO_OVERLAY);
                poses.popPose();
            }
            // Block geometry is flushed here before the effect passes start using the same buffer
            // source.
            buffers.endBatch();
            pose = poses.last();
        }

        // Soft decals grouped by variant (one batch per texture).
        for (int v = 0; v < DECALS.length; v++) {
            boolean any = false;
            for (Decal d : DECAL_LIST) if (d.variant == v) { any = true; break; }
            if (!any) continue;
            // One soft batch per decal texture; glowing decals are skipped here and drawn in the
            // additive pass further down.
            VertexConsumer out = buffers.getBuffer(FrostRenderTypes.soft(DECALS[v]));
            for (Decal d : DECAL_LIST) if (d.variant == v && !d.glow) drawDecal(out, pose, level, d, now);
            buffers.endBatch(FrostRenderTypes.soft(DECALS[v]));
        }

        // Ground sheets first, under the rings and puffs.
        flipBodies(buffers, pose, partial, camera, cam, true);

        // Soft rings go after the ground sheets so they draw over them; glowing rings wait for the
        // additive pass.
        if (!RING_LIST.isEmpty()) {
            VertexConsumer out = buffers.getBuffer(FrostRenderTypes.soft(RING));
            for (Ring r : RING_LIST) if (!r.glow) drawRing(out, pose, level, r, now);
            buffers.endBatch(FrostRenderTypes.soft(RING));
        }
        if (!PUFF_LIST.isEmpty()) {
            // Back-to-front so the translucent stack composites cleanly.
            List<Puff> sorted = new ArrayList<>(PUFF_LIST);
            // Sorting a copy by negated squared distance orders puffs farthest first without
            // reordering PUFF_LIST itself.
            sorted.sort(Comparator.comparingDouble(a -> -a.pos.distanceToSqr(cam)));
            // Each texture gets its own batch over the full sorted list, so far-to-near order
            // holds within one texture but not across textures.
            for (int v = 0; v < PUFFS.length; v++) {
                VertexConsumer out = buffers.getBuffer(FrostRenderTypes.soft(PUFFS[v]));
                for (Puff p : sorted) if (!p.vapor && p.variant == v) drawPuff(out, pose, p, partial, left, up);
                buffers.endBatch(FrostRenderTypes.soft(PUFFS[v]));
            }
            // Every vapour puff shares the churn sheet's body texture, so they go in one batch
            // after the plain puffs.
            VertexConsumer churn = buffers.getBuffer(FrostRenderTypes.soft(FrostSheet.VAPOR_CHURN.body));
            for (Puff p : sorted) if (p.vapor) drawPuff(churn, pose, p, partial, left, up);
            buffers.endBatch(FrostRenderTypes.soft(FrostSheet.VAPOR_CHURN.body));
        }
        // Standing sheets after the puffs.
        flipBodies(buffers, pose, partial, camera, cam, false);
        // Dark shades first, then the additive glows over them.
        if (!SPARK_LIST.isEmpty()) {
            // Spark and glint shades use the soft pass so they darken what lies behind before the
            // additive streaks and glints are laid on top.
            VertexConsumer out = buffers.getBuffer(FrostRenderTypes.soft(SPARK));
            for (Spark s : SPARK_LIST) drawSparkShade(out, pose, s, partial, cam);
            buffers.endBatch(FrostRenderTypes.soft(SPARK));
        }
        if (GLOW_LIST.stream().anyMatch(g -> g.crystal)) {
            VertexConsumer out = buffers.getBuffer(FrostRenderTypes.soft(CRYSTAL));
            for (Glow g : GLOW_LIST) if (g.crystal) drawGlintShade(out, pose, g, partial, left, up, cam);
            buffers.endBatch(FrostRenderTypes.soft(CRYSTAL));
        }

        // Additive layer: glowing decals and rings, glows, sheet glows, sparks.
        for (int v = 0; v < DECALS.length; v++) {
            boolean any = false;
            for (Decal d : DECAL_LIST) if (d.variant == v && d.glow) { any = true; break; }
            if (!any) continue;
            VertexConsumer out = buffers.getBuffer(FrostRenderTypes.glow(DECALS[v]));
            for (Decal d : DECAL_LIST) if (d.variant == v && d.glow) drawGlowDecal(out, pose, d, now, cam);
            buffers.endBatch(FrostRenderTypes.glow(DECALS[v]));
        }
        if (RING_LIST.stream().anyMatch(r -> r.glow)) {
            VertexConsumer out = buffers.getBuffer(FrostRenderTypes.glow(RING));
            for (Ring r : RING_LIST) if (r.glow) drawGlowRing(out, pose, r, now, cam);
            buffers.endBatch(FrostRenderTypes.glow(RING));
        }
        // Plain glows use the GLOW texture; crystal glows are drawn again with the glint sheet's
        // glow texture over their shades.
        if (!GLOW_LIST.isEmpty()) {
            VertexConsumer out = buffers.getBuffer(FrostRenderTypes.glow(GLOW));
            for (Glow g : GLOW_LIST) if (!g.crystal) drawGlow(out, pose, g, partial, left, up, cam);
            buffers.endBatch(FrostRenderTypes.glow(GLOW));
            VertexConsumer star = buffers.getBuffer(FrostRenderTypes.glow(FrostSheet.GLINT.glow));
            for (Glow g : GLOW_LIST) if (g.crystal) drawGlow(star, pose, g, partial, left, up, cam);
            buffers.endBatch(FrostRenderTypes.glow(FrostSheet.GLINT.glow));
        }
        // Sheet glow layers go after the glows and before the sparks, so sparks end up on top.
        flipLights(buffers, pose, partial, camera, cam);
        if (!SPARK_LIST.isEmpty()) {
            VertexConsumer out = buffers.getBuffer(FrostRenderTypes.glow(SPARK));
            for (Spark s : SPARK_LIST) drawSpark(out, pose, s, partial, cam);
            buffers.endBatch(FrostRenderTypes.glow(SPARK));
        }

        // Matches the pushPose at the start of render.
        poses.popPose();
    }

    private static void drawPuff(VertexConsumer out, PoseStack.Pose pose, Puff p, float partial, Vector3f left, Vector3f up) {
        float t = Mth.clamp((p.age + partial) / p.life, 0f, 1f);
        // Out-quad growth: halfway through the life the puff has covered 75% of the way to size1.
        float ease = 1f - (1f - t) * (1f - t); // out-quad growth
        float size = Mth.lerp(ease, p.size0, p.size1);
        float in = Math.min(1f, (p.age + partial) / p.fadeIn);
        // With hold 0.35, at t 0.675 out2 is 1 - 0.325/0.65 = 0.5; squaring it below gives 0.25,
        // so puffs thin out faster toward the end.
        float out2 = t < p.hold ? 1f : Math.max(0f, 1f - (t - p.hold) / (1f - p.hold));
        float a = p.alpha * in * out2 * out2;
        if (a <= 0.003f) return;
        Vec3 at = p.prev.lerp(p.pos, partial);
        if (p.vapor) {
            // vapour steps through its sheet frames over the puff's life
            float[] uv = FrostSheet.VAPOR_CHURN.uv(p.variant * 3 + (int) ((p.age + partial) * 0.3f));
            billboard(out, pose, at, size, p.rot, left, up, uv, scaled(p.rgb, lit), a, LightTexture.FULL_BRIGHT, true);
        } else {
            billboard(out, pose, at, size, p.rot, left, up, scaled(p.rgb, lit), a, LightTexture.FULL_BRIGHT, true);
        }
    }

    private static void drawGlow(VertexConsumer out, PoseStack.Pose pose, Glow g, float partial, Vector3f left, Vector3f up, Vec3 cam) {
        float t = Mth.clamp((g.age + partial) / g.life, 0f, 1f);
        Vec3 at = g.prev.lerp(g.pos, partial);
        // Uses the interpolated position so the distance fade matches what is drawn this frame.
        float fade = distanceFade(at.distanceTo(cam), g.near, g.far);
        // twinkle dims the glow along a sine, phase-shifted per glow; 0 disables
        float flick = g.twinkle <= 0f ? 1f : 1f - g.twinkle * 0.5f * (1f + Mth.sin((g.age + partial) * 0.9f + g.phase));
        // Alpha ramps in over 2 ticks and fades linearly over the last 40% of the life: at t 0.8
        // the fade factor is 0.5.
        float a = (g.alpha * Math.min(1f, (g.age + partial) / 2f)) * (t < 0.6f ? 1f : 1f - (t - 0.6f) / 0.4f) * fade * flick;
        if (a <= 0.003f) return;
        float size = g.size1 < 0f ? g.size : Mth.lerp(t, g.size, g.size1);
        if (g.crystal) {
            // crystal glints step through the glint sheet over their life
            float[] uv = FrostSheet.GLINT.uv((int) (t * FrostSheet.GLINT.frames));
            // Glints draw 1.25× larger at 1.3× alpha capped at 1, with a fixed roll taken from
            // phase.
            billboard(out, pose, at, size * 1.25f, g.phase * 0.2f, left, up, uv, g.rgb,
                    Math.min(1f, a * 1.3f), 0, false);
        } else {
            // Plain glows pass light 0 and soft false, so corner() sets no light on their
            // vertices.
            billboard(out, pose, at, size, 0f, left, up, g.rgb, a, 0, false);
        }
    }

    private static void drawSpark(VertexConsumer out, PoseStack.Pose pose, Spark s, float partial, Vec3 cam) {
        float t = Mth.clamp((s.age + partial) / s.life, 0f, 1f);
        Vec3 head = s.prev.lerp(s.pos, partial);
        // The tail uses the current velocity, not an interpolated one, so the streak length
        // changes in steps at each tick.
        Vec3 tail = head.subtract(s.vel.scale(s.stretch));
        // Fades quadratically with age, 75% left at half life, and fades out with distance to zero
        // at 48 blocks.
        float a = s.alpha * (1f - t * t) * distanceFade(head.distanceTo(cam), 0, 48);
        if (a <= 0.003f) return;
        streak(out, pose, tail, head, s.width, cam, s.rgb, a);
    }

    /** Scales an RGB tint per channel by {@code k}, clamped to 0..255. */
    static int scaled(int rgb, float[] k) {
        // Each channel is scaled by its own factor: with k of 0.5, a channel of 0xEE (238) becomes
        // 119; factors above 1 brighten up to the 255 clamp.
        int r = Math.clamp((int) (((rgb >> 16) & 0xFF) * k[0]), 0, 255);
        int g = Math.clamp((int) (((rgb >> 8) & 0xFF) * k[1]), 0, 255);
        int b = Math.clamp((int) ((rgb & 0xFF) * k[2]), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    /** A darker, bluer version of a tint, used for the shade under glows. */
    static int shadeOf(int rgb) {
        // The factors keep more blue than red, so white 0xFFFFFF becomes (117, 153, 198); all
        // factors are below 1, so no clamp is needed.
        int r = (int) (((rgb >> 16) & 0xFF) * 0.46);
        int g = (int) (((rgb >> 8) & 0xFF) * 0.60);
        int b = (int) ((rgb & 0xFF) * 0.78);
        return (r << 16) | (g << 8) | b;
    }

    /** Dark shade drawn under a spark's streak. */
    private static void drawSparkShade(VertexConsumer out, PoseStack.Pose pose, Spark s, float partial, Vec3 cam) {
        float t = Mth.clamp((s.age + partial) / s.life, 0f, 1f);
        Vec3 head = s.prev.lerp(s.pos, partial);
        Vec3 tail = head.subtract(s.vel.scale(s.stretch));
        float a = 0.70f * s.alpha * (1f - t * t) * distanceFade(head.distanceTo(cam), 0, 40);
        if (a <= 0.003f) return;
        Vec3 axis = head.subtract(tail);
        if (axis.lengthSqr() < 1.0e-8) return;
        // The side vector is perpendicular to both the streak and the view, which turns the quad
        // to face the camera; looking straight along the streak makes it degenerate, and the shade
        // is skipped.
        Vec3 side = axis.cross(head.add(tail).scale(0.5).subtract(cam));
        if (side.lengthSqr() < 1.0e-8) return;
        // The shade is slightly wider than the streak itself (0.55 against 0.5 of width), so it
        // shows as a dark rim.
        side = side.normalize().scale(s.width * 0.55);
        // The shade tint is light-scaled like other soft effects, while the additive spark uses
        // its raw tint.
        int rgb = scaled(shadeOf(s.rgb), lit);
        int light = LightTexture.FULL_BRIGHT;
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        corner(out, pose, tail.x - side.x, tail.y - side.y, tail.z - side.z, 0f, 0f, r, g, b, a, light, true);
        corner(out, pose, tail.x + side.x, tail.y + side.y, tail.z + side.z, 0f, 1f, r, g, b, a, light, true);
        corner(out, pose, head.x + side.x, head.y + side.y, head.z + side.z, 1f, 1f, r, g, b, a, light, true);
        corner(out, pose, head.x - side.x, head.y - side.y, head.z - side.z, 1f, 0f, r, g, b, a, light, true);
    }

    /** Dark shade drawn under a crystal glint. */
    private static void drawGlintShade(VertexConsumer out, PoseStack.Pose pose, Glow g, float partial, Vector3f left, Vector3f up, Vec3 cam) {
        float t = Mth.clamp((g.age + partial) / g.life, 0f, 1f);
        Vec3 at = g.prev.lerp(g.pos, partial);
        // Same timing as drawGlow but at 65% strength, fading out by 36 blocks, and drawn 1.1× the
        // glint's base size with the glint's roll.
        float a = 0.65f * g.alpha * Math.min(1f, (g.age + partial) / 2f)
                * (t < 0.6f ? 1f : 1f - (t - 0.6f) / 0.4f)
                * distanceFade(at.distanceTo(cam), 0, 36);
        if (a <= 0.003f) return;
        float size = (g.size1 < 0f ? g.size : Mth.lerp(t, g.size, g.size1)) * 1.1f;
        billboard(out, pose, at, size, g.phase * 0.2f, left, up,
                scaled(shadeOf(g.rgb), lit), a, LightTexture.FULL_BRIGHT, true);
    }

    private static void drawDecal(VertexConsumer out, PoseStack.Pose pose, ClientLevel level, Decal d, double now) {
        // age is fractional game time since birth; outside 0 to life the decal is skipped even if
        // tick has not removed it yet.
        double age = now - d.born;
        if (age < 0 || age > d.life) return;
        double g = Math.min(1, age / d.grow);
        double u = age / d.life;
        // Cubic ease-out: with grow 3 at age 1.5, g is 0.5 and the radius has covered 87.5% of the
        // way to radius1.
        double r = d.radius0 + (d.radius1 - d.radius0) * (1 - Math.pow(1 - g, 3));
        // Alpha ramps in over 2 ticks and fades linearly over the last 40% of the life.
        float a = (float) (d.alpha * Math.min(1, age / 2) * (u > 0.6 ? (1 - u) / 0.4 : 1));
        // Soft decals sit 0.012 above the centre and glowing ones 0.016, so the additive layer
        // stays above the soft one.
        Vec3 c = d.centre.add(0, 0.012, 0);
        flatQuad(out, pose, c, r, d.rot, scaled(d.rgb, lit), a, LightTexture.FULL_BRIGHT);
    }

    /** Additive variant: unscaled tint, fading with camera distance. */
    private static void drawGlowDecal(VertexConsumer out, PoseStack.Pose pose, Decal d, double now, Vec3 cam) {
        double age = now - d.born;
        if (age < 0 || age > d.life) return;
        double g = Math.min(1, age / d.grow);
        double u = age / d.life;
        double r = d.radius0 + (d.radius1 - d.radius0) * (1 - Math.pow(1 - g, 3));
        // Glowing decals fade as (1 - u)^1.5 across the whole life and disappear with distance by
        // 56 blocks.
        float a = (float) (d.alpha * Math.min(1, age / 2) * Math.pow(1 - u, 1.5))
                * distanceFade(d.centre.distanceTo(cam), 0, 56);
        Vec3 c = d.centre.add(0, 0.016, 0);
        flatGlow(out, pose, c, r, d.rot, d.rgb, a);
    }

    private static void drawRing(VertexConsumer out, PoseStack.Pose pose, ClientLevel level, Ring r, double now) {
        double age = now - r.born;
        if (age < 0 || age > r.life) return;
        double u = age / r.life;
        // With start 0.3, radius 6 and u 0.5 the ease gives 0.875, so the drawn radius is 0.3 +
        // 5.25 = 5.55.
        double radius = r.start + r.radius * (1 - Math.pow(1 - u, 3));
        // Ease over life: bright from the first frame, long gentle tail.
        double k = 0.95 * Math.pow(1 - u, 1.3) + 0.05 * (1 - u);
        float a = (float) (r.alpha * k);
        // The centre moves by travel per tick of age, including fractional ticks.
        Vec3 c = r.centre.add(r.travel.scale(age));
        // The band narrows from 1.2× to 0.7× the set width over the life.
        annulus(out, pose, c, r.axis, radius, r.width * (1.2 - 0.5 * u), scaled(r.rgb, lit),
                a, LightTexture.FULL_BRIGHT, true);
    }

    /** Additive ring: unscaled tint, fading with camera distance. */
    private static void drawGlowRing(VertexConsumer out, PoseStack.Pose pose, Ring r, double now, Vec3 cam) {
        double age = now - r.born;
        if (age < 0 || age > r.life) return;
        double u = age / r.life;
        double radius = r.start + r.radius * (1 - Math.pow(1 - u, 3));
        Vec3 c = r.centre.add(r.travel.scale(age));
        // The additive ring uses its raw tint, fades as (1 - u)^1.5 and is gone beyond 64 blocks.
        float a = (float) (r.alpha * Math.pow(1 - u, 1.5))
                * distanceFade(c.distanceTo(cam), 0, 64);
        // Lift the band slightly off its plane to avoid z-fighting.
        annulus(out, pose, c.add(r.axis.scale(0.01)), r.axis, radius, r.width * (1.2 - 0.5 * u), r.rgb, a, 0, false);
    }

    /**
     * Soft pass of the flipbook sheets: ground sheets when {@code decals},
     * otherwise the rest sorted back-to-front; one batch per sheet.
     */
    private static void flipBodies(MultiBufferSource.BufferSource buffers, PoseStack.Pose pose, float partial,
            Camera camera, Vec3 cam, boolean decals) {
        // Only flips whose sheet has a body texture are drawn here; the glow layer is handled by
        // flipLights.
        if (FLIP_LIST.isEmpty()) return;
        List<Flip> mine = new ArrayList<>();
        // GROUND flips go to the decal call and every other mode to the standing call, so each
        // flip is drawn in exactly one of the two calls.
        for (Flip f : FLIP_LIST) if (f.sheet.body != null && (f.mode == Mode.GROUND) == decals) mine.add(f);
        if (mine.isEmpty()) return;
        // Ground sheets keep list order; standing sheets are sorted farthest first.
        if (!decals) mine.sort(Comparator.comparingDouble(a -> -a.pos.distanceToSqr(cam)));
        // Batches follow the declaration order of FrostSheet, so the distance sort holds within
        // one sheet but not between sheets.
        for (FrostSheet sheet : FrostSheet.values()) {
            if (sheet.body == null || mine.stream().noneMatch(f -> f.sheet == sheet)) continue;
            RenderType type = FrostRenderTypes.soft(sheet.body);
            VertexConsumer out = buffers.getBuffer(type);
            for (Flip f : mine) if (f.sheet == sheet) drawFlip(out, pose, f, partial, camera, cam, false);
            buffers.endBatch(type);
        }
    }

    /** The glow pass: only sheets with a glow layer, for flips with light above zero. */
    private static void flipLights(MultiBufferSource.BufferSource buffers, PoseStack.Pose pose, float partial, Camera camera, Vec3 cam) {
        if (FLIP_LIST.isEmpty()) return;
        for (FrostSheet sheet : FrostSheet.values()) {
            // The glow pass is unsorted and takes flips of every mode, skipping sheets without a
            // glow texture and flips whose light is zero or less.
            if (sheet.glow == null || FLIP_LIST.stream().noneMatch(f -> f.sheet == sheet && f.light > 0f)) continue;
            RenderType type = FrostRenderTypes.glow(sheet.glow);
            VertexConsumer out = buffers.getBuffer(type);
            for (Flip f : FLIP_LIST) if (f.sheet == sheet && f.light > 0f) drawFlip(out, pose, f, partial, camera, cam, true);
            buffers.endBatch(type);
        }
    }

    private static void drawFlip(VertexConsumer out, PoseStack.Pose pose, Flip f, float partial, Camera camera, Vec3 cam, boolean glow) {
        // In the glow pass alpha is also scaled by light, and below 0.003 the flip is skipped
        // before any geometry work.
        float a = f.alpha * f.strength(partial) * (glow ? f.light : 1f);
        if (a <= 0.003f) return;
        Vec3 at = f.prev.lerp(f.pos, partial);
        // Only the glow layer fades with distance, reaching zero at 72 blocks.
        if (glow) a *= distanceFade(at.distanceTo(cam), 0, 72);
        if (a <= 0.003f) return;
        float h = f.width(partial) * 0.5f;
        float[] uv = f.sheet.uv(f.frame(partial));
        // Swapping the two U values mirrors the frame left to right.
        if (f.flipU) uv = new float[] {uv[2], uv[1], uv[0], uv[3]};
        // half-extent vectors of the quad: a = right, b = up
        double ax, ay, az, bx, by, bz;
        Vec3 c = at;
        // UPRIGHT uses the camera's left vector flattened to horizontal, so the quad turns only
        // around Y; if that flattening leaves nothing, world X is used.
        if (f.mode == Mode.UPRIGHT) {
            // Vertical quad turned toward the camera around the Y axis.
            Vector3f l = camera.getLeftVector();
            Vec3 r = new Vec3(-l.x(), 0, -l.z());
            r = r.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : r.normalize();
            ax = r.x * h; ay = 0; az = r.z * h;
            bx = 0; by = h; bz = 0;
            // stand on the anchor instead of centring on it
            c = at.add(0, h * 0.94, 0);
        } else if (f.mode == Mode.GROUND) {
            // Flat on the floor, rolled by rot.
            double cs = Math.cos(f.rot), sn = Math.sin(f.rot);
            // With rot 0 the up half-axis points along +Z and the right half-axis along -X, both
            // lying in the horizontal plane.
            bx = -sn * h; by = 0; bz = cs * h;
            ax = -cs * h; ay = 0; az = -sn * h;
            // small per-sheet height offset so stacked ground sheets don't z-fight
            c = at.add(0, 0.02 + (f.sheet.ordinal() % 5) * 0.002, 0);
        } else if (f.mode == Mode.PLANE) {
            // Half-axes come from the stored basis times half the width; a basis set through
            // basis() is not normalised.
            ax = f.right.x * h; ay = f.right.y * h; az = f.right.z * h;
            bx = f.upward.x * h; by = f.upward.y * h; bz = f.upward.z * h;
            // In-plane roll.
            if (f.rot != 0f) {
                double cs = Math.cos(f.rot), sn = Math.sin(f.rot);
                // Rotates both half-axes within the plane: a' = a cos + b sin and b' = b cos - a
                // sin.
                double nax = ax * cs + bx * sn, nay = ay * cs + by * sn, naz = az * cs + bz * sn;
                bx = bx * cs - ax * sn; by = by * cs - ay * sn; bz = bz * cs - az * sn;
                ax = nax; ay = nay; az = naz;
            }
        } else {
            // Billboard mode rotates the camera's right (negated left) and up by rot; at rot 0 the
            // half-axes are simply -left and up.
            Vector3f l = camera.getLeftVector();
            Vector3f u = camera.getUpVector();
            double cs = Math.cos(f.rot), sn = Math.sin(f.rot);
            // camera-facing billboard with in-plane roll
            double aax = -l.x() * cs + u.x() * sn, aay = -l.y() * cs + u.y() * sn, aaz = -l.z() * cs + u.z() * sn;
            double abx = -l.x() * (-sn) + u.x() * cs, aby = -l.y() * (-sn) + u.y() * cs, abz = -l.z() * (-sn) + u.z() * cs;
            ax = aax * h; ay = aay * h; az = aaz * h;
            bx = abx * h; by = aby * h; bz = abz * h;
        }
        // The glow layer uses glowRgb as is, while the body is light-scaled through lit.
        int rgb = glow ? f.glowRgb : scaled(f.rgb, lit);
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        boolean soft = !glow;
        int light = LightTexture.FULL_BRIGHT;
        // Corners go top-left, top-right, bottom-right, bottom-left, with uv[0], uv[1] at the
        // top-left and uv[2], uv[3] at the bottom-right.
        corner(out, pose, c.x - ax + bx, c.y - ay + by, c.z - az + bz, uv[0], uv[1], r, g, b, a, light, soft);
        corner(out, pose, c.x + ax + bx, c.y + ay + by, c.z + az + bz, uv[2], uv[1], r, g, b, a, light, soft);
        corner(out, pose, c.x + ax - bx, c.y + ay - by, c.z + az - bz, uv[2], uv[3], r, g, b, a, light, soft);
        corner(out, pose, c.x - ax - bx, c.y - ay - by, c.z - az - bz, uv[0], uv[3], r, g, b, a, light, soft);
    }

    // ---------------- shared builders ----------------

    public static float distanceFade(double d, double near, double far) {
        // Inside near the factor is 1 and beyond far it is 0.
        if (d <= near) return 1f;
        if (d >= far) return 0f;
        double u = (d - near) / (far - near);
        // An inverted smoothstep: for near 0 and far 48, a distance of 12 gives 0.84 and 24 gives
        // 0.5.
        return (float) (1.0 - u * u * (3.0 - 2.0 * u));
    }

    /**
     * Builds a square of side size in the plane of left and up, rolled by rot, and maps the whole
     * texture onto it.
     */
    public static void billboard(VertexConsumer out, PoseStack.Pose pose, Vec3 c, float size, float rot,
                                  Vector3f left, Vector3f up, int rgb, float a, int light, boolean soft) {
        float h = size * 0.5f;
        // cos and sin are pre-scaled by half the size, so the half-axes come out at the right
        // length without a separate multiply.
        float cs = Mth.cos(rot) * h, sn = Mth.sin(rot) * h;
        float ax = left.x() * cs + up.x() * sn, ay = left.y() * cs + up.y() * sn, az = left.z() * cs + up.z() * sn;
        float bx = -left.x() * sn + up.x() * cs, by = -left.y() * sn + up.y() * cs, bz = -left.z() * sn + up.z() * cs;
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        // Corner UVs run from (1,1) to (0,0) in the order the corners are emitted.
        corner(out, pose, c.x - ax - bx, c.y - ay - by, c.z - az - bz, 1f, 1f, r, g, b, a, light, soft);
        corner(out, pose, c.x - ax + bx, c.y - ay + by, c.z - az + bz, 1f, 0f, r, g, b, a, light, soft);
        corner(out, pose, c.x + ax + bx, c.y + ay + by, c.z + az + bz, 0f, 0f, r, g, b, a, light, soft);
        corner(out, pose, c.x + ax - bx, c.y + ay - by, c.z + az - bz, 0f, 1f, r, g, b, a, light, soft);
    }

    /** Billboard quad with an explicit sheet UV rect. */
    public static void billboard(VertexConsumer out, PoseStack.Pose pose, Vec3 c, float size, float rot,
                                  Vector3f left, Vector3f up, float[] uv, int rgb, float a, int light, boolean soft) {
        float h = size * 0.5f;
        float cs = Mth.cos(rot) * h, sn = Mth.sin(rot) * h;
        float ax = left.x() * cs + up.x() * sn, ay = left.y() * cs + up.y() * sn, az = left.z() * cs + up.z() * sn;
        float bx = -left.x() * sn + up.x() * cs, by = -left.y() * sn + up.y() * cs, bz = -left.z() * sn + up.z() * cs;
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        // Same corners and order as the full-texture version, with the sheet's rect mapped the
        // same way round: uv[2], uv[3] where that one has (1,1).
        corner(out, pose, c.x - ax - bx, c.y - ay - by, c.z - az - bz, uv[2], uv[3], r, g, b, a, light, soft);
        corner(out, pose, c.x - ax + bx, c.y - ay + by, c.z - az + bz, uv[2], uv[1], r, g, b, a, light, soft);
        corner(out, pose, c.x + ax + bx, c.y + ay + by, c.z + az + bz, uv[0], uv[1], r, g, b, a, light, soft);
        corner(out, pose, c.x + ax - bx, c.y + ay - by, c.z + az - bz, uv[0], uv[3], r, g, b, a, light, soft);
    }

    /**
     * A velocity-aligned quad from {@code tail} to {@code head}: its width
     * runs across both the motion and the view direction.
     */
    public static void streak(VertexConsumer out, PoseStack.Pose pose, Vec3 tail, Vec3 head, float width,
                               Vec3 cam, int rgb, float a) {
        Vec3 axis = head.subtract(tail);
        if (axis.lengthSqr() < 1.0e-8) return;
        Vec3 view = head.add(tail).scale(0.5).subtract(cam);
        // The side vector is perpendicular to both the motion and the line of sight, so the streak
        // turns its face to the camera; looking straight along the motion leaves it degenerate,
        // and nothing is drawn.
        Vec3 side = axis.cross(view);
        if (side.lengthSqr() < 1.0e-8) return;
        side = side.normalize().scale(width * 0.5);
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        // Streaks are additive only: light 0 and soft false, so no light value is written.
        corner(out, pose, tail.x - side.x, tail.y - side.y, tail.z - side.z, 0f, 0f, r, g, b, a, 0, false);
        corner(out, pose, tail.x + side.x, tail.y + side.y, tail.z + side.z, 0f, 1f, r, g, b, a, 0, false);
        corner(out, pose, head.x + side.x, head.y + side.y, head.z + side.z, 1f, 1f, r, g, b, a, 0, false);
        corner(out, pose, head.x - side.x, head.y - side.y, head.z - side.z, 1f, 0f, r, g, b, a, 0, false);
    }

    public static void flatQuad(VertexConsumer out, PoseStack.Pose pose, Vec3 c, double radius, float rot, int rgb, float a, int light) {
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        // With rot 0 the corners land at (±radius, ±radius) around the centre, so radius is half
        // the side length and the corners reach radius × √2.
        double cs = Math.cos(rot) * radius, sn = Math.sin(rot) * radius;
        corner(out, pose, c.x - cs + sn, c.y, c.z - sn - cs, 0f, 0f, r, g, b, a, light, true);
        corner(out, pose, c.x - cs - sn, c.y, c.z - sn + cs, 0f, 1f, r, g, b, a, light, true);
        corner(out, pose, c.x + cs - sn, c.y, c.z + sn + cs, 1f, 1f, r, g, b, a, light, true);
        corner(out, pose, c.x + cs + sn, c.y, c.z + sn - cs, 1f, 0f, r, g, b, a, light, true);
    }

    /** Additive flat quad without a light value. */
    public static void flatGlow(VertexConsumer out, PoseStack.Pose pose, Vec3 c, double radius, float rot, int rgb, float a) {
        // Nearly invisible quads are skipped; the geometry matches flatQuad but carries no light
        // value.
        if (a <= 0.003f) return;
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        double cs = Math.cos(rot) * radius, sn = Math.sin(rot) * radius;
        corner(out, pose, c.x - cs + sn, c.y, c.z - sn - cs, 0f, 0f, r, g, b, a, 0, false);
        corner(out, pose, c.x - cs - sn, c.y, c.z - sn + cs, 0f, 1f, r, g, b, a, 0, false);
        corner(out, pose, c.x + cs - sn, c.y, c.z + sn + cs, 1f, 1f, r, g, b, a, 0, false);
        corner(out, pose, c.x + cs + sn, c.y, c.z + sn - cs, 1f, 0f, r, g, b, a, 0, false);
    }

    /**
     * A flat ring band around {@code axis}, built from 56 segments; mostly
     * inside {@code radius}, and the texture repeats more on larger rings.
     */
    public static void annulus(VertexConsumer out, PoseStack.Pose pose, Vec3 c, Vec3 axis,
                                double radius, double width, int rgb, float a, int light, boolean soft) {
        if (a <= 0.003f || radius <= 0.01) return;
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        // e1 and e2 span the ring's plane; with a near-vertical axis, world X is used for e1
        // because axis × up would be near zero.
        Vec3 e1 = Math.abs(axis.y) > 0.9 ? new Vec3(1, 0, 0) : axis.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 e2 = axis.cross(e1).normalize();
        int segments = 56;
        // The band extends 78% of the width inward and 22% outward: radius 5 and width 1 give 4.22
        // to 5.22.
        double in = Math.max(0, radius - width * 0.78), outR = radius + width * 0.22;
        // Larger rings repeat the texture more: radius 5 gives round(3.5) = 4 laps, and small
        // rings keep at least one.
        float laps = Math.max(1, Math.round(radius * 0.7)); // texture repeats around the ring
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2 * i / segments, a1 = Math.PI * 2 * (i + 1) / segments;
            // U runs from 0 to laps around the 56 segments, and V runs from the inner edge (0) to
            // the outer edge (1).
            float u0 = laps * i / segments, u1 = laps * (i + 1) / segments;
            Vec3 d0 = e1.scale(Math.cos(a0)).add(e2.scale(Math.sin(a0)));
            Vec3 d1 = e1.scale(Math.cos(a1)).add(e2.scale(Math.sin(a1)));
            Vec3 p0 = c.add(d0.scale(in)), p1 = c.add(d0.scale(outR));
            Vec3 p2 = c.add(d1.scale(outR)), p3 = c.add(d1.scale(in));
            corner(out, pose, p0.x, p0.y, p0.z, u0, 0f, r, g, b, a, light, soft);
            corner(out, pose, p1.x, p1.y, p1.z, u0, 1f, r, g, b, a, light, soft);
            corner(out, pose, p2.x, p2.y, p2.z, u1, 1f, r, g, b, a, light, soft);
            corner(out, pose, p3.x, p3.y, p3.z, u1, 0f, r, g, b, a, light, soft);
        }
    }


    static void corner(VertexConsumer out, PoseStack.Pose pose, double x, double y, double z,
                        float u, float v, float r, float g, float b, float a, int light, boolean soft) {
        // Alpha is clamped to 0..1 here, so callers may pass boosted values such as a glint's 1.3×
        // alpha.
        VertexConsumer vertex = out.addVertex(pose, (float) x, (float) y, (float) z)
                .setUv(u, v)
                .setColor(r, g, b, Math.clamp(a, 0f, 1f));
        // Only the soft pass carries a light value.
        if (soft) vertex.setLight(light);
    }

}
