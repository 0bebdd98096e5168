/*
 * Keeps a player's client informed of the duel boundary through a network payload. tick resends an
 * active marker every 10 game ticks while the player is in the same level and within 64 blocks of
 * the centre. clear sends an inactive marker to a pack's active player. Payloads go only to
 * players whose connection has the payload's channel.
 */
package com.quarevik.pack;

import com.quarevik.forge.network.Packets;
import com.quarevik.network.DuelBoundaryPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class DuelBoundary {
    public static void tick(ServerLevel level, ServerPlayer player, Vec3 center) {
        if (level.getGameTime() % 10L != 0L || player.level() != level
                || player.distanceToSqr(center) > 64.0 * 64.0) return;
        // Nothing is sent if the player has no active pack.
        DunereaverPactData.PackRecord pack = DunereaverPactData.get(level).activeFor(player.getUUID());
        if (pack != null) {
            send(player, new DuelBoundaryPayload(pack.packId,
                    level.dimension().location().toString(), BlockPos.containing(center), true));
        }
    }

    /**
     * Uses the pack's stored dimension and anchor rather than a live centre; a player who is
     * offline gets nothing.
     */
    public static void clear(ServerLevel level, DunereaverPactData.PackRecord pack) {
        if (pack.activePlayer == null) return;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(pack.activePlayer);
        if (player != null) {
            send(player, new DuelBoundaryPayload(pack.packId, pack.dimension, pack.anchor, false));
        }
    }

    private static void send(ServerPlayer player, DuelBoundaryPayload payload) {
        if (Packets.hasChannel(player, DuelBoundaryPayload.TYPE)) Packets.sendToPlayer(player, payload);
    }

    private DuelBoundary() {}
}
