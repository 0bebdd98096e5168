/*
 * Casts the results of GeckoLib's AnimationProcessor bone lookups to GeoBone, either for one bone
 * by name or for all registered bones.
 */
package com.quarevik.legacy.client;

import java.util.Collection;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;

/** Typed access to GeckoLib's untyped bone lookup. */
public final class LegacyGeoBones {
    private LegacyGeoBones() {}

    public static GeoBone get(AnimationProcessor<?> processor, String name) {
        return (GeoBone)processor.getBone(name);
    }

    public static Collection<GeoBone> all(AnimationProcessor<?> processor) {
        // The returned list is unmodifiable, and any bone that is not a GeoBone throws
        // ClassCastException.
        return processor.getRegisteredBones().stream().map(GeoBone.class::cast).toList();
    }
}
