// Stand-in for Forge's FMLClientSetupEvent: client setup; queued work runs at once here.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    /**
     * Returns nothing here; Forge's returns a CompletableFuture and runs the work later on the
     * main thread.
     */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
