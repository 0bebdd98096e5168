/*
 * Keeps a persisted record of packs keyed by leader UUID, plus the distrusted players per pack
 * UUID. get loads it from overworld storage, so every dimension shares one instance. Entities
 * report register, mark, provoked, died and leaderDied events, which update members, deaths, the
 * marked target, revenge and panic. Queries read these back with neutral defaults for unknown
 * leaders, and save and load round-trip everything through NBT lists.
 */
package com.quarevik.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class DunereaverPackData extends SavedData {
    private static final Factory<DunereaverPackData> FACTORY =
            new Factory<>(DunereaverPackData::new, DunereaverPackData::load, null);

    /**
     * A pack stays here after its leader dies, until forget removes it.
     */
    private final Map<UUID, Pack> packs = new HashMap<>();
    /**
     * This map is kept apart from packs, so forget does not clear it.
     */
    private final Map<UUID, Set<UUID>> distrust = new HashMap<>();

    public boolean distrusted(UUID pack, UUID player) {
        return distrust.getOrDefault(pack, Set.of()).contains(player);
    }

    public void distrust(UUID pack, UUID player) {
        // HashSet.add returns false for a repeat, so distrusting the same player again doesn't
        // mark the data dirty.
        if (distrust.computeIfAbsent(pack, id -> new HashSet<>()).add(player))
            setDirty();
    }

    public static DunereaverPackData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(FACTORY, "bestiary_unbound_dunereaver_packs");
    }

    public void register(UUID leader, Collection<UUID> members) {
        // The first registration for a leader wins, and later calls with other members are
        // ignored.
        if (!packs.containsKey(leader)) {
            packs.put(leader, new Pack(members));
            setDirty();
        }
    }

    public void died(UUID leader, UUID member) {
        died(leader, member, null);
    }

    public void died(UUID leader, UUID member, UUID killer) {
        Pack pack = packs.get(leader);
        // Only listed members count, and each counts once because a repeated dead.add returns
        // false. A kill by the marked target while the leader lives adds 0.2 revenge, capped at 1.
        if (pack != null && pack.members.contains(member) && pack.dead.add(member)) {
            if (killer != null && killer.equals(pack.marked) && !pack.leaderDead)
                pack.revenge = Math.min(1.0F, pack.revenge + 0.2F);
            setDirty();
        }
    }

    public void mark(UUID leader, UUID target) {
        Pack p = packs.get(leader);
        // Switching to a new target resets revenge, and a pack whose leader is dead can't be
        // re-marked.
        if (p != null && !p.leaderDead && !Objects.equals(target, p.marked)) {
            p.marked = target;
            p.revenge = 0.0F;
            setDirty();
        }
    }

    public UUID marked(UUID leader) {
        Pack p = packs.get(leader);
        return p == null ? null : p.marked;
    }

    public float revenge(UUID leader) {
        Pack p = packs.get(leader);
        return p != null && !p.leaderDead ? p.revenge : 0.0F;
    }

    public void provoked(UUID leader, UUID attacker, float damage) {
        Pack p = packs.get(leader);
        if (p == null || p.leaderDead || attacker == null || !attacker.equals(p.marked) || damage <= 0.0F
                || !Float.isFinite(damage))
            return;
        // Each hit adds one percent of its damage, at most 0.1: 6 damage gives 0.06 and 25 gives
        // 0.1.
        p.revenge = Math.min(1.0F, p.revenge + Math.min(0.1F, damage * 0.01F));
        setDirty();
    }

    public void leaderDied(UUID leader, long now) {
        Pack p = packs.get(leader);
        if (p != null && !p.leaderDead) {
            p.leaderDead = true;
            // Panic lasts until 80 past the caller's now. The old target becomes the panic threat,
            // and marked and revenge are cleared.
            p.panicUntil = now + 80L;
            p.threat = p.marked;
            p.marked = null;
            p.revenge = 0.0F;
            setDirty();
        }
    }

    public boolean leaderDead(UUID leader) {
        Pack p = packs.get(leader);
        return p != null && p.leaderDead;
    }

    public long panicUntil(UUID leader) {
        Pack p = packs.get(leader);
        return p == null ? 0L : p.panicUntil;
    }

    public UUID panicThreat(UUID leader) {
        Pack p = packs.get(leader);
        return p == null ? null : p.threat;
    }

    public float rage(UUID leader) {
        Pack pack = packs.get(leader);
        // Gives the fraction of members that are dead, so 2 of 5 gives 0.4; an empty pack gives 0
        // instead of dividing by zero.
        return pack == null || pack.members.isEmpty() ? 0.0F : (float) pack.dead.size() / pack.members.size();
    }

    public int size(UUID leader) {
        Pack p = packs.get(leader);
        return p == null ? 0 : p.members.size();
    }

    public Set<UUID> members(UUID leader) {
        Pack p = packs.get(leader);
        return p == null ? Set.of() : Set.copyOf(p.members);
    }

    public int livingMembers(UUID leader) {
        Pack p = packs.get(leader);
        // dead only ever receives ids already in members, so this can't go negative.
        return p == null ? 0 : p.members.size() - p.dead.size();
    }

    public void forget(UUID leader) {
        if (packs.remove(leader) != null)
            setDirty();
    }

    public static DunereaverPackData load(CompoundTag tag, HolderLookup.Provider registries) {
        DunereaverPackData data = new DunereaverPackData();
        for (Tag raw : tag.getList("Distrust", Tag.TAG_COMPOUND)) {
            CompoundTag n = (CompoundTag) raw;
            // Entries missing either UUID are skipped.
            if (n.hasUUID("Pack") && n.hasUUID("Player"))
                data.distrust(n.getUUID("Pack"), n.getUUID("Player"));
        }
        for (Tag raw : tag.getList("Packs", Tag.TAG_COMPOUND)) {
            CompoundTag n = (CompoundTag) raw;
            if (!n.hasUUID("Leader"))
                continue;
            // The pack is built empty and filled below; missing numeric or boolean tags read as
            // zero or false, and revenge is clamped into 0 to 1.
            Pack pack = new Pack(List.of());
            pack.marked = n.hasUUID("Marked") ? n.getUUID("Marked") : null;
            pack.revenge = Math.clamp(n.getFloat("Revenge"), 0.0F, 1.0F);
            pack.leaderDead = n.getBoolean("LeaderDead");
            pack.panicUntil = n.getLong("PanicUntil");
            pack.threat = n.hasUUID("Threat") ? n.getUUID("Threat") : null;
            for (Tag item : n.getList("Members", Tag.TAG_COMPOUND)) {
                CompoundTag m = (CompoundTag) item;
                if (!m.hasUUID("Id"))
                    continue;
                UUID id = m.getUUID("Id");
                pack.members.add(id);
                if (m.getBoolean("Dead"))
                    pack.dead.add(id);
            }
            data.packs.put(n.getUUID("Leader"), pack);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        // Each pack becomes one compound; marked and threat are written only when set, and load
        // reads their absence back as null.
        packs.forEach((id, pack) -> {
            CompoundTag n = new CompoundTag();
            n.putUUID("Leader", id);
            if (pack.marked != null)
                n.putUUID("Marked", pack.marked);
            if (pack.threat != null)
                n.putUUID("Threat", pack.threat);
            n.putFloat("Revenge", pack.revenge);
            n.putBoolean("LeaderDead", pack.leaderDead);
            n.putLong("PanicUntil", pack.panicUntil);
            ListTag members = new ListTag();
            for (UUID member : pack.members) {
                CompoundTag m = new CompoundTag();
                m.putUUID("Id", member);
                // Deaths are stored as a flag on each member entry, so every dead id, being a
                // member, is saved.
                m.putBoolean("Dead", pack.dead.contains(member));
                members.add(m);
            }
            n.put("Members", members);
            list.add(n);
        });
        tag.put("Packs", list);
        ListTag betrayals = new ListTag();
        // The per-pack sets are flattened into one Pack/Player pair per entry.
        distrust.forEach((pack, players) -> players.forEach(player -> {
            CompoundTag n = new CompoundTag();
            n.putUUID("Pack", pack);
            n.putUUID("Player", player);
            betrayals.add(n);
        }));
        tag.put("Distrust", betrayals);
        return tag;
    }

    private static final class Pack {
        final Set<UUID> members;
        final Set<UUID> dead = new HashSet<>();
        UUID marked;
        UUID threat;
        float revenge;
        boolean leaderDead;
        long panicUntil;

        Pack(Collection<UUID> members) {
            this.members = new HashSet<>(members);
        }
    }
}
