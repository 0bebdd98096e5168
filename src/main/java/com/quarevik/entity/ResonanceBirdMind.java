/*
 * Runs the Resonance Bird's sensing and state machine on top of the bird entity. Each `tick`
 * samples foot vibrations every fifth tick, checks sight, then hands control to the handler for
 * the current `State`. Outside callbacks (`heard`, `groundEvent`, `pinged`, `hurtBy`,
 * `nestRobbed`, `quietNestSwap`) feed stimuli into the same path, through `feel` or `confirm`, and
 * then `enter`. The handlers share the quarry UUID, the game-tick timestamps of when it was last
 * felt, pinged or sensed, and the tremor trail owned by `feet`.
 */
package com.quarevik.entity;

import com.quarevik.block.ResonanceNestMemory;
import com.quarevik.block.ResonanceNestPolicy;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

/**
 * Cảm giác và tâm trí của Resonance Bird.
 *
 * <p>Chứa dấu chân rung, nghe sự kiện game, tiếng echo, cùng các trạng thái calm, listen,
 * investigate, track, warn, hunt, search, return và sleep.</p>
 */
public final class ResonanceBirdMind {
	/**
	 * Calm and sleep are the resting states. Stimuli move the bird through LISTEN, INVESTIGATE and
	 * TRACK to WARN or HUNT. SEARCH and RETURN lead back to CALM.
	 */
	public enum State {
		CALM,
		LISTEN,
		INVESTIGATE,
		TRACK,
		WARN,
		HUNT,
		SEARCH,
		RETURN,
		SLEEP
	}

	/**
	 * All durations are in game ticks and are measured against `since`, the tick when the current
	 * state was entered.
	 */
	static final int LISTEN_TICKS = 40;
	static final int WARN_TICKS = 40;
	static final int INVESTIGATE_TICKS = 300;
	static final int SEARCH_TICKS = 400;
	static final int LOSE_AFTER = 100;
	static final int STOMP_INTERVAL = 100;
	static final int WARN_AWAY_TICKS = 10;
	static final int PINGED_FOR = 40;
	static final int RUMBLE_EVERY = 60;

	/**
	 * This is a quarter of the minimum value, not the minimum itself, so `now - NEVER` stays far
	 * from overflow and always counts as "long ago" in the `<= 20` and `<= PINGED_FOR` checks.
	 */
	private static final long NEVER = Long.MIN_VALUE / 4;

	private final ResonanceBirdEntity bird;
	private final ResonanceFootSense feet;

	private State state = State.CALM;
	private long since;
	@Nullable private Vec3 focus;
	@Nullable private Vec3 lastKnown;
	@Nullable private Vec3 soundAt;
	@Nullable private ResonanceTremorTrail.Point following;
	/**
	 * `quarry` is the entity currently being dealt with. `hunted` remembers whom HUNT was last
	 * entered for, so `confirm` can skip the warning for that entity.
	 */
	@Nullable private UUID quarry;
	@Nullable private UUID hunted;

	private long quarryFelt = NEVER;
	private long quarryPinged = NEVER;
	private long quarryAware = NEVER;
	private long soundTime = NEVER;
	private long nextPing;
	private long nextStomp;
	/**
	 * Holds the newest trail-point time already reached or abandoned. TRACK only picks points
	 * newer than this, so it never walks the same footprints again.
	 */
	private long followedThrough = NEVER;
	private long lastProgress;
	/**
	 * The smallest squared distance to `following` seen so far. TRACK uses it to tell real
	 * progress from standing still.
	 */
	private double followingDistance = Double.POSITIVE_INFINITY;

	private int failedStomps;
	private int warnAway;

	/**
	 * Allows one ambush per calm period. It is cleared only when CALM is entered.
	 */
	private boolean ambushSpent;
	private boolean stomping;
	private boolean sleepHeld;
	private boolean preyHunt;
	private boolean returningToRobbedNest;
	private boolean eggThiefSearch;

	ResonanceBirdMind(ResonanceBirdEntity bird) {
		this.bird = bird;
		this.feet = new ResonanceFootSense(bird);
	}

	public State state() {
		return this.state;
	}

	/**
	 * Clears targets directly instead of calling `enter`, so no wake-up, interrupt or
	 * echo-clearing side effects run, and `since` keeps its old value.
	 */
	void resetForImprint() {
		this.returningToRobbedNest = false;
		this.eggThiefSearch = false;
		this.quarry = null;
		this.hunted = null;
		this.following = null;
		this.focus = null;
		this.feet.trail().clear();
		this.state = State.CALM;
		this.bird.setTarget(null);
	}

