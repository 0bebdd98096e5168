// Stand-in for Forge's NamedGuiOverlay: only the members this mod calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only the id; Forge's record also holds the overlay renderer.
 */
public record NamedGuiOverlay(ResourceLocation id) {
}
