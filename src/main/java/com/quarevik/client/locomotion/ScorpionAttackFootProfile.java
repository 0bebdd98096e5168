/*
 * Turns a scorpion action id and an elapsed tick into per-leg foot instructions for procedural
 * locomotion. A call to frame normalizes the id, picks a Profile from a fixed table of phase
 * boundaries, swing length, attack side and impact ticks, clamps the tick into the action, and
 * builds an ActionFrame whose Profile is rebound to that tick. Profile.intent resolves each leg in
 * a fixed order: the airborne override, then anticipation support, then any step slot, then
 * per-action reposition or contact tweaks, and finally plain support. The epoch's parity picks the
 * side for single-sided actions, and the contact windows come from authored ScorpionAnim beats
 * when they exist.
 */
package com.quarevik.client.locomotion;

import com.quarevik.entity.ScorpionAnim;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class ScorpionAttackFootProfile {
    /**
     * Lift bounds in blocks that StepSlot enforces; reposition and slotsFor clamp into them, while
     * LegIntent only requires a non-negative lift.
     */
    private static final double MIN_STEP_LIFT_BLOCKS = 0.12D;
    private static final double MAX_STEP_LIFT_BLOCKS = 0.25D;
    private static final double DEFAULT_STEP_LIFT_BLOCKS = 0.16D;

    private ScorpionAttackFootProfile() {}

    public enum ActionPhase {
        /**
         * Profile.phase only yields AIRBORNE, ANTICIPATION, REPOSITION, STRIKE or RECOVER; IDLE
         * comes only from an inactive ActionFrame, and nothing here returns PREP.
         */
        IDLE, ANTICIPATION, @Deprecated PREP, REPOSITION, STRIKE, RECOVER, AIRBORNE
    }

    /**
     * UNLOAD is assigned only by slotsFor, and it reaches LegIntent through the step-slot branch
     * of Profile.intent with requestsStep set.
     */
    public enum FootRole { SUPPORT, UNLOAD, REPOSITION, CONTACT, AIRBORNE }

    public enum AttackSide {
        RIGHT, LEFT, BOTH;

        /**
         * BOTH has no opposite and maps to itself.
         */
        public AttackSide opposite() {
            return this == RIGHT ? LEFT : this == LEFT ? RIGHT : BOTH;
        }
    }

    public record ContactWindow(int startTick, int endTick, ScorpionAnim.ContactKind kind) {
        public ContactWindow {
            Objects.requireNonNull(kind, "kind");
            // Both ends are inclusive, so start equal to end is a valid one-tick window.
            if (startTick < 0 || endTick < startTick) throw new IllegalArgumentException("invalid contact window");
        }

        public boolean contains(int elapsedTicks) {
            return elapsedTicks >= startTick && elapsedTicks <= endTick;
        }
    }

    /**
     * A planned swing for one leg; ticks are inclusive, offsets and lift are in blocks, and load
     * is a 0..1 share.
     */
    public record StepSlot(
            int startTick, int endTick, AlternatingTetrapodGaitPlanner.LegId leg, AttackSide side, FootRole role,
            double offsetX, double offsetZ, double liftBlocks, double load
    ) {
        /**
         * Leaves leg null, so stepSlotAt can return such a slot but stepSlotFor, which compares
         * against a non-null leg, never matches it.
         */
        public StepSlot(int startTick, int endTick, AttackSide side, FootRole role) {
            this(startTick, endTick, null, side, role, 0, 0, DEFAULT_STEP_LIFT_BLOCKS, 0);
        }

        public StepSlot {
            Objects.requireNonNull(side, "side");
            Objects.requireNonNull(role, "role");
            // The span counts both ends, so 8..16 is 9 ticks; this matches Profile's 8..12 swing
            // range, which lets every slot built by slotsFor pass.
            if (startTick < 0 || endTick < startTick || endTick - startTick + 1 < 8 || endTick - startTick + 1 > 12) {
                throw new IllegalArgumentException("step slot must be 8..12 ticks");
            }
            // Lift must lie within 0.12..0.25 blocks and load within 0..1; the leg itself may be
            // null.
            if (!Double.isFinite(offsetX) || !Double.isFinite(offsetZ) || !Double.isFinite(liftBlocks)
                    || !Double.isFinite(load) || liftBlocks < MIN_STEP_LIFT_BLOCKS
                    || liftBlocks > MAX_STEP_LIFT_BLOCKS || load < 0 || load > 1) {
                throw new IllegalArgumentException("invalid step slot intent");
            }
        }

        public boolean contains(int elapsedTicks) {
            return elapsedTicks >= startTick && elapsedTicks <= endTick;
        }
    }

    /**
     * One action sampled at one tick; epoch is carried as is and does not change the profile
     * stored here.
     */
    public record ActionFrame(
            String actionId, int elapsedTicks, int actionLengthTicks, long epoch, boolean active, Profile profile
    ) {
        public ActionFrame {
            Objects.requireNonNull(actionId, "actionId");
            Objects.requireNonNull(profile, "profile");
            // The tick must lie in [0, length) and the profile must belong to the same normalized
            // id; frame() clamps and normalizes first, so its frames always pass.
            if (elapsedTicks < 0 || actionLengthTicks <= 0 || elapsedTicks >= actionLengthTicks
                    || !profile.actionId().equals(normalizeActionId(actionId))) {
                throw new IllegalArgumentException("invalid action frame");
            }
            // Rebinding stores the tick as frameElapsedTicks, so the no-argument airborne,
            // allowsProceduralPlanting and allowsLocomotion accessors answer for this tick.
            profile = profile.forElapsed(elapsedTicks);
        }

        /**
         * An inactive frame reports IDLE, unknown and grounded, whatever its profile says.
         */
        public ActionPhase phase() { return active ? profile.phase(elapsedTicks) : ActionPhase.IDLE; }
        public boolean known() { return active && profile.known(); }
        public boolean airborne() { return active && profile.airborne(elapsedTicks); }
    }

    public record LegIntent(
            FootRole role, boolean requestsStep, boolean preserveAuthored, boolean contactRequired,
            double offsetX, double offsetZ, double liftBlocks, double load
    ) {
        /**
         * Lift here has no upper bound, unlike StepSlot, so the support, contact and airborne
         * intents can use 0.12 directly.
         */
        public LegIntent {
            Objects.requireNonNull(role, "role");
            if (!Double.isFinite(offsetX) || !Double.isFinite(offsetZ) || !Double.isFinite(liftBlocks)
                    || !Double.isFinite(load) || liftBlocks < 0 || load < 0 || load > 1) {
                throw new IllegalArgumentException("invalid foot intent");
            }
            // An airborne foot must not require ground contact, and only an airborne foot may keep
            // its authored pose.
            if (role == FootRole.AIRBORNE && contactRequired) {
                throw new IllegalArgumentException("airborne intent cannot require contact");
            }
            if (preserveAuthored && role != FootRole.AIRBORNE) {
                throw new IllegalArgumentException("authored preservation belongs to airborne intent");
            }
        }

        /**
         * Default planted stance: the foot stays down, requires contact, and carries 0.45 load at
         * the minimum lift.
         */
        public static LegIntent support() {
            return new LegIntent(FootRole.SUPPORT, false, false, true, 0, 0, 0.12D, 0.45D);
        }
    }

    /**
     * frameElapsedTicks is -1 while unbound; ActionFrame binds it through forElapsed.
     */
    public record Profile(
            String actionId, boolean known, int actionLengthTicks,
            int prepEndTick, int repositionEndTick, int strikeEndTick, int swingDurationTicks,
            AttackSide side, boolean allowsProceduralPlanting, boolean allowsLocomotion,
            int impactStartTick, int impactEndTick, double contactLoad,
            List<ContactWindow> contactWindows, int frameElapsedTicks
    ) {
        /**
         * Builds windows from authored beats or the impact ticks without clamping them, so a
         * window past the action length makes the canonical constructor throw.
         */
        public Profile(
                String actionId, boolean known, int actionLengthTicks,
                int prepEndTick, int repositionEndTick, int strikeEndTick, int swingDurationTicks,
                AttackSide side, boolean allowsProceduralPlanting, boolean allowsLocomotion,
                int impactStartTick, int impactEndTick, double contactLoad
        ) {
            this(actionId, known, actionLengthTicks, prepEndTick, repositionEndTick, strikeEndTick,
                    swingDurationTicks, side, allowsProceduralPlanting, allowsLocomotion,
                    impactStartTick, impactEndTick, contactLoad,
                    fallbackWindows(actionId, impactStartTick, impactEndTick), -1);
        }

        public Profile {
            Objects.requireNonNull(actionId, "actionId");
            Objects.requireNonNull(side, "side");
            // Phase boundaries must be ordered prep <= reposition <= strike < length, the swing
            // must be 8..12 ticks, and impactStartTick -1 means no impact.
            if (actionLengthTicks <= 0 || prepEndTick < 0 || repositionEndTick < prepEndTick
                    || strikeEndTick < repositionEndTick || strikeEndTick >= actionLengthTicks
                    || swingDurationTicks < 8 || swingDurationTicks > 12
                    || impactStartTick < -1 || impactEndTick < impactStartTick
                    || impactEndTick >= actionLengthTicks
                    || !Double.isFinite(contactLoad) || contactLoad < 0 || contactLoad > 1
                    || frameElapsedTicks < -1 || frameElapsedTicks >= actionLengthTicks) {
                throw new IllegalArgumentException("invalid foot profile");
            }
            // Planting may be on while locomotion is off, but not the reverse; profile() always
            // passes the same flag for both.
            if (!allowsProceduralPlanting && allowsLocomotion) {
                throw new IllegalArgumentException("airborne profile cannot allow locomotion");
            }
            Objects.requireNonNull(contactWindows, "contactWindows");
            // Copies the list into an unmodifiable one, which rejects null elements, so later
            // changes to the caller's list cannot reach this profile.
            contactWindows = List.copyOf(contactWindows);
            // Only the end tick needs checking here, because ContactWindow already guarantees
            // start <= end.
            for (ContactWindow window : contactWindows) {
                if (window.endTick() >= actionLengthTicks) {
                    throw new IllegalArgumentException("contact window exceeds action length");
                }
            }
        }

        /**
         * Always false for an unbound profile, since frameElapsedTicks is then -1.
         */
        public boolean airborne() {
            return frameElapsedTicks >= 0 && airborne(frameElapsedTicks);
        }

        /**
         * These override the record accessors, so for crystal_body_slam bound at tick 30 both read
         * false while the stored flags stay true.
         */
        public boolean allowsProceduralPlanting() { return allowsProceduralPlanting && !airborne(); }
        public boolean allowsLocomotion() { return allowsLocomotion && !airborne(); }

        /**
         * Passes the raw fields rather than the overridden accessors, so the airborne masking is
         * never written into the copy.
         */
        private Profile forElapsed(int elapsedTicks) {
            return new Profile(actionId, known, actionLengthTicks, prepEndTick, repositionEndTick,
                    strikeEndTick, swingDurationTicks, side, allowsProceduralPlanting, allowsLocomotion,
                    impactStartTick, impactEndTick, contactLoad, contactWindows, elapsedTicks);
        }

        /**
         * Hard-coded inclusive span 21..46 that ignores the phase fields; with crystal_body_slam's
         * boundaries 12/20/54 it gives ANTICIPATION until 11, REPOSITION 12..20, AIRBORNE 21..46,
         * STRIKE 47..53 and RECOVER from 54.
         */
        public boolean airborne(int elapsedTicks) {
            return actionId.equals("crystal_body_slam") && elapsedTicks >= 21 && elapsedTicks < 47;
        }

        /**
         * Each boundary is exclusive; for claw_sweep (8, 19, 27), tick 7 is ANTICIPATION, 8 is
         * REPOSITION, 19 is STRIKE and 27 is RECOVER.
         */
        public ActionPhase phase(int elapsedTicks) {
            if (airborne(elapsedTicks)) {
                return ActionPhase.AIRBORNE;
            }
            if (elapsedTicks < prepEndTick) return ActionPhase.ANTICIPATION;
            if (elapsedTicks < repositionEndTick) return ActionPhase.REPOSITION;
            if (elapsedTicks < strikeEndTick) return ActionPhase.STRIKE;
            return ActionPhase.RECOVER;
        }

        /**
         * Reads the contact windows, not impactStartTick or impactEndTick, so authored beats
         * decide the impact ticks when present.
         */
        public boolean impactAt(int elapsedTicks) {
            return contactWindows.stream().anyMatch(window -> window.contains(elapsedTicks));
        }

        public List<ContactWindow> impactWindows() {
            return contactWindows;
        }

        /**
         * Rebuilds the list from the phase fields on every call, so stepSlotAt and stepSlotFor
         * recompute it for each query.
         */
        public List<StepSlot> stepSlots() {
            return slotsFor(actionId, actionLengthTicks, prepEndTick, repositionEndTick, strikeEndTick,
                    swingDurationTicks, side);
        }

        /**
         * Slots are laid end to end without overlap, so at most one contains a tick; returns null
         * between or after slots.
         */
        public StepSlot stepSlotAt(int elapsedTicks) {
            for (StepSlot slot : stepSlots()) {
                if (slot.contains(elapsedTicks)) return slot;
            }
            return null;
        }

        /**
         * Matches both the tick and the leg; null means the leg has no planned swing at this tick.
         */
        public StepSlot stepSlotFor(AlternatingTetrapodGaitPlanner.LegId leg, int elapsedTicks) {
            Objects.requireNonNull(leg, "leg");
            for (StepSlot slot : stepSlots()) {
                if (slot.contains(elapsedTicks) && slot.leg() == leg) return slot;
            }
            return null;
        }

        public boolean allowsProceduralPlanting(int elapsedTicks) {
            return allowsProceduralPlanting && !airborne(elapsedTicks);
        }

        public boolean allowsLocomotion(int elapsedTicks) {
            return allowsLocomotion && !airborne(elapsedTicks);
        }

        /**
         * Airborne ticks free every foot to follow the authored pose without contact; during
         * ANTICIPATION every leg plants as support, even a leg that has a slot.
         */
        public LegIntent intent(AlternatingTetrapodGaitPlanner.LegId leg, int elapsedTicks) {
            Objects.requireNonNull(leg, "leg");
            if (airborne(elapsedTicks)) {
                return new LegIntent(FootRole.AIRBORNE, false, true, false, 0, 0, 0.12D, 0);
            }
            ActionPhase phase = phase(elapsedTicks);
            LegIntent support = LegIntent.support();
            if (phase == ActionPhase.ANTICIPATION) return support;
            // A step slot outranks every per-action tweak below, so a leg that is swinging keeps
            // its slot's role, offsets, lift and load.
            StepSlot slot = stepSlotFor(leg, elapsedTicks);
            if (slot != null) {
                return new LegIntent(slot.role(), true, false, true,
                        slot.offsetX(), slot.offsetZ(), slot.liftBlocks(), slot.load());
            }
            // Only R1, L1, R4 and L4 are classified; the other legs have front, rear, right and
            // left all false, match no branch and end as support.
            boolean frontRight = leg == AlternatingTetrapodGaitPlanner.LegId.R1;
            boolean frontLeft = leg == AlternatingTetrapodGaitPlanner.LegId.L1;
            boolean rearRight = leg == AlternatingTetrapodGaitPlanner.LegId.R4;
            boolean rearLeft = leg == AlternatingTetrapodGaitPlanner.LegId.L4;
            boolean front = frontRight || frontLeft;
            boolean rear = rearRight || rearLeft;
            boolean right = frontRight || rearRight;
            boolean left = frontLeft || rearLeft;
            // In each branch, reposition takes the forward offset first and the lateral one
            // second; legs on the right shift toward -X and legs on the left toward +X.
            if (actionId.equals("claw_sweep")) {
                if (phase == ActionPhase.REPOSITION && front && selectedSide(right, left, elapsedTicks)) {
                    return reposition(0.20D, right ? -0.10D : 0.10D, 0.16D, 0.55D);
                }
                // No front filter here, so R4 or L4 also gets a contact intent when its side is
                // selected.
                if (phase == ActionPhase.STRIKE && selectedSide(right, left, elapsedTicks)) {
                    return contact(0.04D, right ? -0.02D : 0.02D);
                }
            } else if (actionId.equals("double_claw_slam") || actionId.equals("pincer_cross_crush")) {
                // selectedSequenceSide rejects BOTH, so this reposition applies only when the
                // profile has a single side.
                if (phase == ActionPhase.REPOSITION && front && selectedSequenceSide(right, left, elapsedTicks)) {
                    return reposition(0.16D, right ? -0.06D : 0.06D, 0.17D, 0.58D);
                }
                // Both front legs brace in contact during the strike, whatever the side.
                if (phase == ActionPhase.STRIKE && front) {
                    return contact(0.03D, right ? -0.02D : 0.02D);
                }
            } else if (actionId.equals("claw_charge")) {
                if (phase == ActionPhase.REPOSITION && front && selectedSequenceSide(right, left, elapsedTicks)) {
                    return reposition(0.26D, right ? -0.08D : 0.08D, 0.20D, 0.60D);
                }
                if (phase == ActionPhase.STRIKE && front) {
                    return contact(0.05D, right ? -0.02D : 0.02D);
                }
            } else if (actionId.equals("grab_attempt") || actionId.equals("grab_slam") || actionId.equals("grab_throw")) {
                if (phase == ActionPhase.REPOSITION && front && selectedSide(right, left, elapsedTicks)) {
                    return reposition(0.14D, right ? -0.06D : 0.06D, 0.15D, 0.52D);
                }
                if (phase == ActionPhase.STRIKE && front) {
                    return contact(0.02D, right ? -0.01D : 0.01D);
                }
            } else if (actionId.equals("tail_sting") || actionId.equals("tail_sweep")
                    || actionId.equals("tail_slam") || actionId.equals("tail_hook_uppercut")) {
                // Tail actions step the rear leg backward, with the lateral signs reversed from
                // the claw branches (+X on the right).
                if (phase == ActionPhase.REPOSITION && rear && selectedSide(right, left, elapsedTicks)) {
                    return reposition(-0.16D, right ? 0.08D : -0.08D, 0.14D, 0.62D);
                }
                // Front legs stay planted with extra load, 0.75 against the default 0.45, while
                // the tail strikes.
                if (phase == ActionPhase.STRIKE && front) {
                    return new LegIntent(FootRole.SUPPORT, false, false, true, 0, 0, 0.12D, 0.75D);
                }
            } else if (actionId.equals("crystal_body_slam")) {
                // This branch acts in RECOVER only, because the airborne span and the slots cover
                // the earlier ticks.
                if (phase == ActionPhase.RECOVER && front && selectedSequenceSide(right, left, elapsedTicks)) {
                    return reposition(0.10D, right ? -0.04D : 0.04D, 0.15D, 0.72D);
                }
            } else if (actionId.equals("crystal_reaping_turn")) {
                // Both front and rear legs qualify, and the forward offset follows the side: +0.10
                // on the right, -0.10 on the left.
                if (phase == ActionPhase.REPOSITION && (front || rear) && selectedSequenceSide(right, left, elapsedTicks)) {
                    return reposition(right ? 0.10D : -0.10D, right ? -0.05D : 0.05D, 0.15D, 0.60D);
                }
                if (phase == ActionPhase.STRIKE && front) {
                    return contact(0.03D, right ? -0.02D : 0.02D);
                }
            } else if (actionId.equals("berserk_combo")) {
                // Front legs step forward and rear legs backward in both REPOSITION and RECOVER.
                if ((phase == ActionPhase.REPOSITION || phase == ActionPhase.RECOVER)
                        && (front || rear) && selectedSequenceSide(right, left, elapsedTicks)) {
                    return reposition(front ? 0.12D : -0.10D, right ? -0.05D : 0.05D, 0.18D, 0.66D);
                }
                if (phase == ActionPhase.STRIKE && (front || rear)) {
                    return contact(0.03D, right ? -0.02D : 0.02D);
                }
            } else if (actionId.equals("crystal_beam") || actionId.equals("crystal_beam_frenzied")) {
                if (phase == ActionPhase.REPOSITION && rear && selectedSide(right, left, elapsedTicks)) {
                    return reposition(-0.08D, right ? 0.04D : -0.04D, 0.13D, 0.58D);
                }
            } else if ((actionId.equals("crystal_guard_enter") || actionId.equals("threat_roar")
                    || actionId.equals("crystal_power_up"))
                    && phase == ActionPhase.REPOSITION && rear && selectedSide(right, left, elapsedTicks)) {
                return reposition(-0.06D, right ? 0.03D : -0.03D, 0.12D, 0.62D);
            }
            return support;
        }

        /**
         * With BOTH any classified leg qualifies; otherwise only legs on the profile's side do,
         * and unclassified legs never do.
         */
        private boolean selectedSide(boolean right, boolean left, int elapsedTicks) {
            if (side == AttackSide.BOTH) {
                return right || left;
            }
            AttackSide selected = sideForElapsed(elapsedTicks);
            return selected == AttackSide.RIGHT ? right : left;
        }

        /**
         * A stricter form of selectedSide that refuses BOTH outright.
         */
        private boolean selectedSequenceSide(boolean right, boolean left, int elapsedTicks) {
            if (side == AttackSide.BOTH) {
                return false;
            }
            return selectedSide(right, left, elapsedTicks);
        }

        /**
         * For BOTH, odd ticks pick RIGHT and even ticks LEFT, so tick 21 gives RIGHT; a
         * single-sided profile returns its own side.
         */
        private AttackSide sideForElapsed(int elapsedTicks) {
            if (side == AttackSide.BOTH) {
                return (elapsedTicks & 1) == 1 ? AttackSide.RIGHT : AttackSide.LEFT;
            }
            return side;
        }

        /**
         * The parameters come as (offsetZ, offsetX) but LegIntent takes X first; lift is clamped
         * to 0.12..0.25, so 0.20 passes unchanged.
         */
        private static LegIntent reposition(double offsetZ, double offsetX, double lift, double load) {
            return new LegIntent(FootRole.REPOSITION, true, false, true, offsetX, offsetZ,
                    ScorpionAttackFootProfile.clamp(lift, MIN_STEP_LIFT_BLOCKS, MAX_STEP_LIFT_BLOCKS), load);
        }

        /**
         * A braced foot that does not step, with the minimum lift and a high 0.85 load.
         */
        private static LegIntent contact(double offsetZ, double offsetX) {
            return new LegIntent(FootRole.CONTACT, false, false, true, offsetX, offsetZ, 0.12D, 0.85D);
        }

        /**
         * Example for claw_sweep on side RIGHT: firstStart 8, availableEnd = max(8, 18) = 18,
         * sequence [R1], swing 9, giving one slot 8..16; the loop then stops because the sequence
         * is used up.
         */
        private static List<StepSlot> slotsFor(
                String actionId, int actionLengthTicks, int prepEndTick,
                int repositionEndTick, int strikeEndTick, int swingDurationTicks, AttackSide side
        ) {
            List<StepSlot> slots = new ArrayList<>();
            int firstStart = prepEndTick;
            if (actionId.equals("crystal_body_slam")) {
                // The body slam starts its slots no earlier than tick 54, after the airborne span
                // 21..46 ends.
                firstStart = Math.max(strikeEndTick, 54);
            }
            // Most actions must fit their swings before repositionEndTick; the body slam and
            // berserk_combo may run until the last tick.
            int availableEnd = (actionId.equals("crystal_body_slam") || actionId.equals("berserk_combo"))
                    ? actionLengthTicks - 1
                    : Math.max(firstStart, repositionEndTick - 1);
            List<AlternatingTetrapodGaitPlanner.LegId> sequence = slotLegSequence(actionId, side);
            int maximumSlots = actionId.equals("berserk_combo") ? 4 : sequence.size();
            int index = 0;
            // The loop stops at the first swing that would pass availableEnd, so berserk_combo
            // with length 116 gets 12..21 R1, 22..31 L1, 32..41 R4 and 42..51 L4.
            for (int start = firstStart; index < maximumSlots && index < sequence.size()
                    && start + swingDurationTicks - 1 <= availableEnd; start += swingDurationTicks, index++) {
                AlternatingTetrapodGaitPlanner.LegId leg = sequence.get(index);
                AttackSide slotSide = sideOf(leg);
                boolean rear = isRear(leg);
                // R3 and L3 are not rear, so their slots use the forward offset +0.16.
                double offsetX = slotSide == AttackSide.RIGHT ? -0.06D : 0.06D;
                double offsetZ = rear ? -0.14D : 0.16D;
                // The body slam's slots at length 81 and swing 11 would be 54..64 R4 and 65..75
                // L4, each lifted 0.18.
                double lift = actionId.equals("crystal_body_slam") ? 0.18D : DEFAULT_STEP_LIFT_BLOCKS;
                double load = actionId.startsWith("tail_") ? 0.68D : 0.60D;
                slots.add(new StepSlot(start, start + swingDurationTicks - 1, leg, slotSide,
                        FootRole.UNLOAD, offsetX, offsetZ,
                        ScorpionAttackFootProfile.clamp(lift, MIN_STEP_LIFT_BLOCKS, MAX_STEP_LIFT_BLOCKS), load));
            }
            return List.copyOf(slots);
        }

        /**
         * Picks which legs swing and in what order; single-sided actions swing only the leg on
         * that side, and BOTH puts the right leg first.
         */
        private static List<AlternatingTetrapodGaitPlanner.LegId> slotLegSequence(String actionId, AttackSide side) {
            if (actionId.equals("crystal_body_slam")) {
                return List.of(AlternatingTetrapodGaitPlanner.LegId.R4,
                        AlternatingTetrapodGaitPlanner.LegId.L4,
                        AlternatingTetrapodGaitPlanner.LegId.R3,
                        AlternatingTetrapodGaitPlanner.LegId.L3);
            }
            if (actionId.equals("berserk_combo")) {
                return List.of(AlternatingTetrapodGaitPlanner.LegId.R1,
                        AlternatingTetrapodGaitPlanner.LegId.L1,
                        AlternatingTetrapodGaitPlanner.LegId.R4,
                        AlternatingTetrapodGaitPlanner.LegId.L4);
            }
            if (actionId.startsWith("tail_")) {
                return side == AttackSide.RIGHT ? List.of(AlternatingTetrapodGaitPlanner.LegId.R4)
                        : side == AttackSide.LEFT ? List.of(AlternatingTetrapodGaitPlanner.LegId.L4)
                        : List.of(AlternatingTetrapodGaitPlanner.LegId.R4,
                        AlternatingTetrapodGaitPlanner.LegId.L4);
            }
            // The crystal_guard prefix also matches crystal_guard_hold and crystal_guard_exit.
            if (actionId.startsWith("crystal_beam") || actionId.startsWith("crystal_guard")
                    || actionId.equals("threat_roar") || actionId.equals("crystal_power_up")) {
                return side == AttackSide.RIGHT ? List.of(AlternatingTetrapodGaitPlanner.LegId.R4)
                        : side == AttackSide.LEFT ? List.of(AlternatingTetrapodGaitPlanner.LegId.L4)
                        : List.of(AlternatingTetrapodGaitPlanner.LegId.R4,
                        AlternatingTetrapodGaitPlanner.LegId.L4);
            }
            return side == AttackSide.RIGHT ? List.of(AlternatingTetrapodGaitPlanner.LegId.R1)
                    : side == AttackSide.LEFT ? List.of(AlternatingTetrapodGaitPlanner.LegId.L1)
                    : List.of(AlternatingTetrapodGaitPlanner.LegId.R1,
                    AlternatingTetrapodGaitPlanner.LegId.L1);
        }

        private static AttackSide sideOf(AlternatingTetrapodGaitPlanner.LegId leg) {
            // A switch expression without a default must cover every LegId constant, so a new
            // constant has to be added here.
            return switch (leg) {
                case R1, R2, R3, R4 -> AttackSide.RIGHT;
                case L1, L2, L3, L4 -> AttackSide.LEFT;
            };
        }

        /**
         * Only the R4 and L4 legs count as rear.
         */
        private static boolean isRear(AlternatingTetrapodGaitPlanner.LegId leg) {
            return leg == AlternatingTetrapodGaitPlanner.LegId.R4
                    || leg == AlternatingTetrapodGaitPlanner.LegId.L4;
        }
    }

    /**
     * Floors the length at 1 and clamps the tick into [0, length - 1], so tick 50 of a 42-tick
     * action becomes 41 and negative ticks become 0; the profile may be longer than the length
     * kept in the frame.
     */
    public static ActionFrame frame(
            String actionId, int elapsedTicks, int actionLengthTicks, long epoch, boolean active
    ) {
        String normalized = normalizeActionId(actionId);
        int length = Math.max(1, actionLengthTicks);
        Profile profile = profileFor(normalized, length, epoch);
        int elapsed = clamp(elapsedTicks, 0, length - 1);
        return new ActionFrame(normalized, elapsed, length, epoch, active, profile);
    }

    /**
     * An inactive frame at tick 0 that always reports IDLE.
     */
    public static ActionFrame idle(long epoch) {
        Profile profile = profileFor("idle", 72, epoch);
        return new ActionFrame("idle", 0, 72, epoch, false, profile);
    }

    /**
     * Uses the default length and epoch 0, so single-sided actions resolve to LEFT.
     */
    public static Profile profileFor(String actionId) {
        String normalized = normalizeActionId(actionId);
        return profileFor(normalized, defaultLength(normalized), 0L);
    }

    /**
     * Ids outside the table fall to the default case, whose known flag is false.
     */
    public static boolean hasProfile(String actionId) {
        return profileFor(actionId).known();
    }

    /**
     * Trims, lowercases with the root locale, and keeps only the text after the last dot, so
     * "anim.Claw_Sweep" becomes "claw_sweep".
     */
    public static String normalizeActionId(String actionId) {
        Objects.requireNonNull(actionId, "actionId");
        String normalized = actionId.trim().toLowerCase(Locale.ROOT);
        int separator = normalized.lastIndexOf('.');
        return separator >= 0 ? normalized.substring(separator + 1) : normalized;
    }

    private static Profile profileFor(String normalized, int requestedLength, long epoch) {
        int length = Math.max(1, requestedLength);
        // An odd epoch gives RIGHT and an even one LEFT; only the actions passed "alternating" use
        // it, the rest are fixed to BOTH.
        AttackSide alternating = (epoch & 1L) == 1L ? AttackSide.RIGHT : AttackSide.LEFT;
        return switch (normalized) {
            // Arguments in order are prep end, reposition end, strike end, swing ticks, side,
            // known, planting and locomotion, impact start, impact end, and contact load.
            case "claw_sweep" -> profile(normalized, length, 8, 19, 27, 9, alternating, true, true, 19, 22, 0.65D);
            case "double_claw_slam" -> profile(normalized, length, 9, 23, 31, 10, AttackSide.BOTH, true, true, 25, 27, 0.85D);
            case "pincer_cross_crush" -> profile(normalized, length, 10, 28, 38, 10, AttackSide.BOTH, true, true, 35, 37, 0.85D);
            case "claw_charge" -> profile(normalized, length, 10, 21, 31, 10, alternating, true, true, 21, 27, 0.80D);
            case "grab_attempt" -> profile(normalized, length, 8, 18, 25, 9, alternating, true, true, 20, 22, 0.60D);
            case "grab_slam" -> profile(normalized, length, 10, 22, 36, 10, alternating, true, true, 46, 47, 0.90D);
            case "grab_throw" -> profile(normalized, length, 8, 17, 27, 9, alternating, true, true, 18, 21, 0.80D);
            case "tail_sting" -> profile(normalized, length, 10, 22, 33, 10, AttackSide.BOTH, true, true, 24, 26, 0.70D);
            case "tail_sweep" -> profile(normalized, length, 10, 24, 36, 10, AttackSide.BOTH, true, true, 26, 29, 0.70D);
            case "tail_slam" -> profile(normalized, length, 10, 23, 35, 10, AttackSide.BOTH, true, true, 24, 27, 0.80D);
            case "tail_hook_uppercut" -> profile(normalized, length, 10, 26, 38, 10, AttackSide.BOTH, true, true, 27, 29, 0.75D);
            case "crystal_body_slam" -> profile(normalized, length, 12, 20, 54, 11, AttackSide.BOTH, true, true, 47, 50, 1.0D);
            case "crystal_reaping_turn" -> profile(normalized, length, 11, 27, 44, 10, AttackSide.BOTH, true, true, 46, 47, 0.80D);
            case "berserk_combo" -> profile(normalized, length, 12, 24, 72, 10, AttackSide.BOTH, true, true, 15, 19, 0.80D);
            case "crystal_beam", "crystal_beam_frenzied" -> profile(normalized, length, 8, 20, 52, 10, AttackSide.BOTH, true, true, -1, -1, 0.50D);
            case "crystal_guard_enter" -> profile(normalized, length, 4, 12, 15, 8, AttackSide.BOTH, true, true, -1, -1, 0.55D);
            case "threat_roar" -> profile(normalized, length, 10, 20, 40, 9, AttackSide.BOTH, true, true, 24, 24, 0.45D);
            case "crystal_power_up" -> profile(normalized, length, 14, 28, 48, 10, AttackSide.BOTH, true, true, 43, 43, 0.50D);
            // The strike end is the last tick, capped at 20 and floored at 10: length 56 gives 20,
            // 12 gives 11, and 5 gives 10, which profile() then widens to an 11-tick action.
            case "crystal_guard_hold", "crystal_guard_exit", "grab_hold" ->
                    profile(normalized, length, 4, 10, Math.max(10, Math.min(length - 1, 20)), 8, AttackSide.BOTH, true, true, -1, -1, 0.40D);
            case "idle", "combat_idle", "walk", "death", "phase_transition", "heavy_stagger" ->
                    profile(normalized, length, 8, 10, Math.max(10, Math.min(length - 1, 20)), 8, AttackSide.BOTH, true, true, -1, -1, 0.0D);
            // Unknown ids get phases squeezed into the first ticks and have planting and
            // locomotion turned off; for length 1, every boundary is 0 except prep... all three
            // boundaries are 0.
            default -> profile(normalized, length, 0, Math.min(length - 1, 1), Math.min(length - 1, 2),
                    8, AttackSide.BOTH, false, false, -1, -1, 0.0D);
        };
    }

    private static Profile profile(String id, int length, int prep, int repositionEnd, int strikeEnd,
                                    int swing, AttackSide side, boolean known, boolean allowsPlanting,
                                    int impactStart, int impactEnd, double load) {
        // Grows the length until every boundary fits, so length 5 with strike end 10 becomes 11,
        // and impacts and windows are clamped to the new last tick.
        int safeLength = Math.max(length, Math.max(strikeEnd + 1, Math.max(repositionEnd + 1, prep + 1)));
        return new Profile(id, known, safeLength, prep, repositionEnd, strikeEnd, swing, side,
                allowsPlanting, allowsPlanting,
                impactStart < 0 ? -1 : Math.min(impactStart, safeLength - 1),
                impactEnd < 0 ? -1 : Math.min(Math.max(impactEnd, impactStart), safeLength - 1),
                load, clampWindows(fallbackWindows(id, impactStart, impactEnd), safeLength - 1), -1);
    }

    /**
     * Clamping both ends keeps start <= end; grab_slam's window 46..47 in a 40-tick profile
     * becomes 39..39.
     */
    private static List<ContactWindow> clampWindows(List<ContactWindow> windows, int lastTick) {
        List<ContactWindow> clamped = new ArrayList<>(windows.size());
        for (ContactWindow window : windows) {
            clamped.add(new ContactWindow(Math.min(window.startTick(), lastTick),
                    Math.min(window.endTick(), lastTick), window.kind()));
        }
        return clamped;
    }

    /**
     * When ScorpionAnim knows the id, its beats alone decide the windows, so an authored action
     * with no beats has none even if impact ticks were given; otherwise it yields one NONE window,
     * or none when start is negative or end precedes start.
     */
    private static List<ContactWindow> fallbackWindows(String actionId, int startTick, int endTick) {
        String normalized = normalizeActionId(actionId);
        ScorpionAnim action = ScorpionAnim.byName(normalized);
        if (action != null) {
            if (action.beats().isEmpty()) return List.of();
            List<ContactWindow> windows = new ArrayList<>(action.beats().size());
            for (ScorpionAnim.Beat beat : action.beats()) {
                windows.add(new ContactWindow(beat.startTick(), beat.endTick(), beat.contact()));
            }
            return List.copyOf(windows);
        }
        if (startTick < 0 || endTick < startTick) return List.of();
        return List.of(new ContactWindow(startTick, endTick, ScorpionAnim.ContactKind.NONE));
    }

    /**
     * An authored length from ScorpionAnim wins over this table, and unlisted ids default to 72
     * ticks.
     */
    private static int defaultLength(String id) {
        ScorpionAnim authored = ScorpionAnim.byName(id);
        if (authored != null) return authored.lengthTicks();
        return switch (id) {
            case "claw_sweep" -> 42;
            case "double_claw_slam" -> 55;
            case "pincer_cross_crush" -> 62;
            case "claw_charge" -> 54;
            case "grab_attempt" -> 36;
            case "grab_slam" -> 80;
            case "grab_throw" -> 45;
            case "tail_sting" -> 75;
            case "tail_sweep" -> 57;
            case "tail_slam" -> 58;
            case "tail_hook_uppercut" -> 61;
            case "crystal_body_slam" -> 81;
            case "crystal_reaping_turn" -> 77;
            case "berserk_combo" -> 116;
            case "crystal_beam" -> 136;
            case "crystal_beam_frenzied" -> 136;
            case "crystal_guard_enter" -> 16;
            case "crystal_guard_hold" -> 56;
            case "crystal_guard_exit" -> 12;
            case "threat_roar" -> 62;
            case "crystal_power_up" -> 72;
            default -> 72;
        };
    }

    /**
     * When minimum exceeds maximum this returns minimum; the callers here always pass an ordered
     * range.
     */
    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * frame() keeps length at least 1, so the range 0..length-1 is never inverted.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
