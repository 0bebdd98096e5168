// Stand-in for Forge's Channel: a built channel that sends its messages to a target.
package net.minecraftforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;

public abstract class Channel<MSG> {
    public abstract void send(MSG message, PacketDistributor.PacketTarget target);

    /// The launcher's joined client is the only remote end and runs this same mod: the channel is present on
    /// the connection that client joined on.
    public boolean isRemotePresent(Connection connection) {
        ClientPacketListener client = Minecraft.getInstance().getConnection();
        return client != null && client.getConnection() == connection;
    }
}
