/*
 * Draws and animates a frost fog for each field in the list it is given. tick runs per game tick:
 * it schedules and spawns wraiths through DrakeGhosts, prunes per-field caches and scatters glow
 * particles near the player. render runs once per frame: for each field within 120 blocks of the
 * camera, it draws four batched layers in a fixed order (ground sheets, then cards with the front,
 * then wisp ribbons, then motes). Scatter comes from grain, a stateless hash of the field seed,
 * cell indices and a salt, so every piece is rebuilt each frame from time alone. Two static maps
 * keyed by field owner UUID carry state between calls: GROUND caches terrain heights and
 * NEXT_PHANTOM holds spawn times.
 */
package com.quarevik.client.frost;

import com.quarevik.client.DrakeFrostFogClient;
import com.quarevik.entity.DrakeFrostFog;
import com.quarevik.entity.DrakeFrostFogMath;
import com.quarevik.forge.client.RenderBridge;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * The drake's fog: stacked sheet-planes that follow the terrain, soft upright
 * cards drifting on the wind, a curtain of panels along the growing front, pale
 * wisp ribbons and glowing motes. The sheets, cards and front are tinted by
 * the time of day.
 *
 * Everything animates on continuous time plus a slow wind drift, and scattered
 * pieces live on staggered cycles so nothing pops.
 */
public final class FrostFog {

    /**
     * Holds only static members and is never instantiated.
     */
    private FrostFog() {}

    /**
     * Drops only the cached ground heights; the wraith schedule in NEXT_PHANTOM is left as it is.
     */
    public static void clear() { GROUND.clear(); }

    /**
     * Maps field owner to a map from block-column key (BlockPos.asLong with y fixed at 0) to
     * surface height. Columns are filled lazily by ground and are never refreshed, so a column
     * keeps its first height until its field is pruned or the map is cleared.
     */
    private static final Map<UUID, Map<Long, Double>> GROUND = new HashMap<>();

    // Cell sizes and draw ranges (world space).
    private static final int SHEET_CELL = 2;
    /**
     * Spacing of the card grid, which is anchored on the field centre; cards() spans ceil(26 / 7)
     * = 4 cells on each side of it.
     */
    private static final int CARD_CELL = 7;
    /**
     * Spacing of the camera-centred wisp grid; with WISP_RANGE that gives ceil(30 / 9) = 4 cells
     * each way, so 9 by 9 cells are visited.
     */
    private static final int WISP_CELL = 9;
    /**
     * Spacing of the camera-centred mote grid; ceil(18 / 4) = 5 cells each way, so 11 by 11 cells
     * are visited.
     */
    private static final int MOTE_CELL = 4;
    private static final double WISP_RANGE = 30.0;
    private static final double MOTE_RANGE = 18.0;
    private static final double CARD_RANGE = 46.0;
    /**
     * Wisp trail length. There are up to TRAIL + 1 points, spaced 1.1 ticks apart, so a full trail
     * spans about 24 ticks of travel.
     */
    private static final int TRAIL = 22;

    /**
     * Packed lightmap value with the block and sky parts both at full, passed to every sheet, card
     * and front vertex.
     */
    private static final int BRIGHT = 0x00F000F0;   // fog is self-lit: it never goes dark
    /**
     * Scales the UV offset of the sheets: offset = cos or sin(wind angle) * WIND * now * drift /
     * uvScale.
     */
    private static final double WIND = 0.022;       // texture drift speed of the sheets
    // Game tick at which each field may next spawn a wraith.
    private static final Map<UUID, Long> NEXT_PHANTOM = new HashMap<>();

    /** Spawns wraiths, prunes the ground cache and scatters glow particles around the player. */
    public static void tick(final ClientLevel level, final List<DrakeFrostFogClient.Drawn> areas) {
        // With no fields, both maps are emptied and no glow particles are emitted.
        if (areas.isEmpty()) {
            GROUND.clear();
            NEXT_PHANTOM.clear();
            return;
        }

        // Runs before the ground cache is pruned, so ground lookups for a field that is still
        // listed can reuse its cached columns.
        phantoms(level, areas);

        // Retire ground columns whose field despawned (bounds the cache).
        GROUND.keySet().removeIf(uuid -> areas.stream().noneMatch(a -> a.area().owner().equals(uuid)));

        final LocalPlayer player = Minecraft.getInstance().player;
        // Without a local player, the wraith work and cache pruning above still run; only the
        // particles are skipped.
        if (player == null) return;
        final RandomSource random = level.random;
        // Runs FrostFx.count(2) times; a result of zero or less runs the loop no times.
        for (int i = FrostFx.count(2); i-- > 0; ) {
            // Random point within ±8 blocks of the player horizontally and 1 to 5 blocks above
            // their feet.
            final Vec3 at = player.position().add(
                    (random.nextDouble() - 0.5) * 16, 1 + random.nextDouble() * 4, (random.nextDouble() - 0.5) * 16);
            // Only places where the combined client density is above 0.1 get a particle, so the
            // glow stays inside thick fog.
            if (DrakeFrostFogClient.density(at) <= 0.1) continue;
            FrostFx.glow(at)
                    .vel(0.012, -0.012 - random.nextDouble() * 0.01, -0.008)
                    .drag(1.0f)
                    .size(0.035f + random.nextFloat() * 0.03f)
                    .life(60 + random.nextInt(40))
                    .tint(random.nextInt(3) == 0 ? 0xBFEFFF : 0xE8F6FF)
                    .alpha(0.75f)
                    .twinkle(0.5f)
                    .sway(0.006f)
                    .fade(10f, 18f);
        }
    }

