/*
 * Maps sprite ids to texture draws. Minecraft vehicle-heart sprites come from a cell of icons.png,
 * and any other id is drawn from a whole file under textures/gui/sprites.
 */
package com.quarevik.legacy.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Draws HUD sprites from legacy texture locations. */
public final class LegacyGuiSprites {
    private LegacyGuiSprites() {}

    public static void blit(GuiGraphics graphics, ResourceLocation sprite, int x, int y, int w, int h) {
        if (sprite.m_135827_().equals("minecraft") && sprite.m_135815_().startsWith("hud/heart/vehicle_")) {
            // Row v is 9. For example, hud/heart/vehicle_half picks u 97, and any other vehicle_
            // path falls back to 52.
            int u = switch (sprite.m_135815_()) {
                case "hud/heart/vehicle_full" -> 88;
                case "hud/heart/vehicle_half" -> 97;
                default -> 52;      // background
            };
            graphics.m_280218_(new ResourceLocation("minecraft", "textures/gui/icons.png"), x, y, u, 9, w, h);
        } else {
            // For example, mymod:hud/icon becomes mymod:textures/gui/sprites/hud/icon.png.
            ResourceLocation texture = new ResourceLocation(sprite.m_135827_(), "textures/gui/sprites/" + sprite.m_135815_() + ".png");
            graphics.m_280163_(texture, x, y, 0, 0, w, h, w, h);
        }
    }
}
