// Stand-in for Minecraft's ClientPacketListener: the client's end of its connection, under the local profile.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Connection connection;
    private final GameProfile localGameProfile;

    public ClientPacketListener(Connection connection, GameProfile localGameProfile) {
        this.connection = connection;
        this.localGameProfile = localGameProfile;
    }

    public Connection getConnection() {
        return connection;
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }

    /// The far end of the launcher's in-memory connection is the server player joined on this same connection.
    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.connection.getConnection() == connection) ((Packet<Object>) packet).handle(player.connection);
        }
    }
}
