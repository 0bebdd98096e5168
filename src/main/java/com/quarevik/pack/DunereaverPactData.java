/*
 * Keeps the server-wide persistent state for Dunereaver packs: one PackRecord per alpha, keyed by
 * the alpha's UUID, holding owner, command, roster and per-player quest Progress, plus the last
 * rite day used by each player. All dimensions share one instance stored on the overworld. Hunts
 * follow a reserve/release protocol: canEngage and reserve allow at most one unowned pack per
 * player as activePlayer, and load enforces the same rule on stored data by rolling back extra
 * hunts. Methods that change the maps mark the data dirty; load clamps stored values and save
 * skips records that hold nothing.
 */
package com.quarevik.pack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Overworld-shared authority for Dunereaver packs and one-player hunts. */
public final class DunereaverPactData extends SavedData {
    /**
     * Fallback offering size, used when a Progress is created and when a stored RequiredCount is
     * zero or negative.
     */
    public static final int DEFAULT_OFFERING_COUNT = 12;
    public static final String DEFAULT_OFFERING = "minecraft:beef";
    private static final String DEFAULT_DIMENSION = "minecraft:overworld";
    /**
     * Registered with no data-fixer type, so load reads stored tags as they are and does its own
     * validation.
     */
    private static final SavedData.Factory<DunereaverPactData> FACTORY = new SavedData.Factory<>(
        DunereaverPactData::new, DunereaverPactData::load, null);
    private final Map<UUID, PackRecord> packs = new LinkedHashMap<>();
    /**
     * Player UUID to the index of the last 24000-tick day on which that player used a rite, as set
     * by consumeRiteNight.
     */
    private final Map<UUID, Long> riteNights = new LinkedHashMap<>();

    /**
     * True only in ticks 12000–23999 of a 24000-tick day, and only on a later day than the one
     * recorded; e.g. dayTime 36500 gives offset 12500 and day 1, allowed if the stored day is 0.
     * floorMod and floorDiv keep negative times in range, and Long.MIN_VALUE lets players with no
     * record pass.
     */
    public boolean canBeginRite(UUID playerId, long dayTime) {
        return Math.floorMod(dayTime, 24000L) >= 12000L
            && Math.floorDiv(dayTime, 24000L) > riteNights.getOrDefault(playerId, Long.MIN_VALUE);
    }

    public void consumeRiteNight(UUID playerId, long dayTime) {
        // Merging with max means the stored day never moves backwards, even if an earlier dayTime
        // is passed later.
        riteNights.merge(playerId, Math.floorDiv(dayTime, 24000L), Math::max);
        setDirty();
    }

    public static DunereaverPactData get(ServerLevel level) {
        // Resolves through the overworld on every call, so lookups from any dimension reach the
        // same instance under one fixed save name.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, "bestiary_unbound_dunereaver_pacts");
    }

    /**
     * Returns the existing or new record for the alpha and adds members to it without removing
     * any, so a smaller roster never shrinks the stored one. Null ids and the alpha's own id are
     * skipped. Dirty is set only when a record was created or at least one new member was added.
     */
    public PackRecord ensure(UUID alphaId, Collection<UUID> members) {
        Objects.requireNonNull(alphaId, "alphaId");
        Objects.requireNonNull(members, "members");
        PackRecord pack = packs.get(alphaId);
        boolean changed = pack == null;
        if (pack == null) packs.put(alphaId, pack = new PackRecord(alphaId));
        for (UUID memberId : members) if (memberId != null && !memberId.equals(alphaId))
            changed |= pack.members.add(memberId);
        if (changed) setDirty();
        return pack;
    }

    public PackRecord find(UUID packId) {
        return packs.get(packId);
    }

    /**
     * Read-only view backed by the live map, so it reflects later changes and must not be iterated
     * while records are added or removed.
     */
    public Collection<PackRecord> records() {
        return Collections.unmodifiableCollection(packs.values());
    }

    /**
     * Only unowned packs count as hunts. The first matching record in insertion order is returned.
     * Reserve and load both keep this to at most one match per player.
     */
    public PackRecord activeFor(UUID playerId) {
        if (playerId == null) return null;
        for (PackRecord pack : packs.values()) if (pack.ownerId == null && playerId.equals(pack.activePlayer)) return pack;
        return null;
    }

