// Stand-in for Minecraft's TextureSheetParticle: only the members this mod calls; quads are handed to the consumer.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class TextureSheetParticle extends Particle {
    protected TextureAtlasSprite sprite;
    protected float quadSize = 0.1F;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    public float getQuadSize(float partialTicks) {
        return quadSize;
    }

    protected void pickSprite(SpriteSet sprites) {
        sprite = sprites.get(random);
    }

    public void setSpriteFromAge(SpriteSet sprites) {
        if (!removed) {
            sprite = sprites.get(age, lifetime);
        }
    }

    protected float getU0() {
        // A missing sprite gives the whole texture's 0 to 1 range here; Minecraft's
        // TextureSheetParticle reads its sprite with no null check.
        return sprite == null ? 0.0F : sprite.getU0();
    }

    protected float getU1() {
        return sprite == null ? 1.0F : sprite.getU1();
    }

    protected float getV0() {
        return sprite == null ? 0.0F : sprite.getV0();
    }

    protected float getV1() {
        return sprite == null ? 1.0F : sprite.getV1();
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
        Vec3 eye = camera.getPosition();
        float px = (float) (xo + (x - xo) * partialTicks - eye.x);
        float py = (float) (yo + (y - yo) * partialTicks - eye.y);
        float pz = (float) (zo + (z - zo) * partialTicks - eye.z);
        Quaternionf facing = new Quaternionf(camera.rotation());
        if (roll != 0.0F) {
            facing.rotateZ(oRoll + (roll - oRoll) * partialTicks);
        }
        renderRotatedQuad(buffer, facing, px, py, pz, partialTicks);
    }

    protected void renderRotatedQuad(VertexConsumer buffer, Quaternionf facing, float x, float y, float z,
            float partialTicks) {
        float size = getQuadSize(partialTicks);
        int light = getLightColor(partialTicks);
        corner(buffer, facing, x, y, z, 1.0F, -1.0F, size, getU1(), getV1(), light);
        corner(buffer, facing, x, y, z, 1.0F, 1.0F, size, getU1(), getV0(), light);
        corner(buffer, facing, x, y, z, -1.0F, 1.0F, size, getU0(), getV0(), light);
        corner(buffer, facing, x, y, z, -1.0F, -1.0F, size, getU0(), getV1(), light);
    }

    private void corner(VertexConsumer buffer, Quaternionf facing, float x, float y, float z, float cx, float cy,
            float size, float u, float v, int light) {
        Vector3f at = new Vector3f(cx, cy, 0.0F).rotate(facing).mul(size).add(x, y, z);
        buffer.addVertex(at.x(), at.y(), at.z()).setUv(u, v).setColor(rCol, gCol, bCol, alpha).setLight(light);
    }
}
