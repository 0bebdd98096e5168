// Stand-in for Minecraft's ParticleEngine: only the members this mod calls; the providers registered by type make the
// particles added to the client's level, and the pieces of broken blocks; it ticks them and draws them into the
// recording buffers.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final Map<ParticleRenderType, RenderType> renderTypes = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** The provider is made once, with the sprite set of the type (one whole-texture sprite here). */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        TextureAtlasSprite sprite = new TextureAtlasSprite(ResourceLocation.withDefaultNamespace("particle"));
        providers.put(type, registration.create(new SpriteSet() {
            @Override
            public TextureAtlasSprite get(int age, int lifetime) {
                return sprite;
            }

            @Override
            public TextureAtlasSprite get(RandomSource random) {
                return sprite;
            }
        }));
    }

    /** Made by the type's provider in the client's level, and kept; none without a provider. */
    @Nullable
    @SuppressWarnings("unchecked")
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd,
            double zd) {
        var provider = (ParticleProvider<ParticleOptions>) providers.get(options.getType());
        Particle particle = provider == null || Minecraft.getInstance().level == null ? null
                : provider.createParticle(options, Minecraft.getInstance().level, x, y, z, xd, yd, zd);
        if (particle != null) particles.add(particle);
        return particle;
    }

    /**
     * A broken block's pieces: a particle of the block at each point of a 4 x 4 x 4 grid over it, each flying out
     * from the block's middle, at up to 0.15 of a block a tick.
     */
    public void destroy(BlockPos pos, BlockState state) {
        ClientLevel level = Minecraft.getInstance().level;
        if (state.isAir() || level == null) return;
        for (int i = 0; i < 64; i++) {
            double dx = (i % 4 + 0.5) / 4.0;
            double dy = (i / 4 % 4 + 0.5) / 4.0;
            double dz = (i / 16 + 0.5) / 4.0;
            particles.add(new TerrainParticle(level, pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz,
                    (dx - 0.5) * 0.4, (dy - 0.5) * 0.4, (dz - 0.5) * 0.4, state, pos));
        }
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) particle.tick();
        particles.removeIf(particle -> !particle.isAlive());
    }

    /** Each particle draws its quads into the buffer of its render type. */
    public void render(LightTexture lightTexture, Camera camera, float partialTick) {
        var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        for (Particle particle : particles) {
            RenderType type = renderTypes.computeIfAbsent(particle.getRenderType(), sheet -> RenderType.create(
                    "particle_" + sheet, DefaultVertexFormat.PARTICLE, VertexFormat.Mode.QUADS, 1536, false, false,
                    RenderType.CompositeState.builder().createCompositeState(false)));
            particle.render(buffers.getBuffer(type), camera, partialTick);
        }
    }
}
