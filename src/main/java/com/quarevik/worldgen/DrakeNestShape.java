/*
 * Builds a snowy nest out of block columns: an elliptical basin at the origin, a rising crest and
 * a falling outer slope around it, and a winding canyon that leaves toward negative z, with saddle
 * passes, ice spires, veins, a claw-cut ice panel, a bone-filled alcove and a trodden trail. The
 * constructor samples the canyon spine, places the peaks and the hollow, and stamps trail and bone
 * cells into maps. After that, column asks probe for a zone and an elevation, fills the rows with
 * banded rock, then decorates them through surface or rockFace. The mouth height and the settled
 * trail are built on first use and cached in volatile fields. Every noise value, jitter and random
 * pick comes from hash3 of the seed and integer coordinates.
 */
package com.quarevik.worldgen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.lang.Math.cos;
import static java.lang.Math.exp;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

/**
 * Geometry and materials for the drake nest. Every choice is a hash of
 * position and seed, so the same column always comes out the same.
 */
public final class DrakeNestShape
{
    // Material codes.
    public static final int AIR = 0, STONE = 1, ANDESITE = 2, TUFF = 3,
        COBBLE = 4, GRAVEL = 5, SNOW = 6, PACKED_ICE = 7, BLUE_ICE = 8,
        BONE_Y = 9, BONE_X = 10, BONE_Z = 11, GRASS = 12;
    // Codes above LAYER are snow layers: LAYER + n is n layers deep.
    public static final int LAYER = 16;

    /** Natural terrain height at a column. */
    public interface Natural
    {
        /**
         * Natural ground height at the block column (x, z); probe passes floored coordinates, and
         * mouthHeight asks once for the trail's end.
         */
        int surface(int x, int z);
    }

    /**
     * One block column: material codes from bottom up. {@code carve} marks
     * walk columns and columns that end below the natural surface;
     * {@code zone} is the probe zone that produced the column.
     */
    public static final class Column
    {
        /**
         * World y of codes[0]; codes[i] is the material at y = bottom + i.
         */
        public final int bottom;
        public final int[] codes;
        /**
         * True for walk columns and for rock columns whose top ends below the natural surface.
         */
        public final boolean carve;
        /**
         * One of the Probe zone constants OUTSIDE, BASIN, CANYON, SADDLE or ROCK.
         */
        public final int zone;

        Column(int bottom, int[] codes, boolean carve, int zone)
        {
            this.bottom = bottom;
            this.codes = codes;
            this.carve = carve;
            this.zone = zone;
        }

        /** Highest non-air y, or bottom - 1 when every code is AIR. */
        public int top()
        {
            // Scans down from the highest row, so trailing AIR above the top is skipped; with
            // bottom -5 and codes {1, 1, 0} the result is -4.
            for (int i = codes.length - 1; i >= 0; i--)
            {
                if (codes[i] != AIR) return bottom + i;
            }
            return bottom - 1;
        }

        /** Material at world height y; air outside the column's range. */
        public int code(int y)
        {
            // For bottom -5 and three codes, y from -5 to -3 maps to indices 0 to 2, and any other
            // y reads as AIR.
            return y >= bottom && y < bottom + codes.length ? codes[y - bottom] : AIR;
        }
    }

    /**
     * XORed into every hash3 result, so two seeds give different rock, noise and jitter for the
     * same coordinates.
     */
    private final long seed;
    private final Natural natural;

    // Spine: x = -9.5 sin(2 pi t)(1 - .2 t) + 3 t, from (0,-23) to the mouth.
    private final double[] pathX = new double[PATH_SAMPLES + 1];
    /**
     * PATH_SAMPLES + 1 spine points, index 0 at t = 0 and index 192 at the mouth, so segment i
     * runs from point i to point i + 1.
     */
    private final double[] pathZ = new double[PATH_SAMPLES + 1];
    /**
     * Polyline length of the spine; vein and claw multiply t by it to turn a path fraction into
     * blocks along the canyon.
     */
    private final double pathLength;

    /**
     * Filled by the constructor from PEAKS, with the angle and distance turned into world x and z;
     * bumps reads them.
     */
    private final double[][] peaks; // x, z, height, radius

    /**
     * hollowTx and hollowTz form a unit vector, so dot products with it give block distances along
     * the hollow's long axis.
     */
    private final double hollowX, hollowZ, hollowTx, hollowTz; // hollow at 126 deg

    /**
     * Keyed by key(x, z); the value is LAYER plus a snow layer count, and merging with min keeps
     * the lowest code, meaning the fewest layers.
     */
    private final Map<Long, Integer> traces = new HashMap<>(); // trail codes, lowest wins
    /**
     * Each value is a flat array of (y, axis code) pairs that addBone appends to; rockFace writes
     * them in order.
     */
    private final Map<Long, int[]> bones = new HashMap<>();    // (y, axis) pairs

    /**
     * Natural height at the trail's end, filled by mouthHeight on first use; the volatile read
     * lets other threads see the stored value.
     */
    private volatile Integer mouth;
    /**
     * Set once by resolvedTraces inside a synchronized block and read without the lock afterwards.
     */
    private volatile Map<Long, Integer> resolved;

    /** Distance from the spine at which the claw face stands. */
    static final double CLAW_FACE = 8.2;

    /**
     * pathX and pathZ must be filled before buildTrail runs, because the trail is traced along the
     * spine samples.
     */
    public DrakeNestShape(long seed, Natural natural)
    {
        this.seed = seed;
        this.natural = natural;

        // Reach of basin, crest and outer slope straight toward negative z; the spine ends four
        // blocks beyond it.
        double frontReach = basinRadius(-Math.PI / 2.0) + CREST[2] + OUTER[2];
        double length = 0.0;
        for (int i = 0; i <= PATH_SAMPLES; i++)
        {
            double t = i / (double) PATH_SAMPLES;
            // sin(2 pi t) is zero at both ends, so x runs from 0 to 3 and swings farthest near t =
            // 0.25, where it is -9.5 * 0.95 + 0.75 = -8.275.
            pathX[i] = -9.5 * sin(TAU * t) * (1.0 - 0.2 * t) + 3.0 * t;
            // Linear in t: z is -23 at t = 0 and -(frontReach + 4) at t = 1.
            pathZ[i] = -23.0 - (frontReach + 4.0 - 23.0) * t;
            // Sums the straight segments between consecutive samples, so pathLength is the length
            // of the polyline, not of the smooth curve.
            if (i > 0) length += Math.hypot(pathX[i] - pathX[i - 1], pathZ[i] - pathZ[i - 1]);
        }
        this.pathLength = length;

        peaks = new double[PEAKS.length][];
        for (int i = 0; i < PEAKS.length; i++)
        {
            double a = Math.toRadians(PEAKS[i][0]);
            // Each peak stands its PEAKS offset past the crest's outer edge at its own angle.
            double d = basinRadius(a) + ring(CREST, a) + PEAKS[i][1];
            // Rows of peaks hold x, z, height and radius, the order bumps reads them in.
            peaks[i] = new double[]{ cos(a) * d, sin(a) * d, PEAKS[i][2], PEAKS[i][3] };
        }

        double ha = Math.toRadians(HOLLOW_ANGLE);
        // The hollow's centre sits 6.5 blocks inside the basin edge along the HOLLOW_ANGLE ray.
        double hr = basinRadius(ha) - 6.5;
        hollowX = cos(ha) * hr;
        hollowZ = sin(ha) * hr;
        // Tangent (-sin, cos): the hollow's long axis.
        hollowTx = -sin(ha);
        // The tangent runs around the basin, so the hollow is stretched along the wall rather than
        // toward the centre.
        hollowTz = cos(ha);

        buildTrail();
        // The bones are placed from ALCOVE_ANGLE and basinRadius alone, so this step does not
        // depend on the spine.
        buildBones();
    }

    // ---- outline ------------------------------------------------------

    /** x/z bounds of the outer ridge plus the trail. */
    public int[] extent()
    {
        // Starting at zero keeps the origin inside the bounds, whatever the ring gives.
        double minX = 0, maxX = 0, minZ = 0, maxZ = 0;
        // 720 samples step half a degree around the full circle.
        for (int i = 0; i < 720; i++)
        {
            double a = -Math.PI + TAU * i / 720.0;
            // The factor 1.18 is the largest value of probe's outer slope scale, 0.8 + 0.38 *
            // noise, plus a two-block margin.
            double reach = basinRadius(a) + ring(CREST, a) + 1.18 * ring(OUTER, a) + 2.0;
            minX = Math.min(minX, cos(a) * reach);
            maxX = Math.max(maxX, cos(a) * reach);
            minZ = Math.min(minZ, sin(a) * reach);
            maxZ = Math.max(maxZ, sin(a) * reach);
        }
        for (int i = 0; i <= PATH_SAMPLES; i++)
        {
            // Fixed margins around the spine: 22 blocks on each side in x and 3 blocks past each
            // sample in negative z.
            minX = Math.min(minX, pathX[i] - 22);
            maxX = Math.max(maxX, pathX[i] + 22);
            minZ = Math.min(minZ, pathZ[i] - 3);
        }
        // maxZ comes from the ring only: the trail lies on the negative z side.
        return new int[]{ (int) Math.floor(minX), (int) Math.ceil(maxX),
            (int) Math.floor(minZ), (int) Math.ceil(maxZ) };
    }

