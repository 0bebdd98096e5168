/*
 * Turns per-tick grip anchor tables for four grab actions into world-space offsets for placing a
 * grabbed target. Each action owns a table of model-unit points indexed by tick: modelPoint maps
 * an elapsed tick onto that table (clamped, or wrapped for the hold) and reads a sample.
 * worldOffset rotates that sample by the body yaw and scales it to blocks, and the transition and
 * lease methods blend two such offsets over the first ENTRY_BLEND_TICKS ticks. The feet-offset
 * methods lower a grip offset by half the target height, and shouldHold reports whether the target
 * stays pinned. The only shared state is the static sample tables built once at class load, so
 * calls need no particular order.
 */
package com.quarevik.combat;

import java.util.Objects;

/** Dense-sampled grip anchor math for the grab animations. */
public final class GrabAnchorMath {
    /**
     * Tolerance that lets lerp accept an alpha a rounding error beyond 1 before rejecting it.
     */
    private static final double EPSILON = 1.0e-12;

    public static final String GEO_ASSET_SHA256 =
            "0a598404f89028c6b85a1662dcc58e7b36754b76334601d5d525cc038db4f588";
    public static final String ANIMATION_ASSET_SHA256 =
            "7e8f7ac5aad7e7c18d8fdbc348b8dd0916a4d6774e31c0749380e7c0e79ca09f";
    /**
     * Last valid tick of each action's table; normalizedTick clamps or wraps elapsed ticks into 0
     * through these values.
     */
    private static final int HOLD_LENGTH = 48;
    private static final int SLAM_LENGTH = 80;
    private static final int THROW_LENGTH = 45;
    private static final int ATTEMPT_LENGTH = 36;
    /**
     * Number of ticks over which one anchor blends into another; a transition tick of 0 gives the
     * outgoing anchor and 4 or more gives the incoming one.
     */
    private static final int ENTRY_BLEND_TICKS = 4;

    /**
     * Hold loop: its first and last samples are identical, so wrapping from tick 48 back to a low
     * tick in normalizedTick continues without a jump.
     */
    private static final Samples HOLD_SAMPLES = denseSamples(new ModelPoint[] {
        point(20.816787351, 129.501196314, -196.790054202),
        point(20.825134950, 129.500684395, -196.783954676),
        point(20.833481875, 129.500172424, -196.777854488),
        point(20.841828128, 129.499660402, -196.771753638),
        point(20.850173708, 129.499148328, -196.765652128),
        point(20.858518614, 129.498636203, -196.759549956),
        point(20.866862848, 129.498124026, -196.753447122),
        point(20.875206408, 129.497611798, -196.747343628),
        point(20.883549295, 129.497099518, -196.741239472),
        point(20.891891508, 129.496587187, -196.735134656),
        point(20.908094136, 129.501625745, -196.723282669),
        point(20.989784711, 129.513824273, -196.663435232),
        point(21.178726033, 129.523945949, -196.524567070),
        point(21.382715100, 129.544977130, -196.373976191),
        point(21.586296159, 129.531577983, -196.222989678),
        point(21.789468240, 129.500896309, -196.071608578),
        point(21.992230372, 129.470183207, -195.919833943),
        point(22.194581591, 129.439438576, -195.767666827),
        point(22.396520933, 129.408662314, -195.615108287),
        point(22.585502958, 129.368821286, -195.471706131),
        point(22.731413849, 129.361172119, -195.360550939),
        point(22.834377819, 129.354254410, -195.281895545),
        point(22.937232848, 129.347328311, -195.203138261),
        point(22.998519182, 129.310450621, -195.156128820),
        point(22.929875168, 129.378857970, -195.208786773),
        point(22.802966341, 129.405321159, -195.305916226),
        point(22.590564726, 129.488890237, -195.467855785),
        point(22.325919756, 129.594706152, -195.668529228),
        point(22.049972181, 129.692896004, -195.876484063),
        point(21.773258493, 129.791027065, -196.083708194),
        point(21.502306669, 129.893733677, -196.285362982),
        point(21.262841331, 129.982654857, -196.462557528),
        point(21.077086666, 130.037036584, -196.599345230),
        point(20.922685978, 130.113857724, -196.712600247),
        point(20.844296946, 130.113713594, -196.769946755),
        point(20.837857075, 130.098858089, -196.774658361),
        point(20.836236479, 130.087425542, -196.775842806),
        point(20.834615858, 130.059547289, -196.777027226),
        point(20.832995211, 129.998876103, -196.778211621),
        point(20.831374540, 129.938204914, -196.779395992),
        point(20.829753842, 129.877533724, -196.780580337),
        point(20.828133120, 129.816862532, -196.781764657),
        point(20.826512372, 129.756191338, -196.782948953),
        point(20.824891598, 129.695520141, -196.784133223),
        point(20.823270799, 129.634848943, -196.785317469),
        point(20.821649975, 129.585100584, -196.786501690),
        point(20.820029126, 129.557132496, -196.787685885),
        point(20.818408251, 129.529164406, -196.788870056),
        point(20.816787351, 129.501196314, -196.790054202),
    });

