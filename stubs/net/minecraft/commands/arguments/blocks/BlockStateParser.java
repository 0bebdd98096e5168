// Stand-in for Minecraft's BlockStateParser: finds the block named before any "[...]" and gives its default state.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateParser {
    private BlockStateParser() {
    }

    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String input, boolean allowNbt)
            throws CommandSyntaxException {
        int bracket = input.indexOf('[');
        String name = bracket < 0 ? input : input.substring(0, bracket);
        ResourceLocation id = ResourceLocation.tryParse(name);
        if (id == null) throw new CommandSyntaxException("Invalid block id '" + name + "'");
        Block block = blocks.get(ResourceKey.create(Registries.BLOCK, id))
                .orElseThrow(() -> new CommandSyntaxException("Unknown block type '" + id + "'")).value();
        return new BlockResult(block.defaultBlockState());
    }

    public record BlockResult(BlockState blockState) {
    }
}