	boolean asleep() {
		return this.state == State.SLEEP;
	}

	ResonanceTremorTrail trail() {
		return this.feet.trail();
	}

	/**
	 * Resolves the stored UUID only on the server, and only to a living, loaded entity. Otherwise
	 * it returns null, which WARN and HUNT treat as losing the quarry.
	 */
	@Nullable
	LivingEntity quarry() {
		return (this.quarry != null && this.bird.level() instanceof ServerLevel level
			&& level.getEntity(this.quarry) instanceof LivingEntity living && living.isAlive()) ? living : null;
	}

	private long now() {
		return this.bird.level().getGameTime();
	}

	/**
	 * Calling it with the current state does nothing, so timers such as `since` are not restarted.
	 * Every real change resets `since`, `failedStomps` and `warnAway`, and runs exit effects for
	 * CALM and SLEEP before the entry effects of the new state.
	 */
	private void enter(State next) {
		if (next == this.state) return;
		State previous = this.state;
		this.state = next;
		if (previous == State.CALM) this.bird.interruptLife();
		this.since = now();
		this.failedStomps = 0;
		this.warnAway = 0;
		if (previous == State.SLEEP) {
			this.sleepHeld = false;
			this.bird.wakeUp(next != State.CALM);
		}
		switch (next) {
			case CALM -> {
				this.quarry = null;
				this.hunted = null;
				this.following = null;
				this.preyHunt = false;
				this.ambushSpent = false;
				this.bird.setTarget(null);
				this.bird.clearEchoes();
			}
			case TRACK -> {
				this.lastProgress = now();
				this.followingDistance = Double.POSITIVE_INFINITY;
			}
			case HUNT -> this.hunted = this.quarry;
			case SLEEP -> this.bird.beginSleep();
			default -> {}
		}
	}

	// === Tick ===

	void tick() {
		long now = now();
		if (this.returningToRobbedNest) {
			this.feet.trail().expire(now);
			if (!this.bird.nearHome(this.bird.homeArrivalDistance())) {
				this.bird.walkHome();
				return;
			}
			this.returningToRobbedNest = false;
			this.focus = Vec3.atCenterOf(this.bird.getTerritoryHome());
			// On arrival, the trail point nearest the nest within 16 blocks decides between
			// tracking the thieves and searching for them.
			this.following = this.feet.trail().closestTo(this.focus.x, this.focus.y, this.focus.z, 16);
			enter(this.following == null ? State.SEARCH : State.TRACK);
		}

		// The bird's id staggers the five-tick sampling between birds. The stomp flag is consumed
		// on a sampling tick, so a stomp counts exactly once.
		if ((this.bird.tickCount + this.bird.getId()) % 5 == 0) {
			boolean stomp = this.stomping;
			this.stomping = false;
			for (ResonanceFootSense.Felt felt : this.feet.sample(asleep(), stomp)) {
				feel(felt);
			}
		}
		this.feet.trail().expire(now);

		// Sight is ignored while asleep, warning or hunting, and while returning from far away, so
		// those states are not cut short.
		if (this.state != State.SLEEP && this.state != State.WARN && this.state != State.HUNT
			&& !(this.state == State.RETURN && this.bird.farFromHome())) {
			LivingEntity seen = this.bird.nearestSeen(this::interesting);
			if (seen != null) {
				confirm(seen);
				return;
			}
		}

		if (this.state != State.CALM && this.state != State.SLEEP && this.bird.getAction().seated()) {
			this.bird.rise();
			return;
		}

		switch (this.state) {
			case CALM -> calm();
			case LISTEN -> listen(now);
			case INVESTIGATE -> investigate(now);
			case TRACK -> track(now);
			case WARN -> warn(now);
			case HUNT -> hunt(now);
			case SEARCH -> search(now);
			case RETURN -> returning();
			case SLEEP -> sleep();
		}
	}

