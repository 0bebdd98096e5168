/*
 * Loads a fixed list of crystal cells from a bundled JSON resource, validates it once and caches
 * it, then uses it to check or clear the crystal around a center position. Both expectedAt and
 * shatter read the list through cells() and apply the same rotation to each offset and block
 * state. shatter is called repeatedly with the cursor it last returned and handles at most 512
 * cells per call.
 */
package com.quarevik.arena;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/** Restoration ledger for the sanctuary's central crystal, loaded from a bundled JSON resource. */
public final class SanctuaryCrystalLedger {
    /**
     * The resource must declare this same value or loading fails; shatter also uses it as its
     * per-call cell limit.
     */
    public static final int BLOCK_BUDGET_PER_TICK = 512;
    /**
     * Volatile so that a list published under the lock is visible to threads that read it without
     * locking.
     */
    private static volatile List<Cell> cells;

    /**
     * The offset is relative to the center before rotation; expected is the state that must be
     * present, and restored is the state written in its place.
     */
    public record Cell(BlockPos offset, BlockState expected, BlockState restored) {}

    private SanctuaryCrystalLedger() {}

    public static List<Cell> cells() {
        List<Cell> result = cells;
        if (result != null) return result;
        synchronized (SanctuaryCrystalLedger.class) {
            // Checked again because another thread may have finished loading between the unlocked
            // read and taking the lock.
            if (cells != null) return cells;
            try (InputStream stream = SanctuaryCrystalLedger.class.getClassLoader()
                    .getResourceAsStream("data/bestiary_unbound/sanctuary/central_crystal.json")) {
                if (stream == null) throw new IllegalStateException("Missing sanctuary crystal ledger");
                JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                if (root.get("format").getAsInt() != 1 || root.get("blockBudgetPerTick").getAsInt() != BLOCK_BUDGET_PER_TICK) {
                    throw new IllegalStateException("Unsupported sanctuary crystal ledger");
                }
                ArrayList<Cell> parsed = new ArrayList<>();
                HashSet<BlockPos> seen = new HashSet<>();
                for (JsonElement element : root.getAsJsonArray("cells")) {
                    JsonArray row = element.getAsJsonArray();
                    // Each row is laid out as [x, y, z, expected state string, restored state
                    // string].
                    BlockPos p = new BlockPos(row.get(0).getAsInt(), row.get(1).getAsInt(), row.get(2).getAsInt());
                    // Allowed offsets are y 0 to 35, x -17 to 17 and z -15 to 15; a false result
                    // from seen.add rejects a repeated offset.
                    if (p.getY() < 0 || p.getY() >= 36 || Math.abs(p.getX()) > 17
                            || Math.abs(p.getZ()) > 15 || !seen.add(p)) {
                        throw new IllegalStateException("Invalid sanctuary crystal coordinate " + p);
                    }
                    BlockState expected = parse(row.get(3).getAsString());
                    BlockState restored = parse(row.get(4).getAsString());
                    if (expected.isAir() || !(restored.isAir() || restored.is(Blocks.LIGHT))) {
                        throw new IllegalStateException("Crystal ledger may only restore air or static light");
                    }
                    parsed.add(new Cell(p, expected, restored));
                }
                // Between 1 and 10240 cells are allowed, which is at most 20 full batches of 512.
                if (parsed.isEmpty() || parsed.size() > 10240) {
                    throw new IllegalStateException("Crystal exceeds rupture budget before tail impact");
                }
                cells = List.copyOf(parsed);
                return cells;
            } catch (Exception ex) {
                throw new IllegalStateException("Invalid sanctuary crystal ledger", ex);
            }
        }
    }

    private static BlockState parse(String state) throws Exception {
        // Passing false means a state string that carries NBT data is rejected.
        return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), state, false).blockState();
    }

    /** Rotated verification map of the expected crystal states. */
    public static Map<BlockPos, BlockState> expectedAt(BlockPos center, Rotation rotation) {
        LinkedHashMap<BlockPos, BlockState> result = new LinkedHashMap<>();
        for (Cell cell : cells()) {
            result.put(center.offset(cell.offset().rotate(rotation)), cell.expected().rotate(rotation));
        }
        return result;
    }

    /** Returns the next cursor; a partially loaded grid is left untouched until every cell is available. */
    public static int shatter(ServerLevel level, BlockPos center, Rotation rotation, int cursor) {
        List<Cell> entries = cells();
        // Clamps the cursor into 0..size, so a cursor past the end yields end equal to size and no
        // writes.
        int start = Math.max(0, Math.min(cursor, entries.size()));
        int end = Math.min(entries.size(), start + BLOCK_BUDGET_PER_TICK);
        // Checks every remaining cell, not just this batch; if any chunk is unloaded, start comes
        // back unchanged and the caller retries later.
        for (int i = start; i < entries.size(); i++) {
            if (!level.hasChunkAt(center.offset(entries.get(i).offset().rotate(rotation)))) return start;
        }
        for (int i = start; i < end; i++) {
            Cell cell = entries.get(i);
            BlockPos pos = center.offset(cell.offset().rotate(rotation));
            BlockState expected = cell.expected().rotate(rotation);
            BlockState current = level.getBlockState(pos);
            // Only cells that still hold the expected state are replaced, plus air cells whose
            // restored state is light; blocks that have since changed are left alone.
            if (current.equals(expected) || current.isAir() && cell.restored().is(Blocks.LIGHT)) {
                // These flags send the change to clients without notifying neighbouring blocks.
                level.setBlock(pos, cell.restored().rotate(rotation), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
        // With 1000 cells and cursor 512, this returns 1000; the caller knows the work is done
        // once the result equals the cell count.
        return end;
    }
}
