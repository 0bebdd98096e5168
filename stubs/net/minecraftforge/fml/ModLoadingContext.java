// Stand-in for Forge's ModLoadingContext: the mod being constructed and its config registration.
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    /**
     * Null until FMLJavaModLoadingContext sets it, so an earlier registerConfig throws
     * NullPointerException; Forge falls back to the minecraft container.
     */
    private ModContainer activeContainer;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public ModContainer getActiveContainer() {
        return activeContainer;
    }

    public void setActiveContainer(ModContainer container) {
        this.activeContainer = container;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        activeContainer.getConfigs().add(new ModConfig(type, spec, fileName));
    }
}
