/*
 * Installs a subscriber on Epic Fight's MODIFY_PATCHED_ENTITY hook, at most once, so that
 * EpicFightVeilLayerBindings.bind runs whenever that hook fires. register adds a client-setup
 * listener that defers install through enqueueWork. install returns early if it already succeeded
 * or Epic Fight is not loaded. The hook's types are reached only by reflection, so the subscriber
 * is a dynamic proxy for DefaultEventSubscription whose fire method forwards the event. A failure
 * throws IllegalStateException and leaves installed false.
 */
package com.quarevik.client.combat;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Proxy;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class EpicFightVeilLayerCompat {
    /**
     * Read and written only inside the synchronized install; set only after registration succeeds,
     * so a failed attempt leaves it false.
     */
    private static boolean installed;

    private EpicFightVeilLayerCompat() {
    }

    public static void register(IEventBus modBus) {
        // enqueueWork runs install on the main thread after setup, instead of on the thread that
        // delivers the setup event.
        modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(EpicFightVeilLayerCompat::install));
    }

    private static synchronized void install() {
        if (installed || !ModList.get().isLoaded("epicfight")) return;
        try {
            ClassLoader loader = EpicFightVeilLayerCompat.class.getClassLoader();
            Class<?> registry = Class.forName(
                    "yesman.epicfight.api.client.event.EpicFightClientEventHooks$Registry", false, loader);
            Class<?> hookType = Class.forName("yesman.epicfight.api.event.EventHook", false, loader);
            Class<?> subscription = Class.forName(
                    "yesman.epicfight.api.event.subscription.DefaultEventSubscription", false, loader);
            Class<?> modify = Class.forName(
                    "yesman.epicfight.api.client.event.types.registry.RegisterPatchedRenderersEvent$ModifyEntity",
                    false, loader);
            // true selects the RenderEngine.getInstance route in the bindings; building them here
            // means a missing class fails before anything is registered.
            EpicFightVeilLayerBindings bindings = new EpicFightVeilLayerBindings(loader, modify, true);
            Object subscriber = Proxy.newProxyInstance(loader, new Class<?>[]{subscription},
                    (proxy, method, args) -> {
                        // Object methods are answered locally so the proxy can be printed, hashed
                        // and compared by identity without ever reaching bind.
                        if (method.getDeclaringClass() == Object.class) {
                            return switch (method.getName()) {
                                case "toString" -> "Bestiary White Veil player layers";
                                case "hashCode" -> System.identityHashCode(proxy);
                                case "equals" -> proxy == args[0];
                                default -> throw new UnsupportedOperationException(method.getName());
                            };
                        }
                        // Only fire is forwarded; any other interface method throws, and its first
                        // argument is the event passed to bind.
                        if (!method.getName().equals("fire")) throw new UnsupportedOperationException(method.getName());
                        bindings.bind(args[0]);
                        return null;
                    });
            // The hook is a static field, hence get(null).
            Object hook = registry.getField("MODIFY_PATCHED_ENTITY").get(null);
            // registerEvent takes the subscriber, an id string and an int; this passes 0 for the
            // int.
            MethodHandles.publicLookup().findVirtual(hookType, "registerEvent",
                            MethodType.methodType(void.class, subscription, String.class, int.class))
                    .invoke(hook, subscriber, "bestiary_unbound:white_veil_layers", 0);
            installed = true;
        } catch (Throwable failure) {
            throw new IllegalStateException("Cannot install Epic Fight 21 White Veil renderer adapter", failure);
        }
    }
}