	private void feel(ResonanceFootSense.Felt felt) {
		// A far-off return ignores tremors until the bird is back near home.
		if (this.state == State.RETURN && this.bird.farFromHome()) return;
		long now = now();
		LivingEntity source = felt.source();
		// The quarry's felt time is recorded before the interest filter, so HUNT's awareness
		// window still works for a quarry that stops counting as interesting.
		if (source != null && source.getUUID().equals(this.quarry)) this.quarryFelt = now;
		if (source != null && !interesting(source)) return;

		switch (this.state) {
			case CALM, RETURN -> {
				this.focus = felt.at();
				enter(State.LISTEN);
			}
			case INVESTIGATE, SEARCH -> {
				this.focus = felt.at();
				this.following = felt.point();
				enter(State.TRACK);
			}
			case TRACK -> {
				if (this.following == null) this.following = felt.point();
			}
			case SLEEP -> {
				wake(felt.at());
				return;
			}
			default -> {
			}
		}
		// This also runs after the switch changes the state. A source felt within 6 blocks is
		// confirmed at once, unless the bird is already warning or hunting.
		if (source != null && this.state != State.HUNT && this.state != State.WARN
			&& felt.at().distanceTo(this.bird.position()) <= 6.0) {
			confirm(source);
		}
	}

	void heard(Vec3 at, Holder<GameEvent> event, @Nullable Entity source) {
		// Owned birds, and birds already heading to a robbed nest, ignore sounds entirely.
		if (this.bird.getOwnerUUID() != null || this.returningToRobbedNest) return;
		long now = now();
		if (this.state == State.RETURN && this.bird.farFromHome()) return;
		this.soundAt = at;
		this.soundTime = now;

		// A projectile landing during HUNT or SEARCH may be taken by the bird's reflex instead of
		// being treated as a normal sound.
		if (event.is(GameEvent.PROJECTILE_LAND)
			&& (this.state == State.HUNT || this.state == State.SEARCH)
			&& this.bird.reflexRecall(at)) {
			return;
		}

		switch (this.state) {
			case CALM, RETURN -> {
				this.focus = at;
				enter(State.LISTEN);
			}
			case INVESTIGATE -> {
				this.focus = at;
				// This restarts the 300-tick INVESTIGATE timer without calling `enter`, which
				// would do nothing for the same state.
				this.since = now;
			}
			case SEARCH -> {
				this.focus = at;
				enter(State.INVESTIGATE);
			}
			case SLEEP -> wake(at);
			default -> {
			}
		}
	}

	void groundEvent(Vec3 at, Holder<GameEvent> event, @Nullable Entity source, double surface) {
		if (this.bird.getOwnerUUID() != null) return;
		LivingEntity actor = source instanceof LivingEntity living ? living : null;
		// Events without a living source weigh 1.0. Block breaking counts as stronger motion (1.2)
		// than other events (0.8). A reach of zero or less, or a distance beyond reach, discards
		// the event.
		double weight = actor == null ? 1.0 : ResonanceFootSense.weight(actor);
		double motion = event.is(GameEvent.BLOCK_DESTROY) ? 1.2 : 0.8;
		double reach = ResonanceTremorPolicy.range(weight, motion, surface, asleep());
		if (reach <= 0 || at.distanceTo(this.bird.position()) > reach) return;
		feel(new ResonanceFootSense.Felt(actor, at, reach,
			this.feet.record(at, reach, actor == null ? -1 : actor.getId())));
	}

	/**
	 * Stamps `quarryPinged` for the current quarry even if it is no longer interesting. Only the
	 * closest interesting entity is confirmed.
	 */
	void pinged(List<LivingEntity> revealed) {
		long now = now();
		LivingEntity best = null;
		for (LivingEntity entity : revealed) {
			if (entity.getUUID().equals(this.quarry)) this.quarryPinged = now;
			if (interesting(entity) && (best == null || this.bird.distanceToSqr(entity) < this.bird.distanceToSqr(best))) {
				best = entity;
			}
		}
		if (best != null && this.state != State.HUNT && this.state != State.WARN) {
			confirm(best);
			this.quarryPinged = now;
		}
	}

	void stomped() {
		this.stomping = true;
	}

	/**
	 * Returns true only for the first player hit taken while calm or asleep. The attacker always
	 * becomes the quarry and HUNT is entered. If the bird is already hunting, `since` is not
	 * reset.
	 */
	boolean hurtBy(LivingEntity attacker) {
		boolean ambush = !this.ambushSpent
			&& attacker instanceof Player
			&& (this.state == State.CALM || this.state == State.SLEEP);
		if (ambush) this.ambushSpent = true;
		this.quarry = attacker.getUUID();
		this.hunted = this.quarry;
		this.quarryAware = now();
		this.lastKnown = attacker.position();
		this.preyHunt = false;
		enter(State.HUNT);
		return ambush;
	}

	void fallAsleep() {
		this.sleepHeld = true;
		enter(State.SLEEP);
	}