    /**
     * Slam path, which also starts and ends on the same point, the same point the throw starts on
     * and the attempt ends on.
     */
    private static final Samples SLAM_SAMPLES = denseSamples(new ModelPoint[] {
        point(20.823770751, 138.276753763, -194.628843921),
        point(15.067870769, 136.766858452, -194.576756539),
        point(2.631158756, 132.333589400, -193.508820985),
        point(-10.532731453, 129.638034197, -190.623582487),
        point(-18.539942293, 132.960250574, -186.697248255),
        point(-22.271668838, 139.891392704, -182.599168875),
        point(-25.137410219, 147.414327232, -178.244690198),
        point(-29.847617109, 157.812402443, -171.690774354),
        point(-37.784275990, 173.889134227, -160.112590832),
        point(-47.947729906, 194.162580626, -142.042298777),
        point(-58.370185727, 215.508768651, -117.102896321),
        point(-67.093305129, 234.972312184, -85.809623854),
        point(-72.400022399, 250.079523289, -50.047414399),
        point(-73.368154045, 259.354932977, -12.763018086),
        point(-70.151387729, 262.612130021, 22.799826807),
        point(-63.932617789, 260.942886658, 53.440094280),
        point(-56.622424876, 256.298628523, 77.056180581),
        point(-50.343074054, 250.972575568, 92.635593872),
        point(-46.536200445, 246.969755808, 100.944617533),
        point(-45.262101482, 245.308827415, 104.177562836),
        point(-45.408270266, 245.104729218, 103.994812722),
        point(-47.927574968, 245.757183288, 97.303338699),
        point(-58.958216426, 249.247032958, 54.288175147),
        point(-21.901493948, 176.846294129, -169.930551639),
        point(35.034415990, 35.722758699, -248.443016245),
        point(42.078446800, 14.601822055, -245.962623265),
        point(39.633936474, 14.633172288, -245.002862183),
        point(21.574981598, 26.631487443, -239.813855084),
        point(4.733880156, 97.277749047, -231.101618846),
        point(1.141512479, 157.601832178, -202.633483582),
        point(0.744420011, 181.599078171, -179.583189688),
        point(1.646281801, 189.697695671, -168.212850973),
        point(3.777715949, 193.353937753, -162.965940631),
        point(7.430380443, 199.823030888, -156.814409531),
        point(10.163427116, 213.622681242, -143.807549966),
        point(9.336834494, 233.774981965, -121.907897093),
        point(3.505372269, 254.945405898, -91.904533222),
        point(-8.163395514, 271.743228416, -56.517008136),
        point(-24.858501486, 280.533243825, -20.234337326),
        point(-44.141993225, 280.629004246, 12.076595878),
        point(-60.209125072, 276.482767975, 33.158992489),
        point(-68.261557979, 275.148441047, 39.885118158),
        point(-73.636456262, 273.879317849, 43.257013591),
        point(-75.892411865, 273.330448906, 44.022646118),
        point(-71.192310038, 272.757995335, 40.634226707),
        point(-69.143792632, 267.208380936, 18.609916109),
        point(-98.033721844, 202.665117745, -109.956295766),
        point(-128.066877594, 88.529711542, -189.518996028),
        point(-131.527752911, 72.587413766, -189.529280711),
        point(-118.590812660, 72.490358582, -198.026139488),
        point(-67.292067016, 59.668507264, -220.939989351),
        point(-36.493122133, 107.392385883, -219.567185948),
        point(-25.199818280, 170.326683558, -190.359009601),
        point(-18.446733514, 198.849134870, -164.524541878),
        point(-15.915763333, 209.643478630, -150.421974763),
        point(-14.465436838, 212.489094814, -145.353408810),
        point(-11.912897596, 211.900861370, -145.363621079),
        point(-7.788669029, 209.659410621, -147.739507477),
        point(-2.067875485, 205.700661240, -151.518365279),
        point(5.006452769, 199.899321357, -156.202240162),
        point(12.824871682, 192.676568651, -161.064745104),
        point(20.685140698, 184.624279159, -165.493120059),
        point(27.735135673, 176.481799684, -169.183739530),
        point(33.274808121, 169.047609285, -172.012238854),
        point(36.695498294, 163.188564262, -174.037146440),
        point(37.941797883, 159.520728886, -175.291373015),
        point(38.041970521, 157.634188870, -175.992396478),
        point(37.499496050, 156.758338315, -176.651103595),
        point(36.499377128, 155.941879925, -177.685765983),
        point(35.186005378, 154.759009997, -179.110566015),
        point(33.614210895, 153.225768995, -180.840872658),
        point(31.916550520, 151.500586400, -182.715655422),
        point(30.126521795, 149.591843423, -184.684869340),
        point(28.296244918, 147.626360849, -186.638815392),
        point(26.524123946, 145.664268201, -188.500334966),
        point(24.869365682, 143.737740232, -190.237976466),
        point(23.593997468, 142.042629231, -191.662058725),
        point(22.515870464, 140.539016359, -192.858493372),
        point(21.701749379, 139.380469430, -193.758099011),
        point(21.131191641, 138.625290032, -194.350235096),
        point(20.823770751, 138.276753763, -194.628843921),
    });