    /** The trail's end point. */
    public double[] mouth()
    {
        // Sample PATH_SAMPLES is the spine's end, (3, -(frontReach + 4)) by the formulas in the
        // constructor.
        return new double[]{ pathX[PATH_SAMPLES], pathZ[PATH_SAMPLES] };
    }

    /** Trail spine plus saddle-cut samples. */
    public List<double[]> routeSamples()
    {
        ArrayList<double[]> out = new ArrayList<>();
        // Every 19th sample gives the 11 indices 0, 19, ..., 190; the final sample 192 is not
        // among them.
        for (int i = 0; i <= PATH_SAMPLES; i += 19)
            out.add(new double[]{ pathX[i], pathZ[i] });
        for (double[] saddle : SADDLES)
        {
            double a = Math.toRadians(saddle[0]);
            double rb = basinRadius(a);
            // Saddle samples run out from the basin edge across the crest and 80 percent of the
            // outer slope width.
            double end = ring(CREST, a) + 0.8 * ring(OUTER, a);
            // One point every 10 blocks along the saddle's ray, starting at the basin edge.
            for (double e = 0.0; e <= end; e += 10.0)
                out.add(new double[]{ cos(a) * (rb + e), sin(a) * (rb + e) });
        }
        return out;
    }

    /** Spine point at fraction t of the path (t = 0 start, t = 1 mouth). */
    public double[] canyonPoint(double t)
    {
        // f runs from 0 to 192; capping i at 191 keeps i + 1 in range, so t = 1 gives i = 191 and
        // u = 1, the last sample.
        double f = clamp(t, 0.0, 1.0) * PATH_SAMPLES;
        int i = Math.min(PATH_SAMPLES - 1, (int) f);
        // For t = 0.5, f = 96, i = 96 and u = 0, so the result is sample 96 exactly.
        double u = f - i;
        return new double[]{ pathX[i] + (pathX[i + 1] - pathX[i]) * u,
            pathZ[i] + (pathZ[i + 1] - pathZ[i]) * u };
    }

    public static int saddleCount()
    {
        return SADDLES.length;
    }

    public static double saddleAngle(int i)
    {
        // SADDLES store degrees; callers get radians, the same unit basinRadiusAt and reach take.
        return Math.toRadians(SADDLES[i][0]);
    }

    /** Outer reach of the nest in the angle's direction. */
    public static double reach(double angle)
    {
        // Uses the unscaled OUTER width; probe scales that width by 0.8 to 1.18 with noise, and
        // extent adds its own margin.
        return basinRadius(angle) + ring(CREST, angle) + ring(OUTER, angle);
    }

    public static double basinRadiusAt(double angle)
    {
        return basinRadius(angle);
    }

    // ---- columns ------------------------------------------------------

    /** Everything standing in this column, or null outside the architecture. */
    public Column column(int x, int z)
    {
        // The probe decides the zone and elevation; everything below turns them into a stack of
        // codes.
        Probe p = probe(x, z);
        if (p.zone == OUTSIDE) return null;

        int nat = p.nat;
        // BASIN, CANYON and SADDLE columns are walked on; only ROCK columns get terrain shaping.
        boolean walk = p.zone != ROCK;
        boolean half = false;
        int top;
        if (walk)
        {
            // The 0.25 offset rounds the floor: a fraction of the floor in [0.25, 0.75) sets half,
            // so floor -0.4 gives top -1 with half set, and floor 0.2 gives top 0 without.
            double f = p.floor + 0.25;
            top = (int) Math.floor(f);
            half = f - top >= 0.5;
        }
        else
        {
            // A rock column is at least 7 high where the alcove is cut, which keeps rock above the
            // roof that rockFace hollows out.
            top = rockTop(p, x, z);
            if (alcove(p) > 0.0) top = Math.max(top, 7); // rock above the alcove roof
        }
        // Near means close to the basin edge, the canyon or a saddle; core means within three
        // blocks past the crest.
        boolean near = p.e < 3.0 || p.d < p.w + 4.0 || p.lat < p.saddleWidth + 4.0;
        boolean core = p.e < p.ec + 3.0;
        // Spires rise only from basin floor columns that lie no more than 3.6 blocks inside the
        // wall.
        int spire = walk && p.zone == BASIN && p.e > -3.6 ? spire(x, z) : 0;

        // Rock that would not rise above the natural ground is kept at the natural height near the
        // core, canyon or saddles, so those faces stay solid; anywhere else the column is dropped
        // and the natural terrain shows.
        if (!walk && top <= nat && (core || near)) top = nat;
        else if (!walk && top <= nat) return null;

        // Walk columns and rock near the floor reach down to floor level.
        int ground = walk ? top
            : p.d < p.w + 5.0 ? Math.min(-1, (int) Math.floor(p.canyonFloor)) : -1;
        // Four rows of foundation below the lowest of the natural height, the top and the ground
        // level; for a walk column with top -1 and natural height 5 this gives -1 - 4 = -5.
        int bottom = Math.min(Math.min(nat, top), near || core || walk ? ground : top) - 4;
        // Spire tips poke above the settled top; give them room.
        int ceiling = Math.max(top + 3, top + spire + 1);
        // Inclusive range: rows above top start as AIR (0), leaving room for half layers, loose
        // rocks, ice fingers and spire tips.
        int[] codes = new int[ceiling - bottom + 1];
        // One strata shift per grid cell, so neighbouring columns in the same cell share their
        // band offset.
        int shift = cellShift(x, z, p);
        for (int y = bottom; y <= top; y++) codes[y - bottom] = rock(x, y, z, shift);

        if (walk) surface(codes, bottom, top, half, x, z, p, spire);
        else rockFace(codes, bottom, top, x, z, p);
        // The column is marked to carve when it is walkable or when its top ends below the natural
        // height.
        return new Column(bottom, codes, walk || top < nat, p.zone);
    }

    /** At most one tree per 7-block cell on the outer slope; more further out. */
    public boolean tree(int x, int z)
    {
        Probe p = probe(x, z);
        // Trees need outer slope rock at least six blocks past the crest, with a slope fraction
        // between 0.45 and 0.95, clear of the canyon and saddle margins.
        if (p.zone != ROCK || p.e < p.ec + 6.0 || p.s < 0.45 || p.s > 0.95
            || p.d < p.w + 7.0 || p.lat < p.saddleWidth + 6.0) return false;
        int g = 7;
        int cx = Math.floorDiv(x, g), cz = Math.floorDiv(z, g);
        // Each 7-by-7 cell picks one jittered column, so at most one column per cell can pass.
        int jx = cx * g + (int) (hash(cx, cz, 71) * g);
        int jz = cz * g + (int) (hash(cx, cz, 72) * g);
        // The chance grows with the slope fraction: at s = 0.5 the cell's hash must fall below
        // 0.10 + 0.40 * 0.5 = 0.30.
        return jx == x && jz == z && hash(cx, cz, 73) < 0.10 + 0.40 * p.s;
    }

    // ---- surface fields -----------------------------------------------

    static final int OUTSIDE = 0, BASIN = 1, CANYON = 2, SADDLE = 3, ROCK = 4;

    /**
     * Scratch record filled by probe and read by column, rockTop, surface, vein and the other
     * decorators; its defaults mean the canyon or a saddle does not apply until a step below
     * overwrites them.
     */
    static final class Probe
    {
        /**
         * Starts as 0, which is OUTSIDE; probe sets it to SADDLE during the saddle loop and to the
         * final zone at its end.
         */
        int zone;
        int nat;
        /**
         * Polar coordinates of the column around the origin; th is in (-pi, pi] as returned by
         * atan2.
         */
        double r, th;
        double e;  // radial distance past the basin edge
        double ec; // crest width
        double lo; // outer slope width
        /**
         * Stays -1 while the column is in the basin or on the crest, and probe only sets it beyond
         * the crest, which the ROCK and OUTSIDE tests rely on.
         */
        double s = -1;        // outer slope fraction, 0 at the crest to 1 outside
        double h;             // terrain height
        double floor;         // resolved floor (walk columns)
        /**
         * NaN until canyon() finds a nearby spine point; then it is the canyon floor height at
         * that point.
         */
        double canyonFloor = Double.NaN;
        /**
         * The defaults t = -1 and d = 1e9 make every canyon test fail when canyon() returns early.
         */
        double t = -1, d = 1e9, w, side; // best canyon sample so far
        /**
         * Perpendicular distance to the nearest saddle ray seen so far; 1e9 when no saddle
         * applies.
         */
        double lat = 1e9;     // best saddle lateral
        double saddleWidth;
    }

