/*
 * Routes native damage calls to Forge events and keeps a per-thread stack of Hit records so later
 * phases see what earlier ones decided. A caller opens a hit with begin, runs incoming, hurt,
 * shield, pre and finalDamage as damage proceeds, then post and end. Each phase touches the top
 * hit only when entity and source match it by identity, and end pops the hit and hands its veto,
 * blocked amount and settled state to DamageContactResolver.endNative.
 */
package com.quarevik.forge.event;

import com.quarevik.combat.DamageContactResolver;

import java.util.ArrayDeque;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;

/**
 * Thin native-method bridge. A small per-thread nesting stack supports recursive
 * damage called from an outer damage callback.
 */
public final class ForgeCombatHooks {
    private static final ThreadLocal<ArrayDeque<Hit>> HITS =
            ThreadLocal.withInitial(ArrayDeque::new);

    private static final class Hit {
        final LivingEntity entity;
        final DamageSource source;
        final float original;
        final Object contactToken;
        /**
         * All start at zero except incoming, which starts at the original amount so incomingAmount
         * returns it before incoming runs.
         */
        float incoming, blocked, shield, damage;
        /**
         * veto only ever accumulates and is never cleared; posted stops a second Post; resolved is
         * set by finalDamage.
         */
        boolean resolved, contactResolved, posted, veto;

        Hit(LivingEntity entity, DamageSource source, float original) {
            this.entity = entity;
            this.source = source;
            this.original = original;
            this.incoming = original;
            this.contactToken = DamageContactResolver.beginNative(entity, source);
        }
    }

    private ForgeCombatHooks() {
    }

    public static void begin(LivingEntity entity, DamageSource source, float amount) {
        HITS.get().push(new Hit(entity, source, amount));
    }

    public static void end(LivingEntity entity, DamageSource source) {
        ArrayDeque<Hit> hits = HITS.get();
        Hit top = hits.peek();
        // A mismatched end leaves the stack as is and skips endNative, so an inner call cannot
        // close an outer hit.
        if (top != null && top.entity == entity && top.source == source) {
            hits.pop();
            DamageContactResolver.endNative(entity, source, top.contactToken,
                    top.resolved || top.contactResolved, top.veto, top.blocked);
        }
        if (hits.isEmpty()) HITS.remove();
    }

    private static Hit current(LivingEntity entity, DamageSource source) {
        Hit hit = HITS.get().peek();
        return hit != null && hit.entity == entity && hit.source == source ? hit : null;
    }

    public static boolean incoming(LivingEntity entity, DamageSource source, float amount) {
        LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(entity, source, amount);
        boolean canceled = MinecraftForge.EVENT_BUS.post(event);
        Hit hit = current(entity, source);
        if (hit != null) {
            hit.incoming = event.getAmount();
            // Vetoes on cancel or when a positive amount is cut to zero or less: 4 edited to 0
            // vetoes, 0 left at 0 does not.
            hit.veto |= canceled || amount > 0
                    && event.getAmount() <= 0;
        }
        return canceled;
    }

    public static float hurt(LivingEntity entity, DamageSource source, float amount) {
        LivingHurtEvent event = new LivingHurtEvent(entity, source, amount);
        boolean canceled = MinecraftForge.EVENT_BUS.post(event);
        Hit hit = current(entity, source);
        if (hit != null) {
            hit.veto |= canceled || amount > 0
                    && event.getAmount() <= 0;
            // Overwritten rather than accumulated, so the last hurt call for this hit decides it.
            hit.contactResolved = !canceled && event.getAmount() > 0;
        }
        return canceled ? 0 : event.getAmount();
    }

    public static float incomingAmount(LivingEntity entity, DamageSource source, float fallback) {
        Hit hit = current(entity, source);
        return hit == null ? fallback : hit.incoming;
    }

    public static float pre(LivingEntity entity, DamageSource source, float damage) {
        Hit hit = current(entity, source);
        LivingDamageEvent.Pre event = new LivingDamageEvent.Pre(
                entity, source, hit == null ? damage : hit.original, damage);
        MinecraftForge.EVENT_BUS.post(event);
        if (hit != null) hit.veto |= damage > 0
                && event.getNewDamage() <= 0;
        return event.getNewDamage();
    }

    public static float finalDamage(LivingEntity entity, DamageSource source, float damage) {
        net.minecraftforge.event.entity.living.LivingDamageEvent event =
                new net.minecraftforge.event.entity.living.LivingDamageEvent(entity, source, damage);
        boolean canceled = MinecraftForge.EVENT_BUS.post(event);
        float out = canceled ? 0 : event.getAmount();
        Hit hit = current(entity, source);
        if (hit != null) {
            hit.damage = out;
            hit.resolved = true;
            hit.veto |= canceled || damage > 0 && out <= 0;
        }
        return out;
    }

    public static void post(LivingEntity entity, DamageSource source) {
        Hit hit = current(entity, source);
        // Post fires at most once per hit, and never before finalDamage or without an open hit.
        if (hit == null || !hit.resolved || hit.posted) return;
        hit.posted = true;
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent.Post(
                entity, source, hit.original, hit.damage, hit.blocked, hit.shield));
    }

    public static ShieldBlockEvent shield(LivingEntity entity, DamageSource source, float amount) {
        ShieldBlockEvent authored = ForgeEventFactory.onShieldBlock(entity, source, amount);
        // Seeds from Forge's result: shield damage is the whole amount when the shield takes
        // damage, else 0, and blocked is true unless Forge cancelled.
        LivingShieldBlockEvent event = new LivingShieldBlockEvent(entity, source, amount,
                authored.getBlockedDamage(),
                authored.shieldTakesDamage() ? amount : 0,
                !authored.isCanceled());
        MinecraftForge.EVENT_BUS.post(event);
        // Listener changes are copied back onto the returned Forge event; this can cancel but
        // never uncancel, and shield damage above zero keeps the shield taking damage.
        if (!event.getBlocked()) authored.setCanceled(true);
        authored.setBlockedDamage(event.getBlockedDamage());
        authored.setShieldTakesDamage(event.shieldDamage() > 0);
        Hit hit = current(entity, source);
        // Recorded only for a block that stands; otherwise prior values stay, zero for a fresh
        // hit, and Post reports those.
        if (hit != null && !authored.isCanceled()) {
            hit.blocked = authored.getBlockedDamage();
            hit.shield = event.shieldDamage();
        }
        return authored;
    }

    /**
     * Shield damage recorded for the innermost hit on this entity; otherwise the
     * fallback.
     */
    public static float shieldDamage(LivingEntity entity, float fallback) {
        Hit hit = HITS.get().peek();
        // Checks only the top hit and only its entity, so a top hit on another entity returns the
        // fallback even if an outer hit matches.
        return hit != null && hit.entity == entity ? hit.shield : fallback;
    }

    /**
     * Posts tick events around the entity's tick; a cancelled Pre skips the tick.
     */
    public static void tick(Entity entity) {
        // Returning here also skips Post, so no Post is posted without its tick.
        if (MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity))) return;
        entity.tick();
        MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
    }
}
