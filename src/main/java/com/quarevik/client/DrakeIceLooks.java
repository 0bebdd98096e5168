package com.quarevik.client;

import com.quarevik.QuareVik;
import com.quarevik.entity.DrakeIceField;

import net.minecraft.resources.ResourceLocation;

/**
 * The look of each drake ice formation kind: its model, animation file and texture sheet. The
 * chunks a formation sheds are cut from the same sheet.
 */
public final class DrakeIceLooks {
    /** Asset names, in {@link DrakeIceField.Kind} order. */
    private static final String[] NAMES = {"wall", "pillar", "prison", "rampart"};

    private DrakeIceLooks() {}

    /** The look of a {@link DrakeIceField.Kind} ordinal; out-of-range kinds are clamped. */
    public static int index(int kind) {
        return Math.clamp(kind, 0, NAMES.length - 1);
    }

    public static ResourceLocation model(int look) {
        return QuareVik.id("geo/block/drake_ice_" + NAMES[index(look)] + ".geo.json");
    }

    public static ResourceLocation animation(int look) {
        return QuareVik.id("animations/block/drake_ice_" + NAMES[index(look)] + ".animation.json");
    }

    public static ResourceLocation texture(int sheet) {
        return QuareVik.id("textures/block/drake_ice_" + NAMES[index(sheet)] + ".png");
    }
}
