/*
 * Resolves Epic Fight's renderer classes by name and turns their members into method handles, then
 * uses them to add VeilBodyLayer to the player's patched renderer and to the first-person
 * renderer. The constructor must finish before bind runs. It chooses one of two routes to the
 * render engine based on the modern flag. bind fetches both renderers and hands each to attach,
 * which builds a RenderOriginalModelLayer bridge and registers it under VeilBodyLayer.class. Any
 * failure comes out as IllegalStateException.
 */
package com.quarevik.client.combat;

import com.quarevik.client.frost.VeilBodyLayer;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.entity.EntityType;

final class EpicFightVeilLayerBindings {
    private final MethodHandle getRenderer;
    private final MethodHandle getEngine;
    /**
     * Getter for ClientEngine.renderEngine, set only on the non-modern route; bind treats null as
     * "the engine handle already returns RenderEngine".
     */
    private final MethodHandle engineField;
    private final MethodHandle getFirstPerson;
    private final MethodHandle addLayer;
    private final MethodHandle vector;
    private final MethodHandle originalLayer;
    /**
     * Kept as a Class so attach can check a renderer's type before invoking addPatchedLayer on it.
     */
    private final Class<?> livingRenderer;

    EpicFightVeilLayerBindings(ClassLoader loader, Class<?> modifyEvent, boolean modern)
            throws ReflectiveOperationException {
        // publicLookup only finds publicly accessible members, so every name resolved below must
        // be public in Epic Fight.
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        // Passing false to forName loads without running static initializers; a missing class
        // throws ClassNotFoundException, which the constructor lets propagate as a
        // ReflectiveOperationException.
        Class<?> patchedRenderer = Class.forName(
                "yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer", false, loader);
        livingRenderer = Class.forName(
                "yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer", false, loader);
        Class<?> layer = Class.forName("yesman.epicfight.client.renderer.patched.layer.PatchedLayer", false, loader);
        Class<?> original = Class.forName(
                "yesman.epicfight.client.renderer.patched.layer.RenderOriginalModelLayer", false, loader);
        Class<?> vec = Class.forName("yesman.epicfight.api.utils.math.Vec3f", false, loader);
        Class<?> engine = Class.forName("yesman.epicfight.client.events.engine.RenderEngine", false, loader);
        Class<?> firstPerson = Class.forName("yesman.epicfight.client.renderer.FirstPersonRenderer", false, loader);

        getRenderer = lookup.findVirtual(modifyEvent, "get",
                MethodType.methodType(patchedRenderer, EntityType.class));
        getFirstPerson = lookup.findVirtual(engine, "getFirstPersonRenderer",
                MethodType.methodType(firstPerson));
        addLayer = lookup.findVirtual(livingRenderer, "addPatchedLayer",
                MethodType.methodType(void.class, Class.class, layer));
        vector = lookup.findConstructor(vec,
                MethodType.methodType(void.class, float.class, float.class, float.class));
        originalLayer = lookup.findConstructor(original,
                MethodType.methodType(void.class, String.class, vec, vec));
        // Modern route: RenderEngine.getInstance returns the engine directly; the older route gets
        // ClientEngine.getInstance and reads its renderEngine field through engineField.
        if (modern) {
            getEngine = lookup.findStatic(engine, "getInstance", MethodType.methodType(engine));
            engineField = null;
        } else {
            Class<?> client = Class.forName("yesman.epicfight.client.ClientEngine", false, loader);
            getEngine = lookup.findStatic(client, "getInstance", MethodType.methodType(client));
            engineField = lookup.findGetter(client, "renderEngine", engine);
        }
    }

    void bind(Object event) {
        try {
            Object player = getRenderer.invoke(event, EntityType.PLAYER);
            Object engine = getEngine.invoke();
            // On the older route the handle returns a ClientEngine, so the field getter converts
            // it to the RenderEngine; a null engine skips this and leaves firstPerson null.
            if (engineField != null && engine != null) engine = engineField.invoke(engine);
            Object firstPerson = engine == null ? null : getFirstPerson.invoke(engine);
            attach(player);
            attach(firstPerson);
        } catch (Throwable failure) {
            throw new IllegalStateException("Cannot attach White Veil to Epic Fight's player renderers", failure);
        }
    }

    private void attach(Object renderer) throws Throwable {
        // A missing player renderer or engine is skipped quietly rather than treated as an error.
        if (renderer == null) return;
        // Only living-entity patched renderers have addPatchedLayer, so any other type is rejected
        // before the handle call would fail.
        if (!livingRenderer.isInstance(renderer)) {
            throw new IllegalStateException("Unsupported Epic Fight player renderer: " + renderer.getClass().getName());
        }
        // Each call builds a fresh bridge on joint "Root" with two zero Vec3f values, so the two
        // renderers never share a layer instance.
        Object bridge = originalLayer.invoke("Root",
                vector.invoke(0.0f, 0.0f, 0.0f),
                vector.invoke(0.0f, 0.0f, 0.0f));
        addLayer.invoke(renderer, VeilBodyLayer.class, bridge);
    }
}
