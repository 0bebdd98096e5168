/*
 * Adds the veil's glowing eye overlay to the player model and feeds eye positions and ghost
 * captures to VeilEyes and VeilGhosts. It first decides whether this draw is in the world by
 * comparing the pose origin with the player's position. It then takes one of two routes. With Epic
 * Fight loaded and the veil active, it captures the posed mesh, draws the eyes on it, and samples
 * eye points from the skin. Otherwise it draws the eye mask on the vanilla head and hat, and
 * derives eye points from the head transform.
 */
package com.quarevik.client.frost;

import com.quarevik.QuareVik;
import com.quarevik.client.WorldRenderSpace;
import com.quarevik.client.combat.ErosionVisuals;
import com.quarevik.client.combat.PosedMeshSnapshot;
import com.quarevik.client.gear.WhiteVeilClient;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Draws the veil's glowing eyes over the player's head and captures veil ghosts while the veil is active. */
public final class VeilBodyLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
	public static final ResourceLocation EYE_MASK = QuareVik.id("textures/entity/vaelrime_player_eyes.png");
	public VeilBodyLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
		super(parent);
	}

	@Override
	public void render(PoseStack poses, MultiBufferSource buffers, int light, AbstractClientPlayer player,
			float limbSwing, float limbAmount, float partial, float age, float headYaw, float headPitch) {
		// Returns early during posed-mesh capture and erosion coating passes, so this layer adds
		// nothing to those draws.
		if (player.isInvisible() || PosedMeshSnapshot.isCapturing()
				|| ErosionVisuals.isCoatingPass()) return;
		var mc = Minecraft.getInstance();
		// The local player's own body is skipped in first person, eyes included.
		if (player == mc.player && mc.options.getCameraType().isFirstPerson()) return;
		Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
		Vector3f origin = WorldRenderSpace.toWorldPosition(
				poses.last().pose().transformPosition(new Vector3f()), cam);
		// A draw counts as in-world only when the pose origin lies within 3 blocks (squared
		// distance 9) of the player's interpolated position. Other draws neither capture ghosts
		// nor report sighted eyes.
		boolean world = player.getPosition(partial).distanceToSqr(origin.x, origin.y, origin.z) < 9.0d;
		FrostVisualObservation.playerLayer(world,
				Math.sqrt(player.getPosition(partial).distanceToSqr(origin.x, origin.y, origin.z)));
		// The pose snapshot is taken only when the draw is in-world, the veil is active and Epic
		// Fight is loaded. A null value selects the vanilla head path below.
		var epicPose = world && WhiteVeilClient.active(player)
				&& ModList.get().isLoaded("epicfight")
				? PosedMeshSnapshot.capture(player, partial, cam, WorldRenderSpace.localView())
				: null;
		if (world && WhiteVeilClient.active(player))
			VeilGhosts.capture(player, getParentModel(), poses, partial, epicPose);
		float level = VeilEyes.level(player);
		// Levels at or below 0.01 draw nothing and report no eye positions.
		if (level <= 0.01f) return;
		ModelPart head = getParentModel().head;
		if (!head.visible) return;
		int c = Math.clamp((int) (255f * Math.min(1f, level)), 0, 255);
		// The level becomes an opaque grey tint. For example, level 0.5 gives c = 127, or
		// 0xff7f7f7f, and levels above 1 are capped at white.
		int colour = 0xff000000 | (c << 16) | (c << 8) | c;
		VertexConsumer eyes = buffers.getBuffer(FrostRenderTypes.eyes(EYE_MASK));
		FrostVisualObservation.buffer(false, eyes);
		if (epicPose != null) {
			FrostVisualObservation.epicEyeMesh();
			// 15728880 is Minecraft's packed full-bright light value, so the eyes ignore world
			// lighting.
			epicPose.emit(eyes, WorldRenderSpace.renderPlacement(new Matrix4f(), cam), colour, 15728880);
			Vector3f[] at = new Vector3f[2], back = new Vector3f[2],
					out = new Vector3f[2];
			for (int k = 0; k < 2; k++) {
				// Sample each eye from its spot on the skin texture's face.
				var eye = epicPose.sampleSkinUv((k == 0 ? 10.5f : 13.5f) / 64f, 0.1953125f);
				// If either eye cannot be sampled, nothing is reported to VeilEyes for this frame.
				if (eye == null) return;
				var p = eye.position(); var n = eye.normal();
				at[k] = new Vector3f((float) p.x, (float) p.y, (float) p.z);
				// For each eye, back lies 0.45 behind the surface along the sampled normal and out
				// lies 0.35 in front of it.
				p = eye.position().subtract(n.scale(0.45)); back[k] = new Vector3f((float) p.x, (float) p.y, (float) p.z);
				p = eye.position().add(n.scale(0.35)); out[k] = new Vector3f((float) p.x, (float) p.y, (float) p.z);
			}
			VeilEyes.seen(player, at, back, out, partial);
			// The Epic Fight route ends here, so the vanilla head, hat and eye points are skipped.
			return;
		}
		// Eye mask over head and hat, drawn at full brightness.
		head.render(poses, eyes, 15728880, OverlayTexture.NO_OVERLAY, colour);
		getParentModel().hat.render(poses, eyes, 15728880, OverlayTexture.NO_OVERLAY, colour);
		// Eye points from the head transform, moved into world space.
		poses.pushPose();
		// Eye points are built in head model space, so they follow head yaw and pitch. The pose is
		// pushed first and popped only after the points are used.
		head.translateAndRotate(poses);
		var m = poses.last().pose();
		Vector3f[] at = new Vector3f[2], back = new Vector3f[2],
				out = new Vector3f[2];
		for (int k = 0; k < 2; k++) {
			// k = 0 is the eye on the negative x side, k = 1 the positive side.
			float side = k == 0 ? -1f : 1f;
			at[k] = m.transformPosition(new Vector3f(side * 2f / 16f, -0.21875f, -0.25625f));
			back[k] = m.transformPosition(new Vector3f(side * 2.8f / 16f, -0.275f, 0.21875f));
			out[k] = m.transformPosition(new Vector3f(side * 2f / 16f, -0.21875f, -0.5625f));
			// Each point is passed through WorldRenderSpace.toWorldPosition with the camera
			// position, the same conversion used for the origin above.
			for (var p : new Vector3f[]{at[k], back[k], out[k]}) WorldRenderSpace.toWorldPosition(p, cam);
		}
		if (world) VeilEyes.seen(player, at, back, out, partial);
		poses.popPose();
	}
}
