/*
 * Drives GeckoLib playback for the crystal scorpion from the entity's synced state rather than
 * from the controller's own clock. Every process pass first calls syncFromEntity, which picks the
 * emergence clip, an epoch clip from EPOCH_CLIPS, or the fallback handler, and flags a seek when
 * the epoch or clip changes. process then runs the GeckoLib pass, runs it a second time on a seek,
 * and rewrites tickOffset so elapsed time lands on the synced value. adjustTick pins the tick to
 * that value while emergence or an active frame is present. A static debug snapshot and an
 * optional trace log record each pass.
 */
package com.quarevik.client.combat;

import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.entity.ScorpionAnim;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public final class EpochAnimationController extends AnimationController<CrystalScorpionEntity> {
    private static final Logger LOGGER = LoggerFactory.getLogger("quarevik/attack_epoch");
    private static final RawAnimation EMERGENCE_CLIP =
            RawAnimation.begin().thenPlay("animation.codex_crystal_scorpion.emergence");
    /**
     * Built once; only epoch actions get entries, so a null lookup later means the sampled
     * animation is not an epoch action.
     */
    private static final Map<ScorpionAnim, RawAnimation> EPOCH_CLIPS = buildEpochClips();

    /**
     * Beam actions loop COMBAT_IDLE; other actions map their loop mode to thenLoop, thenPlay or
     * thenPlayAndHold on their own id, and Map.copyOf makes the result unmodifiable.
     */
    private static Map<ScorpionAnim, RawAnimation> buildEpochClips() {
        EnumMap<ScorpionAnim, RawAnimation> clips = new EnumMap<>(ScorpionAnim.class);
        for (ScorpionAnim animation : ScorpionAnim.values()) {
            if (!animation.isEpochAction()) continue;
            RawAnimation clip = RawAnimation.begin();
            if (animation.isBeamAction()) {
                // Beam actions loop the combat idle clip for as long as they last.
                clips.put(animation, clip.thenLoop(ScorpionAnim.COMBAT_IDLE.id()));
                continue;
            }
            // A switch expression with no default must cover every loop() constant, so adding a
            // mode forces a new case here.
            clip = switch (animation.loop()) {
                case LOOP -> clip.thenLoop(animation.id());
                case ONCE -> clip.thenPlay(animation.id());
                case HOLD -> clip.thenPlayAndHold(animation.id());
            };
            clips.put(animation, clip);
        }
        return Map.copyOf(clips);
    }

    /**
     * Snapshot of a single process pass, written by publishDebug and formatted by debugStatus.
     */
    public record DebugState(
            int entityId, int ordinal, long startGameTime, String clipId, double desiredElapsedTicks,
            double actualProcessedTick, boolean active, boolean complete, boolean firstSeek,
            boolean attackVisualActive) {
        /**
         * An entityId of -1 with the IDLE ordinal marks that no pass has been published yet.
         */
        private static DebugState empty() {
            return new DebugState(-1, ScorpionAnim.IDLE.ordinal(), 0, null, 0.0D, 0.0D,
                    false, false, false, false);
        }
    }

    /**
     * Used by handleAnimationState when neither an emergence clip nor an attack clip is requested.
     */
    private final AnimationController.AnimationStateHandler<CrystalScorpionEntity> fallbackHandler;
    private final ScorpionCombatClientState combatState = new ScorpionCombatClientState();

    /**
     * Always one of the EPOCH_CLIPS values or null, which is why syncFromEntity can detect a clip
     * change by reference.
     */
    private RawAnimation requestedAttack;
    private RawAnimation requestedEmergence;
    private ClientAttackEpochMath.Epoch activeEpoch = ClientAttackEpochMath.Epoch.idle();
    private ClientAttackEpochMath.Frame lastFrame = ClientAttackEpochMath.Frame.idle();
    /**
     * Set by syncFromEntity and copied into seeking by process, which clears both in its finally
     * block, so a seek lasts exactly one pass.
     */
    private boolean seekThisProcess;
    private boolean seeking;
    private double seekElapsed;
    private double emergenceSeekElapsed;
    /**
     * Long.MIN_VALUE means no emergence has been seen since the last one ended.
     */
    private long emergenceStartGameTime = Long.MIN_VALUE;
    private boolean emergenceVisualActive;
    /**
     * Last value returned by adjustTick, reported as actualProcessedTick.
     */
    private double lastAdjustedTick;

    /**
     * The epoch that last restarted, plus flags that limit tracing to its first and second frames.
     */
    private ClientAttackEpochMath.Epoch traceEpoch = ClientAttackEpochMath.Epoch.idle();
    private boolean traceFirstFrameLogged;
    private boolean traceSecondFrameLogged;
    private long traceFirstClientTime = Long.MIN_VALUE;
    private long traceFirstEntityTick = Long.MIN_VALUE;

    /**
     * Shared by every instance, so the most recent pass of any scorpion wins; volatile so a reader
     * on another thread sees a fully built record.
     */
    private static volatile DebugState lastDebug = DebugState.empty();

    public EpochAnimationController(CrystalScorpionEntity animatable, String name,
            AnimationController.AnimationStateHandler<CrystalScorpionEntity> fallbackHandler) {
        super(animatable, name, 0, fallbackHandler);
        // The null check has to follow super, because the constructor's first statement must be
        // the super call.
        if (fallbackHandler == null) throw new NullPointerException("fallbackHandler");
        this.fallbackHandler = fallbackHandler;
    }

    /**
     * Emergence takes priority over combat. It returns an idle frame and a change flag, while the
     * combat path returns the sampler's observation after deciding whether to restart.
     */
    public ScorpionCombatClientState.Observation syncFromEntity(float partialTick) {
        if (animatable.isEmerging()) {
            long emergenceStartTime = animatable.getEmergenceStartGameTime();
            double emergenceElapsed = animatable.getEmergenceElapsed(partialTick);
            boolean firstObservation = !emergenceVisualActive;
            // A reset and seek happen only on the first emergence frame or when the start time
            // changes; otherwise only the elapsed time is refreshed.
            boolean emergenceChanged = firstObservation || emergenceStartTime != emergenceStartGameTime;
            requestedAttack = null;
            requestedEmergence = EMERGENCE_CLIP;
            emergenceVisualActive = true;
            emergenceStartGameTime = emergenceStartTime;
            emergenceSeekElapsed = emergenceElapsed;
            // Keeping lastFrame idle lets adjustTick take the emergence branch and makes
            // isAttackVisualActive return false.
            lastFrame = ClientAttackEpochMath.Frame.idle();
            if (emergenceChanged) {
                seekThisProcess = true;
                forceAnimationReset();
                isJustStarting = true;
            }
            return new ScorpionCombatClientState.Observation(
                    ClientAttackEpochMath.Frame.idle(), emergenceChanged, firstObservation);
        }
        // Runs once when emergence ends, clearing its state and resetting so the emergence clip
        // does not carry into combat playback.
        if (emergenceVisualActive || requestedEmergence != null) {
            emergenceVisualActive = false;
            requestedEmergence = null;
            emergenceStartGameTime = Long.MIN_VALUE;
            emergenceSeekElapsed = 0.0D;
            forceAnimationReset();
        }
        ScorpionCombatClientState.Observation observed = combatState.sample(animatable, partialTick);
        ClientAttackEpochMath.Frame frame = observed.frame();
        lastFrame = frame;
        // Stops and resets only when an attack was playing or the frame reports complete;
        // otherwise a non-rendering frame changes nothing.
        if (!observed.shouldRender()) {
            if (requestedAttack != null || frame.complete()) {
                requestedAttack = null;
                activeEpoch = frame.epoch();
                seekThisProcess = false;
                stop();
                forceAnimationReset();
            }
            return observed;
        }

        // No entry means the sampled animation is not an epoch action, so the fallback handler
        // takes over.
        RawAnimation clip = EPOCH_CLIPS.get(frame.animation());
        if (clip == null) {
            requestedAttack = null;
            stop();
            forceAnimationReset();
            return observed;
        }
        // A restart happens when the sampler asks for a seek, the epoch differs, nothing was
        // requested yet, or the clip changed. The same epoch and clip without a seek request just
        // keeps playing.
        boolean restart = observed.shouldSeek()
                || !frame.epoch().equals(activeEpoch)
                || requestedAttack == null
                || requestedAttack != clip;
        requestedAttack = clip;
        activeEpoch = frame.epoch();
        // A restart also re-arms tracing for the new epoch and stores the desired elapsed time for
        // the offset fix in process.
        if (restart) {
            traceEpoch = frame.epoch();
            traceFirstFrameLogged = false;
            traceSecondFrameLogged = false;
            traceFirstClientTime = Long.MIN_VALUE;
            traceFirstEntityTick = Long.MIN_VALUE;
            seekElapsed = frame.desiredElapsedTicks();
            seekThisProcess = true;
            forceAnimationReset();
            isJustStarting = true;
        }
        return observed;
    }

    /**
     * Priority is emergence, then attack, then the fallback handler.
     */
    protected PlayState handleAnimationState(AnimationState<CrystalScorpionEntity> state) {
        if (requestedEmergence != null) return state.setAndContinue(requestedEmergence);
        if (requestedAttack != null) return state.setAndContinue(requestedAttack);
        return fallbackHandler.handle(state);
    }

    @Override
    public void process(GeoModel<CrystalScorpionEntity> model, AnimationState<CrystalScorpionEntity> state,
            Map<String, GeoBone> bones, Map<String, BoneSnapshot> snapshots,
            double seekTime, boolean crashWhenCantFindBone) {
        // Syncing at the start of each pass means handleAnimationState, which super.process calls,
        // sees this frame's requests.
        ScorpionCombatClientState.Observation observed = syncFromEntity(state.getPartialTick());
        seeking = seekThisProcess;
        boolean renderAttackEpoch = emergenceVisualActive || observed.frame().active();
        try {
            super.process(model, state, bones, snapshots, seekTime, crashWhenCantFindBone);
            // On a seek, run a second pass in the running state so the seeked pose applies this frame.
            if (seeking && renderAttackEpoch && currentAnimation != null) {
                animationState = AnimationController.State.RUNNING;
                justStartedTransition = false;
                shouldResetTick = false;
                isJustStarting = false;
                super.process(model, state, bones, snapshots, seekTime, crashWhenCantFindBone);
            }
        } finally {
            publishDebug(observed, seeking && observed.frame().active());
            if (seeking && renderAttackEpoch) {
                double speed = getAnimationSpeed();
                // A non-finite or non-positive speed is treated as 1, avoiding division by zero or
                // a negative offset.
                if (!Double.isFinite(speed) || speed <= 0.0D) speed = 1.0D;
                // Example: seekTime 1000, desiredElapsed 12 and speed 2 give tickOffset 994, so
                // the 6 ticks since the offset scaled by speed 2 come to 12.
                double desiredElapsed = emergenceVisualActive ? emergenceSeekElapsed : seekElapsed;
                // Make this frame's tick calculation exact without permanently changing speed.
                tickOffset = seekTime - desiredElapsed / speed;
                // Without this, the next pass would rebase tickOffset and lose the seek.
                shouldResetTick = false;
                if (currentAnimation != null) {
                    animationState = AnimationController.State.RUNNING;
                    justStartedTransition = false;
                }
                isJustStarting = false;
            }
            // Both flags are cleared every pass, so a later pass seeks only if syncFromEntity
            // requests it again.
            seeking = false;
            seekThisProcess = false;
        }
    }

    /**
     * During emergence or an active frame the incoming tick is ignored and the synced elapsed time
     * is returned; clearing shouldResetTick stops a later pass from rebasing the offset.
     */
    @Override
    protected double adjustTick(double tick) {
        final double adjusted;
        if (emergenceVisualActive) {
            adjusted = emergenceSeekElapsed;
            shouldResetTick = false;
        } else if (lastFrame.active()) {
            adjusted = lastFrame.desiredElapsedTicks();
            shouldResetTick = false;
        } else {
            adjusted = super.adjustTick(tick);
        }
        lastAdjustedTick = adjusted;
        return adjusted;
    }

    /**
     * firstSeek is true only on a seeking pass whose frame is active.
     */
    private void publishDebug(ScorpionCombatClientState.Observation observed,
            boolean firstSeek) {
        ClientAttackEpochMath.Frame frame = observed.frame();
        lastDebug = new DebugState(animatable.getId(), frame.epoch().ordinal(),
                frame.epoch().startGameTime(), frame.clipId(), frame.desiredElapsedTicks(),
                lastAdjustedTick, frame.active(), frame.complete(), firstSeek,
                requestedAttack != null && frame.active());

        // Traces only when enabled, and only for active frames of the epoch that last restarted.
        if (!frame.active() || !traceEnabled() || !frame.epoch().equals(traceEpoch)) return;
        long clientTime = animatable.level().getGameTime();
        if (!traceFirstFrameLogged) {
            traceFirstFrameLogged = true;
            traceFirstClientTime = clientTime;
            traceFirstEntityTick = animatable.tickCount;
            logTraceFrame("first", frame, clientTime, isClientTickFrozen());
        } else if (!traceSecondFrameLogged && clientTime != traceFirstClientTime) {
            traceSecondFrameLogged = true;
            logTraceFrame("second", frame, clientTime, isClientTickFrozen());
        }
    }

    private static boolean traceEnabled() {
        // Always on outside production, and in production only when the system property is "true".
        return !FMLEnvironment.production || Boolean.getBoolean("bestiary_unbound.clientCombatTrace");
    }

    private boolean isClientTickFrozen() {
        // False for any level that is not a ClientLevel.
        return animatable.level() instanceof ClientLevel clientLevel && clientLevel.tickRateManager().isFrozen();
    }

    private void logTraceFrame(String phase, ClientAttackEpochMath.Frame frame, long clientTime,
            boolean tickFrozen) {
        LOGGER.info("attack_epoch_trace phase={} entityId={} ordinal={} serverStartGameTime={} "
                        + "desiredElapsed={} actualProcessedTick={} clip={} clientGameTime={} "
                        + "clientEntityTick={} tickFrozen={}",
                phase, animatable.getId(), frame.epoch().ordinal(), frame.epoch().startGameTime(),
                frame.desiredElapsedTicks(), lastAdjustedTick, frame.clipId(), clientTime,
                animatable.tickCount, tickFrozen);
    }

    /**
     * Builds the JSON by hand: numbers and booleans are unquoted, and clipId is either a quoted
     * string or a bare null.
     */
    public static String debugStatus() {
        DebugState debug = lastDebug;
        return "{\"entityId\":" + debug.entityId()
                + ",\"ordinal\":" + debug.ordinal()
                + ",\"startGameTime\":" + debug.startGameTime()
                + ",\"clipId\":" + quote(debug.clipId())
                + ",\"desiredElapsedTicks\":" + debug.desiredElapsedTicks()
                + ",\"actualProcessedTick\":" + debug.actualProcessedTick()
                + ",\"active\":" + debug.active()
                + ",\"complete\":" + debug.complete()
                + ",\"firstSeek\":" + debug.firstSeek()
                + ",\"attackVisualActive\":" + debug.attackVisualActive() + "}";
    }

    private static String quote(String value) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled.
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public ClientAttackEpochMath.Frame lastFrame() {
        return lastFrame;
    }

    public ClientAttackEpochMath.Epoch activeEpoch() {
        return activeEpoch;
    }

    /**
     * False during emergence, because lastFrame is kept idle there.
     */
    public boolean isAttackVisualActive() {
        return requestedAttack != null && lastFrame.active();
    }
}
