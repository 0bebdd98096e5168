// Stand-in for Minecraft's ChunkMap: every player of the level watches every chunk; each entity is seen by the
// players within its type's client tracking range, whose clients hold a copy of it.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ChunkMap {
    private final ServerLevel level;
    /// Each tracked entity with the players that see it.
    private final Map<Entity, Set<ServerPlayer>> seenBy = new LinkedHashMap<>();
    /// What each player's client was last sent of its own inventory and selected slot.
    private final Map<ServerPlayer, SetEquipment> sentEquipment = new WeakHashMap<>();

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
                if (each.getValue().remove(player)) stopSeen(each.getKey(), player);
            }
        }
        Set<ServerPlayer> viewers = seenBy.remove(entity);
        if (viewers != null) viewers.forEach(player -> stopSeen(entity, player));
    }

    private static void stopSeen(Entity entity, ServerPlayer player) {
        entity.stopSeenByPlayer(player);
        player.connection.send(new RemoveEntity(entity.getId()));
    }

    /// Once a tick: removed entities are dropped, the others gain and lose the players that come and go in range;
    /// then each watcher's client gets what changed of what it sees, and each player's client its own changed data,
    /// its inventory and the attributes of its own that changed.
    protected void tick() {
        for (Entity entity : List.copyOf(seenBy.keySet())) {
            if (entity.isRemoved()) {
                removeEntity(entity);
            } else if (seenBy.containsKey(entity)) {
                for (ServerPlayer player : level.players()) updatePlayer(entity, player);
            }
        }
        seenBy.forEach((entity, viewers) -> {
            if (viewers.isEmpty() && !(entity instanceof ServerPlayer)) return;
            MoveEntity changes = new MoveEntity(level.dimension(), entity);
            viewers.forEach(player -> player.connection.send(changes));
            // A player's own client is sent its changed data too.
            if (entity instanceof ServerPlayer self && !changes.data().isEmpty()) {
                self.connection.send(new SetEntityData(self.getId(), changes.data()));
            }
        });
        for (ServerPlayer player : level.players()) {
            // Its own client is sent its motion only when it was hurt: a push or other impulse reaches the watchers.
            if (player.hurtMarked) player.connection.send(new ClientboundSetEntityMotionPacket(player));
            player.hurtMarked = player.hasImpulse = false;
            List<ItemStack> equipment = new ArrayList<>();
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                equipment.add(player.getInventory().getItem(slot).copy());
            }
            SetEquipment now = new SetEquipment(player.getInventory().selected, equipment);
            if (!now.equals(sentEquipment.get(player))) {
                sentEquipment.put(player, now);
                player.connection.send(now);
            }
            Set<AttributeInstance> attributes = player.getAttributes().getAttributesToSync();
            if (!attributes.isEmpty()) {
                player.connection.send(new UpdateAttributes(player.getId(), attributes.stream()
                        .map(each -> new UpdateAttributes.Snapshot(each.getAttribute(), each.getBaseValue(),
                                each.getModifiers()))
                        .toList()));
                attributes.clear();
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
                player.connection.send(new AddEntity(level.dimension(), entity));
                entity.startSeenByPlayer(player);
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
            }
        } else if (viewers.remove(player)) {
            stopSeen(entity, player);
        }
    }

    /// The client's level, when it is of that dimension.
    private static ClientLevel clientLevel(ResourceKey<Level> dimension) {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.dimension() == dimension ? level : null;
    }

    /// The game's add-entity packet with the entity's data: the client makes its copy from the registered type, or
    /// of another player from its profile (which the game's player info carries).
    private record AddEntity(ResourceKey<Level> dimension, EntityType<?> type, GameProfile profile, int id, UUID uuid,
            Vec3 pos, float yRot, float xRot, float yHeadRot, Vec3 motion, List<SynchedEntityData.DataValue<?>> data)
            implements Packet<ClientGamePacketListener> {
        AddEntity(ResourceKey<Level> dimension, Entity entity) {
            this(dimension, entity.getType(), entity instanceof Player player ? player.getGameProfile() : null,
                    entity.getId(), entity.getUUID(), entity.position(), entity.getYRot(), entity.getXRot(),
                    entity.getYHeadRot(), entity.getDeltaMovement(), entity.getEntityData().getNonDefaultValues());
        }

        @Override
        public void handle(ClientGamePacketListener listener) {
            ClientLevel level = clientLevel(dimension);
            Entity copy = level == null ? null
                    : profile != null ? new RemotePlayer(level, profile) : type.create(level);
            if (copy == null) return;
            copy.setId(id);
            copy.setUUID(uuid);
            copy.moveTo(pos.x, pos.y, pos.z, yRot, xRot);
            copy.setYHeadRot(yHeadRot);
            copy.setYBodyRot(yHeadRot);
            copy.setDeltaMovement(motion);
            copy.getEntityData().assignValues(data);
            level.addEntity(copy);
        }
    }

    /// The game's per-tick updates of a seen entity: place, turn, motion, changed data, health and passengers. A body
    /// the client itself moves (its player's mount) keeps the client's place and motion.
    private record MoveEntity(ResourceKey<Level> dimension, int id, Vec3 pos, float yRot, float xRot, float yHeadRot,
            Vec3 motion, List<SynchedEntityData.DataValue<?>> data, float health, List<Integer> passengers)
            implements Packet<ClientGamePacketListener> {
        MoveEntity(ResourceKey<Level> dimension, Entity entity) {
            this(dimension, entity.getId(), entity.position(), entity.getYRot(), entity.getXRot(), entity.getYHeadRot(),
                    entity.getDeltaMovement(), entity.getEntityData().packDirty(),
                    entity instanceof LivingEntity living ? living.getHealth() : 0.0F,
                    entity.getPassengers().stream().map(Entity::getId).toList());
        }

        @Override
        public void handle(ClientGamePacketListener listener) {
            ClientLevel level = clientLevel(dimension);
            Entity copy = level == null ? null : level.getEntity(id);
            if (copy == null) return;
            if (!copy.isControlledByLocalInstance()) {
                copy.lerpTo(pos.x, pos.y, pos.z, yRot, xRot, 3);
                copy.lerpHeadTo(yHeadRot, 3);
                copy.setDeltaMovement(motion);
            }
            copy.getEntityData().assignValues(data);
            if (copy instanceof LivingEntity living) living.setHealth(health);
            for (Entity rider : copy.getPassengers()) {
                if (!passengers.contains(rider.getId())) rider.stopRiding();
            }
            for (int rider : passengers) {
                Entity passenger = level.getEntity(rider);
                if (passenger != null && passenger.getVehicle() != copy) passenger.startRiding(copy, true);
            }
        }
    }

    /// The game's set-entity-data packet: the client's copy takes the changed values.
    private record SetEntityData(int id, List<SynchedEntityData.DataValue<?>> data)
            implements Packet<ClientGamePacketListener> {
        @Override
        public void handle(ClientGamePacketListener listener) {
            ClientLevel level = Minecraft.getInstance().level;
            Entity copy = level == null ? null : level.getEntity(id);
            if (copy != null) copy.getEntityData().assignValues(data);
        }
    }

    private record RemoveEntity(int id) implements Packet<ClientGamePacketListener> {
        @Override
        public void handle(ClientGamePacketListener listener) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) level.removeEntity(id, Entity.RemovalReason.DISCARDED);
        }
    }

    /// The game's update-attributes packet: each attribute's base value and modifiers, which replace the client's.
    private record UpdateAttributes(int id, List<Snapshot> attributes) implements Packet<ClientGamePacketListener> {
        private record Snapshot(Holder<Attribute> attribute, double base, Collection<AttributeModifier> modifiers) {
        }

        @Override
        public void handle(ClientGamePacketListener listener) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null || !(level.getEntity(id) instanceof LivingEntity living)) return;
            for (Snapshot snapshot : attributes) {
                AttributeInstance instance = living.getAttribute(snapshot.attribute());
                if (instance == null) continue;
                instance.setBaseValue(snapshot.base());
                instance.removeModifiers();
                snapshot.modifiers().forEach(instance::addTransientModifier);
            }
        }
    }

    /// The game's container sync of the player's own inventory: each slot that changed (hands and armour among them)
    /// and the selected slot.
    private record SetEquipment(int selected, List<ItemStack> equipment) implements Packet<ClientGamePacketListener> {
        @Override
        public void handle(ClientGamePacketListener listener) {
            var player = Minecraft.getInstance().player;
            if (player == null) return;
            player.getInventory().selected = selected;
            for (int slot = 0; slot < equipment.size(); slot++) {
                if (!same(equipment.get(slot), player.getInventory().getItem(slot))) {
                    player.getInventory().setItem(slot, equipment.get(slot).copy());
                }
            }
        }

        private static boolean same(ItemStack a, ItemStack b) {
            return a.getCount() == b.getCount() && ItemStack.isSameItemSameComponents(a, b);
        }

        /// The same slot selected and the same stacks (item, components and count) as {@code other}.
        @Override
        public boolean equals(Object other) {
            return other instanceof SetEquipment sent && sent.selected == selected && java.util.stream.IntStream
                    .range(0, equipment.size()).allMatch(i -> same(equipment.get(i), sent.equipment.get(i)));
        }

        @Override
        public int hashCode() {
            return selected;
        }
    }
}
