// Stand-in for Minecraft's CommonListenerCookie: what a joining player's connection carries into play.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

public final class CommonListenerCookie {
    private final GameProfile gameProfile;

    private CommonListenerCookie(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    public static CommonListenerCookie createInitial(GameProfile gameProfile, boolean transferred) {
        return new CommonListenerCookie(gameProfile);
    }

    public GameProfile gameProfile() {
        return gameProfile;
    }
}