    /**
     * Spawns at most one wraith per field per call, spaced in time by the per-field due tick in
     * NEXT_PHANTOM.
     */
    private static void phantoms(final ClientLevel level, final List<DrakeFrostFogClient.Drawn> areas) {
        final long now = level.getGameTime();
        final RandomSource random = level.random;
        final net.minecraft.client.player.LocalPlayer player = Minecraft.getInstance().player;
        for (final DrakeFrostFogClient.Drawn drawn : areas) {
            // A field that is fading in or out never gets a schedule entry, so its 70-tick delay
            // only starts counting once it is fully present.
            if (drawn.presence() < 1f) continue;  // only while the field is fully present
            final DrakeFrostFog.Area area = drawn.area();
            // The first time a field is seen, its first wraith is due 70 ticks later.
            final long due = NEXT_PHANTOM.computeIfAbsent(area.owner(), id -> now + 70);
            if (now < due) continue;
            final long age = now - area.started();
            final double growth = DrakeFrostFogMath.growth(age);
            final double ox = area.origin().x, oz = area.origin().z;
            final double cx = area.center().x, cz = area.center().z;

            // Uses the same 0.999 growth cut-off as front(), so wraiths switch from edge-riding to
            // wandering at the moment the front ring moves to the centre.
            if (growth < 0.999) {
                // Still rolling out: a wraith rides just inside the advancing edge.
                final double basis = DrakeFrostFogMath.radius(Math.hypot(ox - cx, oz - cz), 26, age);
                // Up to eight random angles are tried. If every candidate lies more than 23 blocks
                // from the centre, no wraith spawns this time, but the field is still rescheduled
                // below.
                for (int tries = 0; tries < 8; tries++) {
                    final double a = random.nextDouble() * Math.PI * 2;
                    // The candidate point sits 2 blocks inside the edge.
                    final double x = ox + Math.cos(a) * (basis - 2), z = oz + Math.sin(a) * (basis - 2);
                    if (Math.hypot(x - cx, z - cz) > 23) continue;  // stay inside the field
                    final double turn = random.nextBoolean() ? 1 : -1;
                    // Tangent to the edge (sign chosen at random) plus 0.35 of the outward radial.
                    // For example, a = 0 and turn = 1 give (0.35, 0, 1): it glides along the rim
                    // while drifting outward with the growth.
                    final Vec3 dir = new Vec3(-Math.sin(a) * turn + Math.cos(a) * 0.35, 0,
                            Math.cos(a) * turn + Math.sin(a) * 0.35);
                    DrakeGhosts.phantom(new Vec3(x, ground(level, area, x, z), z), dir, 0.46, 46, 0.38f, 0.85f);
                    break;
                }
                // While growing, the next wraith is due 45 to 84 ticks later.
                NEXT_PHANTOM.put(area.owner(), now + 45 + random.nextInt(40));
                continue;
            }

            // Fully grown: wander within the field at large, away from the
            // player so one never pops in front of their face.
            final double a = random.nextDouble() * Math.PI * 2;
            // Random spot 6 to 20 blocks from the centre.
            final double d = 6 + random.nextDouble() * 14;
            final double x = cx + Math.cos(a) * d, z = cz + Math.sin(a) * d;
            // A spot within 9 blocks of the player is skipped rather than retried, yet the field
            // is still rescheduled, so that turn simply produces no wraith.
            if (player == null || Math.hypot(x - player.getX(), z - player.getZ()) > 9) {
                // Perpendicular to the radius: a slow glide around the field.
                final Vec3 dir = new Vec3(-Math.sin(a), 0, Math.cos(a)).scale(random.nextBoolean() ? 1 : -1);
                DrakeGhosts.phantom(new Vec3(x, ground(level, area, x, z), z), dir, 0.42, 54, 0.36f, 0.6f);
            }
            // Once grown, wraiths come much less often: every 140 to 259 ticks.
            NEXT_PHANTOM.put(area.owner(), now + 140 + random.nextInt(120));
        }
        // Schedules for fields no longer in the list are dropped, so a field that returns starts
        // again with the 70-tick delay.
        NEXT_PHANTOM.keySet().removeIf(id -> areas.stream().noneMatch(a -> a.area().owner().equals(id)));
    }