    /** Shape and zone for one column: elevation, then override carvers. */
    Probe probe(double x, double z)
    {
        // A fresh Probe per call, so concurrent probes share no scratch state.
        Probe p = new Probe();
        p.r = Math.hypot(x, z);
        p.th = Math.atan2(z, x);
        double rb = basinRadius(p.th);
        // e is negative inside the basin, zero at its rim and positive across the crest and slope.
        p.e = p.r - rb;

        // Wall height from the WALL bins, scaled by angular noise between 0.9 and 1.1.
        double hw = ring(WALL, p.th) * (0.9 + 0.2 * angular(p.th, 3.0, 11));
        double ec = ring(CREST, p.th);
        // Outer slope width varies with position by a factor between 0.8 and 1.18.
        double lo = ring(OUTER, p.th)
            * (0.8 + 0.38 * noise(x / 26.0, z / 26.0, 17));
        p.ec = ec;
        p.lo = lo;

        p.nat = natural.surface((int) Math.floor(x), (int) Math.floor(z));
        // Fills t, d, w, side and canyonFloor, which the channel, claw and zone steps below read.
        canyon(p, x, z);

        // Peak bumps fade in between 1 and 4.5 blocks past the rim, so the basin floor stays flat.
        double bump = bumps(x, z) * ss(1.0, 4.5, p.e);
        double h;
        if (p.e <= 0.0)
        {
            h = -1.0; // basin floor
        }
        else if (p.e <= ec)
        {
            // The lower cliff, between 50 and 80 percent of the wall height, rises sharply between
            // e = 0.3 and 2.3.
            double cliff = hw * (0.5 + 0.3 * angular(p.th, 4.0, 12));
            double upper = pow(clamp((p.e - 2.3) / (ec - 2.3), 0.0, 1.0), 0.75);
            // The rest of the wall climbs from e = 2.3 to e = ec; at e = ec both terms are full
            // and h = -1 + hw + bump.
            h = -1.0 + cliff * ss(0.3, 2.3, p.e) + (hw - cliff) * upper + bump;
        }
        else
        {
            // s is 0 at the crest's outer edge and reaches 1 where the slope meets the natural
            // ground.
            p.s = (p.e - ec) / lo;
            if (p.s >= 1.0)
            {
                // Past the slope's end the natural surface stands unchanged.
                h = p.nat;
            }
            else
            {
                // spur lies in [-1, 1), so the falloff exponent ranges from 1.0 to 1.7 and changes
                // the slope's curvature by angle.
                double spur = 2.0 * angular(p.th, 6.0, 13) - 1.0;
                // q falls from about 1 at the crest to 0 at the slope's foot, scaled by 0.8 to 1.2
                // with fbm.
                double q = pow(1.0 - p.s, 1.35 - 0.35 * spur)
                    * (0.8 + 0.4 * fbm(x / 34.0, z / 34.0, 14));
                // Ridged noise: 1 - |2n - 1| peaks where n is 0.5, and cubing it leaves thin
                // lines; sampling by angle, with s scaled only by 1.3, stretches them down the
                // slope as gullies.
                double gully = pow(1.0 - Math.abs(2.0 * noise(
                    cos(p.th) * 9.0 + 50.0 + p.s * 1.3,
                    sin(p.th) * 9.0 + 50.0, 18) - 1.0), 3.0);
                // Gullies cut up to 45 percent of the height and only fade in between s = 0.08 and
                // 0.4.
                q *= 1.0 - 0.45 * gully * ss(0.08, 0.4, p.s);
                // The sine is 0 at s = 0 and from s = 5/6 outward, so this roughness only shows on
                // the middle of the slope.
                q += 0.22 * (fbm(x / 19.0, z / 19.0, 19) - 0.5)
                    * sin(Math.PI * clamp(p.s * 1.2, 0.0, 1.0));
                for (double[] sp : SPURS)
                {
                    // Only the half-plane facing a spur's direction counts; the opposite ray is
                    // skipped.
                    double a = wrap(p.th - Math.toRadians(sp[0]));
                    if (cos(a) <= 0.0) continue;
                    // Lateral distance from the spur ray, roughened by up to one block either way.
                    double lat = p.r * Math.abs(sin(a)) + 2.0 * (noise(x / 7.0, z / 7.0, 16) - 0.5);
                    // Inside a spur's half width, q is raised to a ridge profile that peaks at the
                    // given fraction on its axis and thins outward.
                    if (lat < sp[1]) q = Math.max(q, sp[2] * pow(1.0 - p.s, 0.55) * pow(1.0 - lat / sp[1], 1.2));
                }
                // q = 0 gives the natural height and q = 1 gives the crest height -1 + hw + bump.
                h = p.nat + (-1.0 + hw + bump - p.nat) * clamp(q, 0.0, 1.0);
            }
        }

        // Saddles override before carving so a canyon still cuts across them.
        for (double[] saddle : SADDLES)
        {
            // As with spurs, only the side of the origin facing the saddle's angle is shaped.
            double a = wrap(p.th - Math.toRadians(saddle[0]));
            if (cos(a) <= 0.0) continue;
            // Perpendicular distance from the saddle ray through the origin.
            double lat = p.r * Math.abs(sin(a));
            if (lat > saddle[1] + saddle[2]) continue;
            // The pass top lies five blocks past the crest width; so measures the descent beyond
            // it over the rest of the slope width.
            double pass = ec + 5.0, so = (p.e - pass) / (lo - 5.0);
            // Inside the pass, sh climbs from -1 at e = -1 to -1 + pass height at e = pass, which
            // is 5 with the current table; past it, sh falls back to the natural height.
            double sh = p.e <= pass ? -1.0 + saddle[3] * ss(-1.0, pass, p.e)
                : so >= 1.0 ? p.nat
                : p.nat + (-1.0 + saddle[3] - p.nat) * pow(1.0 - so, 1.1);
            // weight is 1 within the half width and fades to 0 across the fade width.
            double weight = 1.0 - ss(saddle[1], saddle[1] + saddle[2], lat);
            // Only lowers the terrain, blending toward min(h, sh), so a saddle never raises ground
            // above its surroundings.
            h += (Math.min(h, sh) - h) * weight;
            // Records the closest saddle ray, which later gates snow drift, rock shaping and loose
            // rocks.
            if (lat < p.lat)
            {
                p.lat = lat;
                p.saddleWidth = saddle[1];
            }
            // A column inside the half width, no more than 0.5 into the basin and not past the
            // slope, becomes SADDLE with sh as its walk floor; a later saddle in the list
            // overwrites an earlier one.
            if (lat < saddle[1] && p.e > -0.5 && p.s < 1.0)
            {
                p.zone = SADDLE;
                p.floor = sh;
            }
        }

        // Channel: crest ramp, then banks.
        if (p.t >= 0 && p.d < p.w + 5.0)
            h = Math.max(h, p.canyonFloor + (1.0 + ss(p.w, p.w + 4.0, p.d) * 3.0) * (1.0 - ss(0.85, 1.0, p.t)));
        // Banks form along the outer part of the canyon, for t above 0.40, within 26 blocks past
        // its width.
        if (p.t > 0.40 && p.t <= 1.0 && p.d < p.w + 26.0)
        {
            // The positive side gets a bank up to 15 blocks above the floor, fading in over t 0.40
            // to 0.62, out over t 0.90 to 1.02, and off between w + 7 and w + 16.
            if (p.side > 0) // raised bank on the positive side
                h = Math.max(h, p.canyonFloor + 15.0 * ss(0.40, 0.62, p.t)
                    * (1.0 - ss(0.90, 1.02, p.t)) * (1.0 - ss(p.w + 7.0, p.w + 16.0, p.d)));
            else // lowered, sloping bank on the other side
                h = Math.min(h, p.canyonFloor + 2.0 + 0.55 * pow(p.d - p.w, 1.25)
                    + 5.0 * noise(x / 9.0, z / 9.0, 28) + 6.0 * (1.0 - ss(0.40, 0.70, p.t)));
        }
        // Along the claw panel the canyon keeps a fixed width and a raised wall.
        if (clawPanel(p))
        {
            // Fixes the width at the claw face, so the zone test below and the claw carving use
            // the same 8.2.
            p.w = CLAW_FACE;
            // Beyond the face the ground stands at least 12 blocks above the canyon floor, the
            // face height claw fills.
            if (p.d >= CLAW_FACE) h = Math.max(h, p.canyonFloor + 12.0);
        }
        // Stored before zoning so that rockTop can read the shaped height, including for probes at
        // cell centres.
        p.h = h;

        // Zones: the canyon wins, then saddles, then basin, rock or outside.
        if (p.t >= 0.0 && p.d < p.w)
        {
            // Canyon overrides any saddle zone set above.
            p.zone = CANYON;
            // Before t = 0.86 the floor lips up by as much as 1.1 blocks in the last 3.2 blocks
            // before the wall.
            p.floor = p.canyonFloor + (p.t < 0.86 ? 1.1 * ss(p.w - 3.2, p.w, p.d) : 0.0);
        }
        else if (p.zone != SADDLE)
        {

            // A column not claimed by the canyon or a saddle is sorted by e and s: inside the rim
            // is basin, past the slope is outside, everything else is rock.
            if (p.e <= 0.0)
            {
                // Snow drifts up against the wall, except in the hollow and the saddles.
                double drift = 1.2 * ss(-4.6, 0.0, p.e + 0.6 * (noise(x / 5.0, z / 5.0, 15) - 0.5));
                // Drift is zeroed where hollowRho is below 1.05, fully kept beyond 1.9, and
                // likewise faded out near the saddles.
                drift *= ss(1.05, 1.9, hollowRho(x, z))
                    * ss(p.saddleWidth + 0.5, p.saddleWidth + 6.5, p.lat);
                p.zone = BASIN;
                // The basin floor sits at -1, raised by up to 1.2 blocks of drift.
                p.floor = -1.0 + drift;
            }
            else if (p.s >= 1.0) p.zone = OUTSIDE;
            else p.zone = ROCK;
        }
        return p;
    }

