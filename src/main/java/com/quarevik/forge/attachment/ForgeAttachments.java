/*
 * Maps a generic attachment API onto Forge capabilities for one supported type, crystal erosion.
 * Each living entity gets a capability provider, and the getters and setData resolve through that
 * capability. On the server, setData sends a snapshot payload to the entity and its trackers
 * whenever the value changes. Clone, login, respawn and dimension change run restore. The client
 * handler writes received snapshots back through setData, where the client-side check stops any
 * resend.
 */
package com.quarevik.forge.attachment;

import com.quarevik.combat.CrystalErosionService;
import com.quarevik.combat.CrystalErosionState;
import com.quarevik.combat.ErosionMirror;
import com.quarevik.forge.network.Packets;
import com.quarevik.forge.network.PayloadContext;
import com.quarevik.forge.network.PayloadRegistrar;
import com.quarevik.network.ModPayloads;
import com.quarevik.registry.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;

import org.jetbrains.annotations.Nullable;

public final class ForgeAttachments {
    private ForgeAttachments() {}

    public static void register(IEventBus modEventBus) {
        // Capability registration belongs on the mod bus; the entity and player listeners go on
        // MinecraftForge.EVENT_BUS.
        modEventBus.addListener(ForgeAttachments::registerCapabilities);
        MinecraftForge.EVENT_BUS.addGenericListener(Entity.class, ForgeAttachments::attachCapabilities);
        MinecraftForge.EVENT_BUS.addListener(ForgeAttachments::onClone);
        MinecraftForge.EVENT_BUS.addListener(ForgeAttachments::onStartTracking);
        MinecraftForge.EVENT_BUS.addListener(ForgeAttachments::onLogin);
        MinecraftForge.EVENT_BUS.addListener(ForgeAttachments::onRespawn);
        MinecraftForge.EVENT_BUS.addListener(ForgeAttachments::onDimensionChange);
        ModPayloads.registerAdditional(ForgeAttachments::registerPayloads);
    }

    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.register(CrystalErosionData.class);
    }

    private static void attachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        // Only living entities get the capability, so requireData throws for any other entity.
        if (!(event.getObject() instanceof LivingEntity)) return;
        CrystalErosionProvider provider = new CrystalErosionProvider();
        event.addCapability(ModAttachments.CRYSTAL_EROSION.get().id(), provider);
        // Ties the provider's invalidate to the entity's capability invalidation.
        event.addListener(provider::invalidate);
    }

    public static <T> T getData(Entity entity, AttachmentType<T> type) {
        requireSupported(type);
        // Reading through getData marks the holder present, so the value is saved from then on.
        return type.valueClass().cast(requireData(entity).getData());
    }

    public static <T> boolean hasData(Entity entity, AttachmentType<T> type) {
        requireSupported(type);
        // Unlike getData, this does not throw when the capability is missing; it answers false.
        return entity.getCapability(CrystalErosionProvider.CAPABILITY)
                .map(CrystalErosionData::hasData).orElse(false);
    }

    public static <T> @Nullable T getExistingDataOrNull(Entity entity, AttachmentType<T> type) {
        return hasData(entity, type) ? getData(entity, type) : null;
    }

    public static <T> T setData(Entity entity, AttachmentType<T> type, T next) {
        requireSupported(type);
        // The cast throws ClassCastException if next is not a CrystalErosionState, even though the
        // type check above passed.
        CrystalErosionState previous = requireData(entity)
                .setData(CrystalErosionState.class.cast(next));
        // Syncs only on the server and only when the value changed. A client-side write, including
        // one made by receiveState, never sends.
        if (!entity.level().isClientSide && !previous.equals(next)) sync(entity);
        return type.valueClass().cast(previous);
    }

    private static void requireSupported(AttachmentType<?> type) {
        // Compares by identity with the registered instance, so an equal but separate
        // AttachmentType is rejected.
        if (type != ModAttachments.CRYSTAL_EROSION.get()) {
            throw new IllegalArgumentException("Unsupported Forge attachment: " + type.id());
        }
    }

    private static CrystalErosionData requireData(Entity entity) {
        return entity.getCapability(CrystalErosionProvider.CAPABILITY).orElseThrow(() ->
                new IllegalStateException("Crystal erosion capability missing on " + entity)
        );
    }

    public static void registerPayloads(PayloadRegistrar registrar) {
        registrar.playToClient(CrystalErosionSyncPayload.TYPE,
                CrystalErosionSyncPayload.STREAM_CODEC, ForgeAttachments::receiveState);
    }

    private static void receiveState(CrystalErosionSyncPayload payload, PayloadContext context) {
        Player player = context.player();
        // Drops the payload when there is no player, the player is not on a client level, or the
        // player's dimension differs from the one the snapshot came from.
        if (player == null || !player.level().isClientSide ||
                !player.level().dimension().location().equals(payload.dimension())) return;
        Entity entity = player.level().getEntity(payload.entityId());
        // Entity ids can be reused, so the UUID must also match before the state is applied.
        if (entity instanceof LivingEntity && entity.getUUID().equals(payload.entityUuid())) {
            setData(entity, ModAttachments.CRYSTAL_EROSION.get(), payload.state());
        }
    }

    private static CrystalErosionSyncPayload snapshot(Entity entity) {
        // Uses getData, so taking a snapshot also marks the entity's data present.
        return new CrystalErosionSyncPayload(entity.level().dimension().location(),
                entity.getId(), entity.getUUID(),
                getData(entity, ModAttachments.CRYSTAL_EROSION.get()));
    }

    private static void sync(Entity entity) {
        // Removed entities are skipped, so no packet goes out for an entity already gone.
        if (entity.level().isClientSide || entity.isRemoved()) return;
        Packets.sendToPlayersTrackingEntityAndSelf(entity, snapshot(entity));
    }

    private static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer &&
                event.getTarget() instanceof LivingEntity target) {
            // Sends the target's current state only to the new viewer, so it starts from the
            // present value.
            Packets.sendToPlayer(viewer, snapshot(target));
        }
    }

    private static void onClone(PlayerEvent.Clone event) {
        // Only the server copies state here; clients receive it through sync payloads.
        if (event.getEntity().level().isClientSide) return;
        CrystalErosionData replacement = requireData(event.getEntity());
        if (event.isWasDeath()) {
            // On death, copying from a fresh holder with wasDeath true clears the state and marks
            // it absent.
            replacement.copyFrom(new CrystalErosionData(), true);
        } else {
            // The old player's capabilities are revived just long enough to read them. The finally
            // block invalidates them again even if copying throws.
            event.getOriginal().reviveCaps();
            try { replacement.copyFrom(requireData(event.getOriginal()), false); }
            finally { event.getOriginal().invalidateCaps(); }
        }
        // restore runs without sync here; the login, respawn and dimension-change handlers send
        // the packet.
        restore(event.getEntity());
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) { restoreAndSync(event.getEntity()); }
    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) { restoreAndSync(event.getEntity()); }
    private static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) { restoreAndSync(event.getEntity()); }

    private static void restoreAndSync(LivingEntity entity) {
        // Only server players are restored and synced; for any other entity these events do
        // nothing.
        if (!(entity instanceof ServerPlayer)) return;
        restore(entity);
        sync(entity);
    }

    private static void restore(LivingEntity entity) {
        CrystalErosionService.restoreModifier(entity, ModAttachments.CRYSTAL_EROSION.get());
        // getData here also marks the data present, so a restored entity's state is saved
        // afterwards.
        ErosionMirror.sync(entity, getData(entity, ModAttachments.CRYSTAL_EROSION.get()), entity.level().getGameTime());
    }
}
