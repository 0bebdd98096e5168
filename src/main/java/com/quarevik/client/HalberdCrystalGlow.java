/*
 * Builds a glow mask from the halberd item texture when resources reload. Each pixel goes through
 * the palette's glow function, and the result is registered with the texture manager as a dynamic
 * texture under a fixed id.
 */
package com.quarevik.client;

import com.quarevik.QuareVik;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class HalberdCrystalGlow {
    public static final ResourceLocation TEXTURE =
            QuareVik.id("dynamic/halberd_crystal_glow");

    private HalberdCrystalGlow() {
    }

    public static void reload(ResourceManager resources) {
        try (InputStream input = resources.open(
                QuareVik.id("textures/item/lithaculeus_halberd.png"));
             NativeImage source = NativeImage.read(input)) {
            // The mask has the same size as the source, so coordinates map one to one; it is
            // handed to the DynamicTexture, which is why only the source sits in the
            // try-with-resources.
            NativeImage mask = new NativeImage(source.getWidth(), source.getHeight(), false);
            for (int y = 0; y < source.getHeight(); y++) {
                for (int x = 0; x < source.getWidth(); x++) {
                    mask.setPixelRGBA(x, y, HalberdCrystalPalette.glowPixel(source.getPixelRGBA(x, y)));
                }
            }
            Minecraft.getInstance().getTextureManager()
                    .register(TEXTURE, new DynamicTexture(mask));
        } catch (IOException failure) {
            // A missing or unreadable texture aborts the reload with an unchecked exception
            // instead of leaving the glow texture unregistered.
            throw new IllegalStateException("Cannot read halberd crystal atlas", failure);
        }
    }
}
