// Stand-in for Forge's PacketDistributor: the targets a channel sends to, each handing the packet to connections.
package net.minecraftforge.network;

import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER =
            new PacketDistributor<>(player -> packet -> player.connection.send(packet));
    public static final PacketDistributor<Void> SERVER =
            new PacketDistributor<>(none -> packet -> Minecraft.getInstance().getConnection().send(packet));
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>(point -> packet ->
            ServerLifecycleHooks.getCurrentServer().getPlayerList().broadcast(point.excluded(), point.x(),
                    point.y(), point.z(), point.r2(), point.dim(), packet));
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(entity ->
            packet -> ((ServerLevel) entity.level()).getChunkSource().broadcastAndSend(entity, packet));

    private final Function<T, Consumer<Packet<?>>> targets;

    private PacketDistributor(Function<T, Consumer<Packet<?>>> targets) {
        this.targets = targets;
    }

    public PacketTarget with(T argument) {
        return new PacketTarget(targets.apply(argument));
    }

    public PacketTarget noArg() {
        return with(null);
    }

    /**
     * Unlike Forge's target, this one carries no network direction, so nothing here rejects a
     * packet sent toward the wrong side; PayloadFlow's Delivery throws only when the packet
     * arrives.
     */
    public static final class PacketTarget {
        private final Consumer<Packet<?>> sender;

        private PacketTarget(Consumer<Packet<?>> sender) {
            this.sender = sender;
        }

        public void send(Packet<?> packet) {
            sender.accept(packet);
        }
    }

    /// The players of {@code dim} within {@code r2} blocks of the point, but {@code excluded}.
    public record TargetPoint(@Nullable ServerPlayer excluded, double x, double y, double z, double r2,
            ResourceKey<Level> dim) {
    }
}