	/**
	 * Replaces the trail with the nest visitors' points, then drops any that are already expired.
	 * The `returningToRobbedNest` branch in `tick` then walks the bird home before it tracks or
	 * searches.
	 */
	void nestRobbed(List<ResonanceTremorTrail.Point> visitors) {
		this.feet.trail().clear();
		this.feet.trail().addAll(visitors);
		this.feet.trail().expire(now());
		this.followedThrough = NEVER;
		this.following = null;
		this.quarry = null;
		this.bird.setTarget(null);
		this.eggThiefSearch = true;
		this.returningToRobbedNest = true;
		enter(State.RETURN);
	}

	void quietNestSwap(LivingEntity source, Vec3 at) {
		if (this.bird.getOwnerUUID() != null) return;
		if (!ResonanceNestPolicy.hearsSwap(asleep(), this.bird.position().distanceTo(at))) return;
		this.focus = at;
		feel(new ResonanceFootSense.Felt(source, at, 3.0, this.feet.record(at, 3.0, source.getId())));
	}

	void saveNestAlert(CompoundTag tag) {
		// Only the egg-thief trail is stored, and only while that search is active.
		tag.putBoolean("ReturningToRobbedNest", this.returningToRobbedNest);
		tag.putBoolean("EggThiefSearch", this.eggThiefSearch);
		if (this.eggThiefSearch) {
			tag.put("NestTrail", ResonanceNestMemory.saveTrail(this.feet.trail().snapshot()));
		}
	}

	void loadNestAlert(CompoundTag tag) {
		this.eggThiefSearch = tag.getBoolean("EggThiefSearch");
		// Loading replays `nestRobbed`, which sets `returningToRobbedNest` again and sends the
		// bird back home.
		if (this.eggThiefSearch) {
			nestRobbed(ResonanceNestMemory.loadTrail(tag.getList("NestTrail", Tag.TAG_COMPOUND)));
		}
	}

	// === Trạng thái ===

	private void calm() {
		// During sleeping hours the bird sleeps if it is already home, otherwise it returns first.
		// Outside hunting hours a nesting bird goes back to its nest and settles there before
		// normal life continues.
		long time = this.bird.level().getDayTime();
		if (ResonanceSensePolicy.sleepingHours(time)) {
			enter(this.bird.nearHome(this.bird.homeArrivalDistance()) ? State.SLEEP : State.RETURN);
			return;
		}
		boolean atNest = this.bird.hasNestHome() && this.bird.nearHome(this.bird.homeArrivalDistance());
		if (this.bird.hasNestHome() && !ResonanceSensePolicy.huntingHours(time)) {
			if (!atNest) {
				enter(State.RETURN);
				return;
			}
			this.bird.getNavigation().stop();
			if (!this.bird.settleOnNest()) return;
		}
		this.bird.live(atNest);
	}

	private void sleep() {
		// `sleepHeld` keeps a bird that fell asleep on purpose sleeping past sleeping hours. Any
		// state change out of SLEEP clears it.
		if (!this.sleepHeld && !ResonanceSensePolicy.sleepingHours(this.bird.level().getDayTime())) {
			enter(State.CALM);
			return;
		}
		this.bird.keepSleeping();
	}

	private void wake(@Nullable Vec3 at) {
		this.focus = at;
		enter(State.LISTEN);
	}

	private void listen(long now) {
		this.bird.listenTowards(this.focus);
		// For example, entering at tick 1000 moves to INVESTIGATE at tick 1040.
		if (now - this.since >= LISTEN_TICKS) {
			enter(State.INVESTIGATE);
		}
	}

	private void investigate(long now) {
		// A trail point within 8 blocks always takes priority over the remembered focus.
		ResonanceTremorTrail.Point near = this.feet.trail().closestTo(this.bird.getX(), this.bird.getY(), this.bird.getZ(), 8);
		if (near != null) {
			this.following = near;
			enter(State.TRACK);
			return;
		}
		// SEARCH starts when there is nothing to walk to, when 300 ticks have passed, or when the
		// bird is within 2.5 blocks of the focus (6.25 is 2.5 squared).
		if (this.focus == null || now - this.since > INVESTIGATE_TICKS
			|| this.bird.position().distanceToSqr(this.focus) <= 6.25) {
			enter(State.SEARCH);
			return;
		}
		this.bird.walkTo(this.focus, 0.9);
	}

