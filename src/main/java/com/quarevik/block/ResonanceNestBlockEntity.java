/*
 * Block entity at the heart of a resonance nest that tracks its egg count and the creatures
 * walking nearby, and raises alarms through ResonanceNestMemory. Each server tick does several
 * things in order. It drops expired trail points and checks whether the mother is recorded dead.
 * It then compares the egg count with the stored baseline and samples visitors every five ticks.
 * Every forty ticks it breaks the nest if a part is missing. Every twenty ticks it spawns the
 * mother and family of a natural nest and retries a pending alarm.
 */
package com.quarevik.block;

import com.quarevik.entity.ResonanceBirdEntity;
import com.quarevik.entity.ResonanceTremorPolicy;
import com.quarevik.entity.ResonanceTremorTrail;
import com.quarevik.registry.ModBlockEntities;
import com.quarevik.registry.ModEntities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ResonanceNestBlockEntity extends BlockEntity {
	@Nullable private UUID ownerId;
	@Nullable private UUID motherId;
	private boolean natural;
	private boolean motherSpawned;
	private boolean abandoned;
	private boolean stolen;
	/**
	 * Count of occupied egg slots last seen on the heart; -1 means no baseline yet, which keeps
	 * refreshWeight from judging theft until a count is stored.
	 */
	private int weight = -1;
	/**
	 * familySize is 0 until rolled, then 2 or 3; familySpawned is a bit mask where bit n is set
	 * once the bird for slot n is in the world.
	 */
	private int familySize, familySpawned;
	private final ResonanceTremorTrail visitors = new ResonanceTremorTrail();
	/**
	 * Last sampled position per entity, replaced wholesale each sample, so entities that left the
	 * area simply drop out.
	 */
	private Map<UUID, Vec3> previous = new HashMap<>();

	public ResonanceNestBlockEntity(BlockPos pos, BlockState state) { super(ModBlockEntities.RESONANCE_NEST.get(), pos, state); }
	@Nullable public UUID ownerId() { return ownerId; }
	@Nullable public UUID motherId() { return motherId; }
	public boolean stolen() { return stolen; }
	public boolean abandoned() { return abandoned; }
	public List<ResonanceTremorTrail.Point> visitorTrail() { return visitors.snapshot(); }
	/**
	 * An owned nest never gets a natural mother: motherSpawned is forced true, and the current egg
	 * count becomes the theft baseline.
	 */
	public void setOwner(UUID owner) { ownerId = owner; natural = false; motherSpawned = true; weight = countWeight(); setChanged(); }
	public void markNatural() { natural = true; weight = countWeight(); setChanged(); }
	public void bindMother(ResonanceBirdEntity mother) { motherId = mother.getUUID(); motherSpawned = true; mother.setNestHome(worldPosition); setChanged(); }

	public void tick() {
		if (!(level instanceof ServerLevel server)) return;
		long now = level.getGameTime();
		visitors.expire(now);
		// Death is read from the shared memory rather than the entity, so it is noticed even when
		// the mother is not loaded.
		if (motherId != null && ResonanceNestMemory.get(server).isDead(motherId) && !abandoned) motherDied();
		refreshWeight();
		if (now % 5 == 0) sampleVisitors();
		// Forty is a multiple of twenty, so the return skips the spawn and alarm steps on the tick
		// the nest breaks; true makes the blocks drop.
		if (now % 40 == 0 && !whole()) { server.destroyBlock(worldPosition, true); return; }
		if (now % 20 != 0 || abandoned) return;
		// Abandoned nests stop here, while sampling and the wholeness check go on; the family
		// spawns only once a mother UUID exists.
		if (natural && !motherSpawned && nearbyPlayer(48)) spawnMother(server);
		if (natural && motherId != null && nearbyPlayer(48)) spawnFamily(server);
		if (motherId != null && server.getEntity(motherId) instanceof ResonanceBirdEntity mother
			&& ResonanceNestMemory.get(server).alert(mother)) { stolen = false; setChanged(); }
	}

	private boolean nearbyPlayer(double radius) {
		var center = Vec3.atCenterOf(worldPosition);
		return level.players().stream().anyMatch(player -> !player.isSpectator() && player.isAlive()
			&& player.position().distanceToSqr(center) <= radius * radius);
	}
	private void spawnMother(ServerLevel server) {
		var mother = ModEntities.RESONANCE_BIRD.get().create(server);
		if (mother == null) return;
		// Columns three blocks out on each axis, then two diagonals, then the nest centre; each is
		// tried level, one above, then one below.
		for (int[] offset : new int[][]{{3,0},{-3,0},{0,3},{0,-3},{3,3},{-3,-3},{0,0}}) {
			var at = worldPosition.offset(offset[0], 0, offset[1]);
			if (!server.hasChunkAt(at)) continue;
			for (int dy : new int[]{0, 1, -1}) {
				var feet = at.offset(0, dy, 0);
				if (!server.hasChunksAt(feet.offset(-2, -1, -2), feet.offset(2, 4, 2))) continue;
				// The nest centre itself lifts the mother onto the nest floor instead of needing solid ground.
				double height = offset[0] == 0 && offset[1] == 0 && dy == 0 ? 0.375 : 0;
				if (height == 0 && !server.getBlockState(feet.below()).isFaceSturdy(server, feet.below(), Direction.UP)) continue;
				mother.moveTo(feet.getX()+.5, feet.getY()+height, feet.getZ()+.5, server.random.nextFloat()*360, 0);
				// One entity is moved from spot to spot, and the first spot clear of blocks and
				// liquid ends the search; bindMother runs only if the level accepted it.
				if (!server.noCollision(mother) || server.containsAnyLiquid(mother.getBoundingBox())) continue;
				mother.finalizeSpawn(server, server.getCurrentDifficultyAt(feet), MobSpawnType.STRUCTURE, null);
				mother.setPersistenceRequired();
				if (server.addFreshEntity(mother)) bindMother(mother);
				return;
			}
		}
	}

	private void spawnFamily(ServerLevel server) {
		// Rolled once and saved, so 2 + nextInt(2) gives 2 or 3 and the loop fills slots 1 and 2
		// or slot 1 alone; slot 0 is never used.
		if (familySize == 0) { familySize = 2 + server.random.nextInt(2); setChanged(); }
		for (int slot = 1; slot < familySize; slot++) {
			if ((familySpawned & 1 << slot) != 0) continue;
			var bird = ModEntities.RESONANCE_BIRD.get().create(server);
			if (bird == null) return;
			if (slot == 2) bird.setGrowthAge(server.random.nextInt(4800));
			boolean placed = false;
			for (int i = 0; i < 12 && !placed; i++) {
				// Twelve tries 30 degrees apart on a radius-4 circle: slot 1 starts at 150
				// degrees, rounding to dx -3, dz 2, and slot 2 at 300 degrees, giving dx 2, dz -3.
				double angle = (slot * 5 + i) * Math.PI / 6;
				int dx = (int) Math.round(Math.cos(angle) * 4), dz = (int) Math.round(Math.sin(angle) * 4);
				for (int dy : new int[]{0, 1, -1, 2, -2}) {
					var feet = worldPosition.offset(dx, dy, dz);
					if (!server.hasChunksAt(feet.offset(-2, -1, -2), feet.offset(2, 4, 2))
						|| !server.getBlockState(feet.below()).isFaceSturdy(server, feet.below(), Direction.UP)) continue;
					bird.moveTo(feet.getX()+.5, feet.getY(), feet.getZ()+.5, server.random.nextFloat()*360, 0);
					if (!server.noCollision(bird) || server.containsAnyLiquid(bird.getBoundingBox())) continue;
					bird.finalizeSpawn(server, server.getCurrentDifficultyAt(feet), MobSpawnType.STRUCTURE, null);
					bird.setWildHome(feet);
					bird.setPersistenceRequired();
					// The break ends this angle at the first clear spot; if the level rejects the
					// bird, placed stays false and the next angle is tried.
					if (server.addFreshEntity(bird)) { familySpawned |= 1 << slot; setChanged(); placed = true; }
					break;
				}
			}
		}
	}
	public void refreshWeight() {
		if (level == null) return;
		int current = countWeight();
		if (current < 0) return;
		// ResonanceNestPolicy judges theft from the old and new counts; the baseline then moves to
		// the new count for later comparisons.
		if (!abandoned && weight >= 0 && ResonanceNestPolicy.theft(weight, current)) alarm();
		if (weight != current) { weight = current; setChanged(); }
	}

	private int countWeight() {
		if (level == null) return -1;
		var state = level.getBlockState(worldPosition);
		return ResonanceNestBlock.isHeart(state) ? ResonanceNestSlots.weight(ResonanceNestBlock.eggs(state)) : -1;
	}
	/**
	 * A heart whose neighbours are not all in loaded chunks counts as whole, so the forty-tick
	 * check cannot break a partly loaded nest.
	 */
	public boolean whole() {
		if (level == null || !level.hasChunksAt(worldPosition.offset(-1, 0, -1), worldPosition.offset(1, 0, 1))) return true;
		for (NestPart part : NestPart.values()) {
			var state = level.getBlockState(part.from(worldPosition));
			if (!(state.getBlock() instanceof ResonanceNestBlock) || state.getValue(ResonanceNestBlock.PART) != part) return false;
		}
		return true;
	}
	/**
	 * stolen is set even with no mother; with one, the trail goes to the memory and delivery is
	 * tried at once, leaving the flag for the twenty-tick retry if she is absent or too far.
	 */
	private void alarm() {
		stolen = true;
		setChanged();
		if (!(level instanceof ServerLevel server) || motherId == null || abandoned) return;
		var memory = ResonanceNestMemory.get(server);
		visitors.expire(server.getGameTime());
		memory.stolen(motherId, worldPosition, visitorTrail());
		if (server.getEntity(motherId) instanceof ResonanceBirdEntity mother && memory.alert(mother)) stolen = false;
	}

	/**
	 * Any lost eggs also record a theft alarm; the heart-removed record and the nestDestroyed call
	 * follow for a living mother.
	 */
	public void removed(int eggsLost) {
		if (abandoned || motherId == null || !(level instanceof ServerLevel server)) return;
		visitors.expire(server.getGameTime());
		var memory = ResonanceNestMemory.get(server);
		if (eggsLost > 0) memory.stolen(motherId, worldPosition, visitorTrail());
		memory.heartRemoved(motherId, worldPosition, visitorTrail());
		if (server.getEntity(motherId) instanceof ResonanceBirdEntity mother) {
			mother.nestDestroyed();
			if (eggsLost > 0) memory.alert(mother);
		}
	}

	/**
	 * Clearing motherId halts spawning and alarm retries; abandoned stops refreshWeight raising
	 * alarms, though the baseline keeps updating.
	 */
	public void motherDied() {
		if (level == null) return;
		abandoned = true;
		stolen = false;
		motherId = null;
		previous.clear();
		setChanged();
	}

	/**
	 * With no player within 16 blocks, old positions are dropped, so the first sample after one
	 * returns only seeds positions.
	 */
	private void sampleVisitors() {
		if (!nearbyPlayer(16)) { previous.clear(); return; }
		var next = new HashMap<UUID, Vec3>();
		var center = Vec3.atCenterOf(worldPosition);
		for (LivingEntity body : level.getEntitiesOfClass(LivingEntity.class, new AABB(worldPosition).inflate(16),
			entity -> entity.isAlive() && !entity.isSpectator() && !entity.getUUID().equals(motherId)
				&& entity.position().distanceToSqr(center) <= 256)) {
			var old = previous.get(body.getUUID());
			next.put(body.getUUID(), body.position());
			if (old == null || !body.onGround() || body.isInWater() || body.onClimbable()) continue;
			// Average horizontal speed per tick since the previous sample, five ticks ago.
			if (body.position().subtract(old).horizontalDistance() / 5 < 0.02) continue;
			// Players always count at strength 1; other bodies get a strength from their bounding
			// box.
			double strength = body instanceof Player ? 1 : ResonanceTremorPolicy.mass(body.getBbWidth(), body.getBbHeight());
			visitors.add(new ResonanceTremorTrail.Point(body.getX(), body.getY(), body.getZ(),
				level.getGameTime(), strength, body.getId()));
			setChanged();
		}
		previous = next;
	}
	@Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		if (ownerId != null) tag.putUUID("Owner", ownerId);
		if (motherId != null) tag.putUUID("Mother", motherId);
		tag.putBoolean("Natural", natural);
		tag.putBoolean("MotherSpawned", motherSpawned);
		tag.putBoolean("Abandoned", abandoned);
		tag.putInt("FamilySize", familySize);
		tag.putInt("FamilySpawned", familySpawned);
		tag.putBoolean("Stolen", stolen);
		tag.putInt("Weight", weight);
		tag.put("Visitors", ResonanceNestMemory.saveTrail(visitorTrail()));
	}
	@Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		ownerId = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
		motherId = tag.hasUUID("Mother") ? tag.getUUID("Mother") : null;
		natural = tag.getBoolean("Natural");
		motherSpawned = tag.getBoolean("MotherSpawned");
		abandoned = tag.getBoolean("Abandoned");
		// familySize is kept to 0 to 3 and the mask to bits 1 and 2, the only slots spawnFamily
		// uses.
		familySize = Math.clamp(tag.getInt("FamilySize"), 0, 3);
		familySpawned = tag.getInt("FamilySpawned") & 0b110;
		stolen = tag.getBoolean("Stolen");
		// A missing weight restores -1, so the first recount after loading cannot raise an alarm.
		weight = tag.contains("Weight") ? tag.getInt("Weight") : -1;
		visitors.addAll(ResonanceNestMemory.loadTrail(tag.getList("Visitors", 10)));
	}
}