    /**
     * Rejects a null player, a pack owned by someone else, and a pack reserved by another player.
     * After that, the player may hold no other unowned hunt, though re-engaging the pack they
     * already hold is allowed.
     */
    public boolean canEngage(PackRecord pack, UUID playerId) {
        requireRecord(pack); if (playerId == null || pack.ownerId != null && !pack.ownerId.equals(playerId)
            || pack.activePlayer != null && !pack.activePlayer.equals(playerId)) return false;
        PackRecord active = activeFor(playerId); return active == null || active == pack;
    }

    public void forgetTemporary(UUID alphaId) {
        PackRecord pack = packs.get(alphaId);
        // Owned records and records with any Progress entry are kept, so an alpha with quest
        // history survives even after its hunt is released.
        if (pack != null && pack.ownerId == null && pack.progress.isEmpty()) {
            packs.remove(alphaId);
            setDirty();
        }
    }

    /** A no-owner, no-hunt, no-surrender record serves no purpose; pruning it keeps SavedData bounded. */
    static boolean unused(PackRecord pack) {
        // save applies the same test, so such records are left out of the written data even while
        // they stay in the map.
        return pack.ownerId == null && pack.activePlayer == null && pack.progress.isEmpty() && pack.surrenderUntil == 0L;
    }

    /** Removes the alpha's record if it holds nothing worth keeping. */
    public void forgetIfUnused(UUID alphaId) {
        PackRecord pack = packs.get(alphaId);
        if (pack != null && unused(pack)) packs.remove(alphaId);
    }

    /**
     * Drops the whole record, including all player progress, and returns an immutable copy of the
     * roster so callers can still act on the former members. Unknown alphas give an empty set and
     * do not mark the data dirty.
     */
    public Set<UUID> releaseDeadAlpha(UUID alphaId) {
        PackRecord removed = packs.remove(alphaId);
        if (removed == null) return Set.of();
        setDirty();
        return Set.copyOf(removed.members);
    }

    /**
     * Unlike reserve and release, which ignore an unknown pack id, this overload throws for one.
     */
    public Progress progress(UUID packId, UUID playerId) {
        PackRecord pack = find(packId);
        if (pack == null) throw new IllegalArgumentException("Unknown Dunereaver pack " + packId);
        return progress(pack, playerId);
    }

    /**
     * Creates a default Progress on first access, at stage NONE with the default offering, so
     * reading progress can itself set the data dirty.
     */
    public Progress progress(PackRecord pack, UUID playerId) {
        requireRecord(pack); Objects.requireNonNull(playerId, "playerId");
        Progress progress = pack.progress.get(playerId);
        if (progress == null) {
            pack.progress.put(playerId, progress = new Progress());
            setDirty();
        }
        return progress;
    }

    public boolean reserve(UUID packId, UUID playerId) {
        PackRecord pack = find(packId); return pack != null && reserve(pack, playerId);
    }

    /**
     * Idempotent for the current holder: dirty is set only when activePlayer changes. A Progress
     * entry is always created, which also keeps the record from being pruned by forgetTemporary.
     */
    public boolean reserve(PackRecord pack, UUID playerId) {
        requireRecord(pack); Objects.requireNonNull(playerId, "playerId");
        if (!canEngage(pack, playerId)) return false;
        if (!playerId.equals(pack.activePlayer)) {
            pack.activePlayer = playerId;
            setDirty();
        }
        progress(pack, playerId);
        return true;
    }

    public void release(UUID packId, UUID playerId) {
        PackRecord pack = find(packId); if (pack != null) release(pack, playerId);
    }

    /**
     * Only the player holding the reservation can release it. Null or other players are ignored
     * silently.
     */
    public void release(PackRecord pack, UUID playerId) {
        requireRecord(pack);
        if (playerId != null && playerId.equals(pack.activePlayer)) {
            pack.activePlayer = null;
            setDirty();
        }
    }

    /**
     * Checks identity against the map, so a record removed by releaseDeadAlpha or forgetTemporary,
     * or one taken from another store, is rejected even if its id matches.
     */
    private void requireRecord(PackRecord pack) {
        if (pack == null || packs.get(pack.packId) != pack)
            throw new IllegalArgumentException("Pack record belongs to a different data store");
    }

