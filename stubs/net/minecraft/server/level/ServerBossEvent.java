// Stand-in for Minecraft's ServerBossEvent: a boss bar with the set of players who see it; while visible, their
// clients hold a copy of it, kept up to date.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.BossEvent;

/**
 * Only progress and name changes are pushed here; Minecraft's ServerBossEvent also overrides
 * setColor and setOverlay to send style updates, but this stub overrides neither, so those changes
 * are not pushed to players already seeing the bar.
 */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player) && visible) player.connection.send(new Update(this, true));
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player) && visible) player.connection.send(new Update(this, false));
    }

    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableSet(players);
    }

    public void setVisible(boolean visible) {
        if (this.visible == visible) return;
        this.visible = visible;
        players.forEach(player -> player.connection.send(new Update(this, visible)));
    }

    @Override
    public void setProgress(float progress) {
        if (progress == getProgress()) return;
        super.setProgress(progress);
        if (visible) players.forEach(player -> player.connection.send(new Update(this, true)));
    }

    @Override
    public void setName(Component name) {
        // Minecraft skips an unchanged name and sends nothing, while this stub resends the bar on
        // every call.
        super.setName(name);
        if (visible) players.forEach(player -> player.connection.send(new Update(this, true)));
    }

    /** The game's boss event packet: the client's boss overlay gets the bar (or its new state), or loses it. */
    private record Update(UUID id, Component name, float progress, BossBarColor color, BossBarOverlay overlay,
            boolean shown) implements Packet<ClientGamePacketListener> {
        Update(BossEvent event, boolean shown) {
            this(event.getId(), event.getName(), event.getProgress(), event.getColor(), event.getOverlay(), shown);
        }

        @Override
        public void handle(ClientGamePacketListener listener) {
            var events = Minecraft.getInstance().gui.getBossOverlay().events;
            if (!shown) {
                events.remove(id);
            } else if (events.containsKey(id)) {
                events.get(id).setProgress(progress);
                events.get(id).setName(name);
            } else {
                events.put(id, new LerpingBossEvent(id, name, progress, color, overlay));
            }
        }
    }
}
