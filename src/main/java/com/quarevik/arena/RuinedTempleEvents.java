/*
 * Wires the temple feature into the Forge event bus through two paths. An operator command tree
 * under bestiary_unbound creates or inspects records in RuinedTempleSavedData, and a per-player
 * tick hook hands server-side players to RuinedTempleEncounter every few ticks. The register
 * commands build a BlockPos and turn the optional rotation word into a Rotation through
 * parseRotation. They then call RuinedTempleSavedData.register with layout version 1, 2 or 3. The
 * status command reads the same saved data, looks up the structure at the caller's position and
 * prints one line per record.
 */
package com.quarevik.arena;

import com.quarevik.worldgen.TempleLayout;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Rotation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;

/** Registers administrator commands and bounded, server-authoritative player scans for temple discovery. */
public final class RuinedTempleEvents {
    /**
     * Players are scanned only when their own tickCount is a multiple of this, so at 20 ticks per
     * second each player is checked twice a second, and players with different tick counts fall on
     * different ticks.
     */
    private static final int PLAYER_SCAN_INTERVAL_TICKS = 10;

    private RuinedTempleEvents() {
    }

    /**
     * Attaches the command listener, the player tick scan below and SanctuaryEncounter's server
     * tick handler; until this runs none of the commands or scans exist.
     */
    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(RuinedTempleEvents::onRegisterCommands);
        MinecraftForge.EVENT_BUS.addListener(RuinedTempleEvents::onPlayerTick);
        MinecraftForge.EVENT_BUS.addListener(SanctuaryEncounter::onServerTick);
    }

    /**
     * Builds one root literal with four subcommands; the root has no permission check of its own,
     * and each subcommand requires permission level 2. Every register subcommand has two executes
     * branches, one ending at the position with Rotation.NONE and one taking a single rotation
     * word, so register_temple 10 64 -5 east reaches registerTemple with CLOCKWISE_90.
     */
    private static void onRegisterCommands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> registerTemple = Commands.literal("register_temple")
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("x", IntegerArgumentType.integer())
                        .then(Commands.argument("y", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                        .executes(context -> registerTemple(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "x"),
                                                IntegerArgumentType.getInteger(context, "y"),
                                                IntegerArgumentType.getInteger(context, "z"),
                                                Rotation.NONE))
                                        .then(Commands.argument("rotation", StringArgumentType.word())
                                                .executes(context -> registerTemple(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "x"),
                                                        IntegerArgumentType.getInteger(context, "y"),
                                                        IntegerArgumentType.getInteger(context, "z"),
                                                        parseRotation(context.getArgument("rotation", String.class))))))));

        LiteralArgumentBuilder<CommandSourceStack> status = Commands.literal("temple_status")
                .requires(source -> source.hasPermission(2))
                .executes(context -> templeStatus(context.getSource()));

        // register_quarry_sanctuary takes a BlockPosArgument, which accepts relative ~
        // coordinates, and getLoadedBlockPos makes the command fail when that position is not
        // loaded; the other register commands take three plain integers with no such check.
        event.getDispatcher().register(Commands.literal("bestiary_unbound")
                .then(registerTemple)
                .then(Commands.literal("register_quarry_sanctuary")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("entry", BlockPosArgument.blockPos())
                                .executes(c -> registerQuarry(c.getSource(),
                                        BlockPosArgument.getLoadedBlockPos(c, "entry"), Rotation.NONE))
                                .then(Commands.argument("rotation", StringArgumentType.word())
                                        .executes(c -> registerQuarry(c.getSource(),
                                                BlockPosArgument.getLoadedBlockPos(c, "entry"),
                                                parseRotation(StringArgumentType.getString(c, "rotation")))))))
                .then(Commands.literal("register_sanctuary")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("x", IntegerArgumentType.integer())
                                .then(Commands.argument("y", IntegerArgumentType.integer())
                                        .then(Commands.argument("z", IntegerArgumentType.integer())
                                                .executes(context -> registerSanctuary(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "x"),
                                                        IntegerArgumentType.getInteger(context, "y"),
                                                        IntegerArgumentType.getInteger(context, "z"),
                                                        Rotation.NONE))
                                                .then(Commands.argument("rotation", StringArgumentType.word())
                                                        .executes(context -> registerSanctuary(
                                                                context.getSource(),
                                                                IntegerArgumentType.getInteger(context, "x"),
                                                                IntegerArgumentType.getInteger(context, "y"),
                                                                IntegerArgumentType.getInteger(context, "z"),
                                                                parseRotation(StringArgumentType.getString(context, "rotation")))))))))
                .then(status));
    }

    /**
     * A null rotation means parseRotation did not recognise the word. register hands back any
     * record already stored for this dimension and entry unchanged, so a result whose version is
     * not 3 is reported as a failure returning 0, and the stored record is kept.
     */
    private static int registerQuarry(CommandSourceStack source, BlockPos entry, Rotation rotation) {
        if (rotation == null) {
            source.sendFailure(Component.literal("Unknown quarry rotation"));
            return 0;
        }
        ServerLevel level = source.getLevel();
        RuinedTempleSavedData.TempleRecord record = RuinedTempleSavedData.get(level)
                .register(level.dimension(), entry, rotation, 3);
        if (record.layoutVersion() != 3) {
            source.sendFailure(Component.literal("An existing layout owns this entry and has been preserved."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Registered sandstone quarry v3 entry="
                + entry + " spawn=" + RuinedTempleEncounter.hallCenter(record)), false);
        return 1;
    }


    /**
     * Same flow as registerQuarry with layout version 2: an unknown rotation word or a returned
     * record of another version ends in failure, and the stored record is not overwritten.
     */
    private static int registerSanctuary(CommandSourceStack source, int x, int y, int z, Rotation rotation) {
        if (rotation == null) {
            source.sendFailure(Component.literal("Unknown temple rotation"));
            return 0;
        }
        ServerLevel level = source.getLevel();
        BlockPos entry = new BlockPos(x, y, z);
        RuinedTempleSavedData.TempleRecord record = RuinedTempleSavedData.get(level)
                .register(level.dimension(), entry, rotation, 2);
        if (record.layoutVersion() != 2) {
            source.sendFailure(Component.literal("A legacy temple already owns this entry; it has been preserved."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Registered sanctuary v2 entry="
                + entry + " spawn=" + RuinedTempleEncounter.hallCenter(record)
                + ". Enter its hall doorway in survival/adventure to begin."), false);
        return 1;
    }

    /**
     * Uses the overload that registers layout version 1 and performs no version check, so when a
     * record already exists its stored rotation is what gets reported, and the threshold is always
     * described with version 1 bounds. The true flag lets this success message be broadcast to
     * other operators, unlike the other commands.
     */
    private static int registerTemple(CommandSourceStack source, int x, int y, int z, Rotation rotation) {
        ServerLevel level = source.getLevel();
        if (rotation == null) {
            source.sendFailure(Component.literal("Unknown temple rotation. Use none, clockwise_90, clockwise_180, or counterclockwise_90."));
            return 0;
        }
        BlockPos entry = new BlockPos(x, y, z);
        RuinedTempleSavedData data = RuinedTempleSavedData.get(level);
        RuinedTempleSavedData.TempleRecord record = data.register(level.dimension(), entry, rotation);
        source.sendSuccess(() -> Component.literal("Registered ruined temple entry "
                + record.entry() + " rotation=" + record.rotation().getSerializedName()
                + " spawn=" + RuinedTempleEncounter.hallCenter(record)
                + " threshold=" + thresholdDescription(record.entry(), record.rotation())
                + " (blocks were not rebuilt)."), true);
        return 1;
    }

    /**
     * Reports the record count for the caller's dimension, then the structure
     * RuinedTempleEncounter.discover finds at the caller's block (or a none line when the Optional
     * is empty), then one line per record with prelude, crystal cursor, claim and boss state.
     * Returns 1 even when there are no records.
     */
    private static int templeStatus(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        RuinedTempleSavedData data = RuinedTempleSavedData.get(level);
        List<RuinedTempleSavedData.TempleRecord> records = data.inDimension(level.dimension());
        source.sendSuccess(() -> Component.literal("Ruined temple records in "
                + level.dimension().location() + ": " + records.size()), false);
        // BlockPos.containing floors the source's double position, so a caller at x = -0.5 is
        // looked up at block x = -1.
        RuinedTempleEncounter.discover(level, BlockPos.containing(source.getPosition()))
                .ifPresentOrElse(location -> source.sendSuccess(() -> Component.literal("current structure entry="
                                + location.entry() + " version=" + location.layoutVersion() + " rotation=" + location.rotation().getSerializedName()
                                + " spawn=" + TempleLayout.worldPos(location.entry(), location.rotation(),
                                TempleLayout.hallCenter(location.layoutVersion()))
                                + " threshold=" + thresholdDescription(location.entry(), location.rotation(),
                                location.layoutVersion())), false),
                        () -> source.sendSuccess(() -> Component.literal("current structure: none at command position"), false));
        for (RuinedTempleSavedData.TempleRecord record : records) {
            String boss = describeBoss(level, record);
            source.sendSuccess(() -> Component.literal("entry=" + record.entry()
                    + " version=" + record.layoutVersion() + " rotation=" + record.rotation().getSerializedName()
                    + " spawn=" + RuinedTempleEncounter.hallCenter(record)
                    + " threshold=" + thresholdDescription(record.entry(), record.rotation(),
                    record.layoutVersion()) + " prelude=" + record.preludeTicks()
                    + " crystalCursor=" + record.crystalCursor()
                    + " claimed=" + record.claimed() + " boss=" + boss), false);
        }
        return 1;
    }

    /**
     * Distinguishes three states: no boss UUID stored, a UUID whose entity getEntity finds in this
     * level, and a UUID not found here, reported as unloaded.
     */
    private static String describeBoss(ServerLevel level, RuinedTempleSavedData.TempleRecord record) {
        if (record.bossUuid() == null) {
            return "none";
        }
        Entity loaded = level.getEntity(record.bossUuid());
        return loaded == null ? "unloaded:" + record.bossUuid() : "loaded:" + record.bossUuid();
    }

    /**
     * Matches case-insensitively under Locale.ROOT, accepting enum-style names, short forms,
     * degrees and compass words; "EAST" and "90" both give CLOCKWISE_90. Any other word, such as
     * "45", gives null, which each register method turns into a failure message.
     */
    private static Rotation parseRotation(String value) {
        if (value == null) {
            return Rotation.NONE;
        }
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "none", "0", "north" -> Rotation.NONE;
            case "clockwise_90", "cw90", "90", "east" -> Rotation.CLOCKWISE_90;
            case "clockwise_180", "180", "south" -> Rotation.CLOCKWISE_180;
            case "counterclockwise_90", "ccw90", "270", "west" -> Rotation.COUNTERCLOCKWISE_90;
            default -> null;
        };
    }

    /**
     * Used by registerTemple for every record, whatever version the record stores.
     */
    private static String thresholdDescription(BlockPos entry, Rotation rotation) {
        return thresholdDescription(entry, rotation, 1);
    }

    /**
     * Maps the two threshold corners from layout-relative to world coordinates with the entry and
     * rotation, picking sanctuary or hall corner constants by TempleLayout.isSanctuary(version),
     * and joins them as "min..max".
     */
    private static String thresholdDescription(BlockPos entry, Rotation rotation, int version) {
        BlockPos min = TempleLayout.worldPos(entry, rotation,
                TempleLayout.isSanctuary(version)
                        ? TempleLayout.SANCTUARY_THRESHOLD_MIN : TempleLayout.HALL_THRESHOLD_MIN);
        BlockPos max = TempleLayout.worldPos(entry, rotation,
                TempleLayout.isSanctuary(version)
                        ? TempleLayout.SANCTUARY_THRESHOLD_MAX : TempleLayout.HALL_THRESHOLD_MAX);
        return min + ".." + max;
    }

    /**
     * Skips client-side players, players RuinedTempleEncounter does not treat as eligible, and
     * ticks that are not a multiple of the interval; tickCount 30 scans, 31 through 39 skip, 40
     * scans.
     */
    private static void onPlayerTick(TickEvent.PlayerTickEvent.Post event) {
        if (!(event.player.level() instanceof ServerLevel level)
                || !RuinedTempleEncounter.isEligibleTriggerPlayer(event.player)
                || event.player.tickCount % PLAYER_SCAN_INTERVAL_TICKS != 0) {
            return;
        }
        RuinedTempleEncounter.tickPlayer(level, event.player);
    }
}
