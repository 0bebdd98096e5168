package com.quarevik.client;

import com.quarevik.QuareVik;
import com.quarevik.client.frost.FrostIce;
import com.quarevik.entity.DrakeIceBox;
import com.quarevik.entity.DrakeIceField;
import com.quarevik.forge.client.RenderBridge;
import com.quarevik.forge.network.PayloadContext;
import com.quarevik.network.DrakeIcePayload;
import com.quarevik.registry.ModParticles;
import com.quarevik.registry.SnowDrakeSounds;
import com.quarevik.vfx.VfxParticleOptions;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;

/**
 * All of the client-side drawing for the drake's ice: the warnings before a formation breaks,
 * the line of cold that delivers a strike, the chunks and particles thrown when a formation
 * shatters or collapses, and the flat marks left on the ground.
 * <p>
 * Chunks are purely visual: they are flung, tumble, slide, come to rest, sink into the ground
 * and are removed.
 */
public final class DrakeIceEffects {
    public static final int NAVY = 0x1E3A56;
    public static final int CORE = 0x2F6C96;
    public static final int BODY = 0xA9DCEC;
    public static final int FROST = 0xEEF7FA;
    public static final int GROUND_FROST = 0x9DB8CC;

    private static final ResourceLocation WHITE = QuareVik.id("textures/effect/drake_ice_white.png");

    private static final int MAX_CHUNKS = 160;
    private static final int MAX_DECALS = 48;
    private static final int MAX_LINES = 12;
    private static final int MAX_SCRAPES = 64;
    private static final int SCRAPE_LIFE = 140;
    private static final double GRAVITY = 0.06;

    /** Tile UV rectangles (u0, v0, u1, v1), indexed by a chunk's sheet and then its tile. */
    private static final float[][][] SHEETS = DrakeIceTiles.SHEETS;

    public record Warning(long start, long contact, int face, DrakeIceBox box) {
        public double progress(double now) {
            // The span is at least one tick, so a warning whose contact equals its start does not
            // divide by zero.
            return Math.clamp((now - start) / Math.max(1.0, contact - start), 0.0, 1.0);
        }
    }

    /**
     * @param style 0 a plain line, 1 a pillar's crack, 2 a prison's line
     */
    private record Line(List<Vec3> points, Vec3 end, long start, long rise, int seed, boolean[] voiced, int style) {
    }

    /**
     * @param kind     0 frost, 1 scored crack, 2 impact ring, 3 prison seal ring, 4 dark disc,
     *                 5 lance mark
     * @param seed     picks the random shape of the crack and lance strokes
     */
    private record Decal(Vec3 centre, double radius, double grow, int growTicks, long born, int life,
                        int kind, int seed, Direction.Axis axis) {
    }

    /** Where a chunk is in its life: flying under gravity, sliding on the ground, or resting
     *  until it sinks away. */
    private enum State {FLYING, SLIDING, RESTING}

    private static final class Chunk {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        float yaw;
        float pitch;
        float roll;
        float spin;
        final float size;
        final int tile;
        final int lie;
        /**
         * A one-element array shared by all chunks from the same burst. `land` counts it down, so
         * the burst's sound budget is spent collectively.
         */
        final int[] voices;

        /** Index into {@link #SHEETS}, picked by {@link DrakeIceLooks} from the field kind when
         *  the chunk is added. */
        int sheet;
        State state = State.FLYING;
        int bounces;
        /**
         * -1 means the chunk has not come to rest. Otherwise it holds the tick it stopped on.
         */
        long rest = -1;

        /**
         * `prev` starts equal to `pos`, so the first frame draws the chunk at its spawn point.
         * Spin is 6 to 20 degrees per tick, in either direction.
         */
        Chunk(Vec3 pos, Vec3 vel, float size, int tile, int lie, int[] voices, RandomSource random) {
            this.prev = pos;
            this.pos = pos;
            this.vel = vel;
            this.size = size;
            this.tile = tile;
            this.lie = lie;
            this.voices = voices;
            this.yaw = random.nextFloat() * 360.0f;
            this.pitch = random.nextFloat() * 360.0f;
            this.roll = random.nextFloat() * 360.0f;
            this.spin = (random.nextBoolean() ? 1 : -1) * (6.0f + random.nextFloat() * 14.0f);
        }

        /** Distance from a surface to the chunk's centre when it lies on it. */
        double half() {
            // This matches the half height `sy` of the box drawn in `drawChunk`, so a resting
            // chunk sits on the surface.
            return size * 0.35;
        }
    }

    private record Scrape(Vec3 from, Vec3 to, long born) {
    }

    private static final List<Scrape> SCRAPES = new ArrayList<>();
    private static final Map<Long, Warning> WARNINGS = new HashMap<>();
    private static final Map<Long, Long> BROKEN = new HashMap<>();
    private static final List<Line> LINES = new ArrayList<>();
    private static final List<Decal> DECALS = new ArrayList<>();
    private static final List<Chunk> CHUNKS = new ArrayList<>();
    private static final List<Warning> PULSES = new ArrayList<>();
    private static ClientLevel world;
    private static long stepped = Long.MIN_VALUE;

    private DrakeIceEffects() {
    }

    public static void clear() {
        WARNINGS.clear();
        BROKEN.clear();
        LINES.clear();
        DECALS.clear();
        CHUNKS.clear();
        PULSES.clear();
        SCRAPES.clear();
        world = null;
        stepped = Long.MIN_VALUE;
    }

    @Nullable
    public static Warning warning(long formation) {
        return WARNINGS.get(formation);
    }

    /** True for a while after a formation has shattered or collapsed. */
    public static boolean broken(long formation) {
        return BROKEN.containsKey(formation);
    }

    public static void handle(DrakeIcePayload payload, PayloadContext context) {
        context.enqueueWork(() -> apply(payload));
    }

    static void apply(DrakeIcePayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // A different level discards every stored effect, since their positions belong to the old
        // one.
        if (world != level) {
            clear();
            world = level;
        }
        long now = level.getGameTime();
        switch (payload.kind()) {
            case WARN -> {
                DrakeIceBox box = payload.box();
                double side = box.local(payload.origin())[2];
                // The warning runs from 20 ticks before contact. The sign of the origin's third
                // local coordinate picks which face of the box is hit.
                Warning warning = new Warning(payload.tick() - 20, payload.tick(),
                        (side >= 0.0) ? 1 : -1, box);
                WARNINGS.put(payload.formation(), warning);
                PULSES.add(warning);
                // A frost mark where the slab will strike, so the player learns where not to be.
                Vec3 normal = box.across().scale(warning.face());
                Vec3 aim = box.base().add(normal.scale(box.halfThick() + 0.55));
                // The mark is born 10 ticks before contact and grows for 7 ticks. With a life of
                // 14 it is visible from tick-10 to tick+4.
                decal(new Decal(ground(level, aim, 2.0), 0.55, 0.35, 7, payload.tick() - 10,
                        14, 0, payload.seed(), payload.axis()));
            }
            case HIT -> hit(level, payload);
            case SHATTER -> shatter(level, payload, now);
            case COLLAPSE -> collapse(level, payload, now);
            case COLD_LINE -> coldLine(level, payload, now);
            case TRAIL -> {
                // A furrow along the trail, kept for a while and then faded.
                Vec3 from = ground(level, payload.origin(), 1.5);
                Vec3 to = ground(level, payload.origin().add(payload.direction()), 1.5);
                SCRAPES.add(new Scrape(from, to, now));
                // Over the cap, the oldest scrapes are dropped first.
                while (SCRAPES.size() > MAX_SCRAPES) {
                    SCRAPES.removeFirst();
                }
                dust(level, to.add(0.0, 0.05, 0.0), 2, 0.35, FROST, 0.7f);
            }
            default -> {
            }
        }
    }

