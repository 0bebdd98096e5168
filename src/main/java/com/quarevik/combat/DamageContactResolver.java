/*
 * Wraps a LivingEntity.hurt call in a per-thread stack of frames so that the damage events fired
 * during that call can be credited to it and folded into a Contact result. The event handlers
 * record incoming, shield and post facts on the top frame when its target and source match by
 * reference. The native methods let code on the damage path report vetoes, shield verdicts and
 * completion directly. Depth counting keeps nested native entries from overwriting the outermost
 * facts. hurt reads everything once the call returns and pops its frame in finally.
 */
package com.quarevik.combat;

import com.quarevik.forge.event.LivingDamageEvent;
import com.quarevik.forge.event.LivingIncomingDamageEvent;
import com.quarevik.forge.event.LivingShieldBlockEvent;

import java.util.ArrayDeque;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Correlate returned Living damage attempts with the physical contact facts enacted during that attempt. */
@Mod.EventBusSubscriber(modid = "bestiary_unbound")
public final class DamageContactResolver {
    private DamageContactResolver() {}

    /**
     * Facts gathered during one hurt call; nativeShield is a Boolean so that null means no native
     * shield verdict, leaving the shield event to decide.
     */
    private static final class Frame {
        final LivingEntity target;
        final DamageSource source;
        LivingIncomingDamageEvent incoming;
        LivingShieldBlockEvent shield;
        float blocked;
        boolean post;
        boolean nativeResolved;
        boolean nativeVeto;
        boolean nativeFinished;
        Boolean nativeShield;
        float nativePreAmount;
        /**
         * Event handlers record at depth zero or one, and the native report methods record only at
         * exactly one.
         */
        int nativeDepth;

        Frame(LivingEntity target, DamageSource source) {
            this.target = target;
            this.source = source;
        }
    }

    public record Contact(boolean accepted, boolean physicalApplied, boolean shieldBlocked) {
        public static Contact rejected() { return new Contact(false, false, false); }
    }

    /**
     * A stack lets a hurt call started inside another one get its own frame, while current only
     * ever inspects the top.
     */
    private static final ThreadLocal<ArrayDeque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

    /** Present, living targets only; spectator and invulnerable players are excluded. */
    public static boolean eligible(LivingEntity target) {
        return target != null && !target.isRemoved() && target.isAlive() && !target.isDeadOrDying()
                && (!(target instanceof Player player)
                || (!player.isSpectator() && !player.getAbilities().invulnerable));
    }

    /** Return whether the returned vanilla call physically acted, and whether a shield absorbed it. */
    public static Contact hurt(LivingEntity target, DamageSource source, float amount) {
        if (!eligible(target) || target.level().isClientSide || !Float.isFinite(amount) || amount <= 0.0F
                || target.isInvulnerableTo(source)) {
            return Contact.rejected();
        }
        // The frame is pushed before target.hurt so the handlers fired during that call can find
        // it.
        Frame frame = new Frame(target, source);
        ArrayDeque<Frame> frames = FRAMES.get();
        frames.push(frame);
        // These snapshots let a drop in health or absorption count as resolution even when no post
        // event or native report arrives.
        float health = target.getHealth();
        float absorption = target.getAbsorptionAmount();
        try {
            boolean applied = target.hurt(source, amount);
            // A native veto always rejects; the incoming event's cancel flag is read only if the
            // native run did not finish, since a finished run reports its own veto.
            if (frame.nativeVeto
                    || (!frame.nativeFinished && frame.incoming != null && frame.incoming.isCanceled())) {
                return Contact.rejected();
            }
            // Needs a positive blocked amount, then prefers the native verdict, else counts a
            // finished native run as blocked, else asks the shield event. Example: no native
            // facts, shield event uncanceled with 3 blocked gives true.
            boolean blocked = frame.blocked > 0.0F
                    && (frame.nativeShield != null ? frame.nativeShield
                    : frame.nativeFinished || (frame.shield != null && !frame.shield.isCanceled()
                    && frame.shield.getBlocked()));
            boolean resolved = frame.post || frame.nativeResolved
                    || target.getHealth() < health || target.getAbsorptionAmount() < absorption;
            // A shield block alone makes the contact accepted even when hurt returned false, but
            // physicalApplied needs a true return plus evidence of resolution.
            return new Contact(blocked || (applied && resolved), applied && resolved, blocked);
        } finally {
            frames.pop();
            // Dropping the empty deque clears the thread-local; the next get builds a fresh one
            // through withInitial.
            if (frames.isEmpty()) FRAMES.remove();
        }
    }