    /**
     * Throw path: it starts at the slam's rest point and ends at the point where the attempt table
     * begins.
     */
    private static final Samples THROW_SAMPLES = denseSamples(new ModelPoint[] {
        point(20.823770751, 138.276753763, -194.628843921),
        point(7.740841652, 142.841499667, -193.465186234),
        point(-18.338303142, 150.608662570, -187.026571735),
        point(-42.105324605, 158.740732886, -176.857603910),
        point(-55.161657314, 166.320083801, -168.944387216),
        point(-64.059903083, 170.768377052, -161.525882891),
        point(-75.369674162, 175.056261829, -150.588781334),
        point(-91.791801585, 183.327623121, -131.050198618),
        point(-108.798572551, 194.094741290, -101.945605391),
        point(-120.581867996, 205.538790846, -65.432669392),
        point(-124.567209063, 216.024545976, -27.136656927),
        point(-120.778659298, 222.769204573, 6.795418974),
        point(-112.459772308, 226.771168221, 31.641171991),
        point(-104.408071067, 228.961915863, 46.124396885),
        point(-101.202966993, 229.412812343, 51.533801682),
        point(-100.796521194, 227.175363555, 51.489770127),
        point(-104.000504201, 225.681052836, 35.705836395),
        point(-108.463084368, 231.632695583, -13.784098610),
        point(-54.685198957, 236.819985522, -137.967497471),
        point(26.401858247, 201.551571760, -191.522809284),
        point(78.829172061, 174.243214276, -177.787479893),
        point(71.641033232, 193.732301757, -123.272927026),
        point(53.534019777, 207.429981998, -110.433581222),
        point(38.667635776, 216.103239530, -107.172136931),
        point(18.987316077, 224.100402352, -103.718626369),
        point(-2.682719772, 230.158439591, -98.737736092),
        point(-21.147613526, 231.492583889, -95.193486273),
        point(-35.128756134, 229.415287938, -96.256852092),
        point(-42.765190181, 224.785462788, -101.489134992),
        point(-42.301184423, 219.194306985, -110.663785396),
        point(-37.599829336, 213.330896418, -119.298375762),
        point(-32.966404254, 206.387061071, -130.527228303),
        point(-27.976337952, 195.642379597, -146.658622354),
        point(-23.123939833, 181.075573207, -164.653944774),
        point(-18.921927884, 163.757850557, -181.753555320),
        point(-16.169155621, 145.919143002, -195.756857534),
        point(-15.698701386, 130.551251195, -205.648136520),
        point(-17.577866754, 120.392772790, -211.392915401),
        point(-19.123459104, 115.840099129, -214.088616984),
        point(-19.815799404, 112.531966594, -215.724530428),
        point(-20.491948552, 107.537184797, -217.666343043),
        point(-22.139678439, 98.903183463, -220.290733946),
        point(-24.331722534, 88.981854937, -222.576000688),
        point(-26.593366552, 79.643919887, -224.100775261),
        point(-28.301498896, 72.864965855, -224.866793036),
        point(-51.388474072, 61.921545761, -225.790172482),
    });