    /** Lays a winding line from the origin to the strike point, filled in over the time until
     *  it arrives, and the ground mark at its end. */
    private static void coldLine(ClientLevel level, DrakeIcePayload payload, long now) {
        boolean prison = payload.shape() == DrakeIceField.Kind.PRISON;
        boolean crack = payload.shape() == DrakeIceField.Kind.PILLAR;

        Vec3 target = prison ? Vec3.atBottomCenterOf(DrakeIceField.prisonCentre(payload.anchor()))
                : Vec3.atBottomCenterOf(payload.anchor());
        Vec3 from = ground(level, payload.origin(), 2.5);
        Vec3 to = ground(level, target, 2.5);

        RandomSource random = RandomSource.create(payload.seed());
        // A prison's line lands 8 ticks early, so its 8-tick seal ring has finished growing by the
        // strike tick.
        long arrive = prison ? payload.tick() - 8 : payload.tick();

        // A winding path from the mouth to the strike point, so the blast does not read as
        // a laser: the shape is fixed per strike, only its fill is animated.
        List<Vec3> points = new ArrayList<>();
        Vec3 delta = to.subtract(from);
        double length = Math.hypot(delta.x, delta.z);
        // There is about one segment per 0.4 blocks, and never fewer than 2. A 5-block line gives
        // 13 segments and 14 points, enough for `along`, which needs at least two.
        int n = Math.max(2, (int) Math.ceil(length / 0.4));
        // For a zero-length line any horizontal side will do. This avoids dividing by zero.
        Vec3 side = length < 1.0e-4 ? new Vec3(1, 0, 0) : new Vec3(-delta.z / length, 0.0, delta.x / length);
        double drift = 0.0;
        for (int i = 0; i <= n; i++) {
            double u = (double) i / n;
            // The drift is a damped random walk, each step keeping 60% of the last. The sine taper
            // is zero at both ends, so the path still starts at `from` and ends at `to`.
            drift = drift * 0.6 + (random.nextDouble() - 0.5) * (crack ? 0.45 : 0.3);
            double taper = Math.sin(Math.PI * u);
            Vec3 at = from.add(delta.scale(u)).add(side.scale(drift * taper));
            points.add(ground(level, at, 1.5));
        }

        int style = crack ? 1 : prison ? 2 : 0;
        // `rise` is at least one tick after `start`, so progress has a non-zero span. `voiced`
        // holds three thirds plus the arrival.
        LINES.add(new Line(points, to, now, Math.max(now + 1, arrive), payload.seed(),
                new boolean[4], style));
        while (LINES.size() > MAX_LINES) {
            LINES.removeFirst();
        }

        // Travel is at least one tick, so the decal's grow time and life stay positive.
        int travel = (int) Math.max(1, arrive - now);
        if (prison) {
            // A seal ring and a frost mark under the prison, both starting when the line arrives.
            int ring = 8;
            // The ring lives 48 ticks and the frost under it 38. Both are born when the line
            // arrives.
            decal(new Decal(to, 0.6, 1.9, ring, arrive, ring + 40, 3, payload.seed(), payload.axis()));
            decal(new Decal(to, 0.5, 1.6, ring, arrive, ring + 30, 0, payload.seed(), payload.axis()));
        } else if (crack) {
            // A small mark where the pillar will rise; the seed's sign picks frost or a dark disc.
            decal(new Decal(to, 0.25, 0.45, travel, now, travel + 50, payload.seed() < 0 ? 0 : 4,
                    payload.seed(), payload.axis()));
        } else {
            decal(new Decal(to, 0.5, 1.8, travel, now, travel + 70, 0, payload.seed(), payload.axis()));
        }
        dust(level, from.add(0.0, 0.1, 0.0), 3, 0.3, BODY, 0.6f);
    }

    /** A struck formation: shards kicked back against the blow, a little dust and a glint. */
    private static void hit(ClientLevel level, DrakeIcePayload payload) {
        RandomSource random = RandomSource.create(payload.seed() * 7L + payload.cause());
        Vec3 at = payload.origin();
        // With no direction there is no kick-back, and the shards only scatter randomly.
        Vec3 back = payload.direction().lengthSqr() < 1.0e-6
                ? new Vec3(0, 0, 0) : payload.direction().scale(-1.0);
        for (int i = 0; i < 6; i++) {
            Vec3 v = back.scale(0.12 + random.nextDouble() * 0.12)
                    .add((random.nextDouble() - 0.5) * 0.16, 0.06 + random.nextDouble() * 0.14,
                            (random.nextDouble() - 0.5) * 0.16);
            level.addParticle(options(ModParticles.VFX_SHARD.get(), (i % 3 == 0) ? FROST : BODY,
                    0.6f + random.nextFloat() * 0.4f), at.x, at.y, at.z, v.x, v.y, v.z);
        }
        dust(level, at, 2, 0.2, FROST, 0.7f);
        level.addParticle(options(ModParticles.VFX_GLINT.get(), FROST, 1.2f), at.x, at.y, at.z, 0.0, 0.0, 0.0);
    }

