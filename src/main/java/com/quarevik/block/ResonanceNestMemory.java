/*
 * Level-wide saved data keyed by mother UUID. It holds a pending theft alarm and a removed-heart
 * record, each with the nest position and a copy of the visitor trail. It also keeps the set of
 * mothers known to be dead. Nest block entities write records and read death status, and alert
 * hands a pending alarm to the mother and then forgets it. A dead mother blocks new records and
 * erases her old ones.
 */
package com.quarevik.block;

import com.quarevik.entity.ResonanceBirdEntity;
import com.quarevik.entity.ResonanceTremorTrail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/** Server memory of pending nest alarms, destroyed nest hearts and dead mothers. */
public final class ResonanceNestMemory extends SavedData {
	private static final Factory<ResonanceNestMemory> FACTORY = new Factory<>(ResonanceNestMemory::new, ResonanceNestMemory::load, null);
	private record Alarm(BlockPos home, List<ResonanceTremorTrail.Point> trail) {}
	/**
	 * Both maps keep one record per mother, so a newer theft or removal replaces the older one.
	 */
	private final Map<UUID, Alarm> alarms = new HashMap<>(), orphanedNests = new HashMap<>();
	private final Set<UUID> deadMothers = new HashSet<>();

	public static ResonanceNestMemory get(ServerLevel level) {
		// One instance per level, made empty on first use and afterwards loaded from the level's
		// data storage under this key.
		return level.getDataStorage().computeIfAbsent(FACTORY, "bestiary_unbound_resonance_nests");
	}

	public void stolen(UUID mother, BlockPos home, List<ResonanceTremorTrail.Point> trail) {
		if (deadMothers.contains(mother)) return;
		// The position is made immutable and the trail copied, so later changes at the nest leave
		// the recorded alarm as it was.
		alarms.put(mother, new Alarm(home.immutable(), List.copyOf(trail)));
		setDirty();
	}

	public void heartRemoved(UUID mother, BlockPos home, List<ResonanceTremorTrail.Point> trail) {
		if (deadMothers.contains(mother)) return;
		orphanedNests.put(mother, new Alarm(home.immutable(), List.copyOf(trail)));
		setDirty();
	}

	public boolean heartIsGone(UUID mother) { return orphanedNests.containsKey(mother); }

	/**
	 * Once dead, a mother's pending entries are dropped and later stolen or heartRemoved calls for
	 * her are ignored.
	 */
	public void motherDied(UUID mother, BlockPos home, ServerLevel level) {
		deadMothers.add(mother);
		alarms.remove(mother);
		orphanedNests.remove(mother);
		setDirty();
	}

	public boolean isDead(UUID mother) { return deadMothers.contains(mother); }

	public boolean alert(ResonanceBirdEntity mother) {
		Alarm alarm = alarms.get(mother.getUUID());
		// The alarm stays pending until the mother is alive and within 64 blocks of the home
		// centre (4096 is 64 squared); delivery removes it, so it fires once.
		if (alarm == null || !mother.isAlive() || mother.position().distanceToSqr(Vec3.atCenterOf(alarm.home())) > 4096) return false;
		mother.nestRobbed(alarm.home(), alarm.trail());
		alarms.remove(mother.getUUID());
		setDirty();
		return true;
	}

	public static ListTag saveTrail(List<ResonanceTremorTrail.Point> points) {
		var list = new ListTag();
		for (var point : points) {
			var tag = new CompoundTag();
			tag.putDouble("X", point.x()); tag.putDouble("Y", point.y()); tag.putDouble("Z", point.z());
			tag.putLong("Time", point.time()); tag.putDouble("Strength", point.strength()); tag.putInt("Source", point.source());
			list.add(tag);
		}
		return list;
	}

	/** Loads at most the last 64 points of a saved trail. */
	public static List<ResonanceTremorTrail.Point> loadTrail(ListTag list) {
		var points = new ArrayList<ResonanceTremorTrail.Point>();
		// Starts near the end so only the last 64 entries are read: a 100-entry list begins at
		// index 36.
		for (int i = Math.max(0, list.size() - 64); i < list.size(); i++) {
			var point = list.getCompound(i);
			points.add(new ResonanceTremorTrail.Point(point.getDouble("X"), point.getDouble("Y"), point.getDouble("Z"),
				point.getLong("Time"), point.getDouble("Strength"), point.getInt("Source")));
		}
		return points;
	}

	@Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		var pending = new ListTag();
		alarms.forEach((id, alarm) -> {
			var entry = new CompoundTag();
			entry.putUUID("Mother", id);
			entry.putLong("Home", alarm.home().asLong());
			entry.put("Trail", saveTrail(alarm.trail()));
			pending.add(entry);
		});
		tag.put("Alarms", pending);
		var orphaned = new ListTag();
		orphanedNests.forEach((id, nest) -> {
			var entry = new CompoundTag();
			entry.putUUID("Mother", id);
			entry.putLong("Home", nest.home().asLong());
			entry.put("Trail", saveTrail(nest.trail()));
			orphaned.add(entry);
		});
		tag.put("OrphanedNests", orphaned);
		var dead = new ListTag();
		deadMothers.forEach(id -> {
			var entry = new CompoundTag();
			entry.putUUID("Mother", id);
			dead.add(entry);
		});
		tag.put("Dead", dead);
		return tag;
	}

	private static ResonanceNestMemory load(CompoundTag tag, HolderLookup.Provider registries) {
		var memory = new ResonanceNestMemory();
		// 10 is the NBT compound type, so only compound entries are read; entries lacking a Mother
		// UUID are skipped.
		for (Tag value : tag.getList("Alarms", 10)) {
			var entry = (CompoundTag) value;
			if (entry.hasUUID("Mother")) memory.alarms.put(entry.getUUID("Mother"), new Alarm(
				BlockPos.of(entry.getLong("Home")), loadTrail(entry.getList("Trail", 10))));
		}
		for (Tag value : tag.getList("OrphanedNests", 10)) {
			var entry = (CompoundTag) value;
			if (entry.hasUUID("Mother")) memory.orphanedNests.put(entry.getUUID("Mother"), new Alarm(
				BlockPos.of(entry.getLong("Home")), loadTrail(entry.getList("Trail", 10))));
		}
		for (Tag value : tag.getList("Dead", 10)) {
			var entry = (CompoundTag) value;
			if (entry.hasUUID("Mother")) memory.deadMothers.add(entry.getUUID("Mother"));
		}
		return memory;
	}
}
