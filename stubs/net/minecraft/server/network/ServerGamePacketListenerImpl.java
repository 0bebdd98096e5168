// Stand-in for Minecraft's ServerGamePacketListenerImpl: only the members this mod calls.
package net.minecraft.server.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final Connection connection;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    public Connection getConnection() {
        return connection;
    }

    /// The far end of the launcher's in-memory connection is its client, when the client joined on this one.
    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        ClientPacketListener client = Minecraft.getInstance().getConnection();
        if (client != null && client.getConnection() == connection) ((Packet<Object>) packet).handle(client);
    }

    /// The connection ended: the player leaves the server, as the game's disconnect does.
    public void onDisconnect(DisconnectionDetails details) {
        player.server.getPlayerList().remove(player);
    }

    /// The player is placed there, and its client is sent the place, as the game's position packet does.
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
        send(new PlayerPosition(x, y, z, yRot, xRot));
    }

    private record PlayerPosition(double x, double y, double z, float yRot, float xRot)
            implements Packet<ClientPacketListener> {
        @Override
        public void handle(ClientPacketListener listener) {
            if (Minecraft.getInstance().player != null) Minecraft.getInstance().player.moveTo(x, y, z, yRot, xRot);
        }
    }
}
