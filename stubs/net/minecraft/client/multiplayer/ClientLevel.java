// Stand-in for Minecraft's ClientLevel: only the members this mod calls; the entities of the level it extends, the
// copies the server sends, its particles made by the particle engine, its block changes, level events and cracks told
// to the renderer and its sounds played through the sound manager.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(entities());
    }

    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity instanceof AbstractClientPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** Sky brightness: full by day, the night floor by night. */
    public float getSkyDarken(float partialTick) {
        return isDay() ? 1.0F : 0.2F;
    }

    /** An entity the server sent: it takes the place of any with its id, unless Forge's join event is cancelled. */
    public void addEntity(Entity entity) {
        removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false))) return;
        addFreshEntity(entity);
        entity.onAddedToWorld();
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity != null) {
            entity.remove(reason);
            takeOut(entity);
        }
    }

    /** The client plays a sound itself only where its own player makes it; the server sends it the others'. */
    @Override
    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound,
            SoundSource source, float volume, float pitch) {
        if (except == Minecraft.getInstance().player) playLocalSound(x, y, z, sound, source, volume, pitch, false);
    }

    /** Played at once, however far off. */
    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, random,
                x, y, z));
    }

    /** Made by the particle's provider and kept by the particle engine. */
    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }

    /** Shown by the level renderer. */
    @Override
    public void levelEvent(int type, BlockPos pos, int data) {
        Minecraft.getInstance().levelRenderer.levelEvent(type, pos, data);
    }

    /** The crack the renderer draws on the block, until a progress out of 0 to 9 clears it. */
    @Override
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        Minecraft.getInstance().levelRenderer.destroyBlockProgress(breakerId, pos, progress);
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        Minecraft.getInstance().levelRenderer.blockChanged(this, pos, oldState, newState, flags);
    }
}
