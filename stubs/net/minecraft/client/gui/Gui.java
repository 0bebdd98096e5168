// Stand-in for Minecraft's Gui: only the members this mod calls.
package net.minecraft.client.gui;

public class Gui {
}
