/*
 * Receives reveal payloads from the server and answers whether an entity is revealed and in what
 * color. Payload handling runs on the main thread. It first binds the shared cache to the current
 * level, then stores each id with its color and a common expiry. A client tick rebinds the cache
 * and prunes expired entries every tick.
 */
package com.quarevik.client;

import com.quarevik.forge.network.PayloadContext;
import com.quarevik.network.ResonanceRevealPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side record of entities the server has revealed, with their colors and expiry. */
@Mod.EventBusSubscriber(modid = "bestiary_unbound", value = Dist.CLIENT)
public final class ResonanceRevealClient {
    /**
     * This is the single cache shared by the payload handler, the queries and the tick.
     */
    private static final ResonanceRevealCache REVEALED = new ResonanceRevealCache();

    private ResonanceRevealClient() {}

    public static void handle(ResonanceRevealPayload payload, PayloadContext context) {
        context.enqueueWork(() -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) return;
            // Ticking first clears entries from a previous level and binds the cache to this one,
            // so belongsTo passes for the ids stored below.
            REVEALED.tick(level, level.getGameTime());
            // Example: at game time 1000, a payload of 40 ticks stays revealed through tick 1039.
            long until = level.getGameTime() + payload.ticks();
            // Each id is paired with the color at the same index, and a later payload for the same
            // id replaces its color and expiry.
            for (int i = 0; i < payload.entityIds().length; i++) {
                REVEALED.remember(payload.entityIds()[i], payload.colors()[i], until);
            }
        });
    }

    public static boolean revealed(Entity entity) {
        ClientLevel level = Minecraft.getInstance().level;
        // An entity from another level, or a cache still bound to an older level, never counts as
        // revealed.
        if (level == null || entity.level() != level || !REVEALED.belongsTo(level)) return false;
        // Dead entities are dropped at once instead of waiting for expiry.
        if (!entity.isAlive()) {
            REVEALED.forget(entity.getId());
            return false;
        }
        return REVEALED.color(entity.getId()) != null;
    }

    public static int color(Entity entity) {
        // White (0xFFFFFF) is returned whenever no reveal applies.
        if (!REVEALED.belongsTo(entity.level())) return 0xFFFFFF;
        Integer color = REVEALED.color(entity.getId());
        return color == null ? 0xFFFFFF : color;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level, the cache binds to null and clears, so leaving a world drops every
        // reveal.
        REVEALED.tick(level, level == null ? 0L : level.getGameTime());
    }

    public static void clear() {
        REVEALED.clear();
    }
}
