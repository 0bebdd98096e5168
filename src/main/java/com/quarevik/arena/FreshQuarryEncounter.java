/*
 * Runs a server-side quarry boss encounter whose per-level entries live in FreshQuarrySavedData
 * and move through numbered phases. Operators register a quarry and may start it by command;
 * otherwise a non-creative, non-spectator player entering the trigger zone starts it. Each server
 * tick, phase 1 plays a 48-tick prelude of particles, sounds and crack overlays on the authored
 * decoration, then tries to spawn a CrystalScorpionEntity. Phase 2 shatters the decoration partway
 * through the boss's emergence and ends at phase 3. register() must be called once to hook both
 * listeners, and every mutation of an entry is followed by setDirty so it persists.
 */
package com.quarevik.arena;

import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.registry.ModEntities;
import com.quarevik.registry.ModParticles;
import com.quarevik.vfx.VfxParticleOptions;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;

/** Lifecycle, emergence spawn and opening effects for the quarry encounter. */
public final class FreshQuarryEncounter {
    /**
     * Number of phase-1 ticks spent on prelude effects before spawn attempts begin; preludeTicks
     * runs 0..47 during the prelude.
     */
    public static final int PRELUDE_TICKS = 48;
    /**
     * Lazily filled cache of the authored decoration as unrotated offsets from the centre, shared
     * by every entry; it stays null until the first expected() call.
     */
    private static Map<BlockPos, BlockState> decorationStates;
    private FreshQuarryEncounter() {
    }

    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(FreshQuarryEncounter::commands);
        MinecraftForge.EVENT_BUS.addListener(FreshQuarryEncounter::tick);
    }

    /**
     * Maps a facing word to a rotation of the west-facing authored layout, so "west" leaves it
     * unchanged; spawn rotates Direction.WEST by the same value, so "east" (CLOCKWISE_180) makes
     * the boss face east.
     */
    private static Rotation rotation(String name) {
        return switch (name) {
            case "west" -> Rotation.NONE;
            case "north" -> Rotation.CLOCKWISE_90;
            case "east" -> Rotation.CLOCKWISE_180;
            case "south" -> Rotation.COUNTERCLOCKWISE_90;
            default -> throw new IllegalArgumentException("Use west, north, east or south");
        };
    }

    /**
     * All three subcommands need permission level 2; quarry_register defaults the facing to west
     * when it is omitted, and getLoadedBlockPos rejects unloaded centre positions.
     */
    private static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("bestiary_unbound")
                .then(Commands.literal("quarry_register").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("center", BlockPosArgument.blockPos())
                                .executes(c -> registerAt(c.getSource(), BlockPosArgument.getLoadedBlockPos(c, "center"), "west"))
                                .then(Commands.argument("facing", StringArgumentType.word())
                                        .executes(c -> registerAt(c.getSource(), BlockPosArgument.getLoadedBlockPos(c, "center"), StringArgumentType.getString(c, "facing"))))))
                .then(Commands.literal("quarry_start").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("center", BlockPosArgument.blockPos())
                                .executes(c -> startAt(c.getSource(), BlockPosArgument.getLoadedBlockPos(c, "center")))))
                .then(Commands.literal("quarry_status").requires(s -> s.hasPermission(2))
                        .executes(c -> status(c.getSource()))));
    }

    private static int registerAt(CommandSourceStack source, BlockPos center, String facing) {
        final Rotation turn;
        // The exception message from rotation() is reused as the player-facing error text.
        try {
            turn = rotation(facing);
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
        // Keeps 3 blocks below the centre and 39 above it inside the world; with a minimum build
        // height of -64 and a maximum of 320, y must lie between -61 and 280.
        if (center.getY() < source.getLevel().getMinBuildHeight() + 3 || center.getY() + 39 >= source.getLevel().getMaxBuildHeight()) {
            source.sendFailure(Component.literal("Quarry exceeds world height"));
            return 0;
        }
        FreshQuarrySavedData.Entry entry = FreshQuarrySavedData.get(source.getLevel()).register(center, turn);
        source.sendSuccess(() -> Component.literal("Quarry registered at " + center + "; phase=" + entry.phase
                + "; enter within 18 blocks in survival/adventure."), false);
        return 1;
    }

    /**
     * Arms an encounter by hand, bypassing the trigger zone; it fails without changes when the
     * centre is not registered or the difficulty is peaceful.
     */
    private static int startAt(CommandSourceStack source, BlockPos center) {
        FreshQuarrySavedData data = FreshQuarrySavedData.get(source.getLevel());
        FreshQuarrySavedData.Entry e = data.at(center);
        if (e == null || source.getLevel().getDifficulty() == Difficulty.PEACEFUL) {
            source.sendFailure(Component.literal("Register the quarry first and use a non-peaceful difficulty."));
            return 0;
        }
        // arm() reports false for an encounter that has already started, and the command then
        // returns 0.
        boolean armed = e.arm();
        if (armed) data.setDirty();
        source.sendSuccess(() -> Component.literal(armed ? "The central crystal begins to fracture." : "This quarry encounter has already started."), false);
        return armed ? 1 : 0;
    }

    /**
     * Prints one line per registered entry; loaded is true only when the stored boss UUID resolves
     * to an entity in this level.
     */
    private static int status(CommandSourceStack source) {
        for (FreshQuarrySavedData.Entry e : FreshQuarrySavedData.get(source.getLevel()).entries()) {
            Entity boss = e.boss == null ? null : source.getLevel().getEntity(e.boss);
            String state = "center=" + e.center + " phase=" + e.phase + " prelude=" + e.preludeTicks
                    + " shattered=" + e.shattered + " boss=" + e.boss + " loaded=" + (boss != null);
            if (boss instanceof CrystalScorpionEntity scorpion) {
                state += " emerging=" + scorpion.isEmerging() + " elapsed=" + scorpion.getEmergenceElapsedTicks()
                        + " health=" + scorpion.getHealth();
            }
            // The string is reassigned above, so an unchanging copy is needed for capture by the
            // lambda.
            String output = state;
            source.sendSuccess(() -> Component.literal(output), false);
        }
        return 1;
    }

    /**
     * The phase checks are separate ifs rather than else-ifs, so a phase change made earlier in
     * the loop body is acted on in the same tick.
     */
    private static void tick(TickEvent.ServerTickEvent.Post event) {
        // Encounters pause entirely while the server tick rate is frozen or stepping.
        if (!event.getServer().tickRateManager().runsNormally()) return;
        for (ServerLevel level : event.getServer().getAllLevels()) {
            FreshQuarrySavedData data = FreshQuarrySavedData.get(level);
            for (FreshQuarrySavedData.Entry e : data.entries()) {
                // Finished entries are skipped, and unloaded ones wait rather than progressing
                // against missing blocks or entities.
                if (e.phase >= 3 || !loaded(level, e.center)) continue;
                if (e.phase == 0 && level.getDifficulty() != Difficulty.PEACEFUL) {
                    for (Player p : level.players()) {
                        if (!p.isAlive() || p.isCreative() || p.isSpectator()) continue;
                        // X and Z offsets are measured from the centre of the block and Y from its
                        // floor; insideTrigger decides the zone's shape.
                        if (FreshQuarrySavedData.insideTrigger(p.getX() - e.center.getX() - 0.5,
                                p.getY() - e.center.getY(), p.getZ() - e.center.getZ() - 0.5)) {
                            if (e.arm()) data.setDirty();
                            // One qualifying player is enough to arm the encounter.
                            break;
                        }
                    }
                }
                if (e.phase == 1) {
                    // Peaceful difficulty freezes the prelude and spawn without resetting
                    // preludeTicks.
                    if (level.getDifficulty() == Difficulty.PEACEFUL) continue;
                    if (e.preludeTicks < PRELUDE_TICKS) {
                        prelude(level, e);
                        // The counter is incremented after prelude() runs, so the effects see the
                        // values 0 through 47.
                        e.preludeTicks++;
                        data.setDirty();
                    } else {
                        // spawn can return without changing anything, and in that case it is
                        // retried every tick.
                        spawn(level, data, e);
                    }
                }
                if (e.phase == 2) {
                    Entity tracked = e.boss == null ? null : level.getEntity(e.boss);
                    if (tracked instanceof CrystalScorpionEntity boss) {
                        // The decoration shatters at 16 elapsed emergence ticks or on completion,
                        // whichever comes first; the shattered flag keeps it to one time.
                        if (!e.shattered && (boss.getEmergenceElapsedTicks() >= 16 || boss.hasCompletedEmergence())) {
                            shatter(level, e);
                            e.shattered = true;
                            data.setDirty();
                        }
                        // If the boss entity is not loaded, the entry stays in phase 2 and waits.
                        if (boss.hasCompletedEmergence()) {
                            e.phase = 3;
                            data.setDirty();
                        }
                    }
                }
            }
        }
    }

    /**
     * Requires block chunks for a box from 24 blocks out horizontally and 1 below to 12 above the
     * centre, plus entity sections for every chunk within 24 blocks; for x=100, chunks 4 to 7 are
     * checked, because the shift applies after the subtraction.
     */
    private static boolean loaded(ServerLevel level, BlockPos c) {
        if (!level.hasChunksAt(c.offset(-24, -1, -24), c.offset(24, 12, 24))) return false;
        int minX = c.getX() - 24 >> 4, maxX = c.getX() + 24 >> 4;
        int minZ = c.getZ() - 24 >> 4, maxZ = c.getZ() + 24 >> 4;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            if (!level.areEntitiesLoaded(new ChunkPos(x, z).toLong())) return false;
        }
        return true;
    }

    /**
     * Particles fire every 4 ticks and the sound every 12 ticks, with pitch rising as 0.55 +
     * t*0.008 (0.838 at t=36). Every 6 ticks, cracks appear on decoration within about 4.47 blocks
     * that still match their authored state, at stage t/5 capped at 9, so t=42 gives stage 8.
     */
    private static void prelude(ServerLevel level, FreshQuarrySavedData.Entry e) {
        BlockPos c = e.center;
        if (e.preludeTicks % 4 == 0) {
            level.sendParticles(VfxParticleOptions.of(ModParticles.VFX_GLINT, 0x7FF3FF, 1.1F),
                    c.getX() + 0.5, c.getY() + 1.4, c.getZ() + 0.5, 8, 1.4, 1.3, 1.4, 0);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.AMETHYST_BLOCK.defaultBlockState()),
                    c.getX() + 0.5, c.getY() + 2.0, c.getZ() + 0.5, 12, 1.4, 1.5, 1.4, 0.12);
        }
        if (e.preludeTicks % 12 == 0) {
            level.playSound(null, c, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 2.0F,
                    0.55F + e.preludeTicks * 0.008F);
        }
        if (e.preludeTicks % 6 == 0) for (var cell : expected(e).entrySet()) {
            if (cell.getKey().distSqr(c) <= 20.0
                    && level.getBlockState(cell.getKey()).equals(cell.getValue())) {
                level.destroyBlockProgress(crackId(e, cell.getKey()), cell.getKey(), Math.min(9, e.preludeTicks / 5));
            }
        }
    }

    /**
     * Returns the same id for a given centre and block, so shatter can clear the overlay. floorMod
     * keeps the value non-negative even if the hash arithmetic overflows, and negating it gives -1
     * to -1,000,000,000, which stays apart from entity ids.
     */
    private static int crackId(FreshQuarrySavedData.Entry e, BlockPos p) {
        return -1 - Math.floorMod(e.center.hashCode() * 31 + p.hashCode(), 1_000_000_000);
    }

    /**
     * Returns a new map from world position to the rotated block state for the entry; a ledger
     * state that cannot be parsed throws IllegalStateException on first use.
     */
    private static Map<BlockPos, BlockState> expected(FreshQuarrySavedData.Entry e) {
        if (decorationStates == null) {
            LinkedHashMap<BlockPos, BlockState> parsed = new LinkedHashMap<>();
            for (FreshQuarryDecorationLedger.Cell cell : FreshQuarryDecorationLedger.CELLS) {
                try {
                    parsed.put(new BlockPos(cell.x(), cell.y(), cell.z()),
                            BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), cell.state(), false).blockState());
                } catch (Exception ex) {
                    throw new IllegalStateException("Invalid authored decoration state " + cell.state(), ex);
                }
            }
            decorationStates = Map.copyOf(parsed);
        }
        LinkedHashMap<BlockPos, BlockState> rotated = new LinkedHashMap<>();
        // Offsets are rotated around the centre, so with CLOCKWISE_90 the offset (1,0,0) becomes
        // (0,0,1) and the block state is turned to match.
        decorationStates.forEach((p, state) -> rotated.put(e.center.offset(p.rotate(e.rotation)), state.rotate(e.rotation)));
        return rotated;
    }

    /**
     * Spawns the boss only when no scorpion is nearby, no player is in the arena, every floor
     * block is sturdy on top, and the 13x10x13 volume is air or untouched decoration.
     */
    private static void spawn(ServerLevel level, FreshQuarrySavedData data, FreshQuarrySavedData.Entry e) {
        BlockPos c = e.center;
        List<CrystalScorpionEntity> nearby = level.getEntitiesOfClass(CrystalScorpionEntity.class,
                new AABB(c).inflate(24.0), Entity::isAlive);
        for (CrystalScorpionEntity boss : nearby) {
            // A live scorpion carrying this entry's tag is adopted instead of spawning a second
            // one.
            if (boss.getTags().contains(e.bossTag())) {
                if (e.commitBoss(boss.getUUID())) data.setDirty();
                return;
            }
        }
        // A live scorpion within 24 blocks that has no tag still blocks spawning.
        if (!nearby.isEmpty()) {
            return;
        }
        // The box from -6 to +7 covers block offsets -6 through 6 and the heights 0 through 9
        // checked below.
        AABB volume = new AABB(c.getX() - 6, c.getY(), c.getZ() - 6, c.getX() + 7, c.getY() + 10, c.getZ() + 7);
        if (!level.getEntitiesOfClass(Player.class, volume, p -> p.isAlive() && !p.isSpectator()).isEmpty()) return;
        Map<BlockPos, BlockState> expected = expected(e);
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) {
            BlockPos floor = c.offset(x, -1, z);
            if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) return;
            for (int y = 0; y < 10; y++) {
                BlockPos p = c.offset(x, y, z);
                BlockState state = level.getBlockState(p);
                // Positions outside the decoration map give null here, so any non-air block there
                // stops the spawn.
                if (!state.isAir() && !state.equals(expected.get(p))) return;
            }
        }
        CrystalScorpionEntity boss = ModEntities.CRYSTAL_SCORPION.get().create(level);
        if (boss == null) return;
        boss.setPos(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
        float yaw = e.rotation.rotate(Direction.WEST).toYRot();
        boss.setYRot(yaw);
        boss.setYBodyRot(yaw);
        boss.setYHeadRot(yaw);
        boss.setPersistenceRequired();
        boss.addTag(e.bossTag());
        // Radius 18 matches the "within 18 blocks" figure given in the register message.
        boss.restrictTo(c, 18);
        // When commitBoss refuses the new boss, it is discarded so no boss exists without being
        // recorded in the entry.
        if (boss.beginEmergence() && level.addFreshEntity(boss)) {
            if (!e.commitBoss(boss.getUUID())) {
                boss.discard();
                return;
            }
            data.setDirty();
        } else {
            boss.discard();
        }
    }

    /**
     * Clears the crack overlay on every decoration cell, working from the highest Y downward. Only
     * cells that still match their authored state are removed, with 22 particles near the centre
     * (distSqr under 30) and 5 elsewhere.
     */
    private static void shatter(ServerLevel level, FreshQuarrySavedData.Entry e) {
        expected(e).entrySet().stream().sorted((a, b) -> Integer.compare(b.getKey().getY(), a.getKey().getY())).forEach(cell -> {
            BlockPos p = cell.getKey();
            BlockState state = cell.getValue();
            level.destroyBlockProgress(crackId(e, p), p, -1);
            if (!level.getBlockState(p).equals(state)) return;
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5,
                    p.distSqr(e.center) < 30.0 ? 22 : 5, 0.35, 0.45, 0.35, 0.20);
            // Flags 34 combine 2, which sends the change to clients, with 32, which suppresses
            // drops, and leave out neighbour updates.
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 34);
        });
        BlockPos c = e.center;
        level.playSound(null, c, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 3.0F, 0.6F);
        level.playSound(null, c, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 3.0F, 0.65F);
        level.sendParticles(ParticleTypes.EXPLOSION, c.getX() + 0.5, c.getY() + 0.7, c.getZ() + 0.5,
                4, 1.5, 0.2, 1.5, 0.0);
    }
}