    private static Frame current(LivingEntity target, DamageSource source) {
        Frame frame = FRAMES.get().peek();
        // A different DamageSource instance for the same hit does not match.
        return frame != null && frame.target == target && frame.source == source ? frame : null;
    }

    /**
     * Canceled events are still captured because hurt reads their cancel flag afterwards.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void incoming(LivingIncomingDamageEvent event) {
        Frame frame = current(event.getEntity(), event.getSource());
        if (frame != null && frame.nativeDepth <= 1) {
            // Only the first incoming event is kept; later ones for the same frame are ignored.
            if (frame.incoming == null) frame.incoming = event;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void shield(LivingShieldBlockEvent event) {
        Frame frame = current(event.getEntity(), event.getDamageSource());
        if (frame != null && frame.nativeDepth <= 1) {
            if (frame.shield == null) {
                frame.shield = event;
                // This value may later be raised by post or replaced by resolvedShield or
                // endNative.
                frame.blocked = event.getBlockedDamage();
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void post(LivingDamageEvent.Post event) {
        Frame frame = current(event.getEntity(), event.getSource());
        if (frame != null && frame.nativeDepth <= 1) {
            frame.post = true;
            // Keeps the larger of the shield and post blocked amounts.
            frame.blocked = Math.max(frame.blocked, event.getBlockedDamage());
        }
    }

    /** Enter a native frame; the frame is returned as token only for the outermost entry. */
    public static Object beginNative(LivingEntity target, DamageSource source) {
        Frame frame = current(target, source);
        if (frame == null) return null;
        // Post-increment means only the entry from depth zero gets the frame as token; nested
        // calls get null and their endNative records nothing.
        return frame.nativeDepth++ == 0 ? frame : null;
    }

    public static void enterNative(LivingEntity target, DamageSource source) {
        Frame frame = current(target, source);
        if (frame != null) frame.nativeDepth++;
    }

    public static void leaveNative(LivingEntity target, DamageSource source) {
        Frame frame = current(target, source);
        // The guard keeps depth from going below zero on unmatched leaves.
        if (frame != null && frame.nativeDepth > 0) frame.nativeDepth--;
    }

    public static void resolvedIncoming(LivingEntity target, DamageSource source,
                                         boolean canceled, float amount) {
        Frame frame = current(target, source);
        // The or-assignment means a veto once set stays set; a zero or negative amount also
        // vetoes.
        if (frame != null && frame.nativeDepth == 1)
            frame.nativeVeto |= canceled || amount <= 0.0F;
    }

    public static void resolvedShield(LivingEntity target, DamageSource source,
                                       boolean blocked, float amount) {
        Frame frame = current(target, source);
        if (frame != null && frame.nativeDepth == 1) {
            frame.nativeShield = blocked;
            frame.blocked = amount;
        }
    }

    public static void beforeNativePre(LivingEntity target, DamageSource source, float amount) {
        Frame frame = current(target, source);
        if (frame != null && frame.nativeDepth == 1) frame.nativePreAmount = amount;
    }

    public static void afterNativePre(LivingEntity target, DamageSource source, float amount) {
        Frame frame = current(target, source);
        if (frame != null && frame.nativeDepth == 1) {
            // Vetoes only when a positive amount went in and none came out, so a zero amount going
            // in does not veto here.
            frame.nativeVeto |= frame.nativePreAmount > 0.0F && amount <= 0.0F;
        }
    }

    /** Leave a native frame and, for the outermost token, record the native outcome. */
    public static void endNative(LivingEntity target, DamageSource source, Object token,
                                  boolean resolved, boolean veto, float blocked) {
        Frame frame = current(target, source);
        // Depth drops before the token check, mirroring the increment in beginNative.
        if (frame != null && frame.nativeDepth > 0) frame.nativeDepth--;
        if (token instanceof Frame capture) {
            capture.nativeResolved = resolved;
            // This assignment replaces, rather than combines with, any veto set by the resolved or
            // pre callbacks.
            capture.nativeVeto = veto;
            capture.nativeFinished = true;
            capture.blocked = blocked;
        }
    }

}