    /**
     * Attempt path, ending at the shared rest point; worldOffsetForLease blends from this table's
     * final tick into the start of the hold.
     */
    private static final Samples ATTEMPT_SAMPLES = denseSamples(new ModelPoint[] {
        point(-51.388474072, 61.921545761, -225.790172482),
        point(-64.083676689, 67.375772696, -220.043484835),
        point(-88.598346649, 74.854648857, -205.438984602),
        point(-109.479789104, 85.531895552, -186.208257162),
        point(-117.938586875, 97.224989812, -171.623242798),
        point(-118.673299737, 102.285739935, -163.953862905),
        point(-122.279596123, 103.104694311, -156.664259756),
        point(-131.519889286, 105.585569226, -145.130917455),
        point(-142.377460569, 109.363037585, -130.852568111),
        point(-153.358334569, 114.853041729, -112.372327347),
        point(-162.086158263, 120.981583452, -92.947246113),
        point(-167.589818080, 127.231315166, -75.519642434),
        point(-170.118503539, 133.160991650, -62.933004006),
        point(-170.845950700, 137.736317839, -56.126489513),
        point(-170.975125874, 139.556153733, -53.756446950),
        point(-170.788064328, 139.286620159, -54.510731398),
        point(-167.069373331, 138.729480379, -71.634433963),
        point(-143.507255912, 143.218451066, -133.827953845),
        point(-66.925184488, 131.866928168, -224.677841165),
        point(21.694983041, 89.267376286, -233.824599206),
        point(65.615378194, 51.287413270, -210.273167375),
        point(48.745414479, 32.196198720, -234.116842908),
        point(44.543505554, 32.341893599, -236.576026142),
        point(44.250768004, 40.346871398, -234.181960106),
        point(41.797165843, 74.933113095, -229.383713894),
        point(39.557145815, 111.300417990, -219.089773174),
        point(35.327306531, 152.535885520, -198.553535495),
        point(31.731411722, 179.282207887, -178.839918527),
        point(29.688302520, 187.917193948, -169.272311980),
        point(26.839137426, 186.289952408, -169.741292103),
        point(22.535133138, 180.516930123, -175.178864418),
        point(17.394472220, 172.576033508, -182.072550217),
        point(12.434925781, 163.177762574, -188.987475103),
        point(7.962099177, 153.689672957, -194.974505908),
        point(3.904409585, 145.065041509, -199.657766653),
        point(0.699046783, 138.491852194, -202.714433063),
        point(20.823770751, 138.276753763, -194.628843921),
    });

    private GrabAnchorMath() {
    }

    /**
     * Each constant selects one sample table in samplesFor, one tick range in normalizedTick and
     * one pinning rule in shouldHold.
     */
    public enum Action {
        GRAB_ATTEMPT,
        GRAB_HOLD,
        GRAB_SLAM,
        GRAB_THROW,
    }

    /** Raw model-unit coordinate of the grip anchor. */
    public record ModelPoint(double x, double y, double z) {
        /**
         * Rejects NaN and infinite coordinates at construction, so every stored point can be
         * rotated and scaled without producing non-finite offsets.
         */
        public ModelPoint {
            requireFinite(x, "x");
            requireFinite(y, "y");
            requireFinite(z, "z");
        }
    }