    /**
     * The fields read by name are shared with save, and every field has a fallback for missing or
     * bad input.
     */
    public static DunereaverPactData load(CompoundTag tag, HolderLookup.Provider registries) {
        DunereaverPactData data = new DunereaverPactData();
        // Repeated player entries collapse to the latest day, the same as consumeRiteNight.
        for (Tag nightValue : tag.getList("RiteNights", Tag.TAG_COMPOUND)) {
            CompoundTag nightTag = (CompoundTag) nightValue;
            if (nightTag.hasUUID("Player")) data.riteNights.merge(nightTag.getUUID("Player"), nightTag.getLong("Night"), Math::max);
        }
        for (Tag value : tag.getList("Packs", Tag.TAG_COMPOUND)) {
            CompoundTag packTag = (CompoundTag) value;
            // The alpha id may be stored under several keys; accept the first one present.
            UUID alphaId = uuid(packTag, "Alpha"); if (alphaId == null) alphaId = uuid(packTag, "PackId");
            if (alphaId == null) alphaId = uuid(packTag, "Leader");
            // Entries without a usable id are skipped, and for a repeated id the first entry wins.
            if (alphaId == null || data.packs.containsKey(alphaId)) continue;
            PackRecord pack = new PackRecord(alphaId); pack.ownerId = uuid(packTag, "Owner");
            pack.currentTarget = uuid(packTag, "CurrentTarget"); pack.activePlayer = uuid(packTag, "ActivePlayer");
            // An empty or unparseable dimension falls back to the overworld.
            pack.dimension = resource(packTag.getString("Dimension"), DEFAULT_DIMENSION);
            if (packTag.contains("Anchor", Tag.TAG_LONG)) pack.anchor = BlockPos.of(packTag.getLong("Anchor"));
            pack.state = enumeration(PackState.class, packTag.getString("State"), PackState.WILD);
            pack.command = enumeration(PackCommand.class, packTag.getString("Command"), PackCommand.FOLLOW);
            // Recall state is restored only for owned packs whose command is REGROUP. Otherwise
            // recallBefore stays null.
            if (pack.ownerId != null && pack.command == PackCommand.REGROUP && packTag.contains("RecallBefore", Tag.TAG_STRING)) {
                pack.recallBefore = enumeration(PackCommand.class, packTag.getString("RecallBefore"), PackCommand.FOLLOW);
                pack.recallUntil = Math.max(0L, packTag.getLong("RecallUntil"));
            }
            pack.surrenderUntil = Math.max(0L, packTag.getLong("SurrenderUntil"));
            // The alpha is removed from its own roster, matching ensure.
            readIds(packTag, "Members", pack.members); pack.members.remove(alphaId);
            for (Tag progressValue : packTag.getList("Progress", Tag.TAG_COMPOUND)) {
                CompoundTag progressTag = (CompoundTag) progressValue; UUID playerId = uuid(progressTag, "Player");
                // Progress entries without a player, or for a player already read, are dropped.
                if (playerId == null || pack.progress.containsKey(playerId)) continue;
                Progress progress = new Progress();
                progress.stage = enumeration(PackQuestState.class, progressTag.getString("Stage"), PackQuestState.NONE);
                progress.kills = nonnegative(progressTag, "Kills"); progress.elapsedTicks = nonnegative(progressTag, "ElapsedTicks");
                progress.outsideTicks = nonnegative(progressTag, "OutsideTicks"); progress.wave = nonnegative(progressTag, "Wave");
                progress.waveStarted = progressTag.getBoolean("WaveStarted"); progress.pendingWaveTicks = nonnegative(progressTag, "PendingWaveTicks");
                progress.requiredItem = resource(progressTag.getString("RequiredItem"), DEFAULT_OFFERING);
                int storedCount = progressTag.getInt("RequiredCount");
                // Zero or negative counts become 12, and large ones are capped; e.g. 300 becomes
                // 256.
                progress.requiredCount = storedCount > 0 ? Math.min(256, storedCount) : DEFAULT_OFFERING_COUNT;
                // The deposit is limited by the count just computed; e.g. 20 deposited against 12
                // required becomes 12.
                progress.offeringDeposited = Math.clamp(progressTag.getInt("OfferingDeposited"), 0, progress.requiredCount);
                for (Tag food : progressTag.getList("Foods", Tag.TAG_STRING)) {
                    // Foods beyond the deposited count are discarded; e.g. with 5 deposited and 8
                    // stored names, only the first 5 are kept.
                    if (progress.offeringFoods.size() >= progress.offeringDeposited) break;
                    progress.offeringFoods.add(resource(food.getAsString(), DEFAULT_OFFERING));
                }
                progress.mealTicks = Math.clamp(progressTag.getInt("MealTicks"), 0, 200);
                progress.contestPhase = Math.clamp(progressTag.getInt("ContestPhase"), 0, 3);
                progress.contestPhaseTicks = Math.clamp(progressTag.getInt("ContestPhaseTicks"), 0, 2400);
                progress.offeringSite = uuid(progressTag, "OfferingSite");
                if (progressTag.contains("OfferingPos", Tag.TAG_LONG)) progress.offeringPos = BlockPos.of(progressTag.getLong("OfferingPos"));
                progress.contestRun = uuid(progressTag, "ContestRun"); progress.rivalAlpha = uuid(progressTag, "RivalAlpha");
                progress.contestPlayerHits = nonnegative(progressTag, "ContestPlayerHits");
                progress.foodPressureTicks = nonnegative(progressTag, "FoodPressureTicks");
                readIds(progressTag, "PlayerHits", progress.playerHits); readIds(progressTag, "CountedKills", progress.countedKills);
                readIds(progressTag, "WaveEnemies", progress.waveEnemies); readIds(progressTag, "DeadWaveEnemies", progress.deadWaveEnemies);
                pack.progress.put(playerId, progress);
            }
            data.packs.put(alphaId, pack);
        }
        // Keep at most one active hunt per player, preferring the most advanced one.
        Map<UUID, PackRecord> chosen = new LinkedHashMap<>();
        for (PackRecord pack : data.packs.values()) if (pack.ownerId == null && pack.activePlayer != null) {
            PackRecord previous = chosen.get(pack.activePlayer); if (previous == null || rank(pack) > rank(previous)) chosen.put(pack.activePlayer, pack);
        }
        // Every other unowned pack reserved by the same player loses its reservation.
        for (PackRecord pack : data.packs.values()) if (pack.ownerId == null && pack.activePlayer != null && chosen.get(pack.activePlayer) != pack) {
            Progress old = pack.progress.get(pack.activePlayer);
            // Roll the dropped hunt back to a stage it can later resume from.
            if (old != null) {
                // The stages map as follows: HUNT_STARTED becomes FAILED, DUEL_ACTIVE becomes
                // DUEL_READY, and DEFENSE_STARTED becomes OFFERING_COMPLETE with the offering
                // counted as fully deposited and all wave and contest links cleared.
                if (old.stage == PackQuestState.HUNT_STARTED) old.stage = PackQuestState.FAILED;
                else if (old.stage == PackQuestState.DUEL_ACTIVE) old.stage = PackQuestState.DUEL_READY;
                else if (old.stage == PackQuestState.DEFENSE_STARTED) {
                    old.stage = PackQuestState.OFFERING_COMPLETE; old.offeringDeposited = old.requiredCount;
                    old.contestRun = null; old.rivalAlpha = null; old.waveEnemies.clear(); old.deadWaveEnemies.clear();
                    old.waveStarted = false; old.pendingWaveTicks = 80;
                }
                // Timers are reset in every rollback case, including stages that keep their value.
                old.elapsedTicks = 0; old.outsideTicks = 0;
            }
            // Marking dirty makes the corrected state get written on the next save.
            pack.activePlayer = null; pack.currentTarget = null; pack.state = PackState.WILD; data.setDirty();
        }
        return data;
    }

