// Stand-in for Minecraft's PlayerSkin: only the members this mod calls.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, Model model) {
    public static final PlayerSkin DEFAULT =
            new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player.png"), Model.WIDE);

    public enum Model {
        SLIM,
        WIDE
    }
}