    // ---- canyon sculpting ---------------------------------------------

    private void canyon(Probe p, double x, double z)
    {
        // Every spine point has z of -23 or less, so columns with z above -14 skip the search and
        // keep the defaults.
        if (z > -14.0) return; // the path lies further toward negative z
        // Coarse search over every 4th sample, then refine the segments
        // within ±4 of the coarse minimum.
        int best = -1;
        // Squared distances are compared throughout; the square root is taken once for the winner.
        double bd = 1e18;
        // PATH_SAMPLES is divisible by 4, so the coarse pass includes the last sample.
        for (int i = 0; i <= PATH_SAMPLES; i += 4)
        {
            double d = sq(x - pathX[i]) + sq(z - pathZ[i]);
            if (d < bd)
            {
                bd = d;
                best = i;
            }
        }
        // hi stops at PATH_SAMPLES - 1 so that pathX[i + 1] stays in range.
        int lo = Math.max(0, best - 4), hi = Math.min(PATH_SAMPLES - 1, best + 4);
        double bt = 0, bx = 0, bz = 0, dx = 0, dz = 0;
        bd = 1e18;
        for (int i = lo; i <= hi; i++)
        {
            double ax = pathX[i], az = pathZ[i];
            double vx = pathX[i + 1] - ax, vz = pathZ[i + 1] - az;
            double len = vx * vx + vz * vz;
            // Projection onto segment i, clamped so the nearest point stays between its two
            // samples.
            double u = clamp(((x - ax) * vx + (z - az) * vz) / len, 0.0, 1.0);
            double px = ax + vx * u, pz = az + vz * u;
            double d = sq(x - px) + sq(z - pz);
            if (d < bd)
            {
                bd = d;
                // Path fraction of the nearest point: segment index plus position in it, divided
                // by PATH_SAMPLES.
                bt = (i + u) / PATH_SAMPLES;
                bx = px;
                bz = pz;
                dx = vx;
                dz = vz;
            }
        }
        // Nothing is carved beyond the mouth.
        if (bt >= 1.0 && z < pathZ[PATH_SAMPLES]) return;
        // bt reaches 1.0 only at the last sample; there, a column beyond the mouth in z was turned
        // away just above.
        p.t = bt;
        p.d = Math.sqrt(bd);
        // Sign of the 2D cross product of the segment direction and the offset to the column; it
        // is 0 on the spine itself.
        p.side = Math.signum(-dz * (x - bx) + dx * (z - bz));
        double phase = p.side > 0 ? 0.0 : 2.1; // the two walls do not match
        // Width is about 7.4 with wiggles, five blocks wider at the start fading by t = 0.14, and
        // up to seven wider toward the mouth; at t = 0 on the positive side it is about 7.4 + 0.51
        // + 0.82 + 5 = 13.7.
        p.w = 7.4 + 1.3 * sin(5.3 * bt + 0.4 + phase) + 0.9 * sin(11.7 * bt + 2.0 + phase)
            + 7.0 * ss(0.80, 1.00, bt) + 5.0 * (1.0 - ss(0.0, 0.14, bt));
        // The floor is -1 up to t = 0.06 and rises smoothly to the natural height at the mouth
        // when t = 1.
        p.canyonFloor = -1.0 + (mouthHeight() + 1) * ss(0.06, 1.0, bt);
    }

    private int mouthHeight()
    {
        // Reads the volatile once; two threads may both compute the value, each storing the same
        // number if the natural surface gives it each time.
        Integer m = mouth;
        if (m == null) mouth = m = natural.surface((int) Math.floor(pathX[PATH_SAMPLES]),
            (int) Math.floor(pathZ[PATH_SAMPLES]));
        return m;
    }

    // ---- the rock -----------------------------------------------------

    private int rockTop(Probe p, int x, int z)
    {
        // Cliffs are the first seven blocks past the rim and the margins of the canyon and
        // saddles; they get faceted cells instead of smooth terraces.
        boolean cliff = p.e < 7.0 || p.d < p.w + 5.0 || p.lat < p.saddleWidth + 3.0;
        // Just outside the rim a column stands at least at height 0, and beside the canyon at
        // least one above its floor.
        double wall = p.e > 0.0 && p.e < 3.0 ? 0.0 : -1e9;
        if (p.t >= 0 && p.d < p.w + 3.0) wall = Math.max(wall, p.canyonFloor + 1.0);
        // Outcrops appear where low-frequency noise is high and the shaped ground is more than six
        // blocks above nature.
        boolean outcrop = noise(x / 17.0, z / 17.0, 25) > 0.63 && p.h - p.nat > 6.0;
        if (cliff || outcrop)
        {
            // Finer cells on the cliffs.
            int g = p.e < 4.0 || p.d < p.w + 3.0 ? 4 : 5;
            // Distinct salts keep the 4-block and 5-block cell grids from sharing jitter.
            int salt = g == 4 ? 21 : 22;
            // Each cell's site lies within 0.38 cells of its centre, and the 3-by-3 search picks
            // the nearest site, giving Voronoi cells.
            int gx = Math.floorDiv(x, g), gz = Math.floorDiv(z, g);
            double best = 1e18, cx = x, cz = z;
            int ci = 0, cj = 0;
            for (int i = gx - 1; i <= gx + 1; i++)
            {
                for (int j = gz - 1; j <= gz + 1; j++)
                {
                    double px = (i + 0.5 + 0.76 * (hash(i, j, salt) - 0.5)) * g;
                    double pz = (j + 0.5 + 0.76 * (hash(i, j, salt + 1) - 0.5)) * g;
                    double d = sq(px - x) + sq(pz - z);
                    if (d < best)
                    {
                        best = d;
                        cx = px;
                        cz = pz;
                        ci = i;
                        cj = j;
                    }
                }
            }
            // Each cell takes the height at its centre, plus a few blocks of jitter.
            Probe c = probe(cx, cz);
            // All columns of a cell take the height probed at its site, which gives flat faceted
            // tops; if the site is not rock the column keeps its own height.
            double h = c.zone == ROCK ? c.h : p.h;
            // Rise above the natural ground, never measured below -1.
            double rise = h - Math.max(p.nat, -1);
            // Jitter of up to plus or minus 2.3 blocks on 4-cells and 1.5 on 5-cells, scaled down
            // where the rise is under five blocks.
            double jitter = (hash(ci, cj, salt + 2) - 0.5) * (g == 4 ? 4.6 : 3.0)
                * clamp(rise / 5.0, 0.0, 1.0);
            // Tall cells snap to terrace steps of 3 (fine cells) or 4 blocks; low ones round to
            // the nearest block.
            int top = rise > 6.0 ? terrace(h + jitter, x, z, g == 4 ? 3 : 4)
                : (int) Math.round(h + jitter);
            // The cell height never drops below the rim or canyon wall minimum.
            return (int) Math.max(top, Math.ceil(wall));
        }
        // Three octaves of warp, up to plus or minus 3.5, 1.5 and 0.6 blocks, break up the terrace
        // edges.
        double warp = 7.0 * (noise(x / 24.0, z / 24.0, 23) - 0.5)
            + 3.0 * (noise(x / 8.0, z / 8.0, 24) - 0.5)
            + 1.2 * (noise(x / 3.0, z / 3.0, 26) - 0.5);
        // Steps of 3 where the ground is more than nine blocks above nature, 2 elsewhere.
        int top = terrace(p.h + warp, x, z, p.h - p.nat > 9.0 ? 3 : 2);
        // Ground barely above the natural surface keeps its plain height.
        if (p.h - p.nat < 1.2) top = (int) Math.round(p.h);
        // The wall minimum from above applies here as well.
        return (int) Math.max(top, Math.ceil(wall));
    }

    /** Snap to a stair level, at 41-block region granularity. */
    private int terrace(double v, int x, int z, int step)
    {
        // Columns in the same 41-by-41 region share their level offsets, so a terrace edge runs
        // level across them.
        int rx = Math.floorDiv(x, 41), rz = Math.floorDiv(z, 41);
        // Starts one step above v and walks down at most three levels.
        int k = (int) Math.floor(v / step) + 1;
        for (int i = 0; i < 3; i++, k--)
        {
            // Each level is k * step shifted by a whole offset from -2 to 2; for v = 10.4 and step
            // 3 the loop tries 12 and then 9, returning 9 if its offset is 0.
            double level = k * step + Math.round(1.6 * (hash(k, rx * 31 + rz, 29) - 0.5) * 2.0);
            if (level <= v) return (int) level;
        }
        // Falls back to the unshifted step below v if no shifted level fits.
        return (int) Math.floor(v / step) * step;
    }

    private int cellShift(int x, int z, Probe p)
    {
        // Finer 4-block cells within three blocks past the crest, 6-block cells farther out.
        int g = p.e < p.ec + 3.0 ? 4 : 6;
        // Shifts the strata by 0, 1 or 2 rows per cell.
        return (int) (hash(Math.floorDiv(x, g), Math.floorDiv(z, g), 31) * 3.0);
    }

