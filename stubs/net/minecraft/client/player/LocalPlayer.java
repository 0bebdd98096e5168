// Stand-in for Minecraft's LocalPlayer: the client's own player, under its connection's profile; it moves itself by
// its input and motion and sends where it went to the server.
package net.minecraft.client.player;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public Input input = new Input();
    /** The shift state last sent to the server. */
    private boolean wasShiftKeyDown;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.connection = connection;
    }

    /** The client moves its own player, and the mount it steers. */
    @Override
    public boolean isControlledByLocalInstance() {
        return true;
    }

    /** The movement keys make the input, which Forge lets mods change, then the player sneaks and moves by it. */
    @Override
    public void aiStep() {
        Options options = Minecraft.getInstance().options;
        input.forwardImpulse = impulse(options.keyUp, options.keyDown);
        input.leftImpulse = impulse(options.keyLeft, options.keyRight);
        input.jumping = options.keyJump.isDown();
        input.shiftKeyDown = options.keyShift.isDown();
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        setShiftKeyDown(input.shiftKeyDown);
        xxa = input.leftImpulse;
        zza = input.forwardImpulse;
        setJumping(input.jumping);
        super.aiStep();
    }

    private static float impulse(KeyMapping positive, KeyMapping negative) {
        return (positive.isDown() ? 1.0F : 0.0F) - (negative.isDown() ? 1.0F : 0.0F);
    }

    /**
     * After the tick, the player-command packet when the shift state changed, then the movement packet: the player's
     * place and turn, or those of the mount it steers.
     */
    @Override
    public void tick() {
        Vec3 from = position();
        super.tick();
        if (isShiftKeyDown() != wasShiftKeyDown) {
            wasShiftKeyDown = isShiftKeyDown();
            connection.send(new PlayerCommand(wasShiftKeyDown));
        }
        Entity vehicle = getRootVehicle();
        if (vehicle == this) {
            connection.send(new Move(getId(), from, position(), getYRot(), getXRot(), onGround()));
        } else if (vehicle.isControlledByLocalInstance()) {
            connection.send(new Move(vehicle.getId(), null, vehicle.position(), vehicle.getYRot(),
                    vehicle.getXRot(), vehicle.onGround()));
        }
    }

    /** The player's swing is sent to the server, whose player swings that arm too. */
    @Override
    public void swing(InteractionHand hand) {
        super.swing(hand);
        connection.send(new Swing(hand));
    }

    /** The client's own player's sounds are played by its client at once. */
    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        level().playLocalSound(getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch, false);
    }

    @Override
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        level().playLocalSound(getX(), getY(), getZ(), sound, source, volume, pitch, false);
    }

    /** The client asks the server to respawn its dead player. */
    public void respawn() {
        connection.send(new PerformRespawn());
    }

    /** The game's client command to respawn: the server's player, when dead, respawns. */
    private record PerformRespawn() implements Packet<ServerGamePacketListenerImpl> {
        @Override
        public void handle(ServerGamePacketListenerImpl listener) {
            ServerPlayer player = listener.player;
            if (player.getHealth() <= 0.0F) player.server.getPlayerList().respawn(player, false);
        }
    }

    private record Swing(InteractionHand hand) implements Packet<ServerGamePacketListenerImpl> {
        @Override
        public void handle(ServerGamePacketListenerImpl listener) {
            listener.player.swing(hand);
        }
    }

    /** The sneak key pressed or released: the server player's shift state follows. */
    private record PlayerCommand(boolean pressShiftKey) implements Packet<ServerGamePacketListenerImpl> {
        @Override
        public void handle(ServerGamePacketListenerImpl listener) {
            listener.player.setShiftKeyDown(pressShiftKey);
        }
    }

    /**
     * The server sets its player (or the mount it steers) where the client went and turned, and carries its player's
     * fall; when the server moved its player meanwhile (where the move started is not where the server has it), the
     * client is sent back there instead.
     */
    private record Move(int id, Vec3 from, Vec3 to, float yRot, float xRot, boolean onGround)
            implements Packet<ServerGamePacketListenerImpl> {
        @Override
        public void handle(ServerGamePacketListenerImpl listener) {
            ServerPlayer player = listener.player;
            Entity moved = id == player.getId() ? player : player.getRootVehicle();
            if (moved.getId() != id) return;
            if (from != null && !from.equals(player.position())) {
                listener.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
                return;
            }
            // The server knows the body's motion from the moves its client reports.
            Vec3 delta = to.subtract(moved.position());
            moved.setDeltaMovement(delta);
            moved.setPos(to);
            moved.setYRot(yRot);
            moved.setXRot(xRot);
            moved.setOnGround(onGround);
            if (moved == player) player.doCheckFallDamage(delta.x, delta.y, delta.z, onGround);
        }
    }
}
