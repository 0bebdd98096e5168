// Stand-in for Forge's VanillaGuiOverlay: only the members this mod calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    HOTBAR("hotbar"),
    BOSS_EVENT_PROGRESS("boss_event_progress"),
    MOUNT_HEALTH("mount_health"),
    POTION_ICONS("potion_icons");

    private final ResourceLocation id;

    VanillaGuiOverlay(String path) {
        this.id = ResourceLocation.withDefaultNamespace(path);
    }

    public ResourceLocation id() {
        return id;
    }
}