    public static void render(final RenderLevelStageEvent event, final ClientLevel level,
                              final List<DrakeFrostFogClient.Drawn> areas) {
        final Minecraft mc = Minecraft.getInstance();
        // Fractional time in ticks, so every layer animates smoothly between game ticks.
        final double now = level.getGameTime() + (double) Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        final Camera camera = event.getCamera();
        final Vec3 cam = camera.getPosition();
        final Vector3f left = camera.getLeftVector();
        final Vector3f up = camera.getUpVector();
        final MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        final PoseStack poses = RenderBridge.pose(event);

        poses.pushPose();
        // Shifts the pose by minus the camera position, so every layer below can pass absolute
        // world coordinates to its vertices.
        poses.translate(-cam.x, -cam.y, -cam.z);
        final PoseStack.Pose pose = poses.last();

        for (final DrakeFrostFogClient.Drawn drawn : areas) {
            final DrakeFrostFog.Area area = drawn.area();
            // Fields whose centre is more than 120 blocks from the camera (3D distance) are not
            // drawn at all.
            if (cam.distanceToSqr(area.center()) > 120 * 120) continue;
            final float presence = drawn.presence();
            // Mixes both halves of the owner UUID into one seed. Each field thus gets its own
            // scatter, and that scatter stays the same on every frame.
            final long seed = area.owner().getMostSignificantBits() ^ Long.rotateLeft(area.owner().getLeastSignificantBits(), 19);

            // Each layer flushes its batch before the next layer starts, which fixes the draw
            // order within a field and across fields.
            final VertexConsumer sheet = buffers.getBuffer(FrostRenderTypes.soft(FrostFx.FOG_SHEET));
            sheets(sheet, pose, level, area, presence, now, cam);
            buffers.endBatch(FrostRenderTypes.soft(FrostFx.FOG_SHEET));

            // Upright cards and the front's curtains both face the camera, so
            // they share the CARD layer.
            final VertexConsumer card = buffers.getBuffer(FrostRenderTypes.soft(FrostFx.FOG_CARD));
            cards(card, pose, level, area, presence, seed, now, cam);
            front(card, pose, level, area, presence, seed, now, cam);
            buffers.endBatch(FrostRenderTypes.soft(FrostFx.FOG_CARD));

            final VertexConsumer wisp = buffers.getBuffer(FrostRenderTypes.glow(FrostFx.WISP));
            wisps(wisp, pose, level, area, presence, seed, now, cam);
            buffers.endBatch(FrostRenderTypes.glow(FrostFx.WISP));

            final VertexConsumer mote = buffers.getBuffer(FrostRenderTypes.glow(FrostFx.GLOW));
            motes(mote, pose, level, area, presence, seed, now, cam, left, up);
            buffers.endBatch(FrostRenderTypes.glow(FrostFx.GLOW));
        }

        poses.popPose();
    }

    /** Fog brightness: full by day, settling toward dusk-blue at night. */
    static float lift(final ClientLevel level, final double now) {
        // The fractional part of now is passed as the partial tick.
        final float sky = level.getSkyDarken((float) (now - Math.floor(now)));
        final float day = Mth.clamp((sky - 0.2f) / 0.8f, 0f, 1f);
        return lerp(0.52f, 1.0f, day);
    }

    /**
     * RGB the fog sheets, cards and front are tinted with: full-bright by day,
     * a cold dusk-blue at night, with blue dimming least.
     */
    static float[] light(final ClientLevel level, final double now) {
        final float sky = level.getSkyDarken((float) (now - Math.floor(now)));
        final float day = Mth.clamp((sky - 0.2f) / 0.8f, 0f, 1f);
        // At day = 0 this gives (0.46, 0.48, 0.7); at day = 1 it gives (1, 1, 1).
        return new float[] { lerp(0.46f, 1.0f, day), lerp(0.48f, 1.0f, day), lerp(0.7f, 1.0f, day) };
    }

    /** Wind heading: the broad direction the whole field drifts, slowly veering. */
    private static double windAngle(final double now) {
        // Two slow sines around a base heading.
        return 0.60 + 0.35 * Math.sin(now * 0.0011) + 0.15 * Math.sin(now * 0.0037 + 1.0);
    }

    /** 0..1 fog density of the field at a point. */
    private static double fill(final DrakeFrostFog.Area area, final double x, final double z, final double now) {
        // Uses the same 26-block field size as the growth and radius calls elsewhere; the age is
        // counted in whole ticks.
        return DrakeFrostFogMath.density(area.origin().x, area.origin().z, area.center().x, area.center().z,
                26.0, x, z, (long) Math.floor(now) - area.started());
    }

