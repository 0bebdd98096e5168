/*
 * Runs a server-started halberd dash on the local player. A payload sets a horizontal velocity and
 * a tick count, and the tick handlers then suppress movement input and overwrite horizontal motion
 * each player tick. The dash ends on countdown, wall collision, death, mounting, losing the
 * halberd from the main hand, or a replaced player object. Ending with notify queues the cast id,
 * which the next client tick sends once to the server and then clears.
 */
package com.quarevik.client;

import com.quarevik.forge.network.Packets;
import com.quarevik.item.LithaculeusHalberdItem;
import com.quarevik.network.HalberdDashCompletePayload;
import com.quarevik.network.HalberdDashPayload;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "bestiary_unbound", value = Dist.CLIENT)
public final class HalberdDashClient {
    private static UUID castId;
    private static UUID pendingCompletion;
    private static LocalPlayer caster;
    private static int remaining;
    private static Vec3 velocity = Vec3.ZERO;

    private HalberdDashClient() {
    }

    public static void receive(HalberdDashPayload payload) {
        // A tick count of 0 is a cancel: it stops the dash only if the cast id matches the current
        // one, and it does not notify the server.
        if (payload.ticks() == 0) {
            if (payload.castId().equals(castId)) {
                stop(false);
            }
            return;
        }
        caster = Minecraft.getInstance().player;
        if (caster == null) {
            return;
        }
        castId = payload.castId();
        remaining = payload.ticks();
        // The payload direction is scaled by 1.35, so (1, 0) moves 1.35 blocks per tick, and
        // vertical motion is left to gravity.
        velocity = new Vec3(payload.x(), 0.0, payload.z()).scale(1.35);
    }

    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {
        if (remaining <= 0 || event.getEntity() != caster) {
            return;
        }
        event.getInput().forwardImpulse = 0.0F;
        event.getInput().leftImpulse = 0.0F;
        event.getInput().jumping = false;
        event.getInput().shiftKeyDown = false;
    }

    @SubscribeEvent
    public static void before(TickEvent.PlayerTickEvent.Pre event) {
        if (remaining <= 0 || event.player != caster) {
            return;
        }
        // The identity check catches a player instance replaced since the dash started.
        if (caster != Minecraft.getInstance().player
                || !caster.isAlive()
                || caster.isPassenger()
                || !(caster.getMainHandItem().getItem() instanceof LithaculeusHalberdItem)) {
            stop(true);
            return;
        }
        // Set before the player ticks so this tick's movement uses it, with vertical motion kept.
        caster.setDeltaMovement(velocity.x, caster.getDeltaMovement().y, velocity.z);
    }

    @SubscribeEvent
    public static void after(TickEvent.PlayerTickEvent.Post event) {
        if (remaining <= 0 || event.player != caster) {
            return;
        }
        remaining--;
        // Checked after the tick's movement, so hitting a wall this tick ends the dash early.
        if (remaining == 0 || caster.horizontalCollision) {
            stop(true);
        }
    }

    @SubscribeEvent
    public static void afterClient(TickEvent.ClientTickEvent.Post event) {
        // Drops the dash without notifying when the local player object has changed.
        if (caster != null && caster != Minecraft.getInstance().player) {
            remaining = 0;
            caster = null;
            castId = null;
            pendingCompletion = null;
        }
        if (pendingCompletion != null && Minecraft.getInstance().getConnection() != null) {
            Packets.sendToServer(new HalberdDashCompletePayload(pendingCompletion));
        }
        // Cleared even when no connection exists, so a queued completion is never sent on a later
        // tick.
        pendingCompletion = null;
    }

    private static void stop(boolean notify) {
        // Motion is zeroed and the completion queued only while the caster is still the local
        // player.
        if (caster != null && caster == Minecraft.getInstance().player) {
            caster.setDeltaMovement(0.0, caster.getDeltaMovement().y, 0.0);
            if (notify) {
                pendingCompletion = castId;
            }
        }
        remaining = 0;
        caster = null;
        castId = null;
    }
}
