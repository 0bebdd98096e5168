/*
 * Keeps one persisted territory record per 512-block dune cell, so each cell holds at most one
 * natural Dunereaver alpha at a time. A site is either held by an alpha's UUID or free with a tick
 * after which it may be claimed again. claim and release move a site between these states and mark
 * the data dirty. The joined handler uses canClaim to cancel newly spawned natural alphas whose
 * cell is taken or still cooling down.
 */
package com.quarevik.worldgen;

import com.quarevik.entity.DunereaverEntity;

import java.util.HashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "bestiary_unbound")
public final class DunereaverTerritories extends SavedData {
    public static final long RESPAWN_TICKS = 72_000L;
    private final HashMap<Long, Site> sites = new HashMap<>();

    private record Site(UUID alpha, long retryAt) {
    }

    public static DunereaverTerritories get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(DunereaverTerritories::new, DunereaverTerritories::load, null),
                "bestiary_unbound_dune_territories");
    }

    /**
     * A cell is available when it has no record, or when its alpha is gone and the current tick
     * has reached retryAt.
     */
    public boolean available(BlockPos pos, long now) {
        Site site = sites.get(HabitatPolicy.cell(pos.getX(), pos.getZ()));
        return site == null || (site.alpha() == null && now >= site.retryAt());
    }

    public boolean canClaim(BlockPos pos, UUID alpha, long now) {
        Site site = sites.get(HabitatPolicy.cell(pos.getX(), pos.getZ()));
        // && binds before ||, so this is true when the same alpha already holds the cell or when
        // the cell is available.
        return site != null && alpha.equals(site.alpha()) || available(pos, now);
    }

    public boolean claim(BlockPos pos, UUID alpha, long now) {
        long key = HabitatPolicy.cell(pos.getX(), pos.getZ());
        Site site = sites.get(key);
        if (site != null && alpha.equals(site.alpha())) return true;
        if (!available(pos, now)) return false;
        sites.put(key, new Site(alpha, 0L));
        setDirty();
        return true;
    }

    public void release(BlockPos pos, UUID alpha, long now) {
        long key = HabitatPolicy.cell(pos.getX(), pos.getZ());
        Site site = sites.get(key);
        if (site == null || !alpha.equals(site.alpha())) return;
        // Keeps the record with no alpha and a 72,000-tick cooldown: a cell released at tick
        // 10,000 becomes available again at 82,000.
        sites.put(key, new Site(null, now + RESPAWN_TICKS));
        setDirty();
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof DunereaverEntity mob)) return;
        // Only fresh alphas that have a natural territory are checked; entities loaded from disk
        // pass through.
        if (!mob.isAlpha() || mob.naturalTerritory() == null || event.loadedFromDisk()) return;
        if (!get(level).canClaim(mob.naturalTerritory(), mob.getUUID(), level.getGameTime())) {
            event.setCanceled(true);
        }
    }

    public static DunereaverTerritories load(CompoundTag tag, HolderLookup.Provider registries) {
        DunereaverTerritories data = new DunereaverTerritories();
        for (Tag raw : tag.getList("Sites", Tag.TAG_COMPOUND)) {
            CompoundTag n = (CompoundTag) raw;
            data.sites.put(n.getLong("Cell"), new Site(
                    n.hasUUID("Alpha") ? n.getUUID("Alpha") : null, n.getLong("RetryAt")));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        sites.forEach((key, site) -> {
            CompoundTag n = new CompoundTag();
            n.putLong("Cell", key);
            n.putLong("RetryAt", site.retryAt());
            // Alpha is written only when present, which matches the hasUUID test in load that
            // restores a free site with a null alpha.
            if (site.alpha() != null) n.putUUID("Alpha", site.alpha());
            list.add(n);
        });
        tag.put("Sites", list);
        return tag;
    }
}
