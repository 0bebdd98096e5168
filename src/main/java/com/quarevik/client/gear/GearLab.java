/*
 * Client-side test hooks that take plain string arguments and return a one-line status text, for
 * calling from a command or test harness. The key hooks resolve a name through `key` to a vanilla
 * binding, then either force its held state or simulate one click. `slot` writes the hotbar index
 * directly, `hound` places a drake phantom relative to where the player looks, and `fans` reads
 * bone visibility from GeckoLib's baked model cache.
 */
package com.quarevik.client.gear;

import com.quarevik.QuareVik;
import com.quarevik.client.SnowDrakeDiscarded;
import com.quarevik.client.frost.DrakeGhosts;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * Client-side test hooks: key holds and clicks, hotbar selection, a phantom hound summon and a
 * dump of the drake model's bone visibility.
 */
public final class GearLab {

    private GearLab() {}

    /** Maps a key name to the matching vanilla key binding. */
    private static KeyMapping key(String name) {
        Options o = Minecraft.getInstance().options;
        return switch (name) {
            case "use" -> o.keyUse;
            case "attack" -> o.keyAttack;
            case "sneak" -> o.keyShift;
            case "forward" -> o.keyUp;
            case "back" -> o.keyDown;
            case "left" -> o.keyLeft;
            case "right" -> o.keyRight;
            case "sprint" -> o.keySprint;
            case "jump" -> o.keyJump;
            // Any name outside these nine throws, so a mistyped key fails loudly instead of
            // silently doing nothing.
            default -> throw new IllegalArgumentException("unknown key " + name);
        };
    }

    public static String hold(String name, String down) {
        KeyMapping k = key(name);
        // Boolean.parseBoolean yields true only for "true" in any case, so any other text releases
        // the key; the reply reads the state back rather than echoing the argument.
        k.setDown(Boolean.parseBoolean(down));
        return name + (k.isDown() ? " down" : " up");
    }

    public static String click(String name) {
        KeyMapping k = key(name);
        InputConstants.Key bound = k.getKey();
        // The click goes to the physical key the binding is currently on, so any other mapping
        // sharing that key also registers it.
        KeyMapping.click(bound);
        return name + " clicked";
    }

    public static String slot(String hotbar) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return "no player";
        // Integer.parseInt throws NumberFormatException on non-numeric text, and the parsed number
        // is stored as the selected index without any range check.
        player.getInventory().selected = Integer.parseInt(hotbar);
        return "slot " + player.getInventory().selected;
    }

    /** Summon a phantom hound ahead of the viewer, using the shared scythe renderer. */
    public static String hound(String distance, String scale) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return "no player";
        // Lending the shared scythe renderer first makes the phantom draw with the held scythe's
        // instance.
        VaelrimeGearClient.lendHounds();
        DrakeGhosts.ensureModel();
        // The look vector is flattened onto the horizontal plane so the phantom stays level even
        // when the player looks up or down.
        Vec3 flat = new Vec3(player.getLookAngle().x, 0, player.getLookAngle().z).normalize();
        Vec3 right = new Vec3(-flat.z, 0, flat.x);
        // Example: facing +z with distance "4", flat is (0,0,1) and right is (-1,0,0), so spot is
        // position + (0,0,4) - (-1.5,0,0) = position + (1.5,0,4).
        Vec3 spot = player.position()
                .add(flat.scale(Double.parseDouble(distance)))
                .subtract(right.scale(1.5));
        DrakeGhosts.phantom(spot, right, 0.02, 600, Float.parseFloat(scale), 1.0f);
        return "hound at " + spot;
    }

    /** Dump the baked drake model's bone visibility for the discarded bones. */
    public static String fans() {
        BakedGeoModel baked = GeckoLibCache.getBakedModels().get(QuareVik.id("geo/snow_drake.geo.json"));
        if (baked == null) return "no baked drake model";
        StringBuilder out = new StringBuilder();
        for (String name : SnowDrakeDiscarded.BONES) {
            // Bones missing from the model are skipped without a note, so the result is an empty
            // string when none of the listed bones exist.
            baked.getBone(name).ifPresent(b -> out.append(name)
                    .append(b.isHidden() ? " hidden; " : " SHOWN; "));
        }
        return out.toString();
    }
}
