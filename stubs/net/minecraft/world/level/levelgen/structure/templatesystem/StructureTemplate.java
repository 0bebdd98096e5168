// Stand-in for Minecraft's StructureTemplate: a saved block template, its size and blocks, placed into a level.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructureTemplate {
    private final Vec3i size;
    private final List<Placed> blocks;

    public StructureTemplate(Vec3i size) {
        this(size, List.of());
    }

    private StructureTemplate(Vec3i size, List<Placed> blocks) {
        this.size = size;
        this.blocks = blocks;
    }

    /** A saved template: its {@code size}, and each of its {@code blocks} as the palette entry it names. */
    static StructureTemplate read(CompoundTag tag) {
        ListTag size = tag.getList("size", Tag.TAG_INT);
        ListTag palette = tag.getList("palette", Tag.TAG_COMPOUND);
        List<Placed> blocks = new ArrayList<>();
        for (Tag entry : tag.getList("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) entry;
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            Block named = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(
                    palette.getCompound(block.getInt("state")).getString("Name")));
            blocks.add(new Placed(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)),
                    (named == null ? Blocks.AIR : named).defaultBlockState()));
        }
        return new StructureTemplate(new Vec3i(size.getInt(0), size.getInt(1), size.getInt(2)), List.copyOf(blocks));
    }

    public Vec3i getSize() {
        return size;
    }

    /** The box the template covers once turned by the settings and moved to {@code position}. */
    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos position) {
        BlockPos far = calculateRelativePosition(settings,
                new BlockPos(Math.max(size.getX() - 1, 0), Math.max(size.getY() - 1, 0), Math.max(size.getZ() - 1, 0)));
        BlockPos near = calculateRelativePosition(settings, BlockPos.ZERO);
        return new BoundingBox(position.getX() + near.getX(), position.getY() + near.getY(),
                position.getZ() + near.getZ(), position.getX() + far.getX(), position.getY() + far.getY(),
                position.getZ() + far.getZ());
    }

    /** Sets each block of the template that falls in the settings' box (all of them without one). */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos position, BlockPos pivot,
            StructurePlaceSettings settings, RandomSource random, int flags) {
        for (Placed block : blocks) {
            BlockPos at = position.offset(calculateRelativePosition(settings, block.pos()));
            if (settings.getBoundingBox() == null || settings.getBoundingBox().isInside(at)) {
                level.setBlock(at, block.state().rotate(settings.getRotation()), flags);
            }
        }
        return true;
    }

    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return transform(pos, settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
    }

    /** Turns {@code pos} about {@code pivot} on the horizontal plane (the stand-in's one mirror leaves it as is). */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int dx = pos.getX() - pivot.getX();
        int dz = pos.getZ() - pivot.getZ();
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(pivot.getX() - dz, pos.getY(), pivot.getZ() + dx);
            case CLOCKWISE_180 -> new BlockPos(pivot.getX() - dx, pos.getY(), pivot.getZ() - dz);
            case COUNTERCLOCKWISE_90 -> new BlockPos(pivot.getX() + dz, pos.getY(), pivot.getZ() - dx);
            default -> pos;
        };
    }

    private record Placed(BlockPos pos, BlockState state) {
    }
}
