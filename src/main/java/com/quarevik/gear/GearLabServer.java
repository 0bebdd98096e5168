/*
 * Provides string-returning debug commands that find an online player by name and inspect or drive
 * the veil, wall and shield mechanics for that player. Each entry point resolves the player
 * through the shared lookup. It then either reports a one-line state summary, casts or ends the
 * veil, or clears the shield ready time and scythe cooldown.
 */
package com.quarevik.gear;

import com.quarevik.entity.DrakeIceField;
import com.quarevik.item.VaelrimeShieldItem;
import com.quarevik.registry.ModItems;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class GearLabServer {
    private GearLabServer() {}

    private static ServerPlayer player(String name) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server the lookup yields no player, which leads to the exception below.
        ServerPlayer player = server == null ? null : server.getPlayerList().getPlayerByName(name);
        // Falls back to the first online player when the name is not found.
        if (player == null && server != null && !server.getPlayerList().getPlayers().isEmpty()) player = server.getPlayerList().getPlayers().getFirst();
        // Reached only when there is no server or nobody is online.
        if (player == null) throw new IllegalStateException("no player " + name);
        return player;
    }

    public static String state(String name) {
        ServerPlayer p = player(name);
        long now = p.serverLevel().getGameTime();
        WhiteVeil.Veil veil = WhiteVeil.veil(p);
        DrakeIceField.Formation wall = Rimewall.wall(p);
        // The offhand is checked before the main hand, so with shields in both hands only the
        // offhand's ready time is reported.
        String shield = p.getOffhandItem().getItem() instanceof VaelrimeShieldItem ? "offhand ready at " + VaelrimeShieldItem.readyAt(p.getOffhandItem()) :
                p.getMainHandItem().getItem() instanceof VaelrimeShieldItem ? "mainhand ready at " + VaelrimeShieldItem.readyAt(p.getMainHandItem()) : "none";
        return "now " + now + "; veil " + (veil == null ? "none" : "cast " + veil.started() + " ends " + veil.ends()) +
                "; wall " + (wall == null ? "none" : wall.id + (wall.standing() ? " standing" : " growing")) +
                "; in flight " + Rimewall.inFlight(p) + "; shield " + shield +
                "; using " + p.isUsingItem() + " " + p.getUseItem() + "; attack speed " + p.getAttributeValue(Attributes.ATTACK_SPEED) +
                "; speed " + p.getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    public static String cast(String name) { return WhiteVeil.cast(player(name)) ? "cast" : "not cast"; }
    public static String end(String name) { WhiteVeil.end(player(name)); return "ended"; }

    public static String ready(String name) {
        ServerPlayer p = player(name);
        for (InteractionHand hand : InteractionHand.values()) {
            // Resets the ready time to 0 on each shield held in either hand; other held items are
            // left untouched.
            if (p.getItemInHand(hand).getItem() instanceof VaelrimeShieldItem) VaelrimeShieldItem.setReadyAt(p.getItemInHand(hand), 0L);
        }
        // Clears the scythe's item cooldown for the player even when no scythe is held.
        p.getCooldowns().removeCooldown(ModItems.VAELRIME_SCYTHE.get());
        return "ready";
    }
}