    /** World-space grip translation in blocks, already rotated by the body yaw. */
    public record Offset(double x, double y, double z) {
        /**
         * Same finiteness rule as ModelPoint, so a non-finite result from rotation, scaling or
         * blending throws here instead of reaching the caller.
         */
        public Offset {
            requireFinite(x, "x");
            requireFinite(y, "y");
            requireFinite(z, "z");
        }

        /**
         * Horizontal distance only: y is ignored, so a grip straight overhead has length 0.
         */
        public double lengthHorizontal() {
            return Math.hypot(x, z);
        }
    }

    /** Linearly interpolates one authored anchor timeline sample. */
    public static ModelPoint modelPoint(Action action, int elapsedTick) {
        Objects.requireNonNull(action, "action");
        Samples samples = samplesFor(action);
        // Out-of-range ticks never fail; they are clamped or wrapped per action before the table
        // lookup.
        int tick = normalizedTick(action, elapsedTick);
        return samples.interpolate(tick);
    }

    public static int sampleCount(Action action) {
        Objects.requireNonNull(action, "action");
        // Counts table entries, not ticks; with dense ticks 0 through N there are N + 1 samples.
        return samplesFor(action).size();
    }

    /**
     * Converts model units (16 per block at scale 1) into world blocks and
     * rotates them by the body yaw, offset by 180 degrees.
     */
    public static Offset worldOffset(Action action, int elapsedTick, double bodyYawRadians, double renderScale) {
        // Validated before modelPoint, so a bad yaw or scale is reported even when the action is
        // null.
        requireFinite(bodyYawRadians, "bodyYawRadians");
        requirePositive(renderScale, "renderScale");
        ModelPoint point = modelPoint(action, elapsedTick);

        // The model faces the opposite way from the body, hence the 180-degree offset; at yaw 0
        // the angle is PI, cos is -1 and sin is about 0, so x and z are both negated.
        double angle = Math.PI - bodyYawRadians;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Standard 2D rotation in the x-z plane; y is untouched because only yaw is applied.
        double rotatedX = cos * point.x() + sin * point.z();
        double rotatedZ = -sin * point.x() + cos * point.z();

        // Worked example, hold tick 0 at scale 1 and yaw 0: model (20.8168, 129.5012, -196.7901)
        // divided by 16 and negated horizontally gives about (-1.301, 8.094, 12.299) blocks.
        double unitsToBlocks = renderScale / 16.0;
        return new Offset(
                rotatedX * unitsToBlocks,
                point.y() * unitsToBlocks,
                rotatedZ * unitsToBlocks);
    }

    /** Blends from the attempt's final anchor into the hold during the hold's first ticks. */
    public static Offset worldOffsetForLease(
            Action action,
            int elapsedTick,
            double bodyYawRadians,
            double renderScale) {
        // Computed first for every action, which also validates the action, yaw and scale even
        // when the blend path is taken.
        Offset incoming = worldOffset(action, elapsedTick, bodyYawRadians, renderScale);
        // Only hold ticks 0 through 3 are blended; negative ticks and every other action use the
        // plain offset.
        if (action != Action.GRAB_HOLD || elapsedTick < 0 || elapsedTick >= ENTRY_BLEND_TICKS) {
            return incoming;
        }
        // The hold's own tick doubles as the transition tick, so hold tick 0 returns the attempt's
        // final anchor unchanged, tick 2 sits halfway, and from tick 4 on the hold anchor applies
        // alone.
        return worldOffsetForTransition(
                Action.GRAB_ATTEMPT, ATTEMPT_LENGTH,
                Action.GRAB_HOLD, elapsedTick, elapsedTick,
                bodyYawRadians, renderScale);
    }

