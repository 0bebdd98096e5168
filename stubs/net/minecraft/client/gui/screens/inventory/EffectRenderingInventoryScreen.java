// Stand-in for Minecraft's EffectRenderingInventoryScreen: only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

public abstract class EffectRenderingInventoryScreen<T> {
}
