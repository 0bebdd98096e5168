// Stand-in for Minecraft's CreativeModeTabs: only the tab keys this mod names, each tab registered as the class loads.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> COMBAT = key("combat");
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = key("ingredients");
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = key("spawn_eggs");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = key("tools_and_utilities");

    private CreativeModeTabs() {
    }

    /** The vanilla tab's key; the tab is registered empty, holding only what mods add to it. */
    private static ResourceKey<CreativeModeTab> key(String name) {
        ResourceKey<CreativeModeTab> key =
                ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.registry(Registries.CREATIVE_MODE_TAB), key.location(),
                CreativeModeTab.builder().build());
        return key;
    }
}
