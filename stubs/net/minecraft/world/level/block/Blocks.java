// Stand-in for Minecraft's Blocks: one Block instance for each block this mod names.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = new Block(BlockBehaviour.Properties.of());
    public static final Block AMETHYST_BLOCK = new Block(BlockBehaviour.Properties.of());
    public static final Block AMETHYST_CLUSTER = new Block(BlockBehaviour.Properties.of());
    public static final Block ANDESITE = new Block(BlockBehaviour.Properties.of());
    public static final Block BASALT = new Block(BlockBehaviour.Properties.of());
    public static final Block BLUE_ICE = new Block(BlockBehaviour.Properties.of());
    public static final RotatedPillarBlock BONE_BLOCK = new RotatedPillarBlock(BlockBehaviour.Properties.of());
    public static final Block CACTUS = new Block(BlockBehaviour.Properties.of());
    public static final Block CAMPFIRE = new Block(BlockBehaviour.Properties.of());
    public static final Block CAVE_VINES = new Block(BlockBehaviour.Properties.of());
    public static final Block CAVE_VINES_PLANT = new Block(BlockBehaviour.Properties.of());
    public static final Block COARSE_DIRT = new Block(BlockBehaviour.Properties.of());
    public static final SlabBlock COBBLED_DEEPSLATE_SLAB = new SlabBlock(BlockBehaviour.Properties.of());
    public static final Block COBBLESTONE = new Block(BlockBehaviour.Properties.of());
    public static final Block CUT_SANDSTONE = new Block(BlockBehaviour.Properties.of());
    public static final Block DEEPSLATE = new Block(BlockBehaviour.Properties.of());
    public static final Block DIRT = new Block(BlockBehaviour.Properties.of());
    public static final Block GLOW_LICHEN = new Block(BlockBehaviour.Properties.of());
    public static final SnowyDirtBlock GRASS_BLOCK = new SnowyDirtBlock(BlockBehaviour.Properties.of());
    public static final Block GRAVEL = new Block(BlockBehaviour.Properties.of());
    public static final Block HANGING_ROOTS = new Block(BlockBehaviour.Properties.of());
    public static final Block LIGHT = new Block(BlockBehaviour.Properties.of());
    public static final Block MAGMA_BLOCK = new Block(BlockBehaviour.Properties.of());
    public static final Block PACKED_ICE = new Block(BlockBehaviour.Properties.of());
    public static final Block POINTED_DRIPSTONE = new Block(BlockBehaviour.Properties.of());
    public static final Block POWDER_SNOW = new Block(BlockBehaviour.Properties.of());
    public static final Block ROOTED_DIRT = new Block(BlockBehaviour.Properties.of());
    public static final StairBlock SANDSTONE_STAIRS = new StairBlock(BlockBehaviour.Properties.of());
    public static final SnowLayerBlock SNOW = new SnowLayerBlock(BlockBehaviour.Properties.of());
    public static final Block SNOW_BLOCK = new Block(BlockBehaviour.Properties.of());
    public static final Block SOUL_CAMPFIRE = new Block(BlockBehaviour.Properties.of());
    public static final Block STONE = new Block(BlockBehaviour.Properties.of());
    public static final SlabBlock STONE_SLAB = new SlabBlock(BlockBehaviour.Properties.of());
    public static final Block SWEET_BERRY_BUSH = new Block(BlockBehaviour.Properties.of());
    public static final Block TUFF = new Block(BlockBehaviour.Properties.of());
    public static final Block WITHER_ROSE = new Block(BlockBehaviour.Properties.of());

    private Blocks() {
    }
}
