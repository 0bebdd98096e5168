// Stand-in for Minecraft's ServerPlayer: only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, BlockPos.ZERO, 0.0F, gameProfile);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public boolean isChangingDimension() {
        return false;
    }

    /** The fall of a move its client reported: {@code dy} down while airborne adds up, and landing ends it. */
    public void doCheckFallDamage(double dx, double dy, double dz, boolean onGround) {
        checkFallDamage(dy, onGround, getBlockStateOn(), getOnPos());
    }

    /** A player whose client joined is moved by that client's movement packets; without a client, here. */
    @Override
    public boolean isControlledByLocalInstance() {
        ClientPacketListener client = Minecraft.getInstance().getConnection();
        return client == null || connection == null || client.getConnection() != connection.getConnection();
    }
}
