/*
 * Holds one lazily built, closeable post effect resource for the reload listener it is registered
 * as. getOrCreate builds the resource on first use. After a build fails, the holder answers null
 * until reset clears the flag. A resource reload calls reset, which closes the current resource
 * and allows one fresh attempt.
 */
package com.quarevik.client.frost;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** Owns one post effect resource; a failed load stays failed until the next resource reload. */
final class PostEffectResources<R extends AutoCloseable> implements ResourceManagerReloadListener {
    @FunctionalInterface interface Factory<R> {
        R create() throws Exception;
    }

    private R resource;
    private boolean failed;

    R getOrCreate(Factory<R> factory) throws Exception {
        // Callers must treat null as "unavailable". A failed factory is not retried until reset.
        if (failed) return null;
        if (resource == null) {
            try {
                resource = factory.create();
            } catch (Exception error) {
                // The flag is set before the error is rethrown. The first failure reaches the
                // caller; later calls just return null.
                failed = true;
                throw error;
            }
        }
        return resource;
    }

    boolean failed() {
        return failed;
    }

    void fail() {
        close();
        // fail marks the holder as failed only after close returns. If closing throws, the flag is
        // left as it was.
        failed = true;
    }

    void reset() {
        close();
        failed = false;
    }

    private void close() {
        R old = resource;
        // The field is cleared before close is called, so a close that throws still drops the
        // reference, and a second close does nothing.
        resource = null;
        if (old == null) return;
        try {
            old.close();
        } catch (Exception error) {
            throw new IllegalStateException("Unable to close post effect", error);
        }
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        reset();
    }
}