    /**
     * Banded rock: the band depends on world y plus a smooth tilt and the cell shift, so bands
     * line up across column and chunk borders.
     */
    private int rock(int x, int y, int z, int shift)
    {
        // Slowly bending strata shared across chunk borders: the waves are
        // functions of world (x,z) only.
        double tilt = 2.2 * sin(x * 0.043 + z * 0.027 + phase(1))
            + 1.4 * sin(z * 0.061 - x * 0.018 + phase(2));
        // Bands repeat every 26 rows: 0 to 6 stone, 7 to 9 andesite, 10 to 15 stone, 16 to 20
        // andesite, 21 to 25 stone.
        int band = Math.floorMod(y + (int) Math.round(tilt) + shift, 26);
        int code = band < 7 ? STONE : band < 10 ? ANDESITE
            : band < 16 ? STONE : band < 21 ? ANDESITE : STONE;
        // Per-block hash: 5 percent of blocks swap stone and andesite, and a further 2.5 percent
        // turn to cobble.
        double h = hash3(x, y, z, 41);
        if (h < 0.05) code = code == STONE ? ANDESITE : STONE;
        else if (h < 0.075) code = COBBLE;
        return code;
    }

    private void rockFace(int[] codes, int bottom, int top, int x, int z, Probe p)
    {
        // Decorations go in a fixed order: veins, then claw ice, then the snow cap, then the
        // alcove.
        double alcove = alcove(p);
        // The vein code is fixed per column; it is applied only to rows in the height range below.
        int vein = vein(x, z, p);
        for (int y = bottom; y <= top; y++)
        {
            // Veins run up the face, stopping short of the top.
            if (vein != AIR && y >= -1 && y < top - 1 && y < veinTop(x, z, p, top))
                codes[y - bottom] = vein;
        }
        claw(codes, bottom, top, x, z, p); // after veins so the slots stay open
        // Cap with snow, or with packed ice over ice.
        if (top >= bottom) codes[top - bottom] = codes[top - bottom] == PACKED_ICE
            || codes[top - bottom] == BLUE_ICE ? PACKED_ICE : SNOW;
        // alcove only returns 1 for rock columns within 5.8 blocks of the rim; column has raised
        // those to at least 7 high.
        if (alcove > 0.0)
        {
            // Hollow out the alcove above the floor level.
            int roof = (int) Math.round(5.6 - 0.35 * p.e + 1.2 * (noise(x / 3.0, z / 3.0, 51) - 0.5));
            // Clears rows 0 through the roof; with e = 2 the roof is 5.6 - 0.7 = 4.9 plus up to
            // 0.6 of noise, so it rounds to 4 or 5.
            for (int y = 0; y <= roof; y++) codes[y - bottom] = AIR;
            // The alcove floor is the row at y = -1: gravel for 35 percent of columns, snow
            // otherwise.
            codes[-1 - bottom] = hash(x, z, 52) < 0.35 ? GRAVEL : SNOW;
            int[] bone = bones.get(key(x, z)); // bones lying in the alcove
            // Bone rows above the column's last code are skipped; later pairs overwrite earlier
            // ones at the same y.
            if (bone != null) for (int k = 0; k < bone.length; k += 2)
                if (bone[k] - bottom < codes.length) codes[bone[k] - bottom] = bone[k + 1];
            // Loose snow layers on the alcove floor where no bone lies.
            if (bone == null && hash(x, z, 53) < 0.3) codes[-bottom] = 18 + (int) (hash(x, z, 54) * 3.0);
        }
    }

    private void surface(int[] codes, int bottom, int top, boolean half,
                         int x, int z, Probe p, int spire)
    {
        // s indexes the top row, which is also the floor; the rows above it start out as AIR.
        int s = top - bottom;
        codes[s] = SNOW;
        // A half-step floor gets five snow layers on top of the snow block.
        if (half) codes[s + 1] = LAYER + 5;
        double hv = hollow(x, z);
        // Settled trail code for this column, or null when the column carries no trail.
        Integer trace = resolvedTraces().get(key(x, z));

        // The hollow takes precedence over the trail.
        if (p.zone == BASIN && hv > 0.0)
        {
            // Depth in snow layers: hv = 0 keeps 8 (the full block), hv = 0.5 gives round(3.6) =
            // 4, and hv above about 0.85 gives 0 or less.
            int layers = (int) Math.round(8.0 - 8.8 * hv);
            // The hollow cancels any half layer.
            codes[s + 1] = AIR;
            if (layers <= 0)
            {
                codes[s] = AIR;
                // With no layers left the top row is removed and the row below is snow, so the
                // hollow dips a full block.
                codes[s - 1] = SNOW;
            }
            else if (layers < 8)
            {
                codes[s] = LAYER + layers;
            }
            // Packed ice streaks near the hollow's centre.
            if (hv < 0.12 && angular(Math.atan2(z - hollowZ, x - hollowX), 5.0, 55) > 0.55)
                codes[s] = PACKED_ICE;
            // Hollow columns take no trail, pool, rocks or spire.
            return;
        }

        // Trail cells; on a half-step floor the print moves up half a block.
        if (trace != null)
        {
            // n is the number of snow layers in the print.
            int n = trace - LAYER;
            if (!half)
            {
                // On a whole-block floor the print replaces the snow block with n layers.
                codes[s] = trace;
                codes[s + 1] = AIR;
            }
            else if (n > 4)
            {
                // A half-step floor adds four layers: with n = 7 the block stays and gets 3 layers
                // above it.
                codes[s + 1] = LAYER + n - 4;
            }
            else
            {
                // With n at most 4 the top row gets n + 4 layers; n = 3 gives 7.
                codes[s] = LAYER + n + 4;
                codes[s + 1] = AIR;
            }
            return;
        }

        // edge is the distance inside the wall for basin and canyon columns (negative inside); -9
        // puts saddle columns outside the loose-rock and gravel bands.
        double edge = p.zone == BASIN ? p.e : p.zone == CANYON ? p.d - p.w : -9.0;
        // Pools form only on whole-block basin floors.
        int pool = p.zone == BASIN && !half ? veinPool(x, z, p) : AIR;
        if (pool != AIR)
        {
            codes[s] = pool;
            codes[s + 1] = AIR;
            // Fingers appear for hash values under 0.16 and are 1 to 3 blocks tall: 1 + (int)(fin
            // * 14).
            double fin = hash(x, z, 61); // ice finger frozen over a vein pool
            if (fin < 0.16 && p.e > -1.6)
                for (int k = 1; k <= 1 + (int) (fin * 14.0); k++) codes[s + k] = PACKED_ICE;
        }
        else if (edge > -1.7 && edge < -0.15 // loose rocks near the wall
            && (p.zone == BASIN || p.t > 0.16) && p.lat > p.saddleWidth + 2.5 && !clawPanel(p)
            && noise(x / 4.0, z / 4.0, 62) > 0.66 && hash(x, z, 63) < 0.24)
        {
            // 40 percent cobble, 35 percent stone and 25 percent andesite; a pick under 0.1 also
            // stacks andesite on top.
            double pick = hash(x, z, 64);
            codes[s + 1] = pick < 0.4 ? COBBLE : pick < 0.75 ? STONE : ANDESITE;
            if (pick < 0.1) codes[s + 2] = ANDESITE;
            codes[s] = GRAVEL;
        }
        else if (edge > -4.5 && noise(x / 3.0, z / 3.0, 65) > 0.73)
            codes[s] = GRAVEL;
        else if (p.zone == CANYON && p.d < 2.6 + 2.0 * noise(x / 6.0, z / 6.0, 66)
            && noise(x / 2.5, z / 2.5, 67) > 0.58)
            codes[s] = hash(x, z, 68) < 0.25 ? COBBLE : GRAVEL;
        else if (p.zone == BASIN && p.r > 18.0 && hash(x, z, 69) < 0.012)
            codes[s] = hash(x, z, 70) < 0.6 ? GRAVEL : COBBLE;

        // A spire replaces the floor block and rows above it with its core material and a
        // packed-ice tip; column left room for this.
        if (spire > 0)
        {
            int core = spireCore(x, z);
            for (int k = 0; k <= spire; k++) codes[s + k] = k == spire ? PACKED_ICE : core;
        }
    }

    // ---- ice veins ----------------------------------------------------

    private int vein(int x, int z, Probe p)
    {
        // Veins belong to rock faces only; the first matching entry in each table wins.
        if (p.zone != ROCK) return AIR;
        if (p.e < p.ec + 2.0)
        {
            for (double[] v : VEINS)
            {
                // Arc length along the circle of radius r between this column and the vein's
                // angle, in blocks.
                double arc = Math.abs(wrap(p.th - Math.toRadians(v[0]))) * p.r;
                // The inner part of a vein is blue ice, with a 0.8-block rim of packed ice.
                if (arc < v[1]) return arc < v[1] - 0.8 ? BLUE_ICE : PACKED_ICE;
            }
        }
        else if (p.s < 0.45)
        {
            // On the upper 45 percent of the outer slope, frozen falls follow the FALLS angles
            // with a wavy edge.
            for (double[] f : FALLS)
            {
                double arc = Math.abs(wrap(p.th - Math.toRadians(f[0]))) * p.r
                    + 1.2 * (noise(x / 5.0, z / 5.0, 81) - 0.5);
                if (arc < f[1]) return arc < f[1] - 0.7 ? BLUE_ICE : PACKED_ICE;
            }
        }
        // Canyon-wall veins apply within six blocks of the canyon width and before t = 0.95,
        // whether or not a ring vein matched.
        if (p.t >= 0.0 && p.d < p.w + 6.0 && p.t < 0.95)
        {
            // Distance along the spine in blocks, so the veins below keep their widths whatever
            // the path length.
            double a = p.t * pathLength;
            double[][] canyonVeins = {
                { 0.30, -1, 1.1 }, { 0.47, 1, 1.3 }, { 0.70, -1, 1.0 }, { 0.83, 1, 1.2 },
            };
            for (double[] v : canyonVeins)
            {
                // A vein needs the matching wall side and lies within its half width of its spot
                // along the path; the inner part is blue ice, the last 0.7 blocks packed.
                if (p.side == v[1] && Math.abs(a - v[0] * pathLength) < v[2])
                    return Math.abs(a - v[0] * pathLength) < v[2] - 0.7 ? BLUE_ICE : PACKED_ICE;
            }
        }
        return AIR;
    }

