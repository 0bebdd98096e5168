// Stand-in for Forge's FMLJavaModLoadingContext: hands the mod its mod event bus.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoadingContext;

public class FMLJavaModLoadingContext {
    private final IEventBus modEventBus;

    /// The host's part: makes the container active and keeps the mod bus it will post lifecycle events on.
    public FMLJavaModLoadingContext(ModContainer container, IEventBus modEventBus) {
        this.modEventBus = modEventBus;
        ModLoadingContext.get().setActiveContainer(container);
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
