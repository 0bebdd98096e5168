// Stand-in for Minecraft's ServerPlayer: only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.level.gameevent.GameEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, BlockPos.ZERO, 0.0F, gameProfile);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public boolean isChangingDimension() {
        return false;
    }

    /**
     * The fall of a move its client reported: {@code dy} down while airborne adds up, and landing ends it; and its
     * steps, as the player's own move makes them: each block walked on the ground, unless it sneaks.
     */
    public void doCheckFallDamage(double dx, double dy, double dz, boolean onGround) {
        checkFallDamage(dy, onGround, getBlockStateOn(), getOnPos());
        float walked = moveDist;
        if (onGround && !isPassenger() && (int) (moveDist += (float) Math.sqrt(dx * dx + dz * dz)) > (int) walked
                && !isSteppingCarefully()) gameEvent(GameEvent.STEP);
    }

    /** The player's own client is told of its death, as the game's combat-kill packet does. */
    @Override
    public void die(DamageSource source) {
        boolean alive = !dead;
        super.die(source);
        if (alive && dead && connection != null) {
            connection.send(new PlayerCombatKill(getId(),
                    Component.translatable("death.attack." + source.type().msgId())));
        }
    }

    /** A sound for this player alone: sent to its own client, which plays it where the player is. */
    @Override
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (connection != null) connection.send(new NotifySound(sound, source, getX(), getY(), getZ(), volume, pitch));
    }

    /** The player's own client is told each effect it gains, changes and loses. */
    @Override
    protected void onEffectAdded(MobEffectInstance effect, @Nullable Entity source) {
        super.onEffectAdded(effect, source);
        if (connection != null) connection.send(new UpdateMobEffect(getId(), new MobEffectInstance(effect)));
    }

    @Override
    protected void onEffectUpdated(MobEffectInstance effect, boolean forced, @Nullable Entity source) {
        super.onEffectUpdated(effect, forced, source);
        if (connection != null) connection.send(new UpdateMobEffect(getId(), new MobEffectInstance(effect)));
    }

    @Override
    protected void onEffectRemoved(MobEffectInstance effect) {
        super.onEffectRemoved(effect);
        if (connection != null) connection.send(new RemoveMobEffect(getId(), effect.getEffect()));
    }

    /** The player's own client is told each cooldown that starts and ends, as the game's server cooldowns do. */
    @Override
    protected ItemCooldowns createItemCooldowns() {
        return new ItemCooldowns() {
            @Override
            protected void onCooldownStarted(Item item, int ticks) {
                if (connection != null) connection.send(new Cooldown(item, ticks));
            }

            @Override
            protected void onCooldownEnded(Item item) {
                if (connection != null) connection.send(new Cooldown(item, 0));
            }
        };
    }

    /** A player whose client joined is moved by that client's movement packets; without a client, here. */
    @Override
    public boolean isControlledByLocalInstance() {
        ClientPacketListener client = Minecraft.getInstance().getConnection();
        return client == null || connection == null || client.getConnection() != connection.getConnection();
    }

    /// The client's living entity of that id, in its level.
    @Nullable
    private static LivingEntity clientEntity(int id) {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.getEntity(id) instanceof LivingEntity living ? living : null;
    }

    /// The game's mob-effect packet: the client's entity holds the effect as the server has it.
    private record UpdateMobEffect(int id, MobEffectInstance effect) implements Packet<ClientGamePacketListener> {
        @Override
        public void handle(ClientGamePacketListener listener) {
            LivingEntity entity = clientEntity(id);
            if (entity != null) entity.forceAddEffect(new MobEffectInstance(effect), null);
        }
    }

    /// The game's remove-mob-effect packet.
    private record RemoveMobEffect(int id, Holder<MobEffect> effect) implements Packet<ClientGamePacketListener> {
        @Override
        public void handle(ClientGamePacketListener listener) {
            LivingEntity entity = clientEntity(id);
            if (entity != null) entity.removeEffect(effect);
        }
    }

    /// The game's combat-kill packet: the client whose own player died shows the death screen.
    private record PlayerCombatKill(int id, Component message) implements Packet<ClientGamePacketListener> {
        @Override
        public void handle(ClientGamePacketListener listener) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player != null && minecraft.player.getId() == id) {
                minecraft.setScreen(new DeathScreen(message, false));
            }
        }
    }

    /// The game's sound packet, sent to the one player: its client's level plays the sound there.
    private record NotifySound(SoundEvent sound, SoundSource source, double x, double y, double z, float volume,
            float pitch) implements Packet<ClientGamePacketListener> {
        @Override
        public void handle(ClientGamePacketListener listener) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) level.playLocalSound(x, y, z, sound, source, volume, pitch, false);
        }
    }

    /// The game's cooldown packet: the client's player starts the item's cooldown, or ends it at no ticks.
    private record Cooldown(Item item, int ticks) implements Packet<ClientGamePacketListener> {
        @Override
        public void handle(ClientGamePacketListener listener) {
            Player player = Minecraft.getInstance().player;
            if (player == null) return;
            if (ticks > 0) {
                player.getCooldowns().addCooldown(item, ticks);
            } else {
                player.getCooldowns().removeCooldown(item);
            }
        }
    }
}
