package com.quarevik.client;

import com.quarevik.client.frost.DrakeEyes;
import com.quarevik.client.frost.FrostRenderTypes;
import com.quarevik.entity.SnowDrakeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * The drake's glowing eyes.
 *
 * <p>The model is re-rendered at full brightness with the eye glow mask, tinted by the current
 * glow level. While the head bone goes by, the eye positions are also computed in world space and
 * handed to {@link DrakeEyes#seen}.</p>
 */
final class DrakeFrostEyesLayer extends GeoRenderLayer<SnowDrakeEntity> {

	DrakeFrostEyesLayer(final SnowDrakeRenderer renderer) {
		super(renderer);
	}

	/** Re-renders the model with the glow mask, brightness following {@link DrakeEyes#level}. */
	@Override
	public void render(final PoseStack poses, final SnowDrakeEntity drake, final BakedGeoModel model,
	                   final RenderType type, final MultiBufferSource buffers, final VertexConsumer buffer,
	                   final float partial, final int light, final int overlay) {
		// An invisible drake shows no glowing eyes.
		if (drake.isInvisible()) return;
		final float level = DrakeEyes.level(drake, partial);
		if (level <= 0.01f) return;

		// The glow level becomes a grey tint, fully opaque.
		final RenderType eyes = FrostRenderTypes.eyes(DrakeEyes.GLOW_MASK);
		final int c = Math.clamp((int) (255f * Math.min(1f, level)), 0, 255);
		final int colour = 0xFF000000 | (c << 16) | (c << 8) | c;

		getRenderer().reRender(model, poses, buffers, drake, eyes, buffers.getBuffer(eyes),
				partial, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, colour);
	}

	/**
	 * Only the head bone matters here: for each eye it computes a front point, a back point and an
	 * outer point, moves them into world space and hands them to {@link DrakeEyes#seen}.
	 */
	@Override
	public void renderForBone(final PoseStack poses, final SnowDrakeEntity drake, final GeoBone bone,
	                          final RenderType type, final MultiBufferSource buffers, final VertexConsumer main,
	                          final float partial, final int light, final int overlay) {

		if (!bone.getName().equals("head") || bone.isHidden() || drake.isInvisible()) return;

		final Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
		final Vector3f[] at = new Vector3f[2];
		final Vector3f[] back = new Vector3f[2];
		final Vector3f[] out = new Vector3f[2];
		for (int k = 0; k < 2; k++) {
			final int side = k == 0 ? -1 : 1;
			final Matrix4f m = new Matrix4f(poses.last().pose())
					.translate(side * 15f / 16f, 5.875f, -6.8420124f)
					.rotateY((float) Math.toRadians(side * 26));
			at[k] = m.transformPosition(new Vector3f(side * 0.6f / 16f, 1.7f / 16f, -10f / 16f));
			back[k] = m.transformPosition(new Vector3f(side * 0.6f / 16f, 2.6f / 16f, 2f / 16f));
			out[k] = m.transformPosition(new Vector3f(side * 4.6f / 16f, 1.7f / 16f, -10f / 16f));
			for (final Vector3f v : new Vector3f[] {at[k], back[k], out[k]}) WorldRenderSpace.toWorldPosition(v, camera);
		}
		DrakeEyes.seen(drake, at, back, out, partial);
	}
}