    private static int rank(PackRecord pack) {
        // Orders by PackQuestState declaration order. A missing Progress and a FAILED stage both
        // rank 0.
        Progress progress = pack.progress.get(pack.activePlayer); return progress == null || progress.stage == PackQuestState.FAILED ? 0 : progress.stage.ordinal();
    }

    /**
     * Optional UUIDs are left out when null, so load reads them back as null through hasUUID.
     * Anchor and OfferingPos are always written.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Version", 5);
        ListTag nights = new ListTag(); riteNights.forEach((playerId, night) -> {
            CompoundTag entry = new CompoundTag(); entry.putUUID("Player", playerId); entry.putLong("Night", night); nights.add(entry);
        }); tag.put("RiteNights", nights);
        ListTag packList = new ListTag();
        for (PackRecord pack : packs.values()) {
            // Records that pass unused are not written, so they are missing after the next load.
            if (unused(pack)) continue; CompoundTag packTag = new CompoundTag();
            // PackId and Alpha hold the same id, and load accepts either.
            packTag.putUUID("PackId", pack.packId); packTag.putUUID("Alpha", pack.alphaId); putUuid(packTag, "Owner", pack.ownerId);
            putUuid(packTag, "CurrentTarget", pack.currentTarget); putUuid(packTag, "ActivePlayer", pack.activePlayer);
            packTag.putString("Dimension", pack.dimension); packTag.putLong("Anchor", pack.anchor.asLong());
            packTag.putString("State", pack.state.name()); packTag.putString("Command", pack.command.name());
            // Recall is written only while the command is REGROUP. load restores it only if the
            // pack also has an owner.
            if (pack.recallBefore != null && pack.command == PackCommand.REGROUP) {
                packTag.putString("RecallBefore", pack.recallBefore.name()); packTag.putLong("RecallUntil", pack.recallUntil);
            } packTag.putLong("SurrenderUntil", pack.surrenderUntil); writeIds(packTag, "Members", pack.members);
            ListTag progressList = new ListTag(); pack.progress.forEach((playerId, progress) -> {
                CompoundTag progressTag = new CompoundTag(); progressTag.putUUID("Player", playerId);
                progressTag.putString("Stage", progress.stage.name()); progressTag.putInt("Kills", progress.kills);
                progressTag.putInt("ElapsedTicks", progress.elapsedTicks); progressTag.putInt("OutsideTicks", progress.outsideTicks);
                progressTag.putInt("Wave", progress.wave); progressTag.putBoolean("WaveStarted", progress.waveStarted);
                progressTag.putInt("PendingWaveTicks", progress.pendingWaveTicks);
                progressTag.putString("RequiredItem", progress.requiredItem); progressTag.putInt("RequiredCount", progress.requiredCount);
                progressTag.putInt("OfferingDeposited", progress.offeringDeposited);
                // Writes at most 256 food names, the same cap load puts on RequiredCount.
                ListTag foods = new ListTag(); progress.offeringFoods.stream().limit(256).forEach(food -> foods.add(StringTag.valueOf(food)));
                progressTag.put("Foods", foods);
                progressTag.putInt("MealTicks", progress.mealTicks); progressTag.putInt("ContestPhase", progress.contestPhase);
                progressTag.putInt("ContestPhaseTicks", progress.contestPhaseTicks);
                putUuid(progressTag, "OfferingSite", progress.offeringSite);
                progressTag.putLong("OfferingPos", progress.offeringPos.asLong());
                putUuid(progressTag, "ContestRun", progress.contestRun); putUuid(progressTag, "RivalAlpha", progress.rivalAlpha);
                progressTag.putInt("ContestPlayerHits", progress.contestPlayerHits);
                progressTag.putInt("FoodPressureTicks", progress.foodPressureTicks);
                writeIds(progressTag, "PlayerHits", progress.playerHits); writeIds(progressTag, "CountedKills", progress.countedKills);
                writeIds(progressTag, "WaveEnemies", progress.waveEnemies); writeIds(progressTag, "DeadWaveEnemies", progress.deadWaveEnemies);
                progressList.add(progressTag);
            }); packTag.put("Progress", progressList); packList.add(packTag);
        }
        tag.put("Packs", packList);
        return tag;
    }

    private static UUID uuid(CompoundTag tag, String name) {
        return tag.hasUUID(name) ? tag.getUUID(name) : null;
    }

    private static void putUuid(CompoundTag tag, String name, UUID value) {
        if (value != null) tag.putUUID(name, value);
    }

    /**
     * Missing keys read as 0, and negative values are raised to 0.
     */
    private static int nonnegative(CompoundTag tag, String name) {
        return Math.max(0, tag.getInt(name));
    }