    private int veinTop(int x, int z, Probe p, int top)
    {
        // The value is only replaced when a VEINS entry covers the column; a later entry overrides
        // an earlier one.
        double frac = 0.8; // generic veins stand most of the face
        for (double[] v : VEINS)
            if (Math.abs(wrap(p.th - Math.toRadians(v[0]))) * p.r < v[1] + 0.5) frac = v[2];
        // Top row of the vein: for top 20 and fraction 0.85, -1 + 21 * 0.85 = 16.85, moved by up
        // to one block of noise.
        return (int) Math.round(-1 + (top + 1) * frac + 2.0 * (noise(x / 2.0, z / 2.0, 82) - 0.5));
    }

    /** Ice pooled at the foot of the veins inside the basin. */
    private int veinPool(int x, int z, Probe p)
    {
        // Pools lie only within 3.2 blocks of the wall.
        if (p.e < -3.2) return AIR;
        for (double[] v : VEINS)
        {
            double arc = Math.abs(wrap(p.th - Math.toRadians(v[0]))) * p.r;
            // The reach grows toward the wall: at e = 0 it is the half width plus 1.1, up to 1.4
            // of noise, and 0.96.
            double reach = v[1] + 1.1 + 1.4 * noise(x / 2.0, z / 2.0, 83) + (p.e + 3.2) * 0.3;
            // Wider veins allow pools deeper into the basin: a 2.1-wide vein reaches to e = -3.46.
            if (arc < reach && p.e > -2.2 - v[1] * 0.6)
                return hash(x, z, 84) < 0.22 ? BLUE_ICE : PACKED_ICE;
        }
        return AIR;
    }

    // ---- claw ---------------------------------------------------------

    private static boolean clawPanel(Probe p)
    {
        // The panel spans t from 0.50 to 0.63 on the positive side, within four blocks past the
        // claw face.
        return p.t >= 0.50 && p.t <= 0.63 && p.side > 0 && p.d < 12.2;
    }

    /** Ice face along the claw panel, with three slanted slots cut into it. */
    private void claw(int[] codes, int bottom, int top, int x, int z, Probe p)
    {
        // Only columns at or beyond the face are iced.
        if (!clawPanel(p) || p.d < CLAW_FACE) return;
        double floor = p.canyonFloor;
        int face = (int) Math.floor(floor + 12.0);
        // Ice fills from one below the canyon floor to twelve above it; the first 1.5 blocks from
        // the face are blue ice, and the rest packed.
        for (int y = bottom; y <= top && y <= face; y++)
            if (y >= floor - 1.0)
                codes[y - bottom] = p.d < CLAW_FACE + 1.5 ? BLUE_ICE : PACKED_ICE;
        // Slots are cut only in the first 1.6 blocks past the face.
        if (p.d > CLAW_FACE + 1.6) return;
        // Distance along the path from t = 0.565, taken as the panel's middle.
        double a = p.t * pathLength - 0.565 * pathLength; // distance from the panel's middle
        for (int k = 0; k < 3; k++)
        {
            // Each slot is offset 0.6 blocks along the path and 3.1 rows up from the previous one,
            // and runs 7 blocks.
            double along = a + 3.5 - k * 0.6;
            if (along < 0.0 || along > 7.0) continue;
            // Rows within 0.55 of the slot line are cleared; the line climbs 0.8 rows per block
            // along, giving the slant.
            for (int y = bottom; y <= top; y++)
                if (Math.abs(y - floor - (1.6 + 0.8 * along + k * 3.1)) < 0.55) codes[y - bottom] = AIR;
        }
    }

    // ---- spires -------------------------------------------------------

    private int spire(int x, int z)
    {
        int best = 0;
        for (double[] cluster : SPIRES)
        {
            double a = Math.toRadians(cluster[0]);
            // A cluster centre sits on the ray at its angle, offset from the rim by cluster[1]; a
            // negative offset puts it inside the basin.
            double r = basinRadius(a) + cluster[1];
            double cx = cos(a) * r, cz = sin(a) * r;
            double tx = -sin(a), tz = cos(a);
            // Each spire takes four values after the cluster's two: tangential offset, radial
            // offset, height and radius.
            for (int k = 2; k < cluster.length; k += 4)
            {
                double sx = cx + tx * cluster[k] + cos(a) * cluster[k + 1];
                double sz = cz + tz * cluster[k] + sin(a) * cluster[k + 1];
                // Slightly square-weighted distance: blobby, not round.
                double d = Math.max(Math.abs(x + 0.5 - sx), Math.abs(z + 0.5 - sz)) * 0.7
                    + Math.hypot(x + 0.5 - sx, z + 0.5 - sz) * 0.3;
                // Outside a spire's radius it adds nothing.
                if (d > cluster[k + 3]) continue;
                // Height tapers from the full value at the centre to 0 at the radius; d = 0 in the
                // first cluster's first spire gives 15.
                best = max(best, (int) Math.round(cluster[k + 2] * pow(1.0 - d / cluster[k + 3], 0.75)));
            }
        }
        // The tallest spire covering the column wins; 0 means none.
        return best;
    }

    private int spireCore(int x, int z)
    {
        // 55 percent of spire columns have blue ice cores, the rest packed ice.
        return hash(x, z, 95) < 0.55 ? BLUE_ICE : PACKED_ICE;
    }

    // ---- trail --------------------------------------------------------

    /** Trail codes settled against their neighbours, computed once. */
    private Map<Long, Integer> resolvedTraces()
    {
        // Double-checked locking: the volatile read skips the lock once the map has been
        // published.
        Map<Long, Integer> done = resolved;
        if (done != null) return done;
        synchronized (this)
        {
            // A second check under the lock, in case another thread built the map while this one
            // waited.
            if (resolved != null) return resolved;
            // Start from trail cells on plain basin or canyon floor outside the hollow.
            HashMap<Long, Integer> depth = new HashMap<>();
            HashMap<Long, Double> base = new HashMap<>();
            for (Map.Entry<Long, Integer> entry : traces.entrySet())
            {
                // The high 32 bits are x and the low 32 bits are z, undoing key().
                int x = (int) (entry.getKey() >> 32), z = (int) (long) entry.getKey();
                // Cells that are not on basin or canyon floor, or that lie in the hollow, are
                // dropped here.
                double level = untracedStand(x, z, true);
                if (!Double.isNaN(level))
                {
                    // Depth in layers together with the stand height of the bare column beneath.
                    depth.put(entry.getKey(), entry.getValue() - LAYER);
                    base.put(entry.getKey(), level);
                }
            }
            // Add a layer to a cell while one of its four neighbours stands
            // more than 0.6 above it; past eight layers the cell is dropped.
            boolean changed = true;
            // Each change adds a layer or drops a cell, and depths are capped at 8, so the loop
            // ends.
            while (changed)
            {
                changed = false;
                // Iterates over a copy of the keys because cells may be removed inside the loop.
                for (Long key : new ArrayList<>(depth.keySet()))
                {
                    int x = (int) (key >> 32), z = (int) key.longValue();
                    int n = depth.get(key);
                    // Height compared for a trail cell: base minus (9 - n) / 8, so n = 7 gives
                    // base - 0.25.
                    double here = base.get(key) - (9 - n) / 8.0;
                    for (int[] d : new int[][]{ { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } })
                    {
                        long other = key(x + d[0], z + d[1]);
                        // A neighbour that is not a trail cell counts with its bare stand height,
                        // hollow included; NaN means no comparison.
                        double there = depth.containsKey(other) ? base.get(other) - (9 - depth.get(other)) / 8.0
                            : untracedStand(x + d[0], z + d[1], false);
                        // A step of more than 0.6 up to any neighbour deepens this cell by one
                        // layer; the tiny epsilon keeps a step of exactly 0.6 from counting.
                        if (!Double.isNaN(there) && there - here > 0.600000001)
                        {
                            // A cell already at 8 layers has no trail left to show and is removed.
                            if (n >= 8) depth.remove(key);
                            else depth.put(key, n + 1);
                            changed = true;
                            break;
                        }
                    }
                }
            }
            HashMap<Long, Integer> out = new HashMap<>();
            depth.forEach((k, count) -> out.put(k, LAYER + count));
            // Publishing through the volatile field lets later readers skip the lock.
            return resolved = out;
        }
    }

