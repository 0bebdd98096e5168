/*
 * Re-publishes Forge's single tick events, which carry a phase field, as separate Pre and Post
 * event classes on the Forge event bus. NativeBridge is registered automatically for the
 * bestiary_unbound mod and handles each Forge tick event by posting a new Pre object when the
 * phase is START, otherwise a Post object. Listeners subscribe to a nested type to get one phase,
 * or to its parent class to get both. Player and level events pass on the same player or level
 * object from the Forge event.
 */
package com.quarevik.legacy.event;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class TickEvent {
    private TickEvent() {
    }

    public static class ClientTickEvent extends Event {
        public static final class Pre extends ClientTickEvent {
        }

        public static final class Post extends ClientTickEvent {
        }
    }

    public static class ServerTickEvent extends Event {
        /**
         * Looks the server up at the moment of the call rather than storing it when the event is
         * posted, so the event object holds no server reference.
         */
        public MinecraftServer getServer() {
            return ServerLifecycleHooks.getCurrentServer();
        }

        public static final class Pre extends ServerTickEvent {
        }

        public static final class Post extends ServerTickEvent {
        }
    }

    public static class PlayerTickEvent extends Event {
        public final Player player;

        /**
         * The private constructor lets only the nested Pre and Post classes create instances, so
         * every posted PlayerTickEvent is one of the two phases.
         */
        private PlayerTickEvent(Player player) {
            this.player = player;
        }

        public static final class Pre extends PlayerTickEvent {
            public Pre(Player player) {
                super(player);
            }
        }

        public static final class Post extends PlayerTickEvent {
            public Post(Player player) {
                super(player);
            }
        }
    }

    public static class LevelTickEvent extends Event {
        public final Level level;

        /**
         * The private constructor limits instances to the nested Pre and Post classes, in the same
         * way as PlayerTickEvent.
         */
        private LevelTickEvent(Level level) {
            this.level = level;
        }

        public static final class Pre extends LevelTickEvent {
            public Pre(Level level) {
                super(level);
            }
        }

        public static final class Post extends LevelTickEvent {
            public Post(Level level) {
                super(level);
            }
        }
    }

    @Mod.EventBusSubscriber(modid = "bestiary_unbound")
    public static final class NativeBridge {
        @SubscribeEvent
        public static void client(net.minecraftforge.event.TickEvent.ClientTickEvent e) {
            // Any phase other than START becomes Post, so each Forge tick yields exactly one new
            // event.
            MinecraftForge.EVENT_BUS.post(e.phase == net.minecraftforge.event.TickEvent.Phase.START ? new ClientTickEvent.Pre() : new ClientTickEvent.Post());
        }

        @SubscribeEvent
        public static void server(net.minecraftforge.event.TickEvent.ServerTickEvent e) {
            MinecraftForge.EVENT_BUS.post(e.phase == net.minecraftforge.event.TickEvent.Phase.START ? new ServerTickEvent.Pre() : new ServerTickEvent.Post());
        }

        @SubscribeEvent
        public static void player(net.minecraftforge.event.TickEvent.PlayerTickEvent e) {
            // Passes the Forge event's player object itself into the new event.
            MinecraftForge.EVENT_BUS.post(e.phase == net.minecraftforge.event.TickEvent.Phase.START ? new PlayerTickEvent.Pre(e.player) : new PlayerTickEvent.Post(e.player));
        }

        @SubscribeEvent
        public static void level(net.minecraftforge.event.TickEvent.LevelTickEvent e) {
            MinecraftForge.EVENT_BUS.post(e.phase == net.minecraftforge.event.TickEvent.Phase.START ? new LevelTickEvent.Pre(e.level) : new LevelTickEvent.Post(e.level));
        }
    }
}
