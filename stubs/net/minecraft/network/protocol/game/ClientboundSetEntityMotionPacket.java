// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    public ClientboundSetEntityMotionPacket(Entity entity) {
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
    }
}
