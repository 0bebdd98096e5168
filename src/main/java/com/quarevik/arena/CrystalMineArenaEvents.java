/*
 * Wires Forge event listeners that build crystal mine arenas and start their encounters, and they
 * run only after register() adds them to the bus. An operator command checks the requested origin
 * and hands it to ArenaBuildTask. The server tick then advances that task, and server stop clears
 * it. On every tenth tick of an eligible player in a server level, the player's block position is
 * tested against the trigger box of each saved arena in that dimension, and each match asks
 * CrystalMineArenaEncounter to try the encounter.
 */
package com.quarevik.arena;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public final class CrystalMineArenaEvents {
    private CrystalMineArenaEvents() {
    }

    /**
     * addListener infers each event type from the handler's parameter, so every method here
     * receives only its own event class.
     */
    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(CrystalMineArenaEvents::onRegisterCommands);
        MinecraftForge.EVENT_BUS.addListener(CrystalMineArenaEvents::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(CrystalMineArenaEvents::onPlayerTick);
        MinecraftForge.EVENT_BUS.addListener(CrystalMineArenaEvents::onServerStopping);
    }

    /** Operator command: /bestiary_unbound build_arena <x> <y> <z>. */
    private static void onRegisterCommands(RegisterCommandsEvent event) {
        // The sub-command needs permission level 2. It only executes once all three integer
        // arguments are given, and the integers have no range limits.
        LiteralArgumentBuilder<CommandSourceStack> buildArena = Commands.literal("build_arena")
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("x", IntegerArgumentType.integer())
                        .then(Commands.argument("y", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                        .executes(context -> buildArena(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "x"),
                                                IntegerArgumentType.getInteger(context, "y"),
                                                IntegerArgumentType.getInteger(context, "z"))))));
        // Nesting under the root literal gives the full form shown in the doc comment above;
        // build_arena has no executor without coordinates.
        event.getDispatcher().register(Commands.literal("bestiary_unbound").then(buildArena));
    }

    private static int buildArena(CommandSourceStack source, int x, int y, int z) {
        ServerLevel level = source.getLevel();
        // The entry height is the origin y plus 24, so y=60 is checked as 84. The failure message
        // receives that computed height followed by 72 and 144 as its range arguments.
        if (!ArenaLayout.isEntryHeightAllowed(y + 24)) {
            source.sendFailure(Component.translatable(
                    "commands.bestiary_unbound.arena.invalid_height",
                    y + 24,
                    72,
                    144));
            return 0;
        }

        BlockPos origin = new BlockPos(x, y, z);
        // The bounds check runs before start, so an out-of-bounds origin is reported as such and
        // never reaches the busy check. Returning 0 tells Brigadier the command failed.
        if (!ArenaBuildTask.isPlacementBoundsValid(level, origin)) {
            source.sendFailure(Component.translatable("commands.bestiary_unbound.arena.out_of_bounds"));
            return 0;
        }
        if (!ArenaBuildTask.start(level, origin)) {
            source.sendFailure(Component.translatable("commands.bestiary_unbound.arena.busy"));
            return 0;
        }

        // The message is built lazily through a supplier. Passing true lets the success be
        // broadcast to other operators as well as shown to the sender.
        source.sendSuccess(() -> Component.translatable(
                "commands.bestiary_unbound.arena.build_started",
                x,
                y,
                z,
                y + 24), true);
        return 1;
    }

    private static void onServerTick(TickEvent.ServerTickEvent.Post event) {
        ArenaBuildTask.tick(event.getServer());
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        ArenaBuildTask.clear(event.getServer());
    }

    private static void onPlayerTick(TickEvent.PlayerTickEvent.Post event) {
        // Client-side player ticks are ignored; the pattern both filters and binds the server
        // level.
        if (!(event.player.level() instanceof ServerLevel level)) return;
        // The cheap eligibility and per-player tickCount % 10 filters run before the saved data is
        // fetched. Because tickCount belongs to each player, different players are checked on
        // different ticks.
        if (!CrystalMineArenaEncounter.isEligibleTriggerPlayer(event.player) || event.player.tickCount % 10 != 0) return;

        CrystalMineArenaSavedData data = CrystalMineArenaSavedData.get(level);
        // Every arena whose box contains the player is tried, not just the first. tryTrigger is
        // called again on each tenth tick while the player stays inside.
        for (CrystalMineArenaSavedData.ArenaRecord arena : data.inDimension(level.dimension())) {
            if (arena.isInsideTrigger(event.player.blockPosition())) {
                CrystalMineArenaEncounter.tryTrigger(level, data, arena);
            }
        }
    }
}