    /** Blends the outgoing action's anchor into the incoming action's anchor. */
    public static Offset worldOffsetForTransition(
            Action outgoing,
            int outgoingTick,
            Action incoming,
            int incomingTick,
            int transitionTick,
            double bodyYawRadians,
            double renderScale) {
        // Both actions are checked up front, even when only one of them ends up sampled.
        Objects.requireNonNull(outgoing, "outgoing");
        Objects.requireNonNull(incoming, "incoming");
        // Ticks at or before the start need no blend and never sample the incoming action.
        if (transitionTick <= 0) {
            return worldOffset(outgoing, outgoingTick, bodyYawRadians, renderScale);
        }
        // Once the blend window is over the outgoing anchor no longer matters.
        if (transitionTick >= ENTRY_BLEND_TICKS) {
            return worldOffset(incoming, incomingTick, bodyYawRadians, renderScale);
        }
        Offset from = worldOffset(outgoing, outgoingTick, bodyYawRadians, renderScale);
        Offset to = worldOffset(incoming, incomingTick, bodyYawRadians, renderScale);
        // Alpha is transitionTick / 4; for example tick 1 gives 0.25, so the result lies a quarter
        // of the way from the outgoing to the incoming offset.
        return interpolate(from, to, transitionTick / (double) ENTRY_BLEND_TICKS);
    }

    /**
     * Converts the grip translation into a target feet offset by subtracting
     * half the target height. Pitch and roll are not applied.
     */
    public static Offset targetFeetOffset(
            Action action,
            int elapsedTick,
            double bodyYawRadians,
            double renderScale,
            double targetHeight) {
        // A target height of 0 is allowed and leaves the grip offset unchanged.
        requireFinite(targetHeight, "targetHeight");
        if (targetHeight < 0.0) {
            throw new IllegalArgumentException("targetHeight must be non-negative");
        }
        Offset grip = worldOffset(action, elapsedTick, bodyYawRadians, renderScale);
        // Drops the grip to the target's feet assuming the grip sits at mid-height; for a height
        // of 1.8 blocks, y falls by 0.9 while x and z stay the same.
        return new Offset(grip.x(), grip.y() - targetHeight * 0.5, grip.z());
    }

    /**
     * Same feet conversion as targetFeetOffset, but applied to the blended anchor so a target
     * entering the hold does not jump during the first four ticks.
     */
    public static Offset targetFeetOffsetForLease(
            Action action,
            int elapsedTick,
            double bodyYawRadians,
            double renderScale,
            double targetHeight) {
        // Checked before any sampling, so an invalid height throws even if the other arguments are
        // fine.
        requireFinite(targetHeight, "targetHeight");
        if (targetHeight < 0.0) {
            throw new IllegalArgumentException("targetHeight must be non-negative");
        }
        Offset grip = worldOffsetForLease(action, elapsedTick, bodyYawRadians, renderScale);
        return new Offset(grip.x(), grip.y() - targetHeight * 0.5, grip.z());
    }

    /**
     * Whether the grabbed target stays pinned to the grip at the given tick.
     * Hold always pins; slam and throw pin only during their early ticks.
     */
    public static boolean shouldHold(Action action, int elapsedTick) {
        Objects.requireNonNull(action, "action");
        return switch (action) {
            case GRAB_ATTEMPT -> false;
            case GRAB_HOLD -> true;
            // Pins on ticks 0 through 79; negative ticks and tick 80 or later release the target.
            case GRAB_SLAM -> elapsedTick >= 0 && elapsedTick < 80;
            // Pins on ticks 0 through 20 only, so the target is let go well before the throw table
            // ends at tick 45.
            case GRAB_THROW -> elapsedTick >= 0 && elapsedTick < 21;
        };
    }

    private static Samples samplesFor(Action action) {
        return switch (action) {
            case GRAB_ATTEMPT -> ATTEMPT_SAMPLES;
            case GRAB_HOLD -> HOLD_SAMPLES;
            case GRAB_SLAM -> SLAM_SAMPLES;
            case GRAB_THROW -> THROW_SAMPLES;
        };
    }

