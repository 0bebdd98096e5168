// Stand-in for Forge's TickEvent with the 1.21-style Pre/Post sub-events this mod listens to.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

public abstract class TickEvent extends Event {
    public abstract static class ServerTickEvent extends TickEvent {
        private final MinecraftServer server;

        private ServerTickEvent(MinecraftServer server) {
            this.server = server;
        }

        public MinecraftServer getServer() {
            return server;
        }

        public static final class Post extends ServerTickEvent {
            public Post(MinecraftServer server) {
                super(server);
            }
        }
    }

    public abstract static class ClientTickEvent extends TickEvent {
        public static final class Pre extends ClientTickEvent {
        }

        public static final class Post extends ClientTickEvent {
        }
    }

    public abstract static class PlayerTickEvent extends TickEvent {
        public final Player player;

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

    public abstract static class LevelTickEvent extends TickEvent {
        public final Level level;

        private LevelTickEvent(Level level) {
            this.level = level;
        }

        public static final class Post extends LevelTickEvent {
            public Post(Level level) {
                super(level);
            }
        }
    }
}
