package com.quarevik.client;

import com.quarevik.client.frost.FrostIce;
import com.quarevik.entity.DrakeIceField;
import com.quarevik.forge.network.PayloadContext;
import com.quarevik.network.DrakeChillPayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * The client-side look of drake ice fields.
 *
 * <p>Keeps the chill, stage, windup and push direction the server last sent for each field, turns
 * them into bone scales on the field's model, and adds a little ambient frost, particles and sound
 * around every live field that has been drawn.</p>
 */
public final class DrakeChillLooks {

    /** One field's look, as the server last described it. */
    private record Look(float chill, int stage, float windup, float pushYaw, double received) {}

    private static final Map<Long, Look> LOOKS = new ConcurrentHashMap<>();

    /** Where each field was last drawn, reported by the renderer rather than the network. */
    private static final Map<Long, BlockPos> WHERE = new ConcurrentHashMap<>();
    /** The {@link DrakeIceField.Kind} ordinal each field was last drawn with. */
    private static final Map<Long, Integer> KINDS = new ConcurrentHashMap<>();

    /**
     * The animating bones of each baked model, found once per model. Weakly keyed, so an entry goes
     * away with its model.
     */
    private static final Map<BakedGeoModel, Parts> PARTS =
            Collections.synchronizedMap(new WeakHashMap<BakedGeoModel, Parts>());

    private static ClientLevel world;

    private DrakeChillLooks() {}

    public static void handle(final DrakeChillPayload payload, final PayloadContext context) {
        context.enqueueWork(() -> accept(payload));
    }

    /** Applies one broadcast. Own method so it can be driven without a network {@code PayloadContext}. */
    static void accept(final DrakeChillPayload payload) {
        final ClientLevel level = Minecraft.getInstance().level;
        // Field ids are only meaningful within one level, so a level change drops everything known.
        observeWorld(level);
        if (level == null) return;
        final double now = level == null ? 0 : level.getGameTime();
        acceptFormations(payload.formations(), now);
        DrakeShellEffects.accept(payload.bodies());
    }

    /** Stores each formation that is cold or winding up, and forgets the rest. */
    static void acceptFormations(final List<DrakeChillPayload.Formation> formations, final double now) {
        for (final DrakeChillPayload.Formation f : formations) {
            if (f.stage() >= 2 || (f.chill() <= 0f && f.stage() == 0)) {
                forget(f.id());
                continue;
            }
            LOOKS.put(f.id(), new Look(f.chill(), f.stage(), f.windup(), f.pushYaw(), now));
        }
    }

    /** Drops any look the server has not refreshed recently, so nothing hangs around forever. */
    static void expire(final double now) {
        for (final Map.Entry<Long, Look> entry : LOOKS.entrySet()) {
            if (stale(entry.getValue(), now)) forget(entry.getKey());
        }
    }

    private static void forget(final long id) {
        LOOKS.remove(id);
        WHERE.remove(id);
        KINDS.remove(id);
    }

    /** Level instances are replaced on join and on every dimension change. */
    private static void observeWorld(final ClientLevel level) {
        if (world != level) {
            clear();
            world = level;
        }
    }

    /** Ticks a look stays valid; a broadcast from too far in the past or future counts as stale. */
    static final int STALE = 100;

    static boolean stale(final Look l, final double now) {
        return now - l.received > STALE || now < l.received - STALE;
    }

    public static void clear() {
        LOOKS.clear();
        WHERE.clear();
        KINDS.clear();
        ticked = Long.MIN_VALUE;
        world = null;
    }

    /** Ticks a full windup takes. Wall and rampart take longer than the other kinds. */
    static int windupTicks(final int kind) {
        return kind == DrakeIceField.Kind.WALL.ordinal()
                || kind == DrakeIceField.Kind.RAMPART.ordinal() ? 10 : 8;
    }

    // --- Reads -------------------------------------------------------------

    public static float chill(final long formation) {
        final Look l = LOOKS.get(formation);
        return l == null ? 0f : l.chill;
    }

    /**
     * Windup progress, 0..1, extrapolated from the last broadcast so it moves smoothly between
     * updates. {@code kind} is the {@link DrakeIceField.Kind} ordinal. Only stage 1 winds up.
     */
    public static float windup(final long formation, int kind, final double now) {
        final Look l = LOOKS.get(formation);
        if (l == null || l.stage != 1) return 0f;
        return Math.min(1f, l.windup + (float) ((now - l.received) / windupTicks(kind)));
    }

