// Stand-in for Minecraft's BlockStateParser: a block id with optional [property=value,...], as the mod writes them.
package net.minecraft.commands.arguments.blocks;

import java.util.Locale;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateParser {
    private BlockStateParser() {
    }

    /**
     * allowNbt is ignored and no {...} block entity data is read here, whereas Minecraft parses
     * that data when it is allowed.
     */
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String input, boolean allowNbt)
            throws CommandSyntaxException {
        int bracket = input.indexOf('[');
        String name = bracket < 0 ? input : input.substring(0, bracket);
        ResourceLocation id = ResourceLocation.tryParse(name);
        if (id == null) throw new CommandSyntaxException("Invalid block id '" + name + "'");
        Block block = blocks.get(ResourceKey.create(Registries.BLOCK, id))
                .orElseThrow(() -> new CommandSyntaxException("Unknown block type '" + id + "'")).value();
        BlockState state = block.defaultBlockState();
        if (bracket < 0) return new BlockResult(state);
        if (!input.endsWith("]")) throw new CommandSyntaxException("Expected ']' at the end of '" + input + "'");
        String properties = input.substring(bracket + 1, input.length() - 1);
        for (String pair : properties.isBlank() ? new String[0] : properties.split(",")) {
            int equals = pair.indexOf('=');
            if (equals < 0) throw new CommandSyntaxException("Expected property=value in '" + input + "'");
            // A property named twice takes its last value here; Minecraft rejects the repeat with
            // a duplicate-property error.
            Property<?> property = block.getStateDefinition().getProperty(pair.substring(0, equals).trim());
            // The stand-in's blocks have only the properties the mod reads (no fluids, so no waterlogged).
            if (property != null) state = withValue(state, property, pair.substring(equals + 1).trim(), input);
        }
        return new BlockResult(state);
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property,
            String text, String input) throws CommandSyntaxException {
        for (T value : property.getPossibleValues()) {
            String name = value instanceof Enum<?> constant ? constant.name().toLowerCase(Locale.ROOT)
                    : value.toString();
            if (name.equals(text)) return state.setValue(property, value);
        }
        throw new CommandSyntaxException("Invalid value '" + text + "' for " + property + " in '" + input + "'");
    }

    public record BlockResult(BlockState blockState) {
    }
}