    /** The wide burst: chunks hurled along the cone (or all around) with spread reach and arc
     *  heights, shard and dust particles, a glint, and on the ground an impact ring and cracks
     *  under where the formation stood. */
    private static void shatter(ClientLevel level, DrakeIcePayload payload, long now) {
        BROKEN.put(payload.formation(), now);
        WARNINGS.remove(payload.formation());
        DrakeIceBox box = payload.box();
        RandomSource random = RandomSource.create(payload.seed() * 31L + payload.formation());

        Vec3 dir = new Vec3(payload.direction().x, 0.0, payload.direction().z);
        // A cone of 359 degrees or more, or a push with no horizontal part, throws debris all
        // around. In that case `dir` is only a placeholder for the frost burst.
        boolean radial = payload.cone() >= 359.0f || dir.lengthSqr() < 1.0e-6;
        dir = radial ? new Vec3(1, 0, 0) : dir.normalize();
        double half = Math.toRadians(payload.cone() * 0.5);

        // Large and small chunks, counted by the field kind.
        int[] voices = new int[]{6};
        int big = switch (payload.shape()) {
            case PRISON, RAMPART -> 16;
            case PILLAR -> 8;
            default -> 12;
        };
        int small = switch (payload.shape()) {
            case PRISON, RAMPART -> 12;
            case PILLAR -> 8;
            default -> 9;
        };
        double groundY = box.base().y;
        for (int piece = 0; piece < big + small; piece++) {
            boolean heavy = piece < big;
            Vec3 origin = inside(box, 0.3 + random.nextDouble() * (box.height() - 0.5), random);
            double angle = radial ? random.nextDouble() * Math.PI * 2
                    : (random.nextDouble() * 2.0 - 1.0) * half;
            Vec3 heading = radial
                    ? new Vec3(Math.cos(angle), 0.0, Math.sin(angle))
                    : rotateY(dir, angle);
            // Reach and arc height vary per chunk, so the debris spreads out.
            double reach = heavy
                    ? Math.min(3.5, payload.reach()) + random.nextDouble()
                    * Math.max(0.0, payload.reach() - 3.5)
                    : Math.min(payload.reach(), 1.5 + random.nextDouble() * payload.reach() * 0.6);
            double apex = radial
                    ? 1.6 + random.nextDouble() * 1.4
                    : (heavy ? 1.0 : 0.6) + random.nextDouble() * 1.5;
            // The launch speed reaches the chosen apex height under this gravity (v = sqrt(2gh)).
            // An apex of 1.5 gives vy = sqrt(0.18), about 0.42 per tick.
            double vy = Math.sqrt(2.0 * GRAVITY * apex);
            double drop = Math.max(0.0, origin.y - groundY);
            // Ticks to rise to the apex and then fall to the formation's base. With vy about 0.42
            // and a drop of 1, this is (0.42 + sqrt(0.18 + 0.12)) / 0.06, about 16 ticks.
            double flight = (vy + Math.sqrt(vy * vy + 2.0 * GRAVITY * drop)) / GRAVITY;
            // Horizontal speed is spread over that flight so the chunk lands about `reach` away.
            // The floor of 4 ticks keeps short flights from getting a large sideways kick.
            Vec3 velocity = heading.scale(reach / Math.max(4.0, flight)).add(0.0, vy, 0.0);
            float size = heavy
                    ? 0.42f + random.nextFloat() * 0.34f
                    : 0.18f + random.nextFloat() * 0.16f;
            // Heavy chunks use tile 2 for every fourth piece and tile 0 otherwise. Small chunks
            // alternate tiles 3 and 1.
            int tile = heavy ? ((piece % 4 == 3) ? 2 : 0) : ((piece % 2 == 0) ? 3 : 1);
            // The last argument is the number of ticks a chunk lies at rest before it sinks. Heavy
            // chunks lie longer.
            chunk(new Chunk(origin, velocity, size, tile, (heavy ? 50 : 34) + random.nextInt(20),
                    voices, random), payload.shape());
        }

        // Shard particles thrown along the cone.
        Vec3 at = payload.origin();
        for (int s = 0; s < 30; s++) {
            double a = radial ? random.nextDouble() * Math.PI * 2
                    : (random.nextDouble() * 2.0 - 1.0) * half;
            Vec3 h = radial ? new Vec3(Math.cos(a), 0.0, Math.sin(a)) : rotateY(dir, a);
            double v = 0.25 + random.nextDouble() * 0.45;
            level.addParticle(options(ModParticles.VFX_SHARD.get(),
                    (s % 3 == 0) ? FROST : BODY, 0.9f + random.nextFloat() * 0.6f),
                    at.x, at.y, at.z, h.x * v, 0.12 + random.nextDouble() * 0.25, h.z * v);
        }

        // Dust drifting out of the broken formation.
        for (int p = 0; p < 10; p++) {
            double a = radial ? random.nextDouble() * Math.PI * 2
                    : (random.nextDouble() * 2.0 - 1.0) * half * 1.2;
            Vec3 h = radial ? new Vec3(Math.cos(a), 0.0, Math.sin(a)) : rotateY(dir, a);
            double v = 0.1 + random.nextDouble() * 0.2;
            Vec3 from = inside(box, 0.2 + random.nextDouble() * 1.2, random);
            level.addParticle(options(ModParticles.VFX_DUST.get(),
                    (p % 2 == 0) ? FROST : GROUND_FROST, 0.8f + random.nextFloat() * 0.5f),
                    from.x, from.y, from.z, h.x * v, 0.02 + random.nextDouble() * 0.04, h.z * v);
        }

        level.addParticle(options(ModParticles.VFX_GLINT.get(), FROST, 4.0f), at.x, at.y, at.z, 0.0, 0.0, 0.0);
        // The frost burst, scaled by the field kind.
        Vec3 forward = dir;
        double spread = switch (payload.shape()) {
            case PRISON, RAMPART -> 1.6;
            case PILLAR -> 0.9;
            default -> 1.3;
        };
        FrostIce.shatter(at, forward, spread, radial);
        // An impact ring at the break, and cracks scored under where the formation stood.
        Vec3 base = ground(level, new Vec3(at.x, groundY + 0.2, at.z), 2.0);
        decal(new Decal(base, 0.3, 2.4, 10, now, 12, 2, payload.seed(), payload.axis()));
        // A crack mark does not grow. Its grow time of 1 only keeps the division by `growTicks`
        // defined, and it lasts 120 ticks.
        decal(new Decal(ground(level, box.base().add(0.0, 0.2, 0.0), 2.0),
                payload.shape() == DrakeIceField.Kind.RAMPART ? 2.6 : 1.7, 0.0, 1, now,
                120, 1, payload.seed(), payload.axis()));
    }