    /** The push direction the server sent for the field, or 0 if none is known. */
    public static float pushYaw(final long formation) {
        final Look l = LOOKS.get(formation);
        return l == null ? 0f : l.pushYaw;
    }

    /** Smoothstep, so growth eases in and out instead of moving at a constant speed. */
    static float smooth(float u) {
        u = Math.max(0f, Math.min(1f, u));
        return u * u * (3f - 2f * u);
    }

    /** Records where a known field was drawn and as which kind; the latest sighting wins. */
    static void seen(final long formation, final BlockPos at, final int kind) {
        if (!LOOKS.containsKey(formation)) return;
        WHERE.put(formation, at);
        KINDS.put(formation, kind);
    }

    // --- Model side --------------------------------------------------------

    /**
     * Scales the model's growth and shard bones to the field's current chill and windup.
     *
     * <p>The growth order within each group is fixed per model, so a field always grows the same
     * way. A non-negative {@code forced} value replaces the real chill, and a full windup is shown
     * only when it is at least 1; pass a negative value for the real state.</p>
     */
    static void apply(final GeoModel<?> model, final ResourceLocation modelResource,
                      final long formation, final int kind, final double now, final float forced) {
        final BakedGeoModel baked = model.getBakedModel(modelResource);
        if (baked == null) return;
        final Parts parts = PARTS.computeIfAbsent(baked, DrakeChillLooks::parts);

        final float chill = forced >= 0f ? forced : chill(formation);
        final float windup = forced >= 0f
                ? (forced >= 1f ? 1f : 0f)
                : windup(formation, kind, now);

        // Each growth bone scales in once the chill passes its own threshold.
        for (final Part part : parts.grow()) {
            scale(part.bone(), smooth((chill - part.from()) / part.ramp()));
        }

        // The shard bones follow the windup.
        final float s = smooth(windup);
        for (final GeoBone bone : parts.shards()) scale(bone, s);
    }

    /**
     * Hides a bone that is practically scale 0, since it would still be drawn collapsed onto a
     * point; otherwise shows it and scales it uniformly.
     */
    private static void scale(final GeoBone bone, final float s) {
        if (s < 0.01f) {
            bone.setHidden(true);
            return;
        }
        bone.setHidden(false);
        bone.setScaleX(s);
        bone.setScaleY(s);
        bone.setScaleZ(s);
    }

    /** One growth bone, the chill at which it starts growing, and how much chill the growth spans. */
    private record Part(GeoBone bone, float from, float ramp) {}

    /** Every animating bone of one model, found once so {@link #apply} does not walk the tree each draw. */
    private record Parts(List<Part> grow, List<GeoBone> shards, Map<GeoBone, Part> byBone) {}

    /**
     * How far a bone has grown at the given chill, 0..1; bones that do not grow count as fully
     * grown. Uses the same per-model cache as {@link #apply}.
     */
    static float grown(final BakedGeoModel baked, final GeoBone bone, final float chill) {
        final Parts parts = PARTS.computeIfAbsent(baked, DrakeChillLooks::parts);
        final Part part = parts.byBone().get(bone);
        return part == null ? 1f : smooth((chill - part.from()) / part.ramp());
    }

    private static Parts parts(final BakedGeoModel baked) {
        final List<GeoBone> all = new ArrayList<>();
        for (final GeoBone b : baked.topLevelBones()) collect(b, all);

        final List<Part> grow = new ArrayList<>();
        // Each group's growth is spread across its own chill range.
        add(grow, all, "rime_", 0.10f, 0.45f, 0.15f,  11);
        add(grow, all, "crystal_", 0.20f, 0.95f, 0.15f,  23);
        add(grow, all, "crack_",   0.35f, 1.0f,  0.10f,  37);
        final List<GeoBone> shards = new ArrayList<>();
        for (final GeoBone b : all) {
            if (b.getName().startsWith("shard_")) shards.add(b);
        }
        final Map<GeoBone, Part> byBone = new IdentityHashMap<>();
        for (final Part p : grow) byBone.put(p.bone(), p);
        return new Parts(grow, shards, byBone);
    }

    private static void collect(final GeoBone bone, final List<GeoBone> out) {
        out.add(bone);
        for (final GeoBone child : bone.getChildBones()) collect(child, out);
    }