	private void track(long now) {
		// Đang dậm chân dò rung thì chờ xong mới theo dấu tiếp.
		if (this.bird.getAction() == ResonanceBirdAction.GROUND_STOMP_SENSE) return;
		if (now - this.since > INVESTIGATE_TICKS) {
			enter(State.SEARCH);
			return;
		}
		// Fires only when the elapsed tick count is an exact multiple of 60, for example at 60 and
		// 120 ticks.
		if ((now - this.since) % RUMBLE_EVERY == 0) this.bird.rumble();

		if (this.following == null) {
			// Picks the nearest unvisited point within 8 blocks (64 is 8 squared).
			this.following = this.feet.trail().snapshot().stream()
				.filter(p -> p.time() > this.followedThrough
					&& p.distanceSqr(this.bird.getX(), this.bird.getY(), this.bird.getZ())
					<= 64.0)
				.min(Comparator.comparingDouble(p -> p.distanceSqr(
					this.bird.getX(), this.bird.getY(), this.bird.getZ())))
				.orElse(null);
			this.followingDistance = Double.POSITIVE_INFINITY;
			this.lastProgress = now;
		}
		if (this.following == null) {
			lostTrail(now);
			return;
		}

		double distance = this.bird.position().distanceToSqr(
			this.following.x(), this.following.y(), this.following.z());
		// Only a drop of more than 0.25 in squared distance counts as progress.
		if (distance < this.followingDistance - 0.25) {
			this.followingDistance = distance;
			this.lastProgress = now;
		}
		// The bird abandons a point after 60 ticks without progress, or when the point is more
		// than 600 ticks old.
		if (now - this.lastProgress >= 60L
			|| now - this.following.time() > 600L) {
			this.followedThrough = Math.max(this.followedThrough, this.following.time());
			this.following = null;
			this.bird.getNavigation().stop();
			lostTrail(now);
			return;
		}
		double touch = 1.6;
		// Reaching within 1.6 blocks (2.56 squared) advances to the trail's next point and resets
		// progress and stomp counters.
		if (distance <= touch * touch) {
			this.followedThrough = Math.max(this.followedThrough, this.following.time());
			ResonanceTremorTrail.Point next = this.feet.trail().next(this.following);
			if (next == null) {
				this.following = null;
				lostTrail(now);
				return;
			}
			this.following = next;
			this.followingDistance = Double.POSITIVE_INFINITY;
			this.lastProgress = now;
			this.failedStomps = 0;
		}
		this.bird.walkTo(new Vec3(this.following.x(), this.following.y(), this.following.z()), 0.85);
	}

	/**
	 * Allows at most two stomps, at least 100 ticks apart, before giving up to SEARCH. A stomp's
	 * echoes come back through `stomped` and the next foot sample.
	 */
	private void lostTrail(long now) {
		if (this.failedStomps >= 2) {
			enter(State.SEARCH);
		} else if (now >= this.nextStomp && !this.bird.getAction().finite()) {
			this.bird.stompSense();
			this.nextStomp = now + STOMP_INTERVAL;
			this.failedStomps++;
		}
	}

	private void warn(long now) {
		LivingEntity quarryEntity = quarry();
		// A quarry that vanished, became invalid or left the territory ends the warning.
		if (quarryEntity == null || !this.bird.validTarget(quarryEntity) || !this.bird.withinTerritory(quarryEntity)) {
			enter(State.SEARCH);
			return;
		}
		if (!sense(quarryEntity, now)) {
			// Ten consecutive ticks without sensing the quarry calm the warning and send the bird
			// to investigate where it was last known.
			if (++this.warnAway >= WARN_AWAY_TICKS) {
				this.bird.settleWarning();
				this.focus = this.lastKnown;
				enter(State.INVESTIGATE);
			}
			return;
		}
		this.warnAway = 0;
		if (this.bird.distanceTo(quarryEntity) > ResonanceBirdEntity.warnReach(quarryEntity) + 1.5) {
			// Resetting `since` while approaching means the 40-tick warning only counts once the
			// bird is within warn reach plus 1.5 blocks.
			this.since = now;
			this.bird.walkTo(quarryEntity.position(), 1.0);
			return;
		}
		this.bird.warnAt(quarryEntity);
		if (now - this.since >= WARN_TICKS) enter(State.HUNT);
	}