    /** Standing height of a trail-free basin or canyon column, or NaN
     *  elsewhere (and in the hollow when refuseHollow is set). */
    private double untracedStand(int x, int z, boolean refuseHollow)
    {
        // Mirrors the floor and hollow logic of column and surface without any trail.
        Probe p = probe(x, z);
        if (p.zone != BASIN && p.zone != CANYON) return Double.NaN;
        double f = p.floor + 0.25;
        int top = (int) Math.floor(f);
        double hv = p.zone == BASIN ? hollow(x, z) : 0.0;
        if (hv > 0.0)
        {
            if (refuseHollow) return Double.NaN;
            int layers = (int) Math.round(8.0 - 8.8 * hv);
            // Hollow columns stand at top when no layers remain, at top + (layers - 1) / 8 when
            // partly filled, and at top + 1 when full.
            return layers <= 0 ? top : layers < 8 ? top + (layers - 1) / 8.0 : top + 1;
        }
        // A plain floor stands one block above top, or 1.5 with the half layer.
        return top + (f - top >= 0.5 ? 1.5 : 1.0);
    }

    // ---- niches -------------------------------------------------------

    double hollowRho(double x, double z)
    {
        // Offsets are taken from block centres.
        double dx = x + 0.5 - hollowX, dz = z + 0.5 - hollowZ;
        // Normalised along the 8.5-block semi-axis and across the 5.4-block one, so rho < 1 is
        // inside the ellipse.
        double u = (dx * hollowTx + dz * hollowTz) / 8.5;  // along the long axis
        double v = (dx * hollowTz - dz * hollowTx) / 5.4;
        return u * u + v * v;
    }

    double hollow(int x, int z)
    {
        double dx = x + 0.5 - hollowX, dz = z + 0.5 - hollowZ;
        double u = (dx * hollowTx + dz * hollowTz) / 8.5; // along the long axis
        double v = (dx * hollowTz - dz * hollowTx) / 5.4;
        double rho = u * u + v * v;
        // A small off-centre lobe keeps the hollow from being a clean ellipse.
        double haunch = 0.25 * exp(-(sq(u - 0.35) + sq(v)) * 9.0);
        // 0 outside the ellipse, capped at 1 inside; at the centre the lobe adds 0.25 * exp(-1.1)
        // = 0.083 to 0.95, so the value is capped at 1.0.
        return rho >= 1.0 ? 0.0 : min(1.0, (1.0 - rho) * 0.95 + haunch);
    }

    /** 1 where the alcove is cut into this rock column, else 0. */
    double alcove(Probe p)
    {
        // Only rock within 5.8 blocks of the rim can be alcove.
        if (p.zone != ROCK || p.e > 5.8) return 0.0;
        // Arc distance in blocks along the rim from ALCOVE_ANGLE; signed, so the absolute value is
        // compared.
        double arc = wrap(p.th - Math.toRadians(ALCOVE_ANGLE)) * p.r;
        // The half width swings between 3.8 and 5.4 with e, making the sides uneven.
        double half = 4.6 + 0.8 * sin(p.e * 1.3);
        return Math.abs(arc) < half ? 1.0 : 0.0;
    }

    private void buildTrail()
    {
        // Walk the spine back from sample 149 to its start...
        List<double[]> points = new ArrayList<>();
        // Odd indices from 149 down to 1 at a step of two.
        for (int i = 149; i >= 0; i -= 2) points.add(new double[]{ pathX[i], pathZ[i] });
        // ...then through these waypoints inside the basin.
        double[][] basin = {
            { -6.0, -19.0 }, { -14.0, -11.0 }, { -19.0, 1.0 },
            { -19.0, 10.0 }, { -16.0, 15.0 },
        };
        // The waypoints continue the trail from the spine into the basin.
        for (double[] b : basin) points.add(b);

        // The first footprint falls 3 blocks along the trail, then one every 6.6 blocks.
        double walked = 0.0, next = 3.0;
        int foot = 0;
        for (int i = 1; i < points.size(); i++)
        {
            double ax = points.get(i - 1)[0], az = points.get(i - 1)[1];
            double bx = points.get(i)[0], bz = points.get(i)[1];
            double len = Math.hypot(bx - ax, bz - az);
            // Unit direction of the segment; (-fz, fx) is its left normal, used for the wander and
            // the feet.
            double fx = (bx - ax) / len, fz = (bz - az) / len;
            // Half-block steps keep the 0.75-radius drag mark continuous.
            for (double u = 0.0; u < len; u += 0.5)
            {
                double px = ax + fx * u, pz = az + fz * u;
                // The drag line drifts up to 1.3 blocks sideways, with a period of about 27 blocks
                // of walking.
                double wave = 1.30 * sin((walked + u) * 0.23); // the track wanders a little
                stamp(px - fz * wave, pz + fx * wave, 0.75, LAYER + 7);
                if (walked + u >= next)
                {
                    // Feet fall 2.7 blocks to either side of the centreline, alternating left and
                    // right.
                    double side = foot++ % 2 == 0 ? 2.7 : -2.7; // alternating feet
                    print(px - fz * side, pz + fx * side, fx, fz);
                    next += 6.6;
                }
            }
            // walked carries over to the next segment so the wave and footprint spacing run on
            // without resetting.
            walked += len;
        }
    }

    /** A footprint: pad and three toes, then three claw tips. */
    private void print(double cx, double cz, double fx, double fz)
    {
        // A 13-by-13 window around the centre covers the pad, toes and claws, which reach about
        // 4.5 blocks out.
        for (int x = (int) cx - 6; x <= cx + 6; x++)
        {
            for (int z = (int) cz - 6; z <= cz + 6; z++)
            {
                double dx = x + 0.5 - cx, dz = z + 0.5 - cz;
                double v = dx * fx + dz * fz; // +v is travel ("up" the foot)
                // u runs across the foot and v along the direction of travel.
                double u = dx * fz - dz * fx;
                int code = AIR;
                // The pad is an ellipse 1.85 across and 1.5 along; its inner part (pad at most
                // 0.42) is pressed to 5 layers, its rim to 6.
                double pad = sq(u / 1.85) + sq(v / 1.5);
                if (pad <= 0.42) code = LAYER + 5;
                else if (pad <= 1.0) code = LAYER + 6;
                else for (double[] toe : new double[][]{ { -1.7, 2.3 }, { 0.0, 2.85 }, { 1.7, 2.3 } })
                    if (sq(u - toe[0]) + sq(v - toe[1]) <= 0.62) code = LAYER + 5;
                // Claw tips, radius about 0.45, sit ahead of the toes and only mark cells the pad
                // and toes left empty.
                if (code == AIR) for (double[] claw : new double[][]{ { -2.1, 3.45 }, { 0.0, 4.0 }, { 2.1, 3.45 } })
                    if (sq(u - claw[0]) + sq(v - claw[1]) <= 0.20) code = LAYER + 6;
                // min keeps the deepest mark where prints overlap the drag line or each other.
                if (code != AIR) traces.merge(key(x, z), code, Math::min);
            }
        }
    }

    private void stamp(double cx, double cz, double radius, int code)
    {
        // Fills the cells whose centres lie within the radius of (cx, cz).
        for (int x = (int) Math.floor(cx - radius); x <= cx + radius; x++)
            for (int z = (int) Math.floor(cz - radius); z <= cz + radius; z++)
                if (sq(x + 0.5 - cx) + sq(z + 0.5 - cz) <= radius * radius)
                    traces.merge(key(x, z), code, Math::min);
    }

    private void buildBones()
    {
        double a = Math.toRadians(ALCOVE_ANGLE); // the bones lie in the alcove
        double rb = basinRadius(a);
        double rx = cos(a), rz = sin(a);
        double tx = -sin(a), tz = cos(a);
        // Picks whichever world axis is closer to the radial direction; at -150 degrees |cos| =
        // 0.87 exceeds |sin| = 0.5, giving BONE_X.
        int radialAxis = Math.abs(rx) >= Math.abs(rz) ? BONE_X : BONE_Z;
        // Each entry is (blocks past the rim, height), tracing a rib that rises and curls back
        // toward the wall.
        double[][] arc = { { 4.2, 0.0 }, { 4.2, 1.0 }, { 4.0, 2.0 }, { 3.5, 3.0 },
            { 2.8, 3.8 }, { 2.0, 4.2 }, { 1.2, 4.1 }, { 0.6, 3.6 } };
        // Three ribs at tangential offsets -2.7, 0 and 2.5, using the first 8, 5 and 7 arc points.
        double[] offsets = { -2.7, 0.0, 2.5 };
        int[] lengths = { 8, 5, 7 };
        for (int k = 0; k < offsets.length; k++)
        {
            for (int i = 0; i < lengths[k]; i++)
            {
                double e = arc[i][0], y = arc[i][1];
                int x = (int) Math.floor(rx * (rb + e) + tx * offsets[k]);
                int z = (int) Math.floor(rz * (rb + e) + tz * offsets[k]);
                // Heights are truncated, so 3.8 gives row 3; the first three points (below 2.5)
                // stand upright, the rest lie along the radial axis.
                addBone(x, (int) y, z, y < 2.5 ? BONE_Y : radialAxis);
            }
        }
        // Loose fragments on the floor row 0, laid on the horizontal axis the ribs do not use.
        double[][] chunks = { { 1.8, -1.2 }, { 2.6, 1.4 }, { 0.9, 3.6 }, { 3.2, -3.6 } };
        for (double[] c : chunks)
            addBone((int) Math.floor(rx * (rb + c[0]) + tx * c[1]), 0,
                (int) Math.floor(rz * (rb + c[0]) + tz * c[1]), radialAxis == BONE_X ? BONE_Z : BONE_X);
    }

