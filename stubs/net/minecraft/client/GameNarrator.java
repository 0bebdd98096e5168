// Stand-in for Minecraft's GameNarrator: only the members this mod calls; narrates nothing.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class GameNarrator {
    public void sayNow(Component message) {
    }
}
