/*
 * Holds fixed box geometry for a woven tray and for each of the seven Food kinds. No state changes
 * at run time: every shape is a hand-laid constant list built once when the class initializes. A
 * caller turns an item path into a Food with food(), then fetches that food's boxes with parts();
 * TRAY is a separate list that does not depend on the food. Each box is a Part with a corner
 * position, a size, a yaw and a Material, and each Material pairs a texture path with an RGB tint.
 */
package com.quarevik.client;

import java.util.List;

/**
 * Has only static members and a private constructor, so it works as a namespace and is never
 * instantiated; every exposed list comes from List.of and is unmodifiable, so all callers can
 * share the same instances.
 */
public final class DunereaverPlatterGeometry {
    /**
     * Chooses which list parts() returns; food() is the shown way to get one from an item path. A
     * new constant needs a matching arm in parts(), because a switch expression over an enum must
     * cover every constant or it does not compile.
     */
    public enum Food {
        BEEF,
        PORK,
        MUTTON,
        CHICKEN,
        RABBIT,
        FISH,
        SALMON
    }

    /**
     * Describes the look of a box as a texture path plus a tint. Several constants reuse one
     * texture and differ only by tint, so a new shade of an existing surface needs only a new
     * constant.
     */
    public enum Material {
        /**
         * STRAW and STRAW_DARK share the bamboo mosaic texture, and only the tint 0xCABB96
         * separates them; that difference is what makes the tray's alternating warp, rim and braid
         * pieces distinguishable.
         */
        STRAW("block/bamboo_mosaic", 0xFFFFFF),
        STRAW_DARK("block/bamboo_mosaic", 0xCABB96),
        /**
         * RED and DARK also share one texture. The bottom box of beef, pork and mutton uses DARK,
         * and the boxes stacked above it use RED or PINK.
         */
        RED("block/red_terracotta", 0xFFD6CE),
        DARK("block/red_terracotta", 0xB58D88),
        PINK("block/pink_terracotta", 0xFFEEE8),
        PALE("block/white_terracotta", 0xFFFFFF),
        /**
         * FAT uses the top face texture of the bone block with a warm tint, and BONE uses the side
         * texture untinted; MUTTON's bone_knuckle is given FAT, not BONE.
         */
        FAT("block/bone_block_top", 0xFFF0D5),
        BONE("block/bone_block_side", 0xFFFFFF),
        BROWN("block/brown_terracotta", 0xFFFFFF),
        SKIN("block/light_gray_terracotta", 0xFFFFFF),
        SILVER("block/clay", 0xE7EEF3),
        SALMON("block/orange_terracotta", 0xFFD8C7);

        /**
         * Stored exactly as written with a block/ prefix; nothing in this class checks that the
         * path exists.
         */
        public final String texture;
        /**
         * Packed as 0xRRGGBB with no alpha byte, so every value here lies between 0 and 0xFFFFFF;
         * five constants use 0xFFFFFF.
         */
        public final int tint;

        Material(final String texture, final int tint) {
            this.texture = texture;
            this.tint = tint;
        }
    }

    /**
     * One box. Going by the tray's mirrored pairs, x, y and z act as the low corner, and width,
     * height and depth extend from it. For example, oval_floor starts at x -9 with width 18 and so
     * spans -9 to 9, and rim_end_-1, from -11.0 with width 1.1, mirrors rim_end_1, which covers
     * 9.9 to 11.0. yaw turns the box about the vertical y axis and takes values from -45 to 45
     * across the tables. name is unique within each list.
     */
    public record Part(String name, float x, float y, float z, float width, float height, float depth,
                       float yaw, Material material) {
    }

    /**
     * Picks a Food by case-sensitive substring tests on itemPath and returns at the first hit, so
     * the order of the checks settles overlaps: a path holding both chicken and pork yields
     * CHICKEN. A null itemPath throws NullPointerException at the first contains call. An empty or
     * capitalised path matches nothing and ends as BEEF.
     */
    public static Food food(final String itemPath) {
        if (itemPath.contains("chicken")) {
            return Food.CHICKEN;
        }
        if (itemPath.contains("rabbit")) {
            return Food.RABBIT;
        }
        if (itemPath.contains("pork")) {
            return Food.PORK;
        }
        if (itemPath.contains("mutton")) {
            return Food.MUTTON;
        }
        // Because this test runs ahead of the cod/fish test, a path holding both salmon and fish
        // goes to SALMON rather than FISH.
        if (itemPath.contains("salmon")) {
            return Food.SALMON;
        }
        // Either word counts, as a substring, so cooked_cod and tropical_fish both give FISH, as
        // does any path that merely contains the letters cod.
        if (itemPath.contains("cod") || itemPath.contains("fish")) {
            return Food.FISH;
        }
        // The default for every unmatched path, including any beef path, since beef is never
        // tested; an unknown item still gets a shape and never null.
        return Food.BEEF;
    }