    /** A formation falling in place: small chunks drifting out and down where it stood, and a
     *  low dust cloud. */
    private static void collapse(ClientLevel level, DrakeIcePayload payload, long now) {
        BROKEN.put(payload.formation(), now);
        WARNINGS.remove(payload.formation());

        DrakeIceBox box = payload.box();
        RandomSource random = RandomSource.create(payload.seed() * 17L + payload.formation());
        int[] voices = new int[]{3};
        // The crumble width is never below 1, however thin the box.
        FrostIce.crumble(box.base(), Math.max(1.0, box.halfLength() * 2.0), box.height());

        int pieces = switch (payload.shape()) {
            case PRISON, RAMPART -> 18;
            case PILLAR -> 7;
            default -> 10;
        };
        for (int piece = 0; piece < pieces; piece++) {
            // Each piece drifts outward from the centre by where it stood.
            Vec3 origin = inside(box, 0.25 + random.nextDouble() * 0.7, random);
            Vec3 out = new Vec3(origin.x - box.base().x, 0.0, origin.z - box.base().z);
            // A piece exactly at the centre has no outward direction, so it only rises.
            Vec3 velocity = (out.lengthSqr() < 1.0e-6 ? out : out.normalize().scale(
                    0.03 + random.nextDouble() * 0.05)).add(0.0, 0.02, 0.0);
            chunk(new Chunk(origin, velocity, 0.25f + random.nextFloat() * 0.3f, piece % 3 == 0 ? 0 : 1,
                    28 + random.nextInt(10), voices, random), payload.shape());
        }

        // A thin dust cloud off the broken shell.
        for (int p = 0; p < 7; p++) {
            Vec3 from = inside(box, 0.15 + random.nextDouble() * 0.5, random);
            level.addParticle(options(ModParticles.VFX_DUST.get(),
                    (p % 2 == 0) ? FROST : GROUND_FROST, 0.8f),
                    from.x, from.y, from.z, (random.nextDouble() - 0.5) * 0.06,
                    0.01, (random.nextDouble() - 0.5) * 0.06);
        }
    }

    public static void tick(TickEvent.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        // On a level change only the reset happens this tick, and stepping resumes on the next.
        if (world != mc.level) {
            clear();
            world = mc.level;
            return;
        }
        long now = world.getGameTime();
        // Step once per elapsed game tick, catching up at most five missed ticks.
        if (stepped == Long.MIN_VALUE || now < stepped) {
            stepped = now - 1;
        }
        // Catch-up is capped at five ticks, so a 12-tick stall advances chunks only 5 ticks rather
        // than jumping them far.
        int ticks = (int) Math.min(5L, now - stepped);
        stepped = now;
        if (ticks <= 0) {
            return;
        }
        RandomSource random = world.random;

        // A cold line fills before it lands: dust at its head, and a sound for each third
        // as it passes.
        for (Line line : LINES) {
            double f = progress(line, now);
            // The arrival is checked before the skip below, so it fires exactly once, on the first
            // tick the line is complete. `voiced[3]` marks it.
            if (f >= 1.0 && !line.voiced[3]) {
                line.voiced[3] = true;
                // Once the line arrives, a burst at its end sized by its style.
                FrostIce.erupt(line.end, line.style == 0 ? 3.6 : line.style == 2 ? 3.2 : 1.1,
                        line.style == 1 ? 3.0 : 2.6);
            }
            if (f <= 0.0 || f >= 1.0) {
                continue;
            }
            Vec3 head = along(line.points, f);
            if (now % 3 == 0) {
                dust(world, head.add(0.0, 0.06, 0.0), 1, 0.1, BODY, 0.5f);
            }
            // Thirds 0 to 2 each play once. If a catch-up jumps f across a whole third, that third
            // stays silent.
            int voice = (int) Math.floor(f * 3.0);
            if (voice < 3 && !line.voiced[voice]) {
                line.voiced[voice] = true;
                world.playLocalSound(head.x, head.y, head.z, SnowDrakeSounds.COLD_LINE.get(), SoundSource.HOSTILE,
                        1.1f, 0.85f + random.nextFloat() * 0.2f, false);
            }
        }
        // A line stays 70 ticks past its arrival. `drawLine` fades it between 40 and 70 ticks
        // after arrival, so it is gone before removal.
        LINES.removeIf(l -> now > l.rise + 70L);

        // Each warning sends up glints along its face once, when it starts.
        for (Warning pulse : new ArrayList<>(PULSES)) {
            // A pulse waits until its warning starts, then fires once and is dropped.
            if (now < pulse.start) {
                continue;
            }
            PULSES.remove(pulse);
            DrakeIceBox box = pulse.box;
            Vec3 normal = box.across().scale(pulse.face);
            int count = box.halfLength() > 2.0 ? 16 : 10;
            for (int i = 0; i < count; i++) {
                double u = random.nextDouble() * 2.0 - 1.0;
                double h = 0.3 + random.nextDouble() * (box.height() > 3.0 ? 2.6 : 1.8);
                Vec3 at = box.point(u * box.halfLength() * 0.88, h, 0.0).add(normal.scale(box.halfThick() + 0.05));
                world.addParticle(options(ModParticles.VFX_GLINT.get(), BODY, 1.4f),
                        at.x, at.y, at.z, 0.0, 0.004, 0.0);
            }
        }

        // Warnings last 12 ticks past contact. Broken flags last 100 ticks from the break.
        WARNINGS.values().removeIf(w -> now > w.contact + 12);
        BROKEN.values().removeIf(t -> now > t + 100);
        DECALS.removeIf(d -> now > d.born + d.life);
        SCRAPES.removeIf(s -> now > s.born + SCRAPE_LIFE);
        // Step the chunks once per elapsed game tick, handing each step that tick's own game
        // time, so physics advances per tick whatever the render rate.
        for (int k = ticks - 1; k >= 0; k--) {
            for (Chunk chunk : CHUNKS) {
                step(world, chunk, now - k, random);
            }
        }
        // A chunk is removed once it has rested and sunk away.
        CHUNKS.removeIf(c -> c.rest >= 0 && now > c.rest + c.lie + 20);
    }

