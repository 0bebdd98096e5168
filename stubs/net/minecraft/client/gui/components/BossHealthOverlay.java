// Stand-in for Minecraft's BossHealthOverlay: the boss bars the server shows this client, drawn as rows from the top.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public class BossHealthOverlay {
    private static final int BAR_WIDTH = 182;
    public final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    /** Each bar a row: Forge's event may draw it instead (and set the row's height); else the vanilla bar. */
    public void render(GuiGraphics guiGraphics) {
        int x = guiGraphics.guiWidth() / 2 - BAR_WIDTH / 2;
        int y = 12;
        for (LerpingBossEvent event : events.values()) {
            var row = new CustomizeGuiOverlayEvent.BossEventProgress(guiGraphics, event, y, 19);
            if (!MinecraftForge.EVENT_BUS.post(row)) {
                String color = "boss_bar/" + event.getColor().name().toLowerCase(Locale.ROOT);
                guiGraphics.blitSprite(ResourceLocation.withDefaultNamespace(color + "_background"), x, y,
                        BAR_WIDTH, 5);
                int filled = (int) (event.getProgress() * (BAR_WIDTH + 1));
                if (filled > 0) {
                    guiGraphics.blitSprite(ResourceLocation.withDefaultNamespace(color + "_progress"), x, y, filled, 5);
                }
                guiGraphics.drawString(Minecraft.getInstance().font, event.getName(), x, y - 9, 0xFFFFFF);
            }
            y += row.getIncrement();
            if (y >= guiGraphics.guiHeight() / 3) break;
        }
    }
}