    /** Terrain-following stacked sheets: the surface you walk in. */
    private static void sheets(final VertexConsumer out, final PoseStack.Pose pose, final ClientLevel level,
                               final DrakeFrostFog.Area area, final float presence, final double now,
                               final Vec3 cam) {
        // Corners run from centre − 27 to centre + 27 in steps of 2, so each layer is a grid of 27
        // by 27 quads.
        final double reach = 27.0;
        final double cx = area.center().x, cz = area.center().z;
        final double wa = windAngle(now);
        // {heightOffset, wave, uvScale, driftFactor, baseStrength}
        final double[][] layers = {
                { 0.25, 0.55, 15, 1.00, 0.50 },
                { 0.90, 1.25, 23, -0.60, 0.34 },
                { 2.10, 1.60, 31, 0.45, 0.20 },
        };
        // The three layers get higher, wavier, larger-textured and fainter in turn; the middle
        // layer's negative drift scrolls its texture against the wind.
        for (final double[] layer : layers) {
            final double height = layer[0], wave = layer[1], scale = layer[2], drift = layer[3];
            final float strength = (float) layer[4] * presence;
            final float[] moon = light(level, now);
            // Floors keep the sheet colour from dropping too far at night. At night, light() gives
            // (0.46, 0.48, 0.7), so these become (0.6, 0.64, 0.86) and the vertex colour becomes
            // about (0.43, 0.54, 0.86). By day the colour is (0.9, 1, 1).
            final float lr = Math.max(0.6f, moon[0] * 1.25f), lg = Math.max(0.64f, moon[1] * 1.25f),
                    lb = Math.max(0.86f, moon[2] * 1.2f);
            final double su = Math.cos(wa) * WIND * now * drift / scale, sv = Math.sin(wa) * WIND * now * drift / scale;
            final int light = BRIGHT;

            for (double x = cx - reach; x < cx + reach; x += SHEET_CELL) {
                for (double z = cz - reach; z < cz + reach; z += SHEET_CELL) {
                    final double[] fx = { x, x + SHEET_CELL, x + SHEET_CELL, x };
                    final double[] fz = { z, z, z + SHEET_CELL, z + SHEET_CELL };
                    final float[] a = new float[4];
                    boolean any = false;
                    for (int k = 0; k < 4; k++) {
                        // Alpha is taken per shared corner coordinate, so neighbouring quads agree
                        // at their common edge and the sheet has no visible cell seams.
                        a[k] = (float) fill(area, fx[k], fz[k], now) * strength;
                        any |= a[k] > 0.002f;
                    }
                    // A quad is skipped only when all four corners are near-transparent.
                    if (!any) continue;
                    for (int k = 0; k < 4; k++) {
                        // Terrain floor + position-phased bob.
                        final double y = ground(level, area, fx[k], fz[k]) + height
                                + wave * 0.12 * Math.sin(fx[k] * 0.31 + fz[k] * 0.23 + now * 0.02);
                        // Fade corners near the camera's eye height so the sheet
                        // doesn't seal the view when passing through it.
                        final float near = (float) Math.clamp((Math.abs(cam.y - y) - 0.15) / 0.9, 0.25, 1.0);
                        // UVs are world position divided by scale plus the wind offset, so the
                        // texture tiles across cells without a break.
                        FrostFx.corner(out, pose, fx[k], y, fz[k],
                                (float) (fx[k] / scale + su), (float) (fz[k] / scale + sv),
                                Math.min(1.0f, 0.72f * lr), Math.min(1.0f, 0.84f * lg), Math.min(1.0f, lb),
                                a[k] * near, light, true);
                    }
                }
            }
        }
    }

    /** Per-(i,j,salt) deterministic 0..1 grain, so scatter never needs storing. */
    static double grain(final long seed, final int x, final int z, final int salt) {
        // Deterministic: the same seed, x, z and salt always give the same value. The salt keeps
        // the different properties of one cell independent of each other.
        long v = seed ^ ((long) x * 0x9E3779B97F4A7C15L) ^ ((long) z * 0xC2B2AE3D27D4EB4FL) ^ ((long) salt * 0x165667B19E3779F9L);
        v = (v ^ (v >>> 30)) * 0xBF58476D1CE4E5B9L;
        v = (v ^ (v >>> 27)) * 0x94D049BB133111EBL;
        // Keeps the top 53 bits and scales them by 2^-53, giving a double in [0, 1).
        return ((v ^ (v >>> 31)) >>> 11) * (1.0 / (1L << 53));
    }