    /**
     * Returns the shared constant list without copying; since it is immutable, one caller cannot
     * change what another sees. A null food throws NullPointerException from the switch.
     */
    public static List<Part> parts(final Food food) {
        // Each case label names a Food constant, while the value on the right of the arrow
        // resolves to the static List field of the same name. Renaming either one means keeping
        // the pair in step.
        return switch (food) {
            case BEEF -> BEEF;
            case PORK -> PORK;
            case MUTTON -> MUTTON;
            case CHICKEN -> CHICKEN;
            case RABBIT -> RABBIT;
            case FISH -> FISH;
            case SALMON -> SALMON;
        };
    }

    /**
     * Holds 126 boxes. Three STRAW_DARK floor slabs 0.8 high sit at the base (the centre one spans
     * x -9 to 9 and z -7 to 7), with eleven wefts at z = -6.4 + 1.2k above them. Seventy warps
     * follow: column i sits at x = -8.8 + 1.3i and row j at z = -6.3 + 2.55j. A warp is raised to
     * 1.02 when i + j is odd and sits at 0.86 when it is even, and it is STRAW_DARK when i + j is
     * a multiple of 3 (warp_02_1 gives 3). Each side then adds a long rim and an end rim, eleven
     * long braids and six end braids 1.6 apart that alternate height, yaw ±10 and shade, and two
     * corners at ±45, with the yaw signs flipped between the sides.
     */
    public static final List<Part> TRAY = List.of(
        new Part("oval_floor", -9.0F, 0.0F, -7.0F, 18.0F, 0.80F, 14.0F, 0.0F, Material.STRAW_DARK),
        new Part("left_floor", -10.5F, 0.0F, -5.5F, 1.5F, 0.80F, 11.0F, 0.0F, Material.STRAW_DARK),
        new Part("right_floor", 9.0F, 0.0F, -5.5F, 1.5F, 0.80F, 11.0F, 0.0F, Material.STRAW_DARK),
        new Part("weft_00", -9.0F, 0.80F, -6.400F, 18.0F, 0.25F, 0.55F, 0.0F, Material.STRAW),
        new Part("weft_01", -9.0F, 0.80F, -5.200F, 18.0F, 0.25F, 0.55F, 0.0F, Material.STRAW),
        new Part("weft_02", -9.0F, 0.80F, -4.000F, 18.0F, 0.25F, 0.55F, 0.0F, Material.STRAW),
        new Part("weft_03", -9.0F, 0.80F, -2.800F, 18.0F, 0.25F, 0.55F, 0.0F, Material.STRAW),
        new Part("weft_04", -9.0F, 0.80F, -1.600F, 18.0F, 0.25F, 0.55F, 0.0F, Material.STRAW),
        new Part("weft_05", -9.0F, 0.80F, -0.400F, 18.0F, 0.25F, 0.55F, 0.0F, Material.STRAW),
        new Part("weft_06", -9.0F, 0.80F, 0.800F, 18.0F, 0.25F, 0.55F, 0.0F, Material.STRAW),
        new Part("weft_07", -9.0F, 0.80F, 2.000F, 18.0F, 0.25F, 0.55F, 0.0F, Material.STRAW),
        new Part("weft_08", -9.0F, 0.80F, 3.200F, 18.0F, 0.25F, 0.55F, 0.0F, Material.STRAW),
        new Part("weft_09", -9.0F, 0.80F, 4.400F, 18.0F, 0.25F, 0.55F, 0.0F, Material.STRAW),
        new Part("weft_10", -9.0F, 0.80F, 5.600F, 18.0F, 0.25F, 0.55F, 0.0F, Material.STRAW),
        new Part("warp_00_0", -8.80F, 0.860F, -6.300F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_00_1", -8.80F, 1.020F, -3.750F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_00_2", -8.80F, 0.860F, -1.200F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_00_3", -8.80F, 1.020F, 1.350F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_00_4", -8.80F, 0.860F, 3.900F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_01_0", -7.50F, 1.020F, -6.300F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_01_1", -7.50F, 0.860F, -3.750F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_01_2", -7.50F, 1.020F, -1.200F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_01_3", -7.50F, 0.860F, 1.350F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_01_4", -7.50F, 1.020F, 3.900F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_02_0", -6.20F, 0.860F, -6.300F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_02_1", -6.20F, 1.020F, -3.750F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_02_2", -6.20F, 0.860F, -1.200F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_02_3", -6.20F, 1.020F, 1.350F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_02_4", -6.20F, 0.860F, 3.900F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_03_0", -4.90F, 1.020F, -6.300F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_03_1", -4.90F, 0.860F, -3.750F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_03_2", -4.90F, 1.020F, -1.200F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_03_3", -4.90F, 0.860F, 1.350F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_03_4", -4.90F, 1.020F, 3.900F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_04_0", -3.60F, 0.860F, -6.300F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_04_1", -3.60F, 1.020F, -3.750F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_04_2", -3.60F, 0.860F, -1.200F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_04_3", -3.60F, 1.020F, 1.350F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_04_4", -3.60F, 0.860F, 3.900F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_05_0", -2.30F, 1.020F, -6.300F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_05_1", -2.30F, 0.860F, -3.750F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_05_2", -2.30F, 1.020F, -1.200F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_05_3", -2.30F, 0.860F, 1.350F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_05_4", -2.30F, 1.020F, 3.900F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_06_0", -1.00F, 0.860F, -6.300F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_06_1", -1.00F, 1.020F, -3.750F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_06_2", -1.00F, 0.860F, -1.200F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_06_3", -1.00F, 1.020F, 1.350F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_06_4", -1.00F, 0.860F, 3.900F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_07_0", 0.30F, 1.020F, -6.300F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_07_1", 0.30F, 0.860F, -3.750F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_07_2", 0.30F, 1.020F, -1.200F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_07_3", 0.30F, 0.860F, 1.350F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_07_4", 0.30F, 1.020F, 3.900F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_08_0", 1.60F, 0.860F, -6.300F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_08_1", 1.60F, 1.020F, -3.750F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_08_2", 1.60F, 0.860F, -1.200F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_08_3", 1.60F, 1.020F, 1.350F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_08_4", 1.60F, 0.860F, 3.900F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_09_0", 2.90F, 1.020F, -6.300F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_09_1", 2.90F, 0.860F, -3.750F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_09_2", 2.90F, 1.020F, -1.200F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_09_3", 2.90F, 0.860F, 1.350F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_09_4", 2.90F, 1.020F, 3.900F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_10_0", 4.20F, 0.860F, -6.300F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_10_1", 4.20F, 1.020F, -3.750F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_10_2", 4.20F, 0.860F, -1.200F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_10_3", 4.20F, 1.020F, 1.350F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_10_4", 4.20F, 0.860F, 3.900F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_11_0", 5.50F, 1.020F, -6.300F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_11_1", 5.50F, 0.860F, -3.750F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_11_2", 5.50F, 1.020F, -1.200F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_11_3", 5.50F, 0.860F, 1.350F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_11_4", 5.50F, 1.020F, 3.900F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_12_0", 6.80F, 0.860F, -6.300F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_12_1", 6.80F, 1.020F, -3.750F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_12_2", 6.80F, 0.860F, -1.200F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_12_3", 6.80F, 1.020F, 1.350F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_12_4", 6.80F, 0.860F, 3.900F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_13_0", 8.10F, 1.020F, -6.300F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_13_1", 8.10F, 0.860F, -3.750F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_13_2", 8.10F, 1.020F, -1.200F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW_DARK),
        new Part("warp_13_3", 8.10F, 0.860F, 1.350F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("warp_13_4", 8.10F, 1.020F, 3.900F, 0.55F, 0.22F, 2.20F, 0.0F, Material.STRAW),
        new Part("rim_long_-1", -8.8F, 1.0F, -7.85F, 17.6F, 1.05F, 1.1F, 0.0F, Material.STRAW_DARK),
        new Part("rim_end_-1", -11.0F, 1.0F, -4.8F, 1.1F, 1.05F, 9.6F, 0.0F, Material.STRAW_DARK),
        new Part("braid_long_-1_0", -8.800F, 1.800F, -7.940F, 1.42F, 0.90F, 1.28F, 10.00F, Material.STRAW_DARK),
        new Part("braid_long_-1_1", -7.200F, 1.930F, -7.940F, 1.42F, 0.90F, 1.28F, -10.00F, Material.STRAW),
        new Part("braid_long_-1_2", -5.600F, 1.800F, -7.940F, 1.42F, 0.90F, 1.28F, 10.00F, Material.STRAW_DARK),
        new Part("braid_long_-1_3", -4.000F, 1.930F, -7.940F, 1.42F, 0.90F, 1.28F, -10.00F, Material.STRAW),
        new Part("braid_long_-1_4", -2.400F, 1.800F, -7.940F, 1.42F, 0.90F, 1.28F, 10.00F, Material.STRAW_DARK),
        new Part("braid_long_-1_5", -0.800F, 1.930F, -7.940F, 1.42F, 0.90F, 1.28F, -10.00F, Material.STRAW),
        new Part("braid_long_-1_6", 0.800F, 1.800F, -7.940F, 1.42F, 0.90F, 1.28F, 10.00F, Material.STRAW_DARK),
        new Part("braid_long_-1_7", 2.400F, 1.930F, -7.940F, 1.42F, 0.90F, 1.28F, -10.00F, Material.STRAW),
        new Part("braid_long_-1_8", 4.000F, 1.800F, -7.940F, 1.42F, 0.90F, 1.28F, 10.00F, Material.STRAW_DARK),
        new Part("braid_long_-1_9", 5.600F, 1.930F, -7.940F, 1.42F, 0.90F, 1.28F, -10.00F, Material.STRAW),
        new Part("braid_long_-1_10", 7.200F, 1.800F, -7.940F, 1.42F, 0.90F, 1.28F, 10.00F, Material.STRAW_DARK),
        new Part("braid_end_-1_0", -11.090F, 1.800F, -4.800F, 1.28F, 0.90F, 1.42F, 10.00F, Material.STRAW_DARK),
        new Part("braid_end_-1_1", -11.090F, 1.930F, -3.200F, 1.28F, 0.90F, 1.42F, -10.00F, Material.STRAW),
        new Part("braid_end_-1_2", -11.090F, 1.800F, -1.600F, 1.28F, 0.90F, 1.42F, 10.00F, Material.STRAW_DARK),
        new Part("braid_end_-1_3", -11.090F, 1.930F, 0.000F, 1.28F, 0.90F, 1.42F, -10.00F, Material.STRAW),
        new Part("braid_end_-1_4", -11.090F, 1.800F, 1.600F, 1.28F, 0.90F, 1.42F, 10.00F, Material.STRAW_DARK),
        new Part("braid_end_-1_5", -11.090F, 1.930F, 3.200F, 1.28F, 0.90F, 1.42F, -10.00F, Material.STRAW),
        new Part("rounded_corner_-1_-1", -11.30F, 1.05F, -6.75F, 3.40F, 1.80F, 1.30F, 45.00F, Material.STRAW),
        new Part("rounded_corner_-1_1", -11.30F, 1.05F, 5.45F, 3.40F, 1.80F, 1.30F, -45.00F, Material.STRAW),
        new Part("rim_long_1", -8.8F, 1.0F, 6.75F, 17.6F, 1.05F, 1.1F, 0.0F, Material.STRAW_DARK),
        new Part("rim_end_1", 9.9F, 1.0F, -4.8F, 1.1F, 1.05F, 9.6F, 0.0F, Material.STRAW_DARK),
        new Part("braid_long_1_0", -8.800F, 1.800F, 6.660F, 1.42F, 0.90F, 1.28F, -10.00F, Material.STRAW_DARK),
        new Part("braid_long_1_1", -7.200F, 1.930F, 6.660F, 1.42F, 0.90F, 1.28F, 10.00F, Material.STRAW),
        new Part("braid_long_1_2", -5.600F, 1.800F, 6.660F, 1.42F, 0.90F, 1.28F, -10.00F, Material.STRAW_DARK),
        new Part("braid_long_1_3", -4.000F, 1.930F, 6.660F, 1.42F, 0.90F, 1.28F, 10.00F, Material.STRAW),
        new Part("braid_long_1_4", -2.400F, 1.800F, 6.660F, 1.42F, 0.90F, 1.28F, -10.00F, Material.STRAW_DARK),
        new Part("braid_long_1_5", -0.800F, 1.930F, 6.660F, 1.42F, 0.90F, 1.28F, 10.00F, Material.STRAW),
        new Part("braid_long_1_6", 0.800F, 1.800F, 6.660F, 1.42F, 0.90F, 1.28F, -10.00F, Material.STRAW_DARK),
        new Part("braid_long_1_7", 2.400F, 1.930F, 6.660F, 1.42F, 0.90F, 1.28F, 10.00F, Material.STRAW),
        new Part("braid_long_1_8", 4.000F, 1.800F, 6.660F, 1.42F, 0.90F, 1.28F, -10.00F, Material.STRAW_DARK),
        new Part("braid_long_1_9", 5.600F, 1.930F, 6.660F, 1.42F, 0.90F, 1.28F, 10.00F, Material.STRAW),
        new Part("braid_long_1_10", 7.200F, 1.800F, 6.660F, 1.42F, 0.90F, 1.28F, -10.00F, Material.STRAW_DARK),
        new Part("braid_end_1_0", 9.810F, 1.800F, -4.800F, 1.28F, 0.90F, 1.42F, -10.00F, Material.STRAW_DARK),
        new Part("braid_end_1_1", 9.810F, 1.930F, -3.200F, 1.28F, 0.90F, 1.42F, 10.00F, Material.STRAW),
        new Part("braid_end_1_2", 9.810F, 1.800F, -1.600F, 1.28F, 0.90F, 1.42F, -10.00F, Material.STRAW_DARK),
        new Part("braid_end_1_3", 9.810F, 1.930F, 0.000F, 1.28F, 0.90F, 1.42F, 10.00F, Material.STRAW),
        new Part("braid_end_1_4", 9.810F, 1.800F, 1.600F, 1.28F, 0.90F, 1.42F, -10.00F, Material.STRAW_DARK),
        new Part("braid_end_1_5", 9.810F, 1.930F, 3.200F, 1.28F, 0.90F, 1.42F, 10.00F, Material.STRAW),
        new Part("rounded_corner_1_-1", 7.90F, 1.05F, -6.75F, 3.40F, 1.80F, 1.30F, -45.00F, Material.STRAW),
        new Part("rounded_corner_1_1", 7.90F, 1.05F, 5.45F, 3.40F, 1.80F, 1.30F, 45.00F, Material.STRAW)
    );

    /**
     * Stacks seven boxes from y 0: a DARK base, a wider RED shoulder that overhangs it by 0.55 on
     * each x side (-3.35 against -2.8), and a RED crown whose top lies at 1.9 + 1.05 = 2.95. The
     * marbling strips start at 2.96, 0.01 above that top, so their faces never coincide with the
     * crown's.
     */
    public static final List<Part> BEEF = List.of(
        new Part("steak_lower", -2.8F, 0.0F, -1.9F, 5.6F, 2.0F, 3.8F, 0.0F, Material.DARK),
        new Part("steak_shoulder", -3.35F, 0.4F, -1.25F, 6.7F, 1.9F, 2.5F, 0.0F, Material.RED),
        new Part("steak_crown", -2.45F, 1.9F, -1.55F, 4.9F, 1.05F, 3.1F, 0.0F, Material.RED),
        new Part("fat_left", -2.9F, 2.1F, -1.2F, 0.65F, 0.55F, 2.2F, -12.0F, Material.FAT),
        new Part("fat_right", 2.2F, 1.8F, -0.8F, 0.65F, 0.5F, 1.6F, 16.0F, Material.FAT),
        new Part("marbling_a", -1.35F, 2.96F, -0.65F, 2.5F, 0.12F, 0.35F, -20.0F, Material.FAT),
        new Part("marbling_b", 0.45F, 2.96F, 0.35F, 1.1F, 0.12F, 0.35F, 25.0F, Material.FAT)
    );

    /**
     * Built like BEEF but with PINK meat. chop_bone starts exactly on the crown top, 2.1 + 0.95 =
     * 3.05, and is only 0.14 thick, while fat_cap rises to 2.55 + 0.6 = 3.15 and stands above the
     * crown along its front edge.
     */
    public static final List<Part> PORK = List.of(
        new Part("chop_lower", -2.85F, 0.0F, -1.7F, 5.7F, 2.2F, 3.4F, 0.0F, Material.DARK),
        new Part("chop_wide", -3.35F, 0.55F, -1.25F, 6.7F, 1.8F, 2.5F, 0.0F, Material.PINK),
        new Part("chop_crown", -2.55F, 2.1F, -1.4F, 5.1F, 0.95F, 2.8F, 0.0F, Material.PINK),
        new Part("fat_cap", -2.65F, 2.55F, -1.45F, 5.3F, 0.6F, 0.7F, 0.0F, Material.FAT),
        new Part("fat_end", 2.35F, 1.8F, -1.05F, 0.7F, 0.75F, 1.95F, 0.0F, Material.FAT),
        new Part("chop_bone", -1.15F, 3.05F, -0.25F, 1.1F, 0.14F, 0.65F, 0.0F, Material.BONE)
    );

    /**
     * A shorter, taller joint. exposed_bone runs from x 1.4 to 1.4 + 2.15 = 3.55, past the RED
     * side that ends at 2.35. bone_knuckle starts at 3.05, so it overlaps the last 0.5 of the
     * bone, and it rises higher (0.65 to 1.75) than the bone does.
     */
    public static final List<Part> MUTTON = List.of(
        new Part("joint_base", -2.8F, 0.0F, -1.7F, 4.7F, 2.5F, 3.4F, 0.0F, Material.DARK),
        new Part("joint_side", -3.3F, 0.6F, -1.1F, 5.65F, 1.8F, 2.2F, 0.0F, Material.RED),
        new Part("joint_crown", -2.25F, 2.35F, -1.25F, 3.65F, 0.95F, 2.5F, 0.0F, Material.RED),
        new Part("fat_crescent", -2.8F, 2.65F, -0.7F, 0.65F, 0.45F, 1.55F, 0.0F, Material.FAT),
        new Part("exposed_bone", 1.4F, 0.85F, -0.38F, 2.15F, 0.7F, 0.76F, 0.0F, Material.BONE),
        new Part("bone_knuckle", 3.05F, 0.65F, -0.62F, 0.9F, 1.1F, 1.24F, 0.0F, Material.FAT)
    );

    /**
     * Nine boxes: three stacked body boxes, then left and right pairs. The wings and drumsticks
     * mirror each other in x extent (left_wing -3.4 to -2.1, right_wing 2.1 to 3.4) with yaw -18
     * and 18, and the leg bones sit at z 2.7, where they stick out past the drumsticks, which end
     * at 1.35 + 1.8 = 3.15.
     */
    public static final List<Part> CHICKEN = List.of(
        new Part("breast_base", -2.05F, 0.0F, -2.1F, 4.1F, 2.6F, 4.2F, 0.0F, Material.PINK),
        new Part("breast_round", -2.65F, 0.65F, -1.4F, 5.3F, 2.2F, 2.8F, 0.0F, Material.PALE),
        new Part("breast_top", -1.65F, 2.4F, -1.55F, 3.3F, 1.15F, 3.1F, 0.0F, Material.PALE),
        new Part("left_wing", -3.4F, 0.65F, -1.1F, 1.3F, 1.4F, 2.65F, -18.0F, Material.PINK),
        new Part("right_wing", 2.1F, 0.8F, -1.15F, 1.3F, 1.4F, 2.65F, 18.0F, Material.PINK),
        new Part("left_drumstick", -2.35F, 0.2F, 1.35F, 1.7F, 1.8F, 1.8F, -18.0F, Material.PALE),
        new Part("right_drumstick", 0.65F, 0.2F, 1.35F, 1.7F, 1.8F, 1.8F, 18.0F, Material.PALE),
        new Part("left_leg_bone", -1.6F, 0.65F, 2.7F, 0.55F, 0.55F, 1.0F, -18.0F, Material.BONE),
        new Part("right_leg_bone", 1.0F, 0.65F, 2.7F, 0.55F, 0.55F, 1.0F, 18.0F, Material.BONE)
    );

    /**
     * The haunches, rear bones and front legs each mirror in x extent (haunches -2.75 to -0.8 and
     * 0.8 to 2.75) with yaw signs flipped: ±16, ±20 and ±12. The front legs start at z -3.2, ahead
     * of the body's -2.3, so they stick out from the front end.
     */
    public static final List<Part> RABBIT = List.of(
        new Part("lean_body", -1.55F, 0.0F, -2.3F, 3.1F, 2.3F, 4.6F, 0.0F, Material.PINK),
        new Part("back_crown", -1.15F, 2.1F, -1.65F, 2.3F, 0.95F, 3.3F, 0.0F, Material.PALE),
        new Part("left_haunch", -2.75F, 0.05F, 0.15F, 1.95F, 2.25F, 2.35F, -16.0F, Material.PINK),
        new Part("right_haunch", 0.8F, 0.05F, 0.15F, 1.95F, 2.25F, 2.35F, 16.0F, Material.PINK),
        new Part("left_rear_bone", -2.05F, 0.7F, 2.1F, 0.6F, 0.65F, 1.25F, -20.0F, Material.BONE),
        new Part("right_rear_bone", 1.45F, 0.7F, 2.1F, 0.6F, 0.65F, 1.25F, 20.0F, Material.BONE),
        new Part("left_front_leg", -1.45F, 0.25F, -3.2F, 0.75F, 0.8F, 1.65F, -12.0F, Material.PALE),
        new Part("right_front_leg", 0.7F, 0.25F, -3.2F, 0.75F, 0.8F, 1.65F, 12.0F, Material.PALE)
    );

    /**
     * Three stacked fillet boxes with a two-box tail at x 2.65 to 3.75, split about z 0 (-1.05 to
     * -0.25 and 0.25 to 1.05) and turned -25 and 25. The spine sits exactly on the fillet top,
     * 1.95 + 0.65 = 2.6.
     */
    public static final List<Part> FISH = List.of(
        new Part("fillet_lower", -2.8F, 0.0F, -1.4F, 5.6F, 1.95F, 2.8F, 0.0F, Material.SKIN),
        new Part("fillet_body", -3.2F, 0.45F, -1.0F, 6.4F, 1.9F, 2.0F, 0.0F, Material.SILVER),
        new Part("fillet_top", -2.4F, 1.95F, -1.0F, 4.8F, 0.65F, 2.0F, 0.0F, Material.PALE),
        new Part("tail_upper", 2.65F, 0.35F, -1.05F, 1.1F, 1.3F, 0.8F, -25.0F, Material.SKIN),
        new Part("tail_lower", 2.65F, 0.35F, 0.25F, 1.1F, 1.3F, 0.8F, 25.0F, Material.SKIN),
        new Part("spine", -1.9F, 2.6F, -0.2F, 3.5F, 0.1F, 0.4F, 0.0F, Material.BONE)
    );

    /**
     * Shares every box with FISH except for the materials: fillet_body and fillet_top use SALMON
     * where FISH has SILVER and PALE. A geometry change to one list has to be copied to the other
     * to keep the pair identical.
     */
    public static final List<Part> SALMON = List.of(
        new Part("fillet_lower", -2.8F, 0.0F, -1.4F, 5.6F, 1.95F, 2.8F, 0.0F, Material.SKIN),
        new Part("fillet_body", -3.2F, 0.45F, -1.0F, 6.4F, 1.9F, 2.0F, 0.0F, Material.SALMON),
        new Part("fillet_top", -2.4F, 1.95F, -1.0F, 4.8F, 0.65F, 2.0F, 0.0F, Material.SALMON),
        new Part("tail_upper", 2.65F, 0.35F, -1.05F, 1.1F, 1.3F, 0.8F, -25.0F, Material.SKIN),
        new Part("tail_lower", 2.65F, 0.35F, 0.25F, 1.1F, 1.3F, 0.8F, 25.0F, Material.SKIN),
        new Part("spine", -1.9F, 2.6F, -0.2F, 3.5F, 0.1F, 0.4F, 0.0F, Material.BONE)
    );

    /**
     * Private and empty, so no instance can exist and every member is reached statically.
     */
    private DunereaverPlatterGeometry() {
    }
}
