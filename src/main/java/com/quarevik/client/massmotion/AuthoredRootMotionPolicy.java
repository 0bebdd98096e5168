/*
 * Removes authored root translation on the axes that ScorpionMotionTracks reports as owned by an
 * action, and blends the stripped translations across transitions. strip is the shared step:
 * blendTransition strips both sides before interpolating, so an owned axis contributes zero at
 * both ends. isAction and isBodySlamAirborne match actions by short name, accepting either the
 * bare name or a dotted id ending in it.
 */
package com.quarevik.client.massmotion;

import com.quarevik.combat.ScorpionMotionTracks;
import com.quarevik.entity.ScorpionAnim;
import com.quarevik.entity.ScorpionEmergenceTimeline;

import java.util.Objects;

public final class AuthoredRootMotionPolicy {
    public static final String CLAW_CHARGE_ID = "claw_charge";
    public static final String CRYSTAL_BODY_SLAM_ID = "crystal_body_slam";

    private AuthoredRootMotionPolicy() {
    }

    public record RootTranslation(double x, double y, double z) {
        public RootTranslation {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("root translation must be finite");
            }
        }
    }

    public static RootTranslation strip(String actionId, RootTranslation authored) {
        Objects.requireNonNull(actionId, "actionId");
        Objects.requireNonNull(authored, "authored");
        // Emergence animations bypass stripping and keep all three axes as authored.
        if (ScorpionEmergenceTimeline.isAnimationId(actionId)) {
            return authored;
        }
        // Takes the text after the last dot, or the whole id when there is none; for example
        // "scorpion.claw_charge" looks up "claw_charge".
        ScorpionAnim action = ScorpionAnim.byName(actionId.substring(actionId.lastIndexOf('.') + 1));
        double x = ScorpionMotionTracks.ownsX(action) ? 0.0D : authored.x();
        double y = ScorpionMotionTracks.ownsY(action) ? 0.0D : authored.y();
        double z = ScorpionMotionTracks.ownsZ(action) ? 0.0D : authored.z();
        return new RootTranslation(x, y, z);
    }

    public static RootTranslation blendTransition(
            String outgoingAction,
            RootTranslation outgoing,
            String incomingAction,
            RootTranslation incoming,
            double amount) {
        Objects.requireNonNull(outgoingAction, "outgoingAction");
        Objects.requireNonNull(outgoing, "outgoing");
        Objects.requireNonNull(incomingAction, "incomingAction");
        Objects.requireNonNull(incoming, "incoming");
        if (!Double.isFinite(amount)) {
            throw new IllegalArgumentException("transition amount must be finite");
        }
        // Amount is clamped to [0, 1]. For example, 1.5 becomes 1 and returns the stripped
        // incoming translation, while -0.2 returns the stripped outgoing one.
        double alpha = Math.max(0.0D, Math.min(1.0D, amount));
        RootTranslation from = strip(outgoingAction, outgoing);
        RootTranslation to = strip(incomingAction, incoming);
        return new RootTranslation(
                lerp(from.x(), to.x(), alpha),
                lerp(from.y(), to.y(), alpha),
                lerp(from.z(), to.z(), alpha));
    }

    public static boolean isBodySlamAirborne(String actionId, int elapsedTicks) {
        // Ticks 21 through 47 inclusive, a 27-tick window.
        return isAction(actionId, CRYSTAL_BODY_SLAM_ID) && elapsedTicks >= 21 && elapsedTicks <= 47;
    }

    public static boolean isAction(String actionId, String shortName) {
        Objects.requireNonNull(actionId, "actionId");
        Objects.requireNonNull(shortName, "shortName");
        // The dot prefix keeps suffix matches to whole segments: "a.claw_charge" matches
        // "claw_charge" but "aclaw_charge" does not.
        return shortName.equals(actionId) || actionId.endsWith("." + shortName);
    }

    private static double lerp(double from, double to, double amount) {
        return from + (to - from) * amount;
    }
}
