/*
 * When the Epic Fight mod is loaded, registers a subscriber on its ON_STUNNED hook that cancels
 * the stun whenever BossControlPolicy reports that the affected entity owns authored control.
 * Every Epic Fight type and member is reached through reflection and method handles, so this class
 * has no compile-time reference to that mod. register only attaches a common-setup listener that
 * queues install. install is synchronized and guarded by the installed flag, so a later run does
 * nothing. Missing classes skip the adapter, and any other failure aborts with an
 * IllegalStateException.
 */
package com.quarevik.combat.compat;

import com.quarevik.combat.BossControlPolicy;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Proxy;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Cancels Epic Fight's stun event when the affected entity has
 * Bestiary's authored boss-control authority.
 */
public final class EpicFightControlCompat {
    /**
     * Set only after registerEvent returns, so the guard never blocks a retry after a failed
     * attempt.
     */
    private static boolean installed;

    private EpicFightControlCompat() {
    }

    public static void register(IEventBus modBus) {
        // enqueueWork defers install to the setup work queue instead of running it inside the
        // event dispatch itself.
        modBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(EpicFightControlCompat::install));
    }

    private static synchronized void install() {
        if (installed || !ModList.get().isLoaded("epicfight"))
            return;
        try {
            var loader = EpicFightControlCompat.class.getClassLoader();
            // Classes are looked up without being initialised, through this class's own loader.
            var entityHooks = Class.forName("yesman.epicfight.api.event.EpicFightEventHooks$Entity", false, loader);
            var hookType = Class.forName("yesman.epicfight.api.event.EventHook", false, loader);
            var subscriptionType = Class.forName(
                    "yesman.epicfight.api.event.subscription.DefaultEventSubscription", false, loader);
            var eventType = Class.forName("yesman.epicfight.api.event.Event", false, loader);
            var ownerEventType = Class.forName(
                    "yesman.epicfight.api.event.LivingEntityPatchEvent", false, loader);
            var patchType = Class.forName(
                    "yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch", false, loader);
            var basePatchType = Class.forName(
                    "yesman.epicfight.world.capabilities.entitypatch.EntityPatch", false, loader);
            // publicLookup finds only public members, so each handle below needs a public method
            // with exactly the given signature.
            var lookup = MethodHandles.publicLookup();
            var getPatch = lookup.findVirtual(ownerEventType, "getEntityPatch",
                    MethodType.methodType(patchType));
            var getOriginal = lookup.findVirtual(basePatchType, "getOriginal",
                    MethodType.methodType(Entity.class));
            var cancel = lookup.findVirtual(eventType, "cancel", MethodType.methodType(void.class));
            // The dynamic proxy implements the subscription type. Object methods are answered
            // locally so the proxy can be stored and compared by identity, and any interface
            // method other than fire throws.
            var subscriber = Proxy.newProxyInstance(loader, new Class<?>[]{subscriptionType},
                    (proxy, method, args) -> {
                        if (method.getDeclaringClass() == Object.class) {
                            return switch (method.getName()) {
                                case "toString" -> "Bestiary authored boss control";
                                case "hashCode" -> System.identityHashCode(proxy);
                                case "equals" -> proxy == args[0];
                                default -> throw new UnsupportedOperationException(method.getName());
                            };
                        }
                        if (!method.getName().equals("fire"))
                            throw new UnsupportedOperationException(method.getName());
                        var event = args[0];
                        // The event is treated as a LivingEntityPatchEvent. A null patch leaves
                        // the stun in place.
                        var patch = getPatch.invoke(event);
                        if (patch != null && BossControlPolicy.ownsAuthoredControl(
                                (Entity) getOriginal.invoke(patch)))
                            cancel.invoke(event);
                        return null;
                    });
            // The hook is a static field, so it is read with a null receiver.
            var hook = entityHooks.getField("ON_STUNNED").get(null);
            // Registers under a fixed name, with the largest int value as the priority argument.
            lookup.findVirtual(hookType, "registerEvent",
                    MethodType.methodType(void.class, subscriptionType, String.class, int.class))
                    .invoke(hook, subscriber, "bestiary_unbound:authored_boss_control", Integer.MAX_VALUE);
            installed = true;
        } catch (ClassNotFoundException ignored) {
            // The loaded Epic Fight lacks this event API; the adapter is skipped.
        } catch (Throwable failure) {
            throw new IllegalStateException("Cannot install Epic Fight 21 authored boss stun event adapter",
                    failure);
        }
    }
}
