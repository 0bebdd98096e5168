// Stand-in for Minecraft's BlockPosArgument: parses "x y z", each an int or ~ with an optional offset.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Only plain integers and ~ offsets are read here; Minecraft's local ^ coordinates are not
 * accepted.
 */
public final class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    private BlockPosArgument() {
    }

    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    /** The position, refused with the game's "not loaded" error when the source's level does not hold its chunk. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        BlockPos pos = getBlockPos(context, name);
        // Only the chunk is checked here; Minecraft also refuses a position outside the world's
        // height with its out-of-world error.
        if (!context.getSource().getLevel().hasChunkAt(pos)) {
            throw new CommandSyntaxException(Component.translatable("argument.pos.unloaded").getString());
        }
        return pos;
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        Coordinates c = context.getArgument(name, Coordinates.class);
        Vec3 at = context.getSource().getPosition();
        return new BlockPos(c.resolve(0, at.x), c.resolve(1, at.y), c.resolve(2, at.z));
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
                reader.skip();
            }
            relative[i] = reader.canRead() && reader.peek() == '~';
            if (relative[i]) {
                reader.skip();
                values[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
            } else {
                values[i] = reader.readInt();
            }
        }
        return new Coordinates(values, relative);
    }

    /** The three typed values; a relative one is an offset from the source position. */
    public record Coordinates(double[] values, boolean[] relative) {
        int resolve(int axis, double origin) {
            return relative[axis] ? Mth.floor(origin + values[axis]) : (int) values[axis];
        }
    }
}