    /**
     * Returns the canonical namespace:path form of a parseable id. Empty or invalid text gives the
     * fallback.
     */
    private static String resource(String value, String fallback) {
        ResourceLocation id = ResourceLocation.tryParse(value);
        return value.isEmpty() || id == null ? fallback : id.toString();
    }

    /**
     * An unknown or empty name gives the fallback instead of an exception.
     */
    private static <E extends Enum<E>> E enumeration(Class<E> type, String value, E fallback) {
        try { return Enum.valueOf(type, value); } catch (IllegalArgumentException exception) { return fallback; }
    }

    /**
     * Reads compound entries with an "Id" UUID. Entries without one are skipped, and duplicates
     * merge in the set.
     */
    private static void readIds(CompoundTag tag, String name, Set<UUID> target) {
        for (Tag idValue : tag.getList(name, Tag.TAG_COMPOUND)) {
            UUID id = uuid((CompoundTag) idValue, "Id"); if (id != null) target.add(id);
        }
    }

    /**
     * Each id is wrapped in its own compound under "Id", in iteration order, to match readIds.
     */
    private static void writeIds(CompoundTag tag, String name, Collection<UUID> ids) {
        ListTag list = new ListTag(); for (UUID id : ids) { CompoundTag entry = new CompoundTag(); entry.putUUID("Id", id); list.add(entry); }
        tag.put(name, list);
    }