    private static int normalizedTick(Action action, int elapsedTick) {
        return switch (action) {
            // Ticks past the end of a one-shot action freeze on its last sample and negative ticks
            // stay on its first.
            case GRAB_ATTEMPT -> clamp(elapsedTick, 0, ATTEMPT_LENGTH);
            // Ticks 0 through 48 are used as they are, so tick 48 reads the last sample; larger or
            // negative ticks wrap with floorMod, for example 49 becomes 1 and -1 becomes 47.
            case GRAB_HOLD -> elapsedTick >= 0 && elapsedTick <= HOLD_LENGTH
                    ? elapsedTick
                    : Math.floorMod(elapsedTick, HOLD_LENGTH);
            case GRAB_SLAM -> clamp(elapsedTick, 0, SLAM_LENGTH);
            case GRAB_THROW -> clamp(elapsedTick, 0, THROW_LENGTH);
        };
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static ModelPoint point(double x, double y, double z) {
        return new ModelPoint(x, y, z);
    }

    private static void requireFinite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }

    private static void requirePositive(double value, String name) {
        requireFinite(value, name);
        if (value <= 0.0) {
            throw new IllegalArgumentException(name + " must be positive");
        }
    }

    private static Offset interpolate(Offset from, Offset to, double alpha) {
        return new Offset(
                from.x() + (to.x() - from.x()) * alpha,
                from.y() + (to.y() - from.y()) * alpha,
                from.z() + (to.z() - from.z()) * alpha);
    }

    /**
     * Builds the tick array 0, 1, 2, ... alongside the points, so each point's index is also its
     * tick and the contiguity check in Samples always passes.
     */
    private static Samples denseSamples(ModelPoint[] points) {
        Objects.requireNonNull(points, "points");
        int[] ticks = new int[points.length];
        for (int tick = 0; tick < ticks.length; tick++) {
            ticks[tick] = tick;
        }
        return new Samples(ticks, points);
    }

    private record Samples(int[] ticks, ModelPoint[] points) {
        private Samples {
            // At least two samples are needed so interpolate always has a first and last tick that
            // differ.
            if (ticks.length < 2 || ticks.length != points.length) {
                throw new IllegalArgumentException("sample arrays must have the same length >= 2");
            }
            // Ticks must rise by exactly 1, which keeps every segment width at 1 and the alpha
            // division from ever dividing by zero.
            for (int i = 1; i < ticks.length; i++) {
                if (ticks[i] != ticks[i - 1] + 1) {
                    throw new IllegalArgumentException("sample ticks must be contiguous");
                }
            }
        }

        private int size() {
            return points.length;
        }

        /**
         * Returns the first or last point for ticks outside the table, otherwise the point at the
         * end of the first segment whose upper tick reaches the requested one.
         */
        private ModelPoint interpolate(int tick) {
            // Covers tick 0 and any value below it, so the loop below only sees ticks strictly
            // greater than the first.
            if (tick <= ticks[0]) {
                return points[0];
            }
            int last = ticks.length - 1;
            if (tick >= ticks[last]) {
                return points[last];
            }
            // Because ticks are contiguous integers and the input is an int, the first matching
            // segment is the one whose upper tick equals the input, so alpha is 1 and the result
            // equals points[i]; for tick 5, i is 5 and the lerp returns sample 5.
            for (int i = 1; i < ticks.length; i++) {
                if (tick <= ticks[i]) {
                    int lowerTick = ticks[i - 1];
                    int upperTick = ticks[i];
                    double alpha = (tick - lowerTick) / (double) (upperTick - lowerTick);
                    ModelPoint lower = points[i - 1];
                    ModelPoint upper = points[i];
                    return new ModelPoint(
                            lerp(lower.x(), upper.x(), alpha),
                            lerp(lower.y(), upper.y(), alpha),
                            lerp(lower.z(), upper.z(), alpha));
                }
            }
            // Reachable only if the ticks were not ascending; the bounds checks above otherwise
            // guarantee a match in the loop.
            throw new AssertionError("sample interpolation fell through");
        }

        private static double lerp(double lower, double upper, double alpha) {
            double result = lower + (upper - lower) * alpha;
            // Non-finite results or alphas outside about -1 to 1 are reported as an illegal state
            // rather than passed on to the ModelPoint and Offset constructors.
            if (!Double.isFinite(result) || Math.abs(alpha) > 1.0 + EPSILON) {
                throw new IllegalStateException("invalid anchor interpolation");
            }
            return result;
        }
    }
}
