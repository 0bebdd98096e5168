package com.quarevik.gear;

import com.quarevik.entity.DrakeIceField;
import com.quarevik.item.VaelrimeShieldItem;
import com.quarevik.registry.ModDataComponents;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The saved bookkeeping of Rimewall: one record per cast, from the moment it is cast until its
 * cooldown has run out. Each record knows who cast it, in which dimension, the risen wall (if any),
 * whether the wall has been hurled, and when the shield is ready again.
 *
 * <p>{@code readyAt} is written onto the shield when a cast begins and synchronised from the record
 * afterwards, so the cooldown the shield shows follows the server's record.
 */
public final class RimewallCasts extends SavedData {

    public static final String DATA_NAME = "bestiary_unbound_rimewall_casts";

    private static final Factory<RimewallCasts> FACTORY =
            new Factory<>(RimewallCasts::new, RimewallCasts::load, null);

    /** One cast and its progress. */
    static final class Cast {
        final UUID id;
        final UUID owner;
        final ResourceKey<Level> dimension;

        /** The risen rampart's formation id. Zero before it rises and once it has been hurled. */
        long wallId;
        /** Game time at which the wall rises — {@code -1} once the wall is up. */
        long riseAt;
        /** Game time from which the shield may cast again. */
        long readyAt;
        boolean active = true;

        /** Whether the wall of this cast has been hurled. */
        boolean flying;

        Cast(UUID id, UUID owner, ResourceKey<Level> dimension, long riseAt, long readyAt) {
            this.id = id;
            this.owner = owner;
            this.dimension = dimension;
            this.riseAt = riseAt;
            this.readyAt = readyAt;
        }
    }

    private final Map<UUID, Cast> casts = new HashMap<>();

    private RimewallCasts() {}

    public static RimewallCasts get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /** The owner's cast that has not finished yet, if any. */
    @Nullable
    Cast active(UUID owner) {
        return casts.values().stream()
                .filter(c -> c.active && c.owner.equals(owner))
                .findFirst()
                .orElse(null);
    }

    /** Records a fresh cast and, if a shield is given, stamps the cast and its cooldown onto it. */
    Cast begin(UUID owner, ServerLevel level, @Nullable ItemStack shield, long riseAt, long readyAt) {
        Cast cast = new Cast(UUID.randomUUID(), owner, level.dimension(), riseAt, readyAt);
        casts.put(cast.id, cast);
        if (shield != null) {
            shield.set(ModDataComponents.RIMEWALL_CAST.get(), cast.id);
            VaelrimeShieldItem.setReadyAt(shield, readyAt);
        }
        setDirty();
        return cast;
    }

    /** The wall has risen as the given formation. */
    void risen(UUID id, long wallId) {
        Cast cast = casts.get(id);
        if (cast == null || !cast.active) return;
        cast.wallId = wallId;
        cast.riseAt = -1;
        setDirty();
    }

    /** The rampart has been hurled: from here on the structure to watch is the flight, not the wall. */
    void hurled(UUID id) {
        Cast cast = casts.get(id);
        if (cast == null || !cast.active) return;
        cast.wallId = 0;
        cast.flying = true;
        setDirty();
    }

    /** Ends an active cast; the shield is ready again at {@code readyAt}. */
    void finish(UUID id, long readyAt) {
        Cast cast = casts.get(id);
        if (cast == null || !cast.active) return;
        cast.active = false;
        cast.flying = false;
        cast.wallId = 0;
        cast.riseAt = -1;
        cast.readyAt = readyAt;
        setDirty();
    }

    /**
     * Ends every active cast whose wall, pending throw or flight is gone, then drops finished records
     * whose cooldown has passed.
     *
     * @param hasPendingOrFlight whether a cast without a standing wall still has a pending throw or a
     *     flight in progress
     */
    void reconcile(MinecraftServer server, Predicate<UUID> hasPendingOrFlight) {
        for (Cast cast : casts.values()) {
            if (!cast.active) continue;

            ServerLevel level = server.getLevel(cast.dimension);
            // The dimension is gone: the cast ends and its cooldown starts.
            if (level == null) {
                finish(cast.id, server.overworld().getGameTime() + 240L);
                continue;
            }
            // Frozen levels keep their casts as they are.
            if (!level.tickRateManager().runsNormally()) continue;

            long now = level.getGameTime();
            if (cast.wallId != 0) {
                DrakeIceField.Formation wall = DrakeIceField.get(level).formation(cast.wallId);
                if (wall != null && wall.owner.equals(cast.owner) && wall.kind == DrakeIceField.Kind.RAMPART) continue;
                // The wall is gone: the cooldown starts now.
                finish(cast.id, now + 240L);
                continue;
            }

            if (hasPendingOrFlight.test(cast.id)) continue;
            // Nothing left of the cast: a hurled wall still costs the full cooldown, an unthrown one none.
            long grace = cast.flying ? 240L : 0;
            finish(cast.id, now + grace);
        }

        long now = server.overworld().getGameTime();
        if (casts.values().removeIf(c -> !c.active && c.readyAt <= now)) {
            setDirty();
        }
    }

    /** Brings a shield's cast and cooldown in line with the saved record. */
    public static void synchronize(ItemStack shield, ServerLevel level) {
        UUID id = shield.get(ModDataComponents.RIMEWALL_CAST.get());
        if (id == null) return;
        Cast cast = get(level.getServer()).casts.get(id);
        if (cast == null) {
            // The record is gone: the shield is free.
            shield.remove(ModDataComponents.RIMEWALL_CAST.get());
            VaelrimeShieldItem.setReadyAt(shield, 0L);
        } else if (VaelrimeShieldItem.readyAt(shield) != cast.readyAt) {
            VaelrimeShieldItem.setReadyAt(shield, cast.readyAt);
        }
    }

    public static RimewallCasts load(CompoundTag tag, HolderLookup.Provider registries) {
        RimewallCasts saved = new RimewallCasts();
        for (Tag raw : tag.getList("Casts", Tag.TAG_COMPOUND)) {
            CompoundTag n = (CompoundTag) raw;
            String dimensionName = n.getString("Dimension");
            if (dimensionName.isBlank()) continue;
            ResourceLocation dimension = ResourceLocation.tryParse(dimensionName);
            if (!n.hasUUID("Id") || !n.hasUUID("Owner") || dimension == null) continue;
            Cast cast = new Cast(n.getUUID("Id"), n.getUUID("Owner"),
                    ResourceKey.create(Registries.DIMENSION, dimension), n.getLong("RiseAt"), n.getLong("ReadyAt"));
            cast.wallId = n.getLong("Wall");
            cast.active = n.getBoolean("Active");
            cast.flying = n.getBoolean("Flying");
            saved.casts.put(cast.id, cast);
        }
        return saved;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        for (Cast cast : casts.values()) {
            CompoundTag n = new CompoundTag();
            n.putUUID("Id", cast.id);
            n.putUUID("Owner", cast.owner);
            n.putString("Dimension", cast.dimension.location().toString());
            n.putLong("Wall", cast.wallId);
            n.putLong("RiseAt", cast.riseAt);
            n.putLong("ReadyAt", cast.readyAt);
            n.putBoolean("Active", cast.active);
            n.putBoolean("Flying", cast.flying);
            entries.add(n);
        }
        tag.put("Casts", entries);
        return tag;
    }

}
