// Stand-in for Minecraft's Blocks: each block the mod names in code or block-state data, under its vanilla id.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

/**
 * Every strength(x) here sets explosion resistance equal to destroy time, where the game gives
 * many stone-like blocks more (stone, andesite, cobblestone and deepslate resist 6.0), and most
 * entries are plain Block without the game's own classes, so here sand does not fall and cactus
 * does not hurt.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of()));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", new Block(Properties.of().strength(1.5F)));
    public static final Block AMETHYST_CLUSTER =
            register("amethyst_cluster", new Block(Properties.of().strength(1.5F)));
    public static final Block ANDESITE = register("andesite", new Block(Properties.of().strength(1.5F)));
    public static final SlabBlock ANDESITE_SLAB =
            register("andesite_slab", new SlabBlock(Properties.of().strength(1.5F)));
    public static final Block BASALT = register("basalt", new Block(Properties.of().strength(1.25F)));
    public static final Block BLUE_ICE = register("blue_ice", new Block(Properties.of().strength(2.8F)));
    public static final RotatedPillarBlock BONE_BLOCK =
            register("bone_block", new RotatedPillarBlock(Properties.of().strength(2.0F)));
    public static final Block CACTUS = register("cactus", new Block(Properties.of().strength(0.4F)));
    public static final Block CAMPFIRE = register("campfire", new Block(Properties.of().strength(2.0F)));
    public static final Block CAVE_VINES = register("cave_vines", new Block(Properties.of()));
    public static final Block CAVE_VINES_PLANT = register("cave_vines_plant", new Block(Properties.of()));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().strength(0.5F)));
    public static final Block COBBLED_DEEPSLATE =
            register("cobbled_deepslate", new Block(Properties.of().strength(3.5F)));
    public static final SlabBlock COBBLED_DEEPSLATE_SLAB =
            register("cobbled_deepslate_slab", new SlabBlock(Properties.of().strength(3.5F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().strength(2.0F)));
    public static final SlabBlock COBBLESTONE_SLAB =
            register("cobblestone_slab", new SlabBlock(Properties.of().strength(2.0F)));
    public static final Block CUT_SANDSTONE = register("cut_sandstone", new Block(Properties.of().strength(0.8F)));
    public static final Block DEEPSLATE = register("deepslate", new Block(Properties.of().strength(3.0F)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F)));
    public static final Block GLOW_LICHEN = register("glow_lichen", new Block(Properties.of().strength(0.2F)));
    public static final SnowyDirtBlock GRASS_BLOCK =
            register("grass_block", new SnowyDirtBlock(Properties.of().strength(0.6F)));
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().strength(0.6F)));
    public static final Block HANGING_ROOTS = register("hanging_roots", new Block(Properties.of()));
    /**
     * Light also resists explosions at -1 here; the game makes it practically indestructible, with
     * a huge resistance.
     */
    public static final Block LIGHT = register("light", new Block(Properties.of().strength(-1.0F)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().strength(0.5F)));
    public static final Block PACKED_ICE = register("packed_ice", new Block(Properties.of().strength(0.5F)));
    public static final Block POINTED_DRIPSTONE =
            register("pointed_dripstone", new Block(Properties.of().strength(1.5F)));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().strength(0.25F)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(Properties.of().strength(0.5F)));
    public static final Block SAND = register("sand", new Block(Properties.of().strength(0.5F)));
    public static final Block SANDSTONE = register("sandstone", new Block(Properties.of().strength(0.8F)));
    public static final StairBlock SANDSTONE_STAIRS =
            register("sandstone_stairs", new StairBlock(Properties.of().strength(0.8F)));
    public static final Block SMALL_AMETHYST_BUD =
            register("small_amethyst_bud", new Block(Properties.of().strength(1.5F)));
    public static final SnowLayerBlock SNOW = register("snow", new SnowLayerBlock(Properties.of().strength(0.1F)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().strength(0.2F)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new Block(Properties.of().strength(2.0F)));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F)));
    public static final SlabBlock STONE_SLAB = register("stone_slab", new SlabBlock(Properties.of().strength(2.0F)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(Properties.of()));
    public static final Block TUFF = register("tuff", new Block(Properties.of().strength(1.5F)));
    public static final Block WITHER_ROSE = register("wither_rose", new Block(Properties.of()));

    private Blocks() {
    }

    private static <B extends Block> B register(String id, B block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
