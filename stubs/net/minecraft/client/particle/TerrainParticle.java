// Stand-in for Minecraft's TerrainParticle: a piece of a broken block that falls, greyed, for 4 to 40 ticks.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TerrainParticle extends TextureSheetParticle {
    public TerrainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
            BlockState state, BlockPos pos) {
        super(level, x, y, z);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        gravity = 1.0F;
        friction = 0.98F;
        rCol = gCol = bCol = 0.6F;
        // No sprite is set here; Minecraft's TerrainParticle takes the block's particle texture.
        quadSize /= 2.0F;
        lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.TERRAIN_SHEET;
    }
}