    private static void add(final List<Part> out, final List<GeoBone> all,
                            final String prefix, final float lo, final float hi, final float ramp, final int salt) {
        final List<GeoBone> group = new ArrayList<>();
        for (final GeoBone b : all) {
            if (numbered(b.getName(), prefix)) group.add(b);
        }
        if (group.isEmpty()) return;

        final List<GeoBone> order = new ArrayList<>(group);
        // Not in file order: a hashed order is still deterministic but looks unplanned. The salt
        // keeps the three groups from falling in the same sequence.
        order.sort(java.util.Comparator.comparingLong(
                (GeoBone b) -> rankKey(b.getName(), prefix, salt)));
        final int n = order.size();
        for (int rank = 0; rank < n; rank++) {
            final float from = n > 1 ? lo + (hi - lo - ramp) * rank / (n - 1) : lo;
            out.add(new Part(order.get(rank), from, ramp));
        }
    }

    /** Whether the name is the prefix followed by at least two characters, all digits. */
    static boolean numbered(final String name, final String prefix) {
        if (!name.startsWith(prefix) || name.length() < prefix.length() + 2) return false;
        for (int i = prefix.length(); i < name.length(); i++) {
            if (!Character.isDigit(name.charAt(i))) return false;
        }
        return true;
    }

    private static long rankKey(final String name, final String prefix, final int salt) {
        int i;
        try {
            i = Integer.parseInt(name.substring(prefix.length()));
        } catch (final NumberFormatException e) {
            i = name.hashCode() & 0xffff;
        }
        return (i * 2654435761L + salt) & 0xFFFFFFFFL;
    }

    // --- Ambience ----------------------------------------------------------

    private static long ticked = Long.MIN_VALUE;

    /** Frost, a thin snowflake haze, and during windup ice chips and a glass sound around each drawn field. */
    public static void tick(final TickEvent.ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        observeWorld(level);
        if (level == null || mc.isPaused() || LOOKS.isEmpty()) return;
        final long now = level.getGameTime();
        // At most once per game tick, however many times the event fires in it.
        if (now == ticked) return;
        ticked = now;
        expire(now);

        final RandomSource random = level.random;
        for (final Map.Entry<Long, Look> e : LOOKS.entrySet()) {
            final BlockPos at = WHERE.get(e.getKey());
            if (at == null) continue; // never drawn, so there is no place to dress
            final Look l = e.getValue();
            final int kind = KINDS.getOrDefault(e.getKey(), 0);
            final boolean tall = kind == DrakeIceField.Kind.WALL.ordinal()
                    || kind == DrakeIceField.Kind.RAMPART.ordinal();
            final double half = tall ? 2.5 : kind == DrakeIceField.Kind.PRISON.ordinal() ? 2.4 : 0.6;
            final double height = tall ? 3.3 : 2.9;
            final double cx = at.getX() + 0.5;
            // The prison's centre lies further along Z than its anchor block.
            final double cz = at.getZ() + (kind == DrakeIceField.Kind.PRISON.ordinal() ? 2.5 : 0.5);
            final double y0 = at.getY();

            FrostIce.chilled(new Vec3(cx, y0, cz),
                    half, tall ? 0.8 : half, height, l.chill);

            // A thin haze, at most one flake a tick, more likely the colder the field.
            final int mist = random.nextFloat() < l.chill * 0.3f ? 1 : 0;
            for (int i = 0; i < mist; i++) {
                final double x = cx + (random.nextDouble() * 2 - 1) * half;
                final double z = cz + (random.nextDouble() * 2 - 1) * (tall ? 0.8 : half);
                level.addParticle(ParticleTypes.SNOWFLAKE,
                        x, y0 + random.nextDouble() * height, z,
                        (random.nextDouble() - 0.5) * 0.02, 0.01 + random.nextDouble() * 0.02,
                        (random.nextDouble() - 0.5) * 0.02);
            }

            // During windup, chips of packed ice jump off the ground.
            if (l.stage == 1) {
                for (int i = 0; i < 3; i++) {
                    final double x = cx + (random.nextDouble() * 2 - 1) * half;
                    final double z = cz + (random.nextDouble() * 2 - 1) * (tall ? 0.9 : half);
                    level.addParticle(new BlockParticleOption(
                                    ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                            x, y0 + 0.2 + random.nextDouble() * 0.6, z,
                            (random.nextDouble() - 0.5) * 0.2, 0.15 + random.nextDouble() * 0.15,
                            (random.nextDouble() - 0.5) * 0.2);
                }
                // Every third tick.
                if (now % 3 == 0) {
                    level.playLocalSound(cx, y0 + 1, cz, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE,
                            0.35f, 0.55f + random.nextFloat() * 0.3f, false);
                }
            }
        }
    }
}
