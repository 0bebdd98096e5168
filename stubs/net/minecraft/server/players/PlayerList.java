// Stand-in for Minecraft's PlayerList: the players the launcher has logged in, and their respawns.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /// A player joining on its connection: the connection's play listener, the list, its level, then Forge's
    /// logged-in event.
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        player.connection = new ServerGamePacketListenerImpl(connection, player);
        players.add(player);
        player.serverLevel().addFreshEntity(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /// A player logging out: Forge's logged-out event, then the player leaves its level and the list.
    public void remove(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    /// A dead player respawns, as the game's player list does: it leaves its level, and a new player of its profile
    /// takes its connection and id at the level's spawn, with full health; Forge's clone event tells the new player
    /// from the old, its client is sent the respawn, it joins the level and the list, then Forge's respawn event.
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData) {
        players.remove(player);
        ServerLevel level = player.serverLevel();
        level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
        ServerPlayer fresh = new ServerPlayer(player.server, level, player.getGameProfile());
        fresh.connection = player.connection;
        fresh.connection.player = fresh;
        fresh.setId(player.getId());
        BlockPos spawn = level.getSharedSpawnPos();
        fresh.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, level.getSharedSpawnAngle(), 0.0F);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, player, !keepAllPlayerData));
        fresh.connection.send(new Respawn(fresh.getId(), fresh.position(), fresh.getYRot()));
        level.addFreshEntity(fresh);
        players.add(fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh));
        return fresh;
    }

    /// The game's respawn packet: the client's new player, of the same id, takes the old one's place, and the death
    /// screen closes.
    private record Respawn(int id, Vec3 pos, float yRot) implements Packet<ClientGamePacketListener> {
        @Override
        public void handle(ClientGamePacketListener listener) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player == null) return;
            LocalPlayer fresh = new LocalPlayer(minecraft.level, minecraft.player.connection);
            fresh.setId(id);
            fresh.moveTo(pos.x, pos.y, pos.z, yRot, 0.0F);
            minecraft.player = fresh;
            minecraft.level.addEntity(fresh);
            minecraft.setScreen(null);
        }
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) return player;
        }
        return null;
    }

    /// To each player in {@code dimension} closer than {@code radius} to the point, but {@code except}.
    public void broadcast(Player except, double x, double y, double z, double radius, ResourceKey<Level> dimension,
            Packet<?> packet) {
        for (ServerPlayer player : players) {
            if (player != except && player.level().dimension() == dimension
                    && player.distanceToSqr(x, y, z) < radius * radius) player.connection.send(packet);
        }
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equals(name)) return player;
        }
        return null;
    }
}