    /** Billboarded cards: soft upright puffs drifting on the wind. */
    private static void cards(final VertexConsumer out, final PoseStack.Pose pose, final ClientLevel level,
                              final DrakeFrostFog.Area area, final float presence, final long seed,
                              final double now, final Vec3 cam) {
        // 9 by 9 cells around the field centre with three cards each gives 243 candidate cards per
        // frame.
        final double reach = 26.0;
        final double wa = windAngle(now);
        final double windX = Math.cos(wa), windZ = Math.sin(wa);
        final int n = (int) Math.ceil(reach / CARD_CELL);
        final int light = BRIGHT;
        final float[] moon = light(level, now);
        final float cr = Math.min(1.0f, 0.7f * Math.max(0.6f, moon[0] * 1.25f));
        final float cg = Math.min(1.0f, 0.82f * Math.max(0.64f, moon[1] * 1.25f));
        final float cb = Math.min(1.0f, Math.max(0.86f, moon[2] * 1.2f));

        for (int i = -n; i <= n; i++) {
            for (int j = -n; j <= n; j++) {
                for (int k = 0; k < 3; k++) {
                    // Each card lives on its own staggered cycle.
                    final double life = 260 + grain(seed, i, j, 40 + k) * 220;
                    final double t = now + grain(seed, i, j, 41 + k) * life;
                    final int cycle = (int) Math.floor(t / life);
                    // u is the card's position within its current cycle, in [0, 1).
                    final double u = t / life - cycle;

                    // New home per cycle; travel along the wind direction
                    // inside a one-cell zone.
                    final double ox = (grain(seed, i * 31 + cycle, j, 42 + k) - 0.5) * CARD_CELL;
                    final double oz = (grain(seed, i, j * 31 + cycle, 43 + k) - 0.5) * CARD_CELL;
                    // During one cycle a card travels 7 blocks, from −3.5 to +3.5, along the wind.
                    final double travel = (u - 0.5) * CARD_CELL;
                    final double x = area.center().x + i * CARD_CELL + ox + windX * travel;
                    final double z = area.center().z + j * CARD_CELL + oz + windZ * travel;

                    final double f = fill(area, x, z, now);
                    if (f <= 0.02) continue;

                    final double d = Math.hypot(x - cam.x, z - cam.z);
                    if (d > CARD_RANGE) continue;
                    final double width = 5.0 + grain(seed, i, j, 44 + k) * 4.5;
                    double height = 2.2 + grain(seed, i, j, 45 + k) * 2.2;
                    // A card fades out as the camera nears it: opacity is zero within a quarter of
                    // its width and full 3.5 blocks beyond that. For a width of 6, that is zero at
                    // 1.5 blocks and full at 5.
                    final float near = (float) Math.clamp((d - width * 0.25) / 3.5, 0.0, 1.0);
                    // Zero at the start and end of each cycle, so moving the card to its new home
                    // is never seen.
                    final float env = (float) Math.sin(Math.PI * u);
                    // Base alpha is 0.22 to 0.35, scaled by density, closeness fade, cycle
                    // envelope, distance fade between 34 blocks and CARD_RANGE, and presence.
                    float a = (float) (0.22 + 0.13 * grain(seed, i, j, 46 + k))
                            * (float) f * near * env * FrostFx.distanceFade(d, 34.0, CARD_RANGE)
                            * presence;
                    // Sunk 0.2 below the surface so the card's bottom edge has no visible gap
                    // above the ground.
                    double ground = ground(level, area, x, z) - 0.2;
                    if (k == 2) {
                        // The third card per cell is raised and fainter, up among
                        // the tree crowns.
                        ground += 3.2 + grain(seed, i, j, 48) * 4.5;
                        height += 1.5;
                        a *= 0.55f;
                    }
                    if (a <= 0.003f) continue;

                    // Upright card turned to face the camera (falls back to the
                    // x axis straight underneath).
                    final Vec3 toCam = new Vec3(cam.x - x, 0, cam.z - z);
                    // The side vector is perpendicular to the horizontal direction to the camera,
                    // so the card is a billboard that turns only around the vertical axis.
                    Vec3 side = toCam.lengthSqr() < 1e-6
                            ? new Vec3(1, 0, 0)
                            : new Vec3(-toCam.z, 0, toCam.x).normalize();
                    side = side.scale(width * 0.5);
                    // Random horizontal flip so the cards don't visibly repeat.
                    final boolean flip = grain(seed, i, j, 47 + k) < 0.5;
                    final float u0 = flip ? 1f : 0f, u1 = flip ? 0f : 1f;
                    // Corners go bottom-left, top-left, top-right, bottom-right, with v = 1 at the
                    // bottom; u0 and u1 swap when the card is flipped.
                    FrostFx.corner(out, pose, x - side.x, ground, z - side.z, u0, 1, cr, cg, cb, a, light, true);
                    FrostFx.corner(out, pose, x - side.x, ground + height, z - side.z, u0, 0, cr, cg, cb, a, light, true);
                    FrostFx.corner(out, pose, x + side.x, ground + height, z + side.z, u1, 0, cr, cg, cb, a, light, true);
                    FrostFx.corner(out, pose, x + side.x, ground, z + side.z, u1, 1, cr, cg, cb, a, light, true);
                }
            }
        }
    }

