package com.quarevik.forge.network;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about its delivery: the player on the receiving end. */
public final class PayloadContext {
    private static volatile Supplier<Player> clientPlayer = () -> null;

    private final Player player;

    PayloadContext(Player player) {
        this.player = player;
    }

    /** Installs where the client's own player comes from; called by the client setup. */
    public static void installClientPlayer(Supplier<Player> supplier) {
        clientPlayer = Objects.requireNonNull(supplier);
    }

    static Player clientPlayer() {
        return clientPlayer.get();
    }

    /** The sender on the server; the client's own player on the client (null when none is installed). */
    public Player player() {
        return player;
    }

    /** Runs the work on the game thread; handlers are already called there. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
