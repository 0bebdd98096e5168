// Stand-in for Minecraft's DeathScreen: what a dead player's client shows; its Respawn button asks the server for
// the respawn. It draws only its button.
package net.minecraft.client.gui.screens;

import javax.annotation.Nullable;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    public DeathScreen(@Nullable Component causeOfDeath, boolean hardcore) {
        super(Component.translatable(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("deathScreen.respawn"),
                button -> minecraft.player.respawn()).bounds(width / 2 - 100, height / 4 + 72, 200, 20).build());
    }
}