    /**
     * Records are created only inside this class, through ensure and load, and packId always
     * equals alphaId. Its fields are public, and writing them directly does not set the data
     * dirty.
     */
    public static final class PackRecord {
        public final UUID packId; public final UUID alphaId; public UUID ownerId; public UUID currentTarget; public UUID activePlayer;
        public String dimension = DEFAULT_DIMENSION; public BlockPos anchor = BlockPos.ZERO;
        public PackState state = PackState.WILD; public PackCommand command = PackCommand.FOLLOW;
        public PackCommand recallBefore; public long recallUntil; public long surrenderUntil;
        public final LinkedHashSet<UUID> members = new LinkedHashSet<>();
        public final Map<UUID, Progress> progress = new LinkedHashMap<>();
        /**
         * Both ids come from the same alpha UUID, which is also the key in the packs map.
         */
        private PackRecord(UUID alphaId) { this.packId = alphaId; this.alphaId = alphaId; }
    }

    /**
     * One player's state against one pack. The id sets hold entity UUIDs tallied during hunts and
     * wave defense.
     */
    public static final class Progress {
        public PackQuestState stage = PackQuestState.NONE; public int kills; public int elapsedTicks; public int outsideTicks;
        public int wave; public int pendingWaveTicks; public boolean waveStarted; public String requiredItem = DEFAULT_OFFERING;
        public int requiredCount = DEFAULT_OFFERING_COUNT; public int offeringDeposited; public int contestPlayerHits; public int foodPressureTicks;
        public int mealTicks; public int contestPhase; public int contestPhaseTicks; public final List<String> offeringFoods = new ArrayList<>();
        public UUID offeringSite; public UUID contestRun; public UUID rivalAlpha; public BlockPos offeringPos = BlockPos.ZERO;
        public final Set<UUID> playerHits = new LinkedHashSet<>(); public final Set<UUID> countedKills = new LinkedHashSet<>();
        public final Set<UUID> waveEnemies = new LinkedHashSet<>(); public final Set<UUID> deadWaveEnemies = new LinkedHashSet<>();
        /**
         * Starts a hunt from zero counters and clears any offering progress. Wave number, wave
         * enemy sets, offering site and required item are left unchanged.
         */
        public void beginHunt() { stage = PackQuestState.HUNT_STARTED; kills = 0; elapsedTicks = 0; outsideTicks = 0; playerHits.clear(); countedKills.clear(); offeringFoods.clear(); offeringDeposited = 0; mealTicks = 0; contestPhase = 0; contestPhaseTicks = 0; pendingWaveTicks = 0; }
        /**
         * Sets the offering target and clears the deposit, foods, timers and offering site before
         * moving the stage to OFFERING_STARTED.
         */
        public void beginOffering(String item, int count) { requiredItem = item; requiredCount = count; offeringDeposited = 0; offeringFoods.clear(); mealTicks = 0; contestPhase = 0; contestPhaseTicks = 0; pendingWaveTicks = 0; offeringSite = null; offeringPos = BlockPos.ZERO; stage = PackQuestState.OFFERING_STARTED; }
    }
}
