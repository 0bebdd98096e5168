package com.quarevik.entity;
import com.quarevik.combat.AuthoredBossControl;
import com.quarevik.network.DrakeIcePayload;
import com.quarevik.registry.SnowDrakeSounds;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public final class SnowDrakeEntity extends Monster implements GeoEntity, AuthoredBossControl {

	/** Synced tick offset that the charge cycle is phased against. */
	private static final EntityDataAccessor<Integer> LEAD = SynchedEntityData.defineId(SnowDrakeEntity.class, EntityDataSerializers.INT);

	private enum Mode { HOLD, APPROACH, STEP_AWAY }

	/** Entities already hit, per named attack, so a swing connects once per target. */
	private final Map<String, Set<UUID>> struck = new HashMap<>();
	private int attackCooldown = 20;
	private int chargeCooldown = 160;
	/** Grace between front-paw ice layers. */
	private int layerCooldown = 30;
	private int decisionTimer;
	private int pounceCooldown = 120;
	/** Where the current pounce took off; null while not airborne. */
	@Nullable
	private Vec3 pounceFrom;
	/** Where the current spiked ring stands; null while there is none. */
	@Nullable
	private Vec3 spikeRingCentre;
	private long spikeRingDue;
	private final List<Long> spikeRingIds = new ArrayList<>();
	/** The ring's wall formations, by id. */
	private final Map<Long, DrakeIceField.Formation> spikeRingWalls = new HashMap<>();
	@Nullable
	private BlockPos encounterHome;
	/** Consecutive ticks the drake has gone without a target. */
	private int missingTargetTicks;
	private boolean combatActive;
	private boolean nestBound;
	private int iceCooldown = 35;
	/** Distance covered by the current plough. */
	private double ploughTravel;
	private float ploughYaw;
	@Nullable
	private SnowDrakeAction ploughNext;

	/** One ice formation scheduled to rise at a given tick. */
	private record Rising(DrakeIceField.Kind kind, BlockPos anchor, Direction.Axis axis,
	                      float yaw, long rise, BlockPos origin, int seed, Vec3 from,
	                      int slot, int life) {
		Rising(DrakeIceField.Kind kind, BlockPos anchor, Direction.Axis axis,
		       long rise, BlockPos origin, int seed, Vec3 from) {
			this(kind, anchor, axis, DrakeIceField.axisYaw(axis), rise, origin, seed, from, -1, 0);
		}
		Rising(DrakeIceField.Kind kind, BlockPos anchor, Direction.Axis axis, float yaw,
		       long rise, BlockPos origin, int seed, Vec3 from, int slot) {
			this(kind, anchor, axis, yaw, rise, origin, seed, from, slot, 0);
		}
		int lifetime() {
			return life > 0 ? life : kind.lifetime;
		}
	}
	/** Formations whose rise is still pending. */
	private final List<Rising> rising = new ArrayList<>();
	/** Whether the in-flight charge was stopped by ice. */
	private boolean chargeBlocked;
	private boolean prisonFollowUp;

	private final SnowDrakeBreath breath = new SnowDrakeBreath(this);
	private final DrakeSpikes spikes = new DrakeSpikes(this);

	/** The formation a blocked charge ran into, kept until the charge bursts it. */
	private long chargeIce;
	/** Distance covered per tick by the charge. */
	private double chargeStep = 0.25;
	private boolean ringPending;

	private int ownIceHitsThisPhase;

	private enum Combo { NONE, VOLLEY, BIND, BARRAGE, HEDGE }
	private Combo combo = Combo.NONE;
	private Vec3 targetVelocity = Vec3.ZERO;

	/** Ends the spiked ring; the pounce cooldown counts from when its last wall cleared. */
	private void finishArena(long now) {
		long gone = spikeRingWalls.values().stream().mapToLong(DrakeIceField.Formation::clearedAt).max().orElse(now);
		pounceCooldown = (int) Math.max(0L, 200L - Math.max(0L, now - gone));
		if (spikeRingCentre != null) {
			spikes.breakNear((ServerLevel) level(), spikeRingCentre, 9.0);
		}
		spikeRingCentre = null;
		spikeRingDue = 0L;
		clearArena();
	}

	private boolean spikeRingStanding() {
		return spikeRingCentre != null;
	}

	// ---------------------------------------------------------------------------------
	// Ultimate hooks
	// ---------------------------------------------------------------------------------

	/** Drops every pending plan and in-flight move before the ultimate takes over. */
	void ultClearPlans() {
		if (getAction() == SnowDrakeAction.FROST_BREATH) {
			breath.end((ServerLevel) level(), getEyePosition(), level().getGameTime());
		}
		abandonSmash();
		abandonShove();
		abandonRing(null);
		abandonSlam(null);
		dropStrideWait("the ultimate");
		ploughNext = null;
		prisonFollowUp = false;
		ringPending = false;
		combo = Combo.NONE;
		cancelLayer();
		standStill();
		if (pounceFrom != null) {
			endFlight();
		}
	}

	/** Cancels pending arena risers and breaks the spiked ring's walls outward from its centre. */
	void ultClearArena() {
		ServerLevel server = (ServerLevel) level();
		rising.removeIf(r -> r.slot() >= 100 && r.slot() < 300);
		if (spikeRingCentre == null) {
			return;
		}
		DrakeIceField field = DrakeIceField.get(server);
		for (long id : List.copyOf(spikeRingIds)) {
			DrakeIceField.Formation f = field.formation(id);
			if (f == null) {
				// Already gone; still let the field retire the id.
				field.shatterFormationNow(getUUID(), id, DrakeIceField.Cause.SLAM);
				continue;
			}
			if (field.shatterFormationNow(getUUID(), id, DrakeIceField.Cause.SLAM) == null) {
				continue;
			}
			Vec3 out = f.centre().subtract(spikeRingCentre).multiply(1, 0, 1);
			out = out.lengthSqr() < 1.0E-4
				? SnowDrakeTactics.offset(getYRot(), 1.0, 0.0)
				: out.normalize();
			sendShatter(f, f.centre(), out, 60f, 6f, DrakeIceField.Cause.SLAM);
			shatterSounds(f.centre(), true);
		}
		spikes.breakNear(server, spikeRingCentre, 9.0);
		spikeRingDue = 0L;
		if (spikeRingWalls.values().stream().noneMatch(f -> f.clearedAt() < 0L)) {
			finishArena(server.getGameTime());
		}
	}

	/** Queues a rampart to rise at {@code rise} and tells nearby clients about it. */
	void ultScheduleRampart(BlockPos anchor, float yaw, long rise, Vec3 from, int slot, int life, int seed) {
		rising.add(new Rising(DrakeIceField.Kind.RAMPART, anchor.immutable(), Direction.Axis.X, yaw, rise, blockPosition(), seed, from, slot, life));
		DrakeIcePayload.sendNear((ServerLevel) level(), from, 64.0,
			DrakeIcePayload.coldLine(DrakeIceField.Kind.RAMPART, anchor, Direction.Axis.X, from, rise, seed).withYaw(yaw));
	}

	/** After the ultimate: back to locomotion, enraged, with the attack timers reset. */
	void ultDone() {
		start(SnowDrakeAction.LOCOMOTION);
		setEnraged(true);
		ownIceHitsThisPhase = 0;
		iceCooldown = 0;
		attackCooldown = Math.max(attackCooldown, 20);
		layerCooldown = Math.max(layerCooldown, 20);
		decisionTimer = 2;
		setMode(Mode.HOLD);
		standStill();
	}

	// ---------------------------------------------------------------------------------
	// The ring: its arena and its figure
	// ---------------------------------------------------------------------------------

	/** Where the encounter is anchored, or {@code null} if it has none. */
	@Nullable
	BlockPos home() {
		return encounterHome;
	}

	boolean nestBound() {
		return nestBound;
	}

	boolean pounceAirborne() {
		return pounceFrom != null;
	}

	boolean inFight() {
		return combatActive && missingTargetTicks < 100;
	}

	private boolean insideSpikeRing(LivingEntity target) {
		return spikeRingCentre != null && Math.hypot(target.getX() - spikeRingCentre.x, target.getZ() - spikeRingCentre.z) < 8.0;
	}

	/** Shatters the drake's own ice that overlaps its body; returns whether any broke. */
	private boolean burstOwnIceAround(ServerLevel server) {
		DrakeIceField field = DrakeIceField.get(server);
		AABB body = getBoundingBox().inflate(0.35, 0.0, 0.35);
		boolean any = false;
		for (DrakeIceField.Formation f : List.copyOf(field.formationsIncludingRemoval(getUUID()))) {
			if (!f.volume().intersects(body)) {
				continue;
			}
			// Formations already being removed still break, but get no shatter effects.
			boolean visible = field.formation(f.id) != null;
			if (field.shatterFormationNow(getUUID(), f.id, DrakeIceField.Cause.SLAM) == null) {
				continue;
			}
			any = true;
			if (!visible) {
				continue;
			}
			Vec3 touch = f.box().closest(position().add(0, 1.2, 0));
			sendShatter(f, touch, SnowDrakeTactics.offset(ploughYaw, 1, 0), 70f, 7f, DrakeIceField.Cause.SLAM);
			shatterSounds(touch, true);
		}
		return any;
	}

	/** Picks the plough's next step: an end or drift when the target is lost, too far behind or
	 *  the plough has run long, otherwise the soonest slam that would meet the target, or null. */
	private SnowDrakeAction ploughDecide(@Nullable LivingEntity target, double clock) {
		if (target == null) {
			return SnowDrakeAction.PLOUGH_END;
		}
		SnowDrakeTactics.Local local = SnowDrakeTactics.local(target.getX() - getX(), target.getZ() - getZ(), ploughYaw);
		if (ploughTravel >= 22.0 || Math.abs(local.angle()) > 100.0) {
			return ploughEnd(local);
		}
		int cycle = SnowDrakeMotion.clip("plough").length();
		double speed = SnowDrakeMotion.clip("plough").speedPerTick();
		SnowDrakeAction best = null;
		double bestAhead = Double.MAX_VALUE;
		for (SnowDrakeAction slam : new SnowDrakeAction[]{SnowDrakeAction.PLOUGH_SLAM_L, SnowDrakeAction.PLOUGH_SLAM_R}) {
			if (!slam.authored()) {
				continue;
			}
			SnowDrakeMotion.Clip c = slam.clip();
			var hit = c.hits().isEmpty() ? null : c.hits().getFirst();
			if (hit == null) {
				continue;
			}
			boolean right = slam == SnowDrakeAction.PLOUGH_SLAM_L; // _L is camera-right
			if (right ? local.right() < -0.6 : local.right() > 0.6) {
				continue;
			}
			double ahead = wrapTicks(c.enterPloughFrame() - clock, cycle);
			if (ahead < bestAhead && ploughFinisherMeets(c, target, ahead, speed)) {
				best = slam;
				bestAhead = ahead;
			}
		}
		return best;
	}

	/** Whether the finisher's hit path, started {@code ahead} ticks from now, would sweep the
	 *  target's box, allowing for the target's movement. */
	private boolean ploughFinisherMeets(SnowDrakeMotion.Clip clip, LivingEntity target,
	                                    double ahead, double speed) {
		Vec3 start = position().add(SnowDrakeTactics.offset(ploughYaw, speed * ahead, 0));
		AABB body = target.getBoundingBox();
		for (var hit : clip.hits()) {
			Vec3 previous = null;
			for (int t = hit.from(); t <= hit.to(); t++) {
				var sample = hit.at(t);
				if (sample == null) {
					previous = null;
					continue;
				}
				Vec3 lead = targetVelocity.scale(ahead + t);
				if (lead.lengthSqr() > 36.0) {
					lead = lead.normalize().scale(6.0);
				}
				Vec3 at = start
					.add(SnowDrakeTactics.offset(ploughYaw, sample.forward(), sample.right()))
					.add(0.0, sample.up(), 0.0)
					.subtract(lead);
				if (DrakeHitGeometry.sweepContact(previous == null ? at : previous, at, sample.radius(), body) != null) {
					return true;
				}
				previous = at;
			}
		}
		return false;
	}

	private static SnowDrakeAction ploughEnd(SnowDrakeTactics.Local local) {
		SnowDrakeAction drift = local.right() >= 0 ? SnowDrakeAction.PLOUGH_DRIFT_L : SnowDrakeAction.PLOUGH_DRIFT_R;
		return drift.authored() ? drift : SnowDrakeAction.PLOUGH_END;
	}

	/** Clears the drake's lane of its own ice: thin formations are slid aside, the rest burst,
	 *  and spikes in the lane are flung. */
	private void shoveLane(ServerLevel server, float yaw) {
		DrakeIceField field = DrakeIceField.get(server);
		Vec3 fwd = SnowDrakeTactics.offset(yaw, 1, 0);
		Vec3 side = SnowDrakeTactics.offset(yaw, 0, 1);
		double[] snout = SnowDrakeMotion.clip("plough").point("snout");
		double reach = (snout == null ? 4.4 : snout[1]) + 1.5;
		for (DrakeIceField.Formation f : List.copyOf(field.formationsIncludingRemoval(getUUID()))) {
			double[] along = f.box().extent(position(), fwd);
			double[] across = f.box().extent(position(), side);
			if (across[1] < -2.3 || across[0] > 2.3 || along[1] < 0.5 || along[0] > reach) {
				continue;
			}
			if (field.formation(f.id) == null) {
				// Already being removed: just finish it off, with no effects.
				field.shatterFormationNow(getUUID(), f.id, DrakeIceField.Cause.SLAM);
				continue;
			}
			double mid = (across[0] + across[1]) * 0.5;
			Vec3 out = side.scale(mid >= 0 ? 1 : -1).add(fwd.scale(0.35)).normalize();
			Vec3 touch = f.box().closest(position().add(fwd.scale(reach * 0.5)).add(0, 1.2, 0));
			// Chilled ice, ramparts and prisons always burst; anything else is slid aside if it can be.
			boolean burstIt = f.chill >= 0.5F
				|| f.kind == DrakeIceField.Kind.RAMPART
				|| f.kind == DrakeIceField.Kind.PRISON;
			if (!burstIt && DrakeIceSlideEntity.shove(server, this, f, out, 0.9) != null) {
				mediumSounds(touch);
				playAt(touch, SnowDrakeSounds.SLIDE.get(), 2.2f, 1.1f);
				burst(new Vec3(touch.x, f.base().y, touch.z), 14);
				SnowDrakeAiLog.event(this, "plough", SnowDrakeAction.PLOUGH, getTarget(),
					"slid its " + f.kind.name().toLowerCase(Locale.ROOT) + " aside");
				continue;
			}
			if (field.shatterFormationNow(getUUID(), f.id, DrakeIceField.Cause.SLAM) == null) {
				continue;
			}
			sendShatter(f, touch, out, 80f, 7f, DrakeIceField.Cause.SLAM);
			shatterSounds(touch, true);
			flingPieces(f.box(), out, 7.0, 40.0, 1.0F, f.id);
			SnowDrakeAiLog.event(this, "plough", SnowDrakeAction.PLOUGH, getTarget(),
				"burst its " + f.kind.name().toLowerCase(Locale.ROOT));
		}
		int flung = spikes.fling(server, position().add(fwd.scale(0.5)), fwd, reach, 2.3, 0.5F, 6.0);
		if (flung > 0) {
			playAt(position().add(fwd.scale(3)), SnowDrakeSounds.SHATTER_CRYSTAL.get(), 2.0f, 1.0f);
		}
	}

	/** Runs down entities in the plough's path, once each, knocking them to the side. The target
	 *  is spared unless it is close to the drake's front. */
	private void trample(ServerLevel server, @Nullable LivingEntity target) {
		Vec3 fwd = SnowDrakeTactics.offset(ploughYaw, 1, 0);
		Vec3 side = SnowDrakeTactics.offset(ploughYaw, 0, 1);
		double[] snout = SnowDrakeMotion.clip("plough").point("snout");
		double reach = snout == null ? 4.4 : snout[1];
		Set<UUID> done = struck.computeIfAbsent("trample", k -> new HashSet<>());
		for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(reach, 1.0, reach))) {
			if (e == this || !e.isAlive() || done.contains(e.getUUID()) || e.isAlliedTo(this)) {
				continue;
			}
			Vec3 rel = e.position().subtract(position());
			double along = rel.dot(fwd);
			double across = rel.dot(side);
			if (along < 0 || along > reach || Math.abs(across) > 2.3 + e.getBbWidth() * 0.5) {
				continue;
			}
			if (e == target && along > 2.0 + e.getBbWidth() * 0.5) {
				continue;
			}
			done.add(e.getUUID());
			Vec3 off = side.scale(across >= 0 ? 1.2 : -1.2).add(fwd.scale(0.8));
			damage(e, 1.6F, off, 0.6);
			playAt(e.position(), SnowDrakeSounds.IMPACT.get(), 2.0f, 0.7f);
			SnowDrakeAiLog.event(this, "plough", SnowDrakeAction.PLOUGH, e, "ran it down");
		}
	}

	/**
	 * Per-tick effects of a plough slam: the shout, the impact sound, and carrying a struck
	 * target along with the drake until the plow phase ends, where it is thrown forward.
	 */
	private void tickPloughSlam(SnowDrakeMotion.Clip clip, int t) {
		if (t == 1) playSound(SnowDrakeSounds.VOICE_SHOUT.get(), 2.4f, 1.0f);
		var hit = clip.hits().isEmpty() ? null : clip.hits().getFirst();
		int contact = hit == null ? 9 : hit.contact();
		if (t == contact) {
			playAt(position().add(SnowDrakeTactics.offset(getYRot(), 3.5, 0)).add(0, 1.0, 0),
				SnowDrakeSounds.IMPACT.get(), 2.6f, 0.8f);
		}
		LivingEntity victim = lockedTarget();
		int plowEnd = clip.phaseEnd("plow", contact + 4);
		if (victim == null || t < contact || t > plowEnd) {
			return;
		}
		Set<UUID> done = struck.get("attack");
		if (done == null || !done.contains(victim.getUUID())) {
			return;
		}
		if (t == plowEnd) {
			Vec3 throwIt = SnowDrakeTactics.offset(ploughYaw, 1.6, 0);
			victim.setDeltaMovement(throwIt.x, 0.75, throwIt.z);
			victim.hurtMarked = true;
			playAt(victim.position(), SnowDrakeSounds.IMPACT.get(), 2.0f, 0.6f);
			return;
		}
		double[] a = clip.root(Math.max(0.0, t - actionShift()));
		double[] b = clip.root(t + 1 - actionShift());
		double moved = Math.hypot(b[0] - a[0], b[1] - a[1]);
		Vec3 along = SnowDrakeTactics.offset(ploughYaw, moved + 0.06, 0);
		victim.setDeltaMovement(along.x, Math.max(victim.getDeltaMovement().y, 0.0), along.z);
		victim.hurtMarked = true;
	}

	/** Checks the charge's heading for the drake's own ice. With none ahead, loose ice at the ram
	 *  point is shattered and the charge goes on; with a formation ahead, the charge is paced to
	 *  reach its face and then switches to the blocked charge. Returns whether it was blocked. */
	private boolean chargeIntoIce(float yaw) {
		DrakeIceField field = DrakeIceField.get((ServerLevel) level());
		Vec3 fwd = SnowDrakeTactics.offset(yaw, 1, 0);
		Vec3 side = SnowDrakeTactics.offset(yaw, 0, 1);
		DrakeIceField.Formation first = null;
		double near = Double.MAX_VALUE;
		for (DrakeIceField.Formation f : field.formations(getUUID())) {
			// Nearest formation overlapping the charge's lane.
			double[] along = f.box().extent(position(), fwd);
			double[] across = f.box().extent(position(), side);
			if (across[1] < -2.0 || across[0] > 2.0 || along[1] < 0 || along[0] < -1.0) {
				continue;
			}
			if (along[0] < near) {
				near = along[0];
				first = f;
			}
		}
		if (first == null) {
			Vec3 ram = position().add(SnowDrakeTactics.offset(yaw, 3.2, 0)).add(0, 0.7, 0);
			if (field.shatter(getUUID(), ram, 2.25, 4) > 0) {
				playSound(SoundEvents.GLASS_BREAK, 1.6f, 0.6f);
			}
			return false;
		}
		SnowDrakeAction next = SnowDrakeAction.CHARGE_BLOCKED;

		double gap = near - iceFace(next);
		if (gap > 0.125) {
			if (next.authored()) {
				chargeStep = pacedChargeStep(gap);
			}
			// Keep running until the face is within half a step.
			if (gap > chargeStep * 0.5) {
				return false;
			}
		}
		chargeIce = first.id;
		start(SnowDrakeAction.CHARGE_BLOCKED);
		chargeBlocked = true;

		chargeCooldown = 300;
		setDeltaMovement(0, getDeltaMovement().y, 0);
		if (!next.authored()) {
			burstChargeIce(next.clip(), 0);
		}
		return true;
	}

	/** A per-tick charge speed that covers {@code gap} in a whole number of charge cycles,
	 *  falling back to 0.25 when none fits. */
	private double pacedChargeStep(double gap) {
		int cycle = SnowDrakeMotion.clip("charge").length();
		int phase = Math.floorMod(actionAge() - entityData.get(LEAD), cycle);
		for (int ticks = cycle - phase; ticks <= cycle * 6; ticks += cycle) {
			double v = gap / ticks;
			if (v <= 0.3) {
				return v >= 0.2 ? v : 0.25;
			}
		}
		return 0.25;
	}

	/** How far ahead of the drake the action's clip meets the ice face. */
	private static double iceFace(SnowDrakeAction action) {
		double[] t = action.authored() ? (double[]) action.clip().targets().get(
			action == SnowDrakeAction.CHARGE_CRASH ? "pillar_target" : "wall_target") : null;
		return t == null ? 3.2 : t[0] - t[4] * 0.5;
	}

	/** The clip's chest contact frame, or 0 when it has no chest point. */
	private static int iceContact(SnowDrakeMotion.Clip clip) {
		double[] chest = clip.point("chest");
		return chest == null ? 0 : (int) chest[0];
	}

	/** Range the box covers along a horizontal direction, measured from the drake. */
	private double[] extent(AABB box, Vec3 dir) {
		double a = (box.minX - getX()) * dir.x, b = (box.maxX - getX()) * dir.x;
		double c = (box.minZ - getZ()) * dir.z, d = (box.maxZ - getZ()) * dir.z;
		return new double[]{Math.min(a, b) + Math.min(c, d), Math.max(a, b) + Math.max(c, d)};
	}

	/** Shatters the ice the charge hit, plus any of the drake's ice near the ram point. A crash
	 *  breaks pillars in every direction; otherwise the pieces fly ahead. */
	private void burstChargeIce(SnowDrakeMotion.Clip clip, int t) {
		DrakeIceField field = DrakeIceField.get((ServerLevel) level());
		float yaw = getYRot();
		boolean crash = getAction() == SnowDrakeAction.CHARGE_CRASH;
		double[] chest = clip.point("chest");
		Vec3 ram = chest != null ? clipPoint(clip, t, chest[1], chest[2], chest[3])
			: position().add(SnowDrakeTactics.offset(yaw, 3.2, 0)).add(0, 0.7, 0);
		List<DrakeIceField.Formation> struckIce = new ArrayList<>();
		DrakeIceField.Formation first = field.formation(chargeIce);
		if (first != null) {
			struckIce.add(first);
		}
		for (DrakeIceField.Formation f : field.formations(getUUID())) {
			if (f.id != chargeIce && f.box().closest(ram).distanceTo(ram) <= 2.25) {
				struckIce.add(f);
			}
		}
		chargeIce = 0L;
		Vec3 ahead = SnowDrakeTactics.offset(yaw, 1, 0);
		for (DrakeIceField.Formation f : struckIce) {
			boolean all = crash && f.kind == DrakeIceField.Kind.PILLAR;
			if (field.shatterFormation(getUUID(), f.id, all ? DrakeIceField.Cause.CRASH : DrakeIceField.Cause.CHARGE) == null) {
				continue;
			}
			Vec3 impact = f.box().closest(ram);
			if (all) {
				sendShatter(f, impact, Vec3.ZERO, 360f, 5f, DrakeIceField.Cause.CRASH);
			} else {
				sendShatter(f, impact, ahead, 40f, 6f, DrakeIceField.Cause.CHARGE);
			}
			shatterSounds(impact, true);
		}
		playAt(ram, SnowDrakeSounds.CHARGE_CRASH.get(), 2.6f, crash ? 1.0f : 1.15f);
	}

}
