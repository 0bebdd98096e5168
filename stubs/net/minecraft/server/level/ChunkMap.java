// Stand-in for Minecraft's ChunkMap: every player of the level watches every chunk; each entity is seen by the
// players within its type's client tracking range.
package net.minecraft.server.level;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ChunkMap {
    private final ServerLevel level;
    /// Each tracked entity with the players that see it.
    private final Map<Entity, Set<ServerPlayer>> seenBy = new LinkedHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public List<ServerPlayer> getPlayers(ChunkPos chunk, boolean onlyOnWatchDistanceEdge) {
        return onlyOnWatchDistanceEdge ? List.of() : level.players();
    }

    /// The newcomer is seen by the players in range; a new player starts seeing what is in its range.
    protected void addEntity(Entity entity) {
        if (seenBy.putIfAbsent(entity, new LinkedHashSet<>()) != null) return;
        for (ServerPlayer player : level.players()) updatePlayer(entity, player);
        if (entity instanceof ServerPlayer player) {
            for (Entity other : List.copyOf(seenBy.keySet())) updatePlayer(other, player);
        }
    }

    /// Nobody sees a removed entity any more, and a removed player sees nothing.
    protected void removeEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            for (Map.Entry<Entity, Set<ServerPlayer>> each : List.copyOf(seenBy.entrySet())) {
                if (each.getValue().remove(player)) each.getKey().stopSeenByPlayer(player);
            }
        }
        Set<ServerPlayer> viewers = seenBy.remove(entity);
        if (viewers != null) viewers.forEach(entity::stopSeenByPlayer);
    }

    /// Once a tick: removed entities are dropped, the others gain and lose the players that come and go in range.
    protected void tick() {
        for (Entity entity : List.copyOf(seenBy.keySet())) {
            if (entity.isRemoved()) {
                removeEntity(entity);
            } else if (seenBy.containsKey(entity)) {
                for (ServerPlayer player : level.players()) updatePlayer(entity, player);
            }
        }
    }

    protected void broadcastAndSend(Entity entity, Packet<?> packet) {
        Set<ServerPlayer> viewers = seenBy.get(entity);
        if (viewers != null) List.copyOf(viewers).forEach(player -> player.connection.send(packet));
        if (entity instanceof ServerPlayer player) player.connection.send(packet);
    }

    /// Range is measured across the ground, in blocks: the type's client tracking range in chunks times 16.
    private void updatePlayer(Entity entity, ServerPlayer player) {
        if (player == entity) return;
        double range = entity.getType().clientTrackingRange() * 16.0;
        double dx = player.getX() - entity.getX();
        double dz = player.getZ() - entity.getZ();
        Set<ServerPlayer> viewers = seenBy.get(entity);
        if (dx * dx + dz * dz <= range * range) {
            if (viewers.add(player)) {
                entity.startSeenByPlayer(player);
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
            }
        } else if (viewers.remove(player)) {
            entity.stopSeenByPlayer(player);
        }
    }
}
