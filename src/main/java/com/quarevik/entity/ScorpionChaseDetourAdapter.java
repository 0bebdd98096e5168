/*
 * Turns one chase tick into a decision for the terrain-detour planner. When the tick is not a
 * normal chase tick, the target is dead, or the movement owner does not let the chase submit, it
 * requests a release plan; otherwise it requests a normal plan and maps a HOLD outcome to HOLD and
 * every other outcome to SUBMIT. The decision carries the planner's next state, since tick keeps
 * none of its own, so continuity across ticks rests on the state the caller passes back.
 */
package com.quarevik.entity;

import java.util.Objects;

/** Pure goal-side contract for the terrain-detour planner. */
public final class ScorpionChaseDetourAdapter {
    public enum DecisionKind { SUBMIT, HOLD, RELEASE }

    public record Decision(DecisionKind kind,
                           ScorpionTerrainDetourPlanner.Plan plan,
                           ScorpionTerrainDetourPlanner.State nextState) {
        public Decision {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(plan, "plan");
            Objects.requireNonNull(nextState, "nextState");
        }

        /** True when this decision submits a movement. */
        public boolean submitsMove() {
            // A SUBMIT decision moves only when the plan itself also reports a movement.
            return kind == DecisionKind.SUBMIT && plan.submitsMovement();
        }
    }

    private ScorpionChaseDetourAdapter() {}

    public static Decision tick(ScorpionTerrainDetourPlanner.Pose pose,
                                ScorpionTerrainDetourPlanner.Target standoffTarget,
                                long targetIdentity,
                                ScorpionTerrainDetourPlanner.State state,
                                ScorpionTerrainDetourPlanner.MovementOwner owner,
                                boolean normalChaseTick,
                                boolean targetAlive,
                                ScorpionTerrainDetourPlanner.Occupancy occupancy) {
        Objects.requireNonNull(pose, "pose");
        Objects.requireNonNull(standoffTarget, "standoffTarget");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(occupancy, "occupancy");

        if (!normalChaseTick || !targetAlive
                || !ScorpionTerrainDetourPlanner.chaseMaySubmit(owner)) {
            // The release path ignores the incoming state; the cleanup plan alone supplies the
            // next state.
            ScorpionTerrainDetourPlanner.Plan cleanup =
                    ScorpionTerrainDetourPlanner.release(pose, targetIdentity);
            return new Decision(DecisionKind.RELEASE, cleanup, cleanup.nextState());
        }

        ScorpionTerrainDetourPlanner.Plan plan = ScorpionTerrainDetourPlanner.plan(
                pose, standoffTarget, targetIdentity, state, occupancy);
        DecisionKind kind = plan.kind() == ScorpionTerrainDetourPlanner.OutcomeKind.HOLD
                ? DecisionKind.HOLD : DecisionKind.SUBMIT;
        return new Decision(kind, plan, plan.nextState());
    }
}