    /**
     * The front: a ring of camera-facing panels. While the fog grows it
     * follows the expanding edge around the origin; once fully grown it holds
     * at the rim around the centre. Each panel hugs the ground and leans its
     * top outward so the crest curls like surf.
     */
    private static void front(final VertexConsumer out, final PoseStack.Pose pose, final ClientLevel level,
                              final DrakeFrostFog.Area area, final float presence, final long seed,
                              final double now, final Vec3 cam) {
        final long age = (long) Math.floor(now) - area.started();
        final double growth = DrakeFrostFogMath.growth(age);
        // Below 0.999 growth the ring follows the edge around the origin; at or above it, the ring
        // is fixed at radius 25.4 around the centre.
        final boolean full = growth >= 0.999;
        final double ox = full ? area.center().x : area.origin().x;
        final double oz = full ? area.center().z : area.origin().z;
        final double r = full ? 25.4
                : DrakeFrostFogMath.radius(Math.hypot(ox - area.center().x, oz - area.center().z),
                26.0, age);

        final double fadeOut = presence;
        // One panel per 2.6 blocks of circumference, with at least 12. For example, r = 25.4 gives
        // ceil(159.6 / 2.6) = 62 panels.
        final int pieces = (int) Math.max(12.0, Math.ceil(2 * Math.PI * r / 2.6));
        final int light = BRIGHT;
        final float[] moon = light(level, now);
        final float fr = Math.min(1.0f, 0.76f * Math.max(0.62f, moon[0] * 1.25f));
        final float fg = Math.min(1.0f, 0.88f * Math.max(0.66f, moon[1] * 1.25f));
        final float fb = Math.min(1.0f, Math.max(0.88f, moon[2] * 1.2f));

        for (int i = 0; i < pieces; i++) {
            // Each angle is jittered by up to 0.4 of a slot. Because pieces is part of the hash
            // key, a change in the panel count reshuffles every jitter.
            final double a0 = 2 * Math.PI * (i + grain(seed, i, pieces, 60) * 0.4) / pieces;
            final double x = ox + Math.cos(a0) * r, z = oz + Math.sin(a0) * r;
            // Panels of the growing ring that fall more than 25.5 blocks from the centre are
            // dropped, so the ring is cut off where it leaves the field.
            if (Math.hypot(x - area.center().x, z - area.center().z) > 25.5) continue;
            final double d = Math.hypot(x - cam.x, z - cam.z);
            if (d > 72) continue;

            final double roll = now * 0.05 + i * 1.7;
            // Panels are taller once the fog is grown: 6.5 or 9.5, plus a ±1.6 swell over time,
            // plus 0 to 3 blocks of fixed per-panel height.
            final double height = (full ? 9.5 : 6.5) + 1.6 * Math.sin(roll) + grain(seed, i, 7, 61) * 3.0;
            final double width = 4.6 + grain(seed, i, 7, 62) * 2.2;
            final double ground = ground(level, area, x, z) - 0.2;

            final Vec3 toCam = new Vec3(cam.x - x, 0, cam.z - z);
            Vec3 side = toCam.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0)
                    : new Vec3(-toCam.z, 0, toCam.x).normalize();
            side = side.scale(width * 0.5);
            // Outward curl: the crest leans away from the ring's centre.
            final Vec3 lean = new Vec3(Math.cos(a0), 0, Math.sin(a0)).scale(0.6 + 0.3 * Math.sin(roll * 0.7));
            final float near = (float) Math.clamp((d - 1.5) / 3.0, 0.0, 1.0);
            // Soft enough to see through: a veil of mist, not a hard wall.
            final float a = (float) (0.48 * fadeOut) * near * FrostFx.distanceFade(d, 52, 76);
            if (a <= 0.003f) continue;

            FrostFx.corner(out, pose, x - side.x, ground, z - side.z, 0, 1, fr, fg, fb, a, light, true);
            FrostFx.corner(out, pose, x - side.x + lean.x, ground + height, z - side.z + lean.z, 0, 0, fr, fg, fb, a, light, true);
            FrostFx.corner(out, pose, x + side.x + lean.x, ground + height, z + side.z + lean.z, 1, 0, fr, fg, fb, a, light, true);
            FrostFx.corner(out, pose, x + side.x, ground, z + side.z, 1, 1, fr, fg, fb, a, light, true);
        }
    }

    /** Pale wisps traced on the wind as ribbons. */
    private static void wisps(final VertexConsumer out, final PoseStack.Pose pose, final ClientLevel level,
                              final DrakeFrostFog.Area area, final float presence, final long seed,
                              final double now, final Vec3 cam) {
        // Unlike the cards, the wisp grid is centred on the camera, so wisps only exist around the
        // viewer.
        final int ci = (int) Math.floor(cam.x / WISP_CELL), cj = (int) Math.floor(cam.z / WISP_CELL);
        final int n = (int) Math.ceil(WISP_RANGE / WISP_CELL);
        final double front = DrakeFrostFogMath.growth((long) Math.floor(now) - area.started());

        for (int i = ci - n; i <= ci + n; i++) {
            for (int j = cj - n; j <= cj + n; j++) {
                // About 45% of cells hold one wisp and the rest hold two.
                final int count = grain(seed, i, j, 9) < 0.45 ? 1 : 2;
                for (int k = 0; k < count; k++) {
                    final double life = 70 + grain(seed, i, j, 10 + k) * 70;
                    final double t = now + grain(seed, i, j, 11 + k) * life;
                    final int cycle = (int) Math.floor(t / life);
                    final double u = t / life - cycle;

                    // Reseeding with the cycle number gives each lifetime a new start point,
                    // heading and shape.
                    final long s = seed ^ (cycle * 0x5851F42D4C957F2DL);
                    final Vec3 start = new Vec3((i + grain(s, i, j, 12 + k)) * WISP_CELL, 0,
                            (j + grain(s, i, j, 13 + k)) * WISP_CELL);
                    final double f0 = fill(area, start.x, start.z, now);
                    // A wisp is skipped if its start point is in thin fog or more than WISP_RANGE
                    // from the camera horizontally.
                    if (f0 <= 0.05) continue;
                    if (start.distanceToSqr(new Vec3(cam.x, 0, cam.z)) > WISP_RANGE * WISP_RANGE) continue;

                    final double env = Math.sin(Math.PI * u);
                    // Most trails stay a soft presence; a rare bright one stands out.
                    float alpha = (float) (env * env * (0.32 + 0.3 * grain(s, i, j, 14 + k)) * presence);
                    final boolean bright = grain(s, i, j, 15 + k) > 0.86;
                    if (bright) alpha *= 1.6f;
                    final double heading = windAngle(now) + (grain(s, i, j, 16 + k) - 0.5) * 1.4;
                    // Speed is 0.09 to 0.19 blocks per tick, plus 0.05 while the field is still
                    // growing.
                    final double speed = 0.09 + grain(s, i, j, 17 + k) * 0.1 + (front < 1.0 ? 0.05 : 0);
                    final double height = 0.35 + grain(s, i, j, 18 + k) * 1.9;
                    final double sway = 0.6 + grain(s, i, j, 19 + k) * 1.6;
                    final double swayRate = 0.05 + grain(s, i, j, 20 + k) * 0.07;
                    final double ph = grain(s, i, j, 21 + k) * 6.28;
                    // Ground is sampled only at the start point; the whole trail keeps that base
                    // height, whatever the terrain along its path.
                    final double ground = ground(level, area, start.x, start.z);

                    // Thin ribbons; bright ones a touch wider.
                    final float width = (float) (0.10 + 0.12 * grain(s, i, j, 22 + k)) * (bright ? 1.7f : 1.0f);

                    // Stamp the trail behind the head (head first).
                    final double born = t - u * life;
                    final Vec3[] pts = new Vec3[TRAIL + 1];
                    final float[] alphas = new float[TRAIL + 1];
                    int m = 0;
                    for (int q = 0; q <= TRAIL; q++) {
                        // Points older than the wisp's birth are not drawn, so a young wisp has a
                        // short trail that lengthens as it ages.
                        final double age = t - q * 1.1 - born;   // points 1.1 ticks apart along the path
                        if (age < 0) break;
                        final double cx = Math.cos(heading), cz = Math.sin(heading);
                        // Two incommensurate harmonics so the path doesn't zigzag regularly.
                        final double lat = sway * Math.sin(age * swayRate + ph)
                                + 0.35 * sway * Math.sin(age * swayRate * 2.3 + ph * 1.7);
                        final double rise = 0.45 * Math.sin(age * swayRate * 1.3 + ph * 0.6);
                        // Each point moves along the heading by speed * age and is offset sideways
                        // by lat, perpendicular to the heading.
                        final Vec3 p = new Vec3(
                                start.x + cx * speed * age - cz * lat, ground + height + rise,
                                start.z + cz * speed * age + cx * lat);
                        // Bright head tapering to a transparent tip.
                        final float taper = 1.0f - q / (float) TRAIL;
                        // Alpha also scales with local density (times 1.5, capped at 1), so a
                        // trail fades where it drifts out of the fog.
                        alphas[m] = alpha * taper * taper * (float) Math.min(1.0, fill(area, p.x, p.z, now) * 1.5)
                                * FrostFx.distanceFade(p.distanceTo(cam), 20.0, WISP_RANGE);
                        pts[m++] = p;
                    }
                    // Only the first m points are filled in; ribbon draws nothing if there are
                    // fewer than two.
                    ribbon(out, pose, pts, alphas, m, width, now, cam, bright);
                }
            }
        }
    }

    /**
     * One camera-facing ribbon through the given points, widest at the head
     * and narrowing toward the tail, with a wider, dimmer cool-blue ribbon
     * drawn around it as a glow.
     */
    static void ribbon(final VertexConsumer out, final PoseStack.Pose pose, final Vec3[] pts,
                       final float[] alphas, final int n, final float width, final double now,
                       final Vec3 cam, final boolean bright) {
        if (n < 2) return;
        final Vec3[] sides = new Vec3[n];
        for (int q = 0; q < n; q++) {
            // The tangent runs from the next point back to the previous one, or from the point
            // itself at either end.
            final Vec3 tangent = pts[Math.max(0, q - 1)].subtract(pts[Math.min(n - 1, q + 1)]);
            // Crossing the tangent with the view ray gives a side vector that lies across the path
            // and faces the camera.
            final Vec3 c = tangent.cross(pts[q].subtract(cam));
            // Widest at the head (q = 0), narrowing toward the tail; a
            // degenerate side reuses the previous one.
            final float taper = 1f - (float) q / (n - 1);
            sides[q] = c.lengthSqr() < 1e-10
                    ? (q > 0 ? sides[q - 1] : new Vec3(0, width * 0.5, 0))
                    : c.normalize().scale(width * (0.40 + 0.60 * taper) * 0.5);
        }
        final float r = bright ? 0.72f : 0.45f, g = bright ? 0.98f : 0.86f;
        for (int q = 1; q < n; q++) {
            // The texture scrolls along the ribbon over time.
            final float va = (float) ((q - 1) * 0.09 + now * 0.015);
            final float vb = (float) (q * 0.09 + now * 0.015);
            quad(out, pose, pts[q - 1].subtract(sides[q - 1]), pts[q - 1].add(sides[q - 1]),
                    pts[q].add(sides[q]), pts[q].subtract(sides[q]), va, vb,
                    alphas[q - 1], alphas[q], r, g, 1.0f);

            // The cool glow: wider and dimmer, scrolling at half speed.
            final Vec3 wa = sides[q - 1].scale(3.2), wb = sides[q].scale(3.2);
            quad(out, pose, pts[q - 1].subtract(wa), pts[q - 1].add(wa), pts[q].add(wb), pts[q].subtract(wb),
                    va * 0.5f, vb * 0.5f, alphas[q - 1] * 0.22f, alphas[q] * 0.22f, 0.20f, 0.55f, 1.0f);
        }
    }

    private static void quad(final VertexConsumer out, final PoseStack.Pose pose, final Vec3 a0, final Vec3 a1,
                             final Vec3 b1, final Vec3 b0, final float ua, final float ub, final float alphaA,
                             final float alphaB, final float r, final float g, final float b) {
        // A segment whose two ends are both near-transparent is skipped.
        if (alphaA <= 0.002f && alphaB <= 0.002f) return;
        // Light is 0 here and the last flag is false, unlike the sheets, cards and front, which
        // pass BRIGHT and true.
        FrostFx.corner(out, pose, a0.x, a0.y, a0.z, ua, 0, r, g, b, alphaA, 0, false);
        FrostFx.corner(out, pose, a1.x, a1.y, a1.z, ua, 1, r, g, b, alphaA, 0, false);
        FrostFx.corner(out, pose, b1.x, b1.y, b1.z, ub, 1, r, g, b, alphaB, 0, false);
        FrostFx.corner(out, pose, b0.x, b0.y, b0.z, ub, 0, r, g, b, alphaB, 0, false);
    }

    /** Drifting moon-dust motes, with a soft halo on the brightest ones. */
    private static void motes(final VertexConsumer out, final PoseStack.Pose pose, final ClientLevel level,
                              final DrakeFrostFog.Area area, final float presence, final long seed,
                              final double now, final Vec3 cam, final Vector3f left, final Vector3f up) {
        // The mote grid is camera-centred with 5 cells each way, so 11 by 11 motes are visited,
        // each cycling on its own.
        final int ci = (int) Math.floor(cam.x / MOTE_CELL), cj = (int) Math.floor(cam.z / MOTE_CELL);
        final int n = (int) Math.ceil(MOTE_RANGE / MOTE_CELL);
        final double wa = windAngle(now);

        for (int i = ci - n; i <= ci + n; i++) {
            for (int j = cj - n; j <= cj + n; j++) {
                // Each mote's life is 90 to 210 ticks, with a per-cell phase offset.
                final double life = 90 + grain(seed, i, j, 30) * 120;
                final double t = now + grain(seed, i, j, 31) * life;
                final int cycle = (int) Math.floor(t / life);
                final double u = t / life - cycle;

                final long s = seed ^ ((long) cycle * 0x2545F4914F6CDD1DL);
                // A new spot is picked each cycle, and the mote drifts up to 2.2 blocks downwind
                // over its life.
                final double x = (i + grain(s, i, j, 32)) * MOTE_CELL + Math.cos(wa) * u * 2.2;
                final double z = (j + grain(s, i, j, 33)) * MOTE_CELL + Math.sin(wa) * u * 2.2;
                final double f = fill(area, x, z, now);
                if (f <= 0.05) continue;
                // Height is 0.3 to 3.5 above ground, with a 0.3-block bob.
                final double y = ground(level, area, x, z) + 0.3 + grain(s, i, j, 34) * 3.2
                        + 0.3 * Math.sin(t * 0.05 + grain(s, i, j, 35) * 6);
                final Vec3 p = new Vec3(x, y, z);
                final double d = p.distanceTo(cam);
                if (d > MOTE_RANGE) continue;

                final double env = Math.sin(Math.PI * u);
                // Twinkle swings between 0.1 and 1.0 at a per-mote rate and phase.
                final double twinkle = 0.55 + 0.45 * Math.sin(t * (0.15 + grain(s, i, j, 36) * 0.2) + grain(s, i, j, 37) * 6);
                final float a = (float) (env * twinkle * f * 0.9 * presence) * FrostFx.distanceFade(d, 12.0, MOTE_RANGE);
                if (a <= 0.003f) continue;
                final float size = (float) (0.07 + grain(s, i, j, 38) * 0.09);
                // About 30% of motes are pale; the rest are a deeper blue.
                final int rgb = grain(s, i, j, 39) > 0.7 ? 0xE6FFFF : 0x7FDFFF;
                FrostFx.billboard(out, pose, p, size, 0, left, up, rgb, a, 0, false);
                // Only motes brighter than 0.25 get a halo, four times the size at 18% of their
                // alpha.
                if (a > 0.25f) FrostFx.billboard(out, pose, p, size * 4.0f, 0, left, up, 0x3F9FFF, a * 0.18f, 0, false);
            }
        }
    }

    /**
     * Cached downward raycast from 3 blocks above to 3 below the field's
     * height; falls back to the field's height when nothing is hit.
     */
    private static double ground(final ClientLevel level, final DrakeFrostFog.Area area,
                                 final double x, final double z) {
        // Heights are cached per block column, so all points in the same column share one raycast.
        final int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        final long key = BlockPos.asLong(bx, 0, bz);
        return GROUND.computeIfAbsent(area.owner(), ignored -> new HashMap<>()).computeIfAbsent(key, ignored -> {
            // The ray runs from 3 blocks above the field centre's height to 3 below it.
            final Vec3 from = new Vec3(bx + 0.5, area.center().y + 3, bz + 0.5);
            final Vec3 to = from.add(0, -6, 0);
            // An unloaded column returns the centre's height, and that fallback stays cached for
            // the column.
            if (!level.hasChunkAt(BlockPos.containing(from))) return area.center().y;
            final BlockHitResult hit = level.clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            // Fluids are ignored, so the fog lies on the bed beneath water. A hit puts the fog
            // 0.03 above the surface, and a miss falls back to the centre's height.
            return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().y + 0.03 : area.center().y;
        });
    }

    /**
     * Reorders the arguments for Mth.lerp, so this returns a + t * (b − a).
     */
    static float lerp(final float a, final float b, final float t) {
        return Mth.lerp(t, a, b);
    }
}
