package com.quarevik;

import com.mojang.authlib.GameProfile;
import com.quarevik.forge.network.PayloadContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.Main;
import net.minecraft.world.level.Level;

/** Starts the mod once for all tests, as the launcher does (with the client side). */
public final class Launch {
    private static Main main;

    private Launch() {
    }

    public static synchronized Main main() {
        if (main == null) {
            try {
                main = Main.start(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return main;
    }

    /** The client's world and own player, as the host sets them when it joins the server. */
    public static LocalPlayer joinClient(double x) {
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel(Level.OVERWORLD);
        mc.player = new LocalPlayer(mc.level, new GameProfile(main().player.getUUID(), "Operator"));
        mc.player.setPos(x, 70.0, 0.5);
        mc.level.addFreshEntity(mc.player);
        return mc.player;
    }

    public static void leaveClient() {
        Minecraft.getInstance().level = null;
        Minecraft.getInstance().player = null;
        PayloadContext.installClientPlayer(() -> Minecraft.getInstance().player);
    }
}
