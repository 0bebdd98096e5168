// Stand-in for Minecraft's AbstractButton: a widget drawn as a button, its sprite and its message across it.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class AbstractButton extends AbstractWidget {
    private static final ResourceLocation SPRITE = ResourceLocation.withDefaultNamespace("widget/button");
    private static final ResourceLocation SPRITE_HIGHLIGHTED =
            ResourceLocation.withDefaultNamespace("widget/button_highlighted");

    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** The button's sprite (lit under the mouse), then its message centred on it. */
    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.blitSprite(isHovered ? SPRITE_HIGHLIGHTED : SPRITE, x, y, width, height);
        guiGraphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), x + width / 2,
                y + (height - 8) / 2, 0xFFFFFF);
    }
}