    private void addBone(int x, int y, int z, int axis)
    {
        int[] old = bones.get(key(x, z));
        // Appends a pair to a copy of the old array, so one column can hold bones at several
        // heights.
        int[] grown = old == null ? new int[2] : Arrays.copyOf(old, old.length + 2);
        grown[grown.length - 2] = y;
        grown[grown.length - 1] = axis;
        bones.put(key(x, z), grown);
    }

    // ---- fields -------------------------------------------------------

    private static double basinRadius(double a)
    {
        // Ellipse with semi-axes 31 in x and 29 in z, in polar form.
        double ellipse = 1.0 / sqrt(sq(cos(a) / 31.0) + sq(sin(a) / 29.0));
        // Ripples change the radius by at most 9.3 percent; at angle 0 the factor is about 1.072,
        // giving 33.2 blocks.
        return ellipse * (1.0 + 0.045 * sin(3.0 * a + 0.7) + 0.030 * sin(5.0 * a + 2.1)
            + 0.018 * sin(9.0 * a + 1.3));
    }

    /** Catmull-Rom over eight angular bins spanning (-pi, pi]. */
    private static double ring(double[] values, double a)
    {
        // Eight bins of 45 degrees, bin 0 starting at -pi; angle 0 gives f = 4 and t = 0, so the
        // result is values[4].
        double f = (wrap(a) + Math.PI) / (Math.PI / 4.0);
        int i = (int) Math.floor(f);
        double t = f - i;
        // floorMod wraps the neighbours, so the curve joins smoothly across -pi and pi.
        double before = values[Math.floorMod(i - 1, 8)];
        double start = values[Math.floorMod(i, 8)];
        double end = values[Math.floorMod(i + 1, 8)];
        double after = values[Math.floorMod(i + 2, 8)];
        // The cubic passes through each bin value at the bin's start.
        return 0.5 * (2.0 * start + (-before + end) * t
            + (2.0 * before - 5.0 * start + 4.0 * end - after) * t * t
            + (-before + 3.0 * start - 3.0 * end + after) * t * t * t);
    }

    private double bumps(double x, double z)
    {
        double h = 0;
        for (double[] peak : peaks)
        {
            double d = Math.hypot(x - peak[0], z - peak[1]) / peak[3];
            // Each peak is a cone with a (1 - d)^1.25 profile; overlapping peaks take the higher
            // value.
            if (d < 1.0) h = Math.max(h, peak[2] * pow(1.0 - d, 1.25));
        }
        return h;
    }

    private double angular(double a, double frequency, int salt)
    {
        // Samples noise on a circle of radius frequency, so the value changes smoothly with angle
        // and matches at -pi and pi.
        return noise(cos(a) * frequency + 40.0, sin(a) * frequency + 40.0, salt);
    }

    private double phase(int salt)
    {
        // A fixed offset per salt for the given seed, in [0, 2 pi).
        return hash(0, 0, salt * 7 + 3) * TAU;
    }

    double noise(double x, double z, int salt)
    {
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        double fx = x - ix, fz = z - iz;
        // Smoothstep on the fractions removes the corners bilinear interpolation would leave at
        // lattice lines.
        fx = fx * fx * (3.0 - 2.0 * fx);
        fz = fz * fz * (3.0 - 2.0 * fz);
        double a = hash(ix, iz, salt), b = hash(ix + 1, iz, salt);
        double c = hash(ix, iz + 1, salt), d = hash(ix + 1, iz + 1, salt);
        // Bilinear interpolation of the four corner hashes, so the result stays in [0, 1).
        return a + (b - a) * fx + (c - a) * fz + (a - b - c + d) * fx * fz;
    }

    double fbm(double x, double z, int salt)
    {
        // Three octaves with weights adding to 1.0, each on its own salt.
        return 0.55 * noise(x, z, salt) + 0.30 * noise(x * 2.1, z * 2.1, salt + 1)
            + 0.15 * noise(x * 4.3, z * 4.3, salt + 2);
    }

    /** Order-independent [0,1) hash of a column. */
    double hash(int x, int z, int salt)
    {
        return hash3(x, 0, z, salt);
    }

    double hash3(int x, int y, int z, int salt)
    {
        // Coordinates and salt are multiplied by different odd constants and XORed with the seed.
        long h = seed ^ ((long) x * -7046029254386353131L) ^ ((long) y * -3335678366873096957L)
            ^ ((long) z * -4417276706812531889L) ^ ((long) salt * 1609587929392839161L);
        // Shift-xor and multiply rounds spread every input bit across the whole word.
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        h ^= h >>> 31;
        // The top 53 bits times 2^-53 give a double in [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }

    private static long key(int x, int z)
    {
        // Masking z stops sign extension; key(-1, 2) is 0xFFFFFFFF00000002.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    static double ss(double a, double b, double x)
    {
        // Smoothstep: 0 at or below a, 1 at or above b, an S-curve in between; at the midpoint it
        // is 0.5.
        double t = clamp((x - a) / (b - a), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    static double clamp(double v, double lo, double hi)
    {
        return v < lo ? lo : v > hi ? hi : v;
    }

    static double wrap(double a)
    {
        // % keeps the sign, so the result is shifted into (-pi, pi]; 3 pi / 2 becomes -pi / 2.
        a %= TAU;
        return a > Math.PI ? a - TAU : a <= -Math.PI ? a + TAU : a;
    }

    private static double sq(double v)
    {
        return v * v;
    }

    private static final double TAU = Math.PI * 2.0;
    /**
     * 192 segments and 193 samples; the coarse canyon search steps by 4, which divides 192.
     */
    private static final int PATH_SAMPLES = 192;
    /**
     * Wall heights for the eight 45-degree bins read by ring, starting at -180 degrees; index 4
     * points along +x.
     */
    private static final double[] WALL = { 40, 24, 30, 46, 38, 50, 58, 48 };
    /**
     * Crest widths per bin, in blocks past the basin rim.
     */
    private static final double[] CREST = { 13, 16, 26, 22, 13, 15, 16, 15 };
    /**
     * Outer slope widths per bin, scaled in probe by 0.8 to 1.18.
     */
    private static final double[] OUTER = { 54, 40, 30, 32, 56, 58, 50, 58 };
    // [angle, distance past the crest, height, radius]
    private static final double[][] PEAKS = {
        { 95, 7, 28, 16 }, { 58, 4, 16, 10 }, { 136, 5, 18, 12 }, { -60, 3, 16, 11 },
        { 172, 4, 12, 9 }, { 18, 2, 10, 8 },
        { 45, 28, 13, 10 }, { 141, 30, 11, 10 }, { -14, 20, 8, 8 },
        { 2, 34, 12, 11 }, { -178, 32, 11, 10 },
    };
    // [angle, half width, peak fraction]
    private static final double[][] SPURS = {
        { 45, 9, 0.85 }, { 141, 8, 0.80 }, { -14, 7, 0.70 }, { -162, 7, 0.60 },
        { 98, 10, 0.75 }, { 4, 11, 0.90 }, { 178, 10, 0.85 },
    };
    // [angle, half width, fade width, pass height]
    private static final double[][] SADDLES = { { 22, 5, 9, 6 }, { 158, 5, 9, 6 } };
    // [angle, half width (arc blocks), top fraction measured from the floor]
    private static final double[][] VEINS = {
        { -62, 1.2, 0.85 }, { -22, 1.0, 0.70 }, { 4, 1.5, 0.90 }, { 48, 1.1, 0.60 },
        { 76, 2.1, 0.95 }, { 103, 1.0, 0.75 }, { 146, 1.4, 0.85 },
        { -176, 1.1, 0.65 }, { -128, 1.0, 0.80 },
    };
    // [angle, half width]
    private static final double[][] FALLS = {
        { 70, 1.6 }, { 112, 1.3 }, { -28, 1.2 }, { -160, 1.4 }, { 40, 1.1 },
    };
    // [angle, radial offset, then per spire: tangential offset, radial offset, height, radius]
    private static final double[][] SPIRES = {
        { 106, -1.8, 0, 0, 15, 3.1, 2.6, -1.2, 9, 2.2, -2.4, 0.8, 11, 2.5, 1.0, 2.4, 6, 2.0 },
        { 36, -1.6, 0, 0, 12, 2.9, -3.0, 0, 7, 2.0, 2.6, 1.4, 8, 2.1 },
        { -34, -1.4, 0, 0, 9, 2.5, 2.1, -1.0, 5, 1.8 },
    };
    /**
     * Degrees; the constructor converts it once to place the hollow.
     */
    static final double HOLLOW_ANGLE = 126;
    /**
     * Degrees; both alcove and buildBones use it, so the bones land in the alcove.
     */
    static final double ALCOVE_ANGLE = -150;
}