	private void hunt(long now) {
		LivingEntity quarryEntity = quarry();
		if (quarryEntity == null) {
			finishHunt();
			return;
		}
		// An invalid quarry, or the bird straying too far from home, ends the hunt without eating.
		if (!this.bird.validTarget(quarryEntity) || !this.bird.withinTerritory(quarryEntity) || this.bird.farFromHome()) {
			this.bird.setTarget(null);
			enter(State.RETURN);
			return;
		}
		boolean seen = ResonanceSensePolicy.sees(
			this.bird.distanceTo(quarryEntity), this.bird.hasLineOfSight(quarryEntity), false);
		boolean aware = sense(quarryEntity, now);
		// The bird gives up after more than 100 ticks without sensing the quarry, then searches
		// from the last known position.
		if (!aware && now - this.quarryAware > LOSE_AFTER) {
			this.bird.setTarget(null);
			this.focus = this.lastKnown;
			enter(State.SEARCH);
			return;
		}
		// A recent sound is offered as a decoy only when `takesDecoy` accepts it. The sound is
		// cleared once `fight` acts on it.
		Vec3 decoy = this.soundAt != null && ResonanceSensePolicy.takesDecoy(
			seen, now - this.quarryFelt, now - this.soundTime, this.soundAt.distanceTo(this.bird.position()))
			? this.soundAt : null;
		if (this.bird.fight(quarryEntity, aware, decoy, this.lastKnown) && decoy != null) {
			this.soundAt = null;
		}
	}

	private void finishHunt() {
		this.bird.setTarget(null);
		// The bird eats only after a prey hunt that ended within 4 blocks (16 is 4 squared) of the
		// last known position.
		if (this.preyHunt && this.lastKnown != null && this.bird.position().distanceToSqr(this.lastKnown) <= 16.0) {
			this.bird.eat();
		}
		enter(State.RETURN);
	}

	/**
	 * The quarry counts as sensed if it is seen, felt within 20 ticks, or pinged within 40 ticks.
	 * Being sensed refreshes `quarryAware` and `lastKnown`.
	 */
	private boolean sense(LivingEntity quarryEntity, long now) {
		boolean aware = ResonanceSensePolicy.sees(
			this.bird.distanceTo(quarryEntity), this.bird.hasLineOfSight(quarryEntity), asleep())
			|| now - this.quarryFelt <= 20 || now - this.quarryPinged <= PINGED_FOR;
		if (aware) {
			this.quarryAware = now;
			this.lastKnown = quarryEntity.position();
		}
		return aware;
	}

	private void search(long now) {
		// The search lasts 400 ticks, or 800 after a nest robbery. The egg-thief flag clears when
		// it ends.
		if (now - this.since > SEARCH_TICKS * (this.eggThiefSearch ? 2 : 1)) {
			this.eggThiefSearch = false;
			enter(State.RETURN);
			return;
		}
		if (this.bird.getAction().finite()) return;
		// While no finite action is running, the bird echo-pings every 120 ticks and wanders
		// within 6 blocks of the focus in between.
		if (now >= this.nextPing) {
			this.bird.echoPing();
			this.nextPing = now + 120;
		} else {
			this.bird.wanderNear(this.focus != null ? this.focus : this.bird.position(), 6.0);
		}
	}

	private void returning() {
		if (this.bird.nearHome(this.bird.homeArrivalDistance())) {
			enter(State.CALM);
			return;
		}
		this.bird.walkHome();
	}

	private void confirm(LivingEntity entity) {
		// Switching to a new entity discards felt and pinged times that belonged to the old
		// quarry.
		if (!entity.getUUID().equals(this.quarry)) {
			this.quarryFelt = NEVER;
			this.quarryPinged = NEVER;
		}
		this.quarry = entity.getUUID();
		this.quarryAware = now();
		this.lastKnown = entity.position();
		this.preyHunt = prey(entity);
		// Prey, and an entity already hunted, go straight to HUNT. Anything else gets a WARN
		// first.
		enter(!this.preyHunt && !entity.getUUID().equals(this.hunted) ? State.WARN : State.HUNT);
	}

	// === Phán đoán entity ===

	boolean interesting(LivingEntity entity) {
		// Owned pets are never interesting. Players and intruders always are. Prey is interesting
		// only during hunting hours.
		if (entity == this.bird || entity instanceof ResonanceBirdEntity
			|| !this.bird.validTarget(entity) || !this.bird.withinTerritory(entity)) return false;
		if (entity instanceof OwnableEntity pet && pet.getOwnerUUID() != null) return false;
		if (entity instanceof Player || ResonanceBirdEntity.intruder(entity)) return true;
		return prey(entity) && ResonanceSensePolicy.huntingHours(this.bird.level().getDayTime());
	}

	static boolean prey(LivingEntity entity) {
		return entity instanceof Rabbit || entity instanceof Goat || entity instanceof Chicken
			|| entity instanceof Sheep;
	}
}