    /**
     * Moves a chunk one tick: flying under gravity with block collision, or sliding along the
     * ground until it comes to rest.
     */
    private static void step(ClientLevel level, Chunk c, long now, RandomSource random) {
        // `prev` is saved before moving because `drawChunk` interpolates from `prev` to `pos` with
        // the partial tick.
        c.prev = c.pos;
        switch (c.state) {
            case FLYING -> {
                c.vel = c.vel.add(0.0, -GRAVITY, 0.0);
                Vec3 next = c.pos.add(c.vel);
                BlockHitResult hit = level.clip(new ClipContext(c.pos, next,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
                c.pitch += c.spin;
                c.roll += c.spin * 0.6f;
                if (hit.getType() != HitResult.Type.BLOCK) {
                    c.pos = next;
                    return;
                }
                Vec3 at = hit.getLocation();
                Direction face = hit.getDirection();
                if (face == Direction.UP) {
                    // The chunk's centre is placed half its height above the surface, matching the
                    // box drawn in `drawChunk`.
                    c.pos = new Vec3(at.x, at.y + c.half(), at.z);
                    // This must run before the bounce counter and state change below, because
                    // `land` plays its sound only while `bounces` is still 0.
                    land(level, c, random);
                    // A chunk bounces at most once, and only if it falls faster than 0.14 per
                    // tick. The bounce keeps 40% of the vertical speed and 55% of the horizontal.
                    // Any later landing starts a slide.
                    if (c.bounces == 0 && c.vel.y < -0.14) {
                        c.vel = new Vec3(c.vel.x * 0.55, -c.vel.y * 0.4, c.vel.z * 0.55);
                        c.bounces++;
                        c.spin *= 0.5f;
                    } else {
                        c.vel = new Vec3(c.vel.x * 0.6, 0.0, c.vel.z * 0.6);
                        c.state = State.SLIDING;
                        c.spin = 0.0f;
                    }
                } else if (face == Direction.DOWN) {
                    // Struck a ceiling: drop under it.
                    c.pos = new Vec3(at.x, at.y - c.half(), at.z);
                    c.vel = new Vec3(c.vel.x, 0.0, c.vel.z);
                } else {
                    // A wall: stand it off the face and slow it.
                    Vec3 n = Vec3.atLowerCornerOf(face.getNormal());
                    c.pos = at.add(n.scale(c.half()));
                    // The chunk is pushed off the wall at 0.02 per tick, and any upward speed is
                    // dropped so it falls down the face.
                    c.vel = new Vec3(n.x * 0.02, Math.min(0.0, c.vel.y), n.z * 0.02);
                    c.spin *= 0.3f;
                }
            }
            case SLIDING -> {
                // Horizontal speed keeps 80% each tick. A slide starting at 0.2 drops below the
                // rest threshold (about 0.016) after 12 ticks.
                Vec3 h = new Vec3(c.vel.x, 0.0, c.vel.z).scale(0.8);
                Vec3 next = c.pos.add(h);
                BlockHitResult block = level.clip(new ClipContext(c.pos, next,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
                // Only a side hit stops the slide. A hit on a floor or ceiling face leaves the
                // move as it is.
                if (block.getType() == HitResult.Type.BLOCK && block.getDirection().getAxis() != Direction.Axis.Y) {
                    h = Vec3.ZERO;
                    next = c.pos;
                }
                // Keep it on the ground: find what stands under the new spot.
                BlockHitResult down = level.clip(new ClipContext(next,
                        next.add(0.0, -c.half() - 0.6, 0.0), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, CollisionContext.empty()));
                if (down.getType() != HitResult.Type.BLOCK) {
                    // Slid off an edge: it flies again and will land somewhere below.
                    c.state = State.FLYING;
                    c.vel = h;
                    c.pos = next;
                    return;
                }
                c.pos = new Vec3(next.x, down.getLocation().y + c.half(), next.z);
                c.vel = h;
                // A sliding chunk turns as it moves.
                c.yaw += (float) h.length() * 40.0f;
                // h·h < 0.25e-3 means a speed below about 0.016 blocks per tick.
                if (h.lengthSqr() < 0.25e-3) {
                    c.state = State.RESTING;
                    c.rest = now;
                }
            }
            default -> {
            }
        }
    }

    /** Dust where a large chunk lands, and a debris sound on its first landing while the shared
     *  voice budget lasts. */
    private static void land(ClientLevel level, Chunk c, RandomSource random) {
        if (c.bounces > 0 && c.state != State.FLYING) {
            return;
        }
        // Only chunks larger than 0.30 throw dust or make sound.
        if (c.size > 0.30f) {
            dust(level, c.pos.add(0.0, -c.half() + 0.05, 0.0), 1, 0.06, FROST, 0.6f);
        }
        if (c.bounces == 0 && c.voices[0] > 0 && c.size > 0.30f) {
            c.voices[0]--;
            level.playLocalSound(c.pos.x, c.pos.y, c.pos.z, SnowDrakeSounds.DEBRIS.get(), SoundSource.HOSTILE,
                    0.7f, 0.8f + random.nextFloat() * 0.5f, false);
        }
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn until `apply` or `tick` has bound the current level, so the stored
        // effects always belong to it.
        if (world != mc.level || world == null) {
            return;
        }
        if (LINES.isEmpty() && DECALS.isEmpty() && CHUNKS.isEmpty() && SCRAPES.isEmpty()) {
            return;
        }
        float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        double now = world.getGameTime() + (double) partial;
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack poses = RenderBridge.pose(event);
        poses.pushPose();
        // Everything after this is positioned in world coordinates relative to the camera.
        poses.translate(-camera.x, -camera.y, -camera.z);

        // All flat marks in one translucent batch.
        VertexConsumer flat = buffers.getBuffer(RenderType.entityTranslucent(WHITE));
        for (Decal decal : DECALS) {
            drawDecal(flat, poses.last(), decal, now);
        }
        for (Line line : LINES) {
            drawLine(flat, poses.last(), line, now);
        }
        for (Scrape scrape : SCRAPES) {
            double age = now - scrape.born;
            double u = age / SCRAPE_LIFE;
            if (age < 0 || u > 1) {
                continue;
            }
            // A scrape fades over the last third of its life, from about tick 92 of 140.
            double fade = (u > 0.66) ? (1.0 - u) / 0.34 : 1.0;
            quadStrip(flat, poses.last(), scrape.from, scrape.to, 0.55, FROST, (int) (170 * fade));
            quadStrip(flat, poses.last(), scrape.from, scrape.to, 0.12, NAVY, (int) (150 * fade));
        }
        // The flat batch is flushed before the chunk textures are bound.
        buffers.endBatch(RenderType.entityTranslucent(WHITE));

        // The chunks: one batch per sheet that any chunk uses.
        for (int sheet = 0; sheet < SHEETS.length; sheet++) {
            boolean any = false;
            for (Chunk chunk : CHUNKS) {
                if (chunk.sheet == sheet) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                continue;
            }
            ResourceLocation texture = DrakeIceLooks.texture(sheet);
            VertexConsumer solid = buffers.getBuffer(RenderType.entityTranslucent(texture));
            for (Chunk chunk : CHUNKS) {
                if (chunk.sheet == sheet) {
                    drawChunk(solid, poses, chunk, now, partial);
                }
            }
            buffers.endBatch(RenderType.entityTranslucent(texture));
        }

        poses.popPose();
    }

    /** Draws the filled part of a line as strips with occasional side branches, fading out
     *  after it has arrived. */
    private static void drawLine(VertexConsumer out, PoseStack.Pose pose, Line line, double now) {
        double f = progress(line, now);
        if (f <= 0.0) {
            return;
        }
        // Full strength until 40 ticks after arrival, then linear to zero at 70.
        double fade = (now > line.rise + 40) ? Math.clamp(1.0 - (now - line.rise - 40) / 30.0, 0.0, 1.0) : 1.0;
        int n = line.points.size() - 1;
        // The filled length in segments. The last filled segment is cut short at the fractional
        // part.
        double reach = f * n;
        boolean crack = line.style == 1;
        for (int i = 0; i < n && i < reach; i++) {
            Vec3 a = line.points.get(i);
            Vec3 b = line.points.get(i + 1);
            if (i + 1 > reach) {
                b = a.add(b.subtract(a).scale(reach - i));
            }
            double width = crack
                    ? 0.12 - 0.04 * ((double) i / n)
                    : 0.17 - 0.07 * ((double) i / n);
            // The line's body, with a short branch off every few segments.
            quadStrip(out, pose, a, b, width, NAVY, (int) ((crack ? 245 : 225) * fade));
            // Which segments branch depends on the seed, so the pattern is fixed per line and does
            // not flicker.
            if ((i + line.seed) % (crack ? 3 : 4) == 1) {
                Vec3 d = b.subtract(a);
                Vec3 side = new Vec3(-d.z, 0.0, d.x).normalize().scale(
                        (((i + line.seed) % 8 < 4) ? 1 : -1) * (crack ? 0.35 : 0.35));
                quadStrip(out, pose, a, a.add(d.scale(0.6)).add(side), width * (crack ? 0.55 : 0.55),
                        NAVY, (int) (190 * fade));
            }
        }
    }

    /** Ground marks, drawn by kind. */
    private static void drawDecal(VertexConsumer out, PoseStack.Pose pose, Decal d, double now) {
        double age = now - d.born;
        if (age < 0 || age > d.life) {
            return;
        }
        double u = age / d.life;
        switch (d.kind) {
            case 0 -> { // frost -- a disc growing in, then fading
                double r = d.radius + d.grow * Math.min(1.0, age / Math.max(1, d.growTicks));
                // The frost mark fades in over 4 ticks and fades out over the last third of its
                // life.
                int alpha = (int) (140 * Math.min(1.0, age / 4.0) * ((u > 0.66) ? (1.0 - u) / 0.34 : 1.0));
                disc(out, pose, d.centre, r, GROUND_FROST, alpha);
            }
            case 1 -> { // crack -- strokes radiating under the base
                int alpha = (int) (200 * ((u > 0.66) ? (1.0 - u) / 0.34 : 1.0));
                // The generator is reseeded every frame, so the strokes land in the same places
                // each time.
                RandomSource random = RandomSource.create(d.seed);
                for (int i = 0; i < 7; i++) {
                    double a = random.nextDouble() * Math.PI * 2;
                    double len = 0.6 + random.nextDouble() * d.radius;
                    // Strokes start scattered around the centre.
                    Vec3 from = d.centre.add((random.nextDouble() - 0.5) * 0.8, 0.0,
                            (random.nextDouble() - 0.5) * 0.8);
                    Vec3 to = from.add(Math.cos(a) * len, 0.0, Math.sin(a) * len);
                    quadStrip(out, pose, from, to, 0.10, NAVY, alpha);
                }
            }
            case 2 -> { // impact -- a ring spreading and fading
                double g = Math.min(1.0, age / Math.max(1, d.growTicks));
                // This is a cubic ease-out: the ring spreads fast, then slows as g nears 1.
                double r = d.radius + d.grow * (1.0 - Math.pow(1.0 - g, 3.0));
                ring(out, pose, d.centre, r, 0.22 + 0.20 * (1.0 - u), NAVY,
                        (int) (150 * Math.pow(1.0 - u, 1.4)));
            }
            case 3 -> { // prison seal -- a growing ring with a fainter inner ring, fading once grown
                double g = Math.min(1.0, age / Math.max(1, d.growTicks));
                double r = d.radius + d.grow * (1.0 - Math.pow(1.0 - g, 2.0));
                int alpha = (int) (215 * Math.min(1.0, age / 3.0)
                        * ((age > d.growTicks) ? Math.max(0.0, 1.0 - (age - d.growTicks) / 30.0) : 1.0));
                ring(out, pose, d.centre, r, 0.32, NAVY, alpha);
                ring(out, pose, d.centre, r - 0.30, 0.20, GROUND_FROST, alpha / 2);
            }
            case 4 -> { // dark disc growing in, then fading
                double r = d.radius + d.grow * Math.min(1.0, age / Math.max(1, d.growTicks));
                int alpha = (int) (200 * Math.min(1.0, age / 3.0) * ((u > 0.7) ? (1.0 - u) / 0.3 : 1.0));
                disc(out, pose, d.centre, r, NAVY, alpha);
            }
            case 5 -> { // lance mark -- a dark disc growing, then strokes once it is grown
                double g = Math.min(1.0, age / Math.max(1, d.growTicks));
                int alpha = (int) (215 * Math.min(1.0, age / 2.0) * ((u > 0.6) ? (1.0 - u) / 0.4 : 1.0));
                disc(out, pose, d.centre, d.radius * (0.5 + 0.5 * g), NAVY, (int) (alpha * 0.8));
                if (g >= 1.0) {
                    // The strokes appear only after the disc has grown, and are reseeded per frame
                    // so they hold still.
                    RandomSource random = RandomSource.create(d.seed);
                    for (int i = 0; i < 5; i++) {
                        double a = random.nextDouble() * Math.PI * 2;
                        double len = d.radius * (1.2 + random.nextDouble() * 1.4) + d.grow;
                        quadStrip(out, pose, d.centre,
                                d.centre.add(Math.cos(a) * len, 0.0, Math.sin(a) * len),
                                0.07, NAVY, alpha);
                    }
                }
            }
            default -> { }
        }
    }

    private static void drawChunk(VertexConsumer out, PoseStack pose, Chunk c, double now, float partial) {
        // The position is interpolated between the last two steps by the partial tick.
        Vec3 at = c.prev.add(c.pos.subtract(c.prev).scale(partial));
        // A resting chunk sinks and fades over the 20 ticks after it has lain for its time.
        double sink = 0.0;
        if (c.rest >= 0) {
            // The sink runs 0 to 1 over the 20 ticks after a rest of `lie` ticks. It lowers the
            // chunk by up to 0.8 of its size and fades it to 40% alpha.
            sink = Math.clamp((now - c.rest - c.lie) / 20.0, 0.0, 1.0);
        }
        int light = LevelRenderer.getLightColor(world, BlockPos.containing(at.x, at.y + 0.4, at.z));
        pose.pushPose();
        pose.translate(at.x, at.y - sink * c.size * 0.8, at.z);
        pose.mulPose(Axis.YP.rotationDegrees(c.yaw));
        // Only a flying chunk keeps its pitch and roll. Sliding and resting chunks lie flat and
        // keep their yaw.
        float settle = (c.state == State.FLYING) ? 1.0f : 0.0f;
        pose.mulPose(Axis.XP.rotationDegrees(c.pitch * settle));
        pose.mulPose(Axis.ZP.rotationDegrees(c.roll * settle));
        // A flattened box; only a flying chunk keeps its pitch and roll.
        float sx = c.size * 0.5f;
        float sy = c.size * 0.35f;
        float sz = c.size * 0.45f;
        // Both indices are clamped, so a sheet or tile out of range draws the nearest one rather
        // than failing.
        float[][] tiles = SHEETS[Math.clamp(c.sheet, 0, SHEETS.length - 1)];
        float[] t = tiles[Math.clamp(c.tile, 0, tiles.length - 1)];
        box(out, pose.last(), sx, sy, sz, t, light, (int) (255 * (1.0 - sink * 0.6)));
        pose.popPose();
    }

    /** A box of the given half extents at the pose origin, every face with the same tile. */
    private static void box(VertexConsumer out, PoseStack.Pose pose, float x, float y, float z,
                            float[] t, int light, int alpha) {
        float u0 = t[0];
        float v0 = t[1];
        float u1 = t[2];
        float v1 = t[3];
        // Faces are shaded by direction: top full, bottom 0.55, the x sides 0.8 and the z sides
        // 0.7.
        face(out, pose, -x, y, -z, -x, y, z, x, y, z, x, y, -z, 0, 1, 0, u0, v0, u1, v1, light, alpha, 1.00f);
        face(out, pose, -x, -y, z, -x, -y, -z, x, -y, -z, x, -y, z, 0, -1, 0, u0, v0, u1, v1, light, alpha, 0.55f);
        face(out, pose, x, -y, -z, x, y, -z, x, y, z, x, -y, z, 1, 0, 0, u0, v0, u1, v1, light, alpha, 0.80f);
        face(out, pose, -x, -y, z, -x, y, z, -x, y, -z, -x, -y, -z, -1, 0, 0, u0, v0, u1, v1, light, alpha, 0.80f);
        face(out, pose, x, -y, z, x, y, z, -x, y, z, -x, -y, z, 0, 0, 1, u0, v0, u1, v1, light, alpha, 0.70f);
        face(out, pose, -x, -y, -z, -x, y, -z, x, y, -z, x, -y, -z, 0, 0, -1, u0, v0, u1, v1, light, alpha, 0.70f);
    }

    /** One face as a quad, its shade folded into the vertex colour. */
    private static void face(VertexConsumer out, PoseStack.Pose pose,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz, float u0, float v0, float u1, float v1,
                             int light, int alpha, float shade) {
        int s = (int) (255 * shade);
        vertex(out, pose, ax, ay, az, s, s, s, alpha, u0, v1, light, nx, ny, nz);
        vertex(out, pose, bx, by, bz, s, s, s, alpha, u0, v0, light, nx, ny, nz);
        vertex(out, pose, cx, cy, cz, s, s, s, alpha, u1, v0, light, nx, ny, nz);
        vertex(out, pose, dx, dy, dz, s, s, s, alpha, u1, v1, light, nx, ny, nz);
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, float x, float y, float z,
                               int r, int g, int b, int a, float u, float v, int light,
                               float nx, float ny, float nz) {
        out.addVertex(pose, x, y, z).setColor(r, g, b, a).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
    }

    /** A horizontal ribbon between two floor points, as one quad. */
    private static void quadStrip(VertexConsumer out, PoseStack.Pose pose, Vec3 a, Vec3 b, double width, int rgb, int alpha) {
        Vec3 d = b.subtract(a);
        double len = Math.hypot(d.x, d.z);
        // Too short to give a side direction, or invisible.
        if (len < 1.0e-4 || alpha <= 0) {
            return;
        }
        // The side offset is perpendicular in the horizontal plane, half the width each way.
        Vec3 side = new Vec3(-d.z / len, 0.0, d.x / len).scale(width * 0.5);
        int light = LevelRenderer.getLightColor(world, BlockPos.containing(a.x, a.y + 0.3, a.z));
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int bl = rgb & 0xFF;
        Vec3 p0 = a.subtract(side);
        Vec3 p1 = a.add(side);
        Vec3 p2 = b.add(side);
        Vec3 p3 = b.subtract(side);
        flatVertex(out, pose, p0, r, g, bl, alpha, light);
        flatVertex(out, pose, p1, r, g, bl, alpha, light);
        flatVertex(out, pose, p2, r, g, bl, alpha, light);
        flatVertex(out, pose, p3, r, g, bl, alpha, light);
    }

    /** A disc on the floor, solid inside and fading out at its rim. */
    private static void disc(VertexConsumer out, PoseStack.Pose pose, Vec3 c, double radius, int rgb, int alpha) {
        if (alpha <= 0) {
            return;
        }
        int light = LevelRenderer.getLightColor(world, BlockPos.containing(c.x, c.y + 0.3, c.z));
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int segments = 18;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2 * i / segments;
            double a1 = Math.PI * 2 * (i + 1) / segments;
            double inner = radius * 0.55;
            Vec3 i0 = c.add(Math.cos(a0) * inner, 0.0, Math.sin(a0) * inner);
            Vec3 i1 = c.add(Math.cos(a1) * inner, 0.0, Math.sin(a1) * inner);
            Vec3 o0 = c.add(Math.cos(a0) * radius, 0.0, Math.sin(a0) * radius);
            Vec3 o1 = c.add(Math.cos(a1) * radius, 0.0, Math.sin(a1) * radius);
            // Each segment is two quads. The first repeats the centre to form a solid triangle.
            // The second runs out to a rim whose vertices have alpha 0, so the edge fades.
            flatVertex(out, pose, c, r, g, b, alpha, light);
            flatVertex(out, pose, i0, r, g, b, alpha, light);
            flatVertex(out, pose, i1, r, g, b, alpha, light);
            flatVertex(out, pose, c, r, g, b, alpha, light);
            flatVertex(out, pose, i0, r, g, b, alpha, light);
            flatVertex(out, pose, o0, r, g, b, 0, light);
            flatVertex(out, pose, o1, r, g, b, 0, light);
            flatVertex(out, pose, i1, r, g, b, alpha, light);
        }
    }

    /** A floor ring, solid along its outer edge and fading to nothing inward. */
    private static void ring(VertexConsumer out, PoseStack.Pose pose, Vec3 c, double radius, double width, int rgb, int alpha) {
        if (alpha <= 0) {
            return;
        }
        int light = LevelRenderer.getLightColor(world, BlockPos.containing(c.x, c.y + 0.3, c.z));
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int segments = 32;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2 * i / segments;
            double a1 = Math.PI * 2 * (i + 1) / segments;
            // The inner edge is clamped at the centre when the width exceeds the radius.
            double in = Math.max(0.0, radius - width);
            flatVertex(out, pose, c.add(Math.cos(a0) * in, 0.0, Math.sin(a0) * in), r, g, b, 0, light);
            flatVertex(out, pose, c.add(Math.cos(a0) * radius, 0.0, Math.sin(a0) * radius), r, g, b, alpha, light);
            flatVertex(out, pose, c.add(Math.cos(a1) * radius, 0.0, Math.sin(a1) * radius), r, g, b, alpha, light);
            flatVertex(out, pose, c.add(Math.cos(a1) * in, 0.0, Math.sin(a1) * in), r, g, b, 0, light);
        }
    }

    /** One upward-facing vertex of a flat mark. */
    private static void flatVertex(VertexConsumer out, PoseStack.Pose pose, Vec3 p, int r, int g, int b, int a, int light) {
        out.addVertex(pose, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, b, a)
                .setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose, 0.0f, 1.0f, 0.0f);
    }

    private static double progress(Line line, double now) {
        return Math.clamp((now - line.start) / Math.max(1.0, line.rise - line.start), 0.0, 1.0);
    }

    private static Vec3 along(List<Vec3> points, double f) {
        double x = f * (points.size() - 1);
        // The index is capped at the second-to-last point, so f = 1 returns the last point.
        int i = Math.min(points.size() - 2, (int) Math.floor(x));
        return points.get(i).add(points.get(i + 1).subtract(points.get(i)).scale(x - i));
    }

    /** Drops a point onto the block outline below it (keeping its height if none is found),
     *  just above the surface. */
    private static Vec3 ground(ClientLevel level, Vec3 at, double search) {
        // The search runs from `search` above to `search + 2` below, against block outlines.
        BlockHitResult hit = level.clip(new ClipContext(at.add(0.0, search, 0.0),
                at.add(0.0, -search - 2.0, 0.0), ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        double y = (hit.getType() == HitResult.Type.BLOCK) ? hit.getLocation().y : at.y;
        // The mark is lifted 0.018 above the surface so it draws over it.
        return new Vec3(at.x, y + 0.018, at.z);
    }

    private static Vec3 inside(DrakeIceBox box, double up, RandomSource random) {
        return box.point(between(-box.halfLength(), box.halfLength(), random), up,
                between(-box.halfThick(), box.halfThick(), random));
    }

    private static Vec3 rotateY(Vec3 v, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return new Vec3(v.x * c - v.z * s, 0.0, v.x * s + v.z * c);
    }

    private static double between(double min, double max, RandomSource random) {
        return min + (max - min) * random.nextDouble();
    }

    private static void dust(ClientLevel level, Vec3 at, int count, double spread, int rgb, float scale) {
        RandomSource random = level.random;
        for (int i = 0; i < count; i++) {
            level.addParticle(options(ModParticles.VFX_DUST.get(), rgb, scale),
                    at.x + (random.nextDouble() - 0.5) * spread, at.y,
                    at.z + (random.nextDouble() - 0.5) * spread,
                    (random.nextDouble() - 0.5) * 0.02, 0.012 + random.nextDouble() * 0.02,
                    (random.nextDouble() - 0.5) * 0.02);
        }
    }

    private static VfxParticleOptions options(ParticleType<VfxParticleOptions> type, int rgb, float scale) {
        return new VfxParticleOptions(type, rgb, scale);
    }

    /**
     * A ground mark under a lance, in the current level.
     */
    public static void lanceMark(Vec3 base, long born, int growTicks, int life, int seed, boolean small) {
        // With no level bound yet there is nothing to draw into, and the mark is dropped.
        if (world == null) {
            return;
        }
        decal(new Decal(ground(world, base.add(0.0, 0.30, 0.0), 1.2), small ? 0.20 : 0.30,
                small ? 0.10 : 0.25, growTicks, born, life, 5, seed, Direction.Axis.X));
    }

    /**
     * Chunks and shards from a broken lance, flung along the push when it has speed, with a
     * sound for a large lance.
     */
    public static void lancePieces(Vec3 base, Vec3 axis, double height, Vec3 push, double speed,
                                   int seed, boolean small) {
        if (world == null) {
            return;
        }
        RandomSource random = RandomSource.create(seed * 13L + 5L);
        // A small lance breaks into 2 pieces. A large one breaks into 3 plus 1.5 per unit of
        // height, so a height of 2 gives 6.
        int pieces = small ? 2 : 3 + (int) Math.round(height * 1.5);
        // A small lance gets no sound budget, so its chunks land silently.
        int[] voices = new int[]{small ? 0 : 1};
        Vec3 flat = new Vec3(push.x, 0.0, push.z);
        boolean flung = speed > 0.0 && flat.lengthSqr() > 1.0e-6;
        if (flung) {
            flat = flat.normalize();
        }
        for (int i = 0; i < pieces; i++) {
            // Pieces start along the lance's shaft; flung ones spread around the push direction.
            Vec3 at = base.add(axis.scale(height * (0.15 + 0.75 * random.nextDouble())));
            Vec3 v;
            if (flung) {
                // Flung pieces spread up to 0.35 radians either side of the push.
                Vec3 h = rotateY(flat, (random.nextDouble() - 0.5) * 0.7);
                v = h.scale(speed * (0.6 + random.nextDouble() * 0.6)).add(0.0, 0.12 + random.nextDouble() * 0.20, 0.0);
            } else {
                v = new Vec3((random.nextDouble() - 0.5) * 0.12, 0.05 + random.nextDouble() * 0.10, (random.nextDouble() - 0.5) * 0.12);
            }
            float size = small ? 0.16f + random.nextFloat() * 0.10f : 0.20f + random.nextFloat() * 0.24f;
            int tile = (i % 4 == 3) ? 3 : 4;
            chunk(new Chunk(at, v, size, tile, 26 + random.nextInt(14), voices, random), DrakeIceField.Kind.PILLAR);
        }
        for (int i = 0; i < (small ? 2 : 5); i++) {
            Vec3 at = base.add(axis.scale(height * random.nextDouble()));
            Vec3 v = flung ? flat.scale(speed * 0.5).add(0.0, 0.10, 0.0)
                    : new Vec3((random.nextDouble() - 0.5) * 0.10, 0.06, (random.nextDouble() - 0.5) * 0.10);
            world.addParticle(options(ModParticles.VFX_SHARD.get(), (i % 2 == 0) ? FROST : BODY,
                    0.5f + random.nextFloat() * 0.4f), at.x, at.y, at.z, v.x, v.y, v.z);
        }
        // Only a large lance makes a sound.
        if (!small) {
            world.playLocalSound(base.x, base.y + 0.5, base.z, SnowDrakeSounds.SHATTER_CRYSTAL.get(),
                    SoundSource.HOSTILE, flung ? 0.9f : 0.45f, 1.3f + random.nextFloat() * 0.3f, false);
        }
    }

    // ==========================================================================
    //                              recording
    // ==========================================================================

    private static void decal(Decal decal) {
        DECALS.add(decal);
        // When over the cap, the oldest marks go first.
        while (DECALS.size() > MAX_DECALS) {
            DECALS.removeFirst();
        }
    }

    private static void chunk(Chunk chunk, DrakeIceField.Kind kind) {
        // The sheet is chosen here, so every chunk has one before it is drawn.
        chunk.sheet = DrakeIceLooks.index(kind.ordinal());
        CHUNKS.add(chunk);
        // When over the cap, the oldest chunks are dropped first, even if still in flight.
        while (CHUNKS.size() > MAX_CHUNKS) {
            CHUNKS.removeFirst();
        }
    }
}
