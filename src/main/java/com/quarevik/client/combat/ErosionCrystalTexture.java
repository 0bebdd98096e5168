/*
 * Generates a 64×64 crystal-cell image from tiled cellular noise and registers it as a
 * nearest-filtered dynamic texture under one id for each stack count from 1 to 5. texture(stacks)
 * builds those ids, pixel computes each texel as an ABGR int, and reload fills all five images and
 * registers them with the game's texture manager.
 */
package com.quarevik.client.combat;

import com.quarevik.QuareVik;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/** Small procedural crystal cell texture. */
public final class ErosionCrystalTexture {
    /**
     * Equal to the id that texture(5) returns.
     */
    public static final ResourceLocation ID = QuareVik.id("dynamic/erosion_crystal_5");

    /** Texture id for the given stack count (1-5). */
    public static ResourceLocation texture(int stacks) {
        return QuareVik.id("dynamic/erosion_crystal_" + stacks);
    }

    private ErosionCrystalTexture() {
    }

    /**
     * Shorthand that passes a stack count of 5.
     */
    public static int pixel(int x, int y) {
        return pixel(x, y, 5);
    }

    public static int pixel(int x, int y, int stacks) {
        // The bottom-right corner pixel is plain opaque white.
        if (x == 63 && y == 63) {
            return 0xFFFFFFFF;
        }
        int best = Integer.MAX_VALUE;
        int second = Integer.MAX_VALUE;
        int bestHash = 0;
        int bestDx = 0;
        int bestDy = 0;
        // Cellular noise: find the nearest and second-nearest jittered cell centres.
        for (int cellY = y / 8 - 1; cellY <= y / 8 + 1; cellY++) {
            for (int cellX = x / 8 - 1; cellX <= x / 8 + 1; cellX++) {
                // Cell coordinates are wrapped with floorMod 8 before hashing, so the jitter
                // repeats every 8 cells (64 pixels) and the image tiles; cell -1 hashes like cell
                // 7, so column 0 sees the same neighbouring centre that column 63 does.
                int hash = Math.floorMod(cellX, 8) * 374761393
                    + Math.floorMod(cellY, 8) * 668265263 ^ 0x5a17;
                hash = (hash ^ hash >>> 13) * 1274126177;
                // Each centre sits 2 to 5 pixels into its 8-pixel cell, since two hash bits add 0
                // to 3 on each axis.
                int px = cellX * 8 + 2 + (hash & 3);
                int py = cellY * 8 + 2 + (hash >>> 3 & 3);
                int dx = x - px;
                int dy = y - py;
                int distance = dx * dx + dy * dy;
                if (distance < best) {
                    second = best;
                    best = distance;
                    bestHash = hash;
                    bestDx = dx;
                    bestDy = dy;
                } else if (distance < second) {
                    second = distance;
                }
            }
        }
        // Cells whose hash is a multiple of 6 use the second colour of each pair below.
        boolean rare = Math.floorMod(bestHash, 6) == 0;
        int alpha = 255;
        // Colours are written as 0xRRGGBB and have red and blue swapped on return, so 0x25495D
        // becomes 0xFF5D4925.
        int brightness;
        // A small gap between the squared distances to the two nearest centres marks a pixel near
        // a cell border; otherwise the signs of the offset from the nearest centre pick one of
        // four facet shades.
        if (second - best < 5) {
            brightness = rare ? 0x454060 : 0x25495D; // seam between cells
        } else if (second - best < 14 && bestDx - bestDy < 0) {
            brightness = rare ? 0xA395D9 : 0x9AE4EE;
        } else if (bestDx + bestDy < -1) {
            brightness = rare ? 0x8876B4 : 0x65B6C7;
        } else if (bestDx - bestDy > 1) {
            brightness = rare ? 0x665393 : 0x32819E;
        } else {
            brightness = rare ? 0x8270B7 : 0x499CAF;
        }
        // Pack as ABGR for NativeImage.
        return alpha << 24 | (brightness & 0xFF) << 16 | (brightness & 0xFF00)
            | (brightness >>> 16);
    }

    public static void reload() {
        for (int stacks = 1; stacks <= 5; stacks++) {
            NativeImage pixels = new NativeImage(64, 64, false);
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    pixels.setPixelRGBA(x, y, pixel(x, y, stacks));
                }
            }
            DynamicTexture texture = new DynamicTexture(pixels);
            // Nearest-neighbour sampling without mipmaps keeps the cells' hard edges.
            texture.setFilter(false, false);
            Minecraft.getInstance().getTextureManager()
                .register(texture(stacks), texture);
        }
    }
}
