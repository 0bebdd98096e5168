// Stand-in for Minecraft's GuiGraphics: only the members this mod calls; what it draws goes into the client's
// recording buffers (a quad a texture or fill, a quad a character).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final int guiWidth;
    private final int guiHeight;

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

    /** {@code vertices} drawn with the GUI render type of that name. */
    private static void draw(String type, int vertices) {
        var buffer = Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(TYPES.computeIfAbsent(type,
                name -> RenderType.create(name, DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 256,
                        false, false, RenderType.CompositeState.builder().createCompositeState(false))));
        // Every vertex lands at the origin with no colour or texture coordinates, so only the
        // render type's name and the vertex count reach the buffer, unlike the game, which places
        // each vertex.
        for (int i = 0; i < vertices; i++) buffer.addVertex(0.0F, 0.0F, 0.0F);
    }

    public PoseStack pose() {
        return pose;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    /**
     * Does nothing here; the game tints later draws by this colour.
     */
    public void setColor(float red, float green, float blue, float alpha) {
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        draw("gui", 4);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) {
        draw("gui", 4);
    }

    /**
     * Does nothing here; the game clips later draws to this rectangle.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }

    public void blit(ResourceLocation texture, int x, int y, int blitOffset, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        draw("gui_textured:" + texture, 4);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth,
            int vHeight, int textureWidth, int textureHeight) {
        draw("gui_textured:" + texture, 4);
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        draw("gui_textured:" + sprite, 4);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        draw("text", 4 * text.codePointCount(0, text.length()));
        return x + font.width(text);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        int[] characters = {0};
        text.accept((position, style, codePoint) -> {
            characters[0]++;
            return true;
        });
        draw("text", 4 * characters[0]);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }
}
