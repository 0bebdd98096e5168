package com.quarevik.forge.network;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.network.CustomPayloadEvent;

/** What a payload handler knows about its delivery: the player on the receiving end. */
public final class PayloadContext {
    private static volatile Supplier<Player> clientPlayer = () -> null;

    private final Player player;
    private final CustomPayloadEvent.Context context;

    PayloadContext(Player player, CustomPayloadEvent.Context context) {
        this.player = player;
        this.context = context;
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

    /** Runs the work on the game thread, through Forge's context. */
    public void enqueueWork(Runnable work) {
        context.enqueueWork(work);
    }
}
