// Stand-in for Minecraft's CommandSourceStack: only the members this mod calls; keeps what it is sent.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final List<Sent> sent = new ArrayList<>();

    public CommandSourceStack(ServerLevel level, Vec3 position, int permissionLevel) {
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // Only records the message and ignores broadcastToAdmins; Minecraft sends it to the
        // source's output and, when asked, tells operators too.
        sent.add(new Sent(message.get(), false));
    }

    public void sendFailure(Component message) {
        sent.add(new Sent(message, true));
    }

    /** Every message this source was sent, in order. */
    public List<Sent> sent() {
        return sent;
    }

    public record Sent(Component message, boolean failure) {
    }
}
