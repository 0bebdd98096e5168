/*
 * Draws the vanilla shield item and, when the shield carries crystal stacks, a translucent faceted
 * shell over it. renderByItem always hands the item to the wrapped vanilla renderer first. For
 * shields it then reads the stack count through ShieldCrystalService and asks
 * ShieldCrystalRendererMath for the visible facets. Each facet is drawn as two triangle fans, one
 * on a front plane and one on a back plane. Static fields record what was last rendered so that
 * debugStatus can report it, and logContextChange emits a trace line only when the context or
 * stack count changes.
 */
package com.quarevik.client.combat;

import com.quarevik.QuareVik;
import com.quarevik.combat.ShieldCrystalService;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@OnlyIn(Dist.CLIENT)
public final class ShieldCrystalRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Clamps the count to 0..5 and raises alpha by 28 per stack, while the RGB part stays fixed.
     * For example, 3 stacks gives alpha 150 (0x96), so the result is 0x969CE8FF; -2 clamps to 0
     * (alpha 66) and 9 clamps to 5 (alpha 206). An alpha of 128 or more makes the packed int
     * negative, which is still a valid ARGB value.
     */
    private static int tintForStacks(final int stacks) {
        final int bounded = Math.max(0, Math.min(stacks, 5));
        final int alpha = 66 + bounded * 28; // 66 base, 94/122/150/178/206 at 1..5.
        return (alpha << 24) | 0x9CE8FF;
    }
    private static final Logger LOGGER = LoggerFactory.getLogger("quarevik/shield_crystal");

    private static final ResourceLocation CRYSTAL_TEXTURE = QuareVik.id("textures/entity/player_crystal_shell.png");
    /**
     * A translucent entity material, so the alpha from tintForStacks blends the shell over the
     * shield.
     */
    private static final RenderType CRYSTAL_RENDER_TYPE = RenderType.entityTranslucent(CRYSTAL_TEXTURE);

    private final BlockEntityWithoutLevelRenderer vanillaRenderer;
    /**
     * These are volatile so that a debugStatus call on another thread sees the most recent values
     * written by renderByItem.
     */
    private static volatile int lastRenderedStacks;
    private static volatile int lastRenderedFacetCount;
    private static volatile String lastRenderedContext = "";

    public ShieldCrystalRenderer(
            final BlockEntityRenderDispatcher dispatcher,
            final EntityModelSet models,
            final BlockEntityWithoutLevelRenderer vanillaRenderer) {
        super(dispatcher, models);
        // Rejecting itself as the delegate prevents renderByItem from calling itself without end.
        if (vanillaRenderer == null || vanillaRenderer == this) {
            throw new IllegalArgumentException("a distinct vanilla shield renderer is required");
        }
        this.vanillaRenderer = vanillaRenderer;
    }

    /**
     * Needs an initialised client, and uses whatever renderer the item renderer exposes at that
     * moment as the vanilla delegate.
     */
    public static ShieldCrystalRenderer createFromMinecraft() {
        final Minecraft minecraft = Minecraft.getInstance();
        return new ShieldCrystalRenderer(
                minecraft.getBlockEntityRenderDispatcher(),
                minecraft.getEntityModels(),
                minecraft.getItemRenderer().getBlockEntityRenderer());
    }

    /**
     * Builds a small JSON object by string concatenation from the last recorded render and the
     * fixed texture and material names.
     */
    public static String debugStatus() {
        return "{\"lastRenderedStacks\":" + lastRenderedStacks
                + ",\"lastRenderedFacetCount\":" + lastRenderedFacetCount
                + ",\"lastRenderedContext\":\"" + lastRenderedContext + "\""
                + ",\"crystalTexture\":\"" + CRYSTAL_TEXTURE + "\""
                + ",\"crystalMaterial\":\"entityTranslucent\"}";
    }

    @Override
    public void renderByItem(
            final ItemStack stack,
            final ItemDisplayContext displayContext,
            final PoseStack poseStack,
            final MultiBufferSource buffer,
            final int packedLight,
            final int packedOverlay) {
        // An empty or null stack draws nothing at all, not even the vanilla shield.
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // Delegating first puts the shell on top of the vanilla model, and lets items other than
        // shields pass through unchanged.
        vanillaRenderer.renderByItem(stack, displayContext, poseStack, buffer, packedLight, packedOverlay);
        if (!stack.is(Items.SHIELD)) {
            return;
        }
        final int stacks = ShieldCrystalService.read(stack).stacks();
        final int facetCount = ShieldCrystalRendererMath.visibleFacetCount(stacks);
        // The debug fields are written before the zero-facet check, so renders without a shell are
        // recorded too.
        lastRenderedStacks = stacks;
        lastRenderedFacetCount = facetCount;
        lastRenderedContext = displayContext == null ? "null" : displayContext.getSerializedName();
        if (facetCount == 0) {
            return;
        }
        logContextChange(displayContext, stacks, facetCount);

        poseStack.pushPose();
        // Facet coordinates are in sixteenths of a block, with Y and Z reversed; for example, x =
        // 16 lands at 1.0.
        poseStack.scale(0.0625F, -0.0625F, -0.0625F);
        final int shellColor = tintForStacks(stacks);
        // The buffer is fetched once and shared by every facet.
        final VertexConsumer consumer = buffer.getBuffer(CRYSTAL_RENDER_TYPE);
        for (final ShieldCrystalRendererMath.ShellFacet facet
                : ShieldCrystalRendererMath.visibleFacets(stacks)) {
            drawFacet(
                    poseStack.last(),
                    consumer,
                    facet,
                    packedLight,
                    packedOverlay,
                    shellColor);
        }
        // Pops the pose pushed above so the caller's stack is left without this scale.
        poseStack.popPose();
    }

    private static void drawFacet(
            final PoseStack.Pose pose,
            final VertexConsumer consumer,
            final ShieldCrystalRendererMath.ShellFacet facet,
            final int packedLight,
            final int packedOverlay,
            final int color) {
        // The outline's bounding box is used only to spread the swatch UVs. With an empty outline
        // the values stay infinite, but the fan loop then runs zero times.
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (final ShieldCrystalRendererMath.Point2 point : facet.outline()) {
            minX = Math.min(minX, point.x());
            minY = Math.min(minY, point.y());
            maxX = Math.max(maxX, point.x());
            maxY = Math.max(maxY, point.y());
        }
        // The rim sits at z = -2.04 (front) and z = -0.96 (back), and each apex is pushed outward
        // by reliefDepth. A depth of 0.5 gives apexes at -2.54 and -0.46.
        final float frontApexZ = -2.04F - facet.reliefDepth();
        final float backApexZ = -0.96F + facet.reliefDepth();
        // Each apex samples the centre of the facet's swatch.
        final float apexU = (facet.swatch().uMin() + facet.swatch().uMax()) * 0.5F;
        final float apexV = (facet.swatch().vMin() + facet.swatch().vMax()) * 0.5F;
        final float centerX = facet.centerX();
        final float centerY = facet.centerY();
        final int outlineSize = facet.outline().size();
        // Every outline edge forms one front and one back triangle with the apex, and the modulo
        // closes the last edge back to point 0. A four-point outline therefore yields eight
        // triangles.
        for (int index = 0; index < outlineSize; index++) {
            final ShieldCrystalRendererMath.Point2 current = facet.outline().get(index);
            final ShieldCrystalRendererMath.Point2 next =
                    facet.outline().get((index + 1) % outlineSize);
            final float currentU = swatchU(facet, current, minX, maxX);
            final float currentV = swatchV(facet, current, minY, maxY);
            final float nextU = swatchU(facet, next, minX, maxX);
            final float nextV = swatchV(facet, next, minY, maxY);
            triangle(consumer, pose,
                    centerX, centerY, frontApexZ, apexU, apexV,
                    current.x(), current.y(), -2.04F, currentU, currentV,
                    next.x(), next.y(), -2.04F, nextU, nextV,
                    color, packedLight, packedOverlay);
            // Swapping next and current reverses the winding, so the back fan faces the opposite
            // way from the front fan.
            triangle(consumer, pose,
                    centerX, centerY, backApexZ, apexU, apexV,
                    next.x(), next.y(), -0.96F, nextU, nextV,
                    current.x(), current.y(), -0.96F, currentU, currentV,
                    color, packedLight, packedOverlay);
        }
    }

    private static float swatchU(
            final ShieldCrystalRendererMath.ShellFacet facet,
            final ShieldCrystalRendererMath.Point2 point,
            final float minX,
            final float maxX) {
        // Maps x into 0..1 across the bounding box, and uses 0.5 when the box has no width. For
        // example, with minX 2 and maxX 6, x = 5 gives 0.75.
        final float normalized = maxX - minX <= 0.000001F
                ? 0.5F
                : (point.x() - minX) / (maxX - minX);
        return lerp(facet.swatch().uMin(), facet.swatch().uMax(), normalized);
    }

    private static float swatchV(
            final ShieldCrystalRendererMath.ShellFacet facet,
            final ShieldCrystalRendererMath.Point2 point,
            final float minY,
            final float maxY) {
        final float normalized = maxY - minY <= 0.000001F
                ? 0.5F
                : (point.y() - minY) / (maxY - minY);
        return lerp(facet.swatch().vMin(), facet.swatch().vMax(), normalized);
    }

    private static float lerp(final float start, final float end, final float amount) {
        // The amount is clamped to 0..1, so the result always stays between start and end.
        return start + (end - start) * Math.max(0.0F, Math.min(1.0F, amount));
    }

    private static void triangle(
            final VertexConsumer consumer,
            final PoseStack.Pose pose,
            final float ax,
            final float ay,
            final float az,
            final float au,
            final float av,
            final float bx,
            final float by,
            final float bz,
            final float bu,
            final float bv,
            final float cx,
            final float cy,
            final float cz,
            final float cu,
            final float cv,
            final int color,
            final int packedLight,
            final int packedOverlay) {
        // One normal shared by all emitted vertices, taken from the three corners in their given
        // order, so the winding chosen in drawFacet decides its direction.
        final ShieldCrystalRendererMath.Point normal =
                ShieldCrystalRendererMath.outwardFaceNormal(
                        ax, ay, az, bx, by, bz, cx, cy, cz);
        // The last vertex is emitted twice so the triangle fills a quad.
        vertex(consumer, pose, ax, ay, az, au, av, color, packedLight,
                packedOverlay, normal.x(), normal.y(), normal.z());
        vertex(consumer, pose, bx, by, bz, bu, bv, color, packedLight,
                packedOverlay, normal.x(), normal.y(), normal.z());
        vertex(consumer, pose, cx, cy, cz, cu, cv, color, packedLight,
                packedOverlay, normal.x(), normal.y(), normal.z());
        vertex(consumer, pose, cx, cy, cz, cu, cv, color, packedLight,
                packedOverlay, normal.x(), normal.y(), normal.z());
    }

    private static void vertex(
            final VertexConsumer consumer,
            final PoseStack.Pose pose,
            final float x,
            final float y,
            final float z,
            final float u,
            final float v,
            final int color,
            final int packedLight,
            final int packedOverlay,
            final float normalX,
            final float normalY,
            final float normalZ) {
        // Both the position and the normal are passed the pose, so the current scale and flip
        // apply to them.
        consumer.addVertex(pose, x, y, z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(packedOverlay)
                .setLight(packedLight)
                .setNormal(pose, normalX, normalY, normalZ);
    }
    /**
     * Holds the last context-and-stack key. It is only read and written inside logContextChange.
     */
    private static String lastTrace = "";

    private static void logContextChange(final ItemDisplayContext context, final int stacks, final int facetCount) {
        final String next = (context == null ? "null" : context.getSerializedName()) + ":" + stacks;
        // The key leaves out the facet count, so a repeat of the same context and stack count is
        // skipped.
        if (next.equals(lastTrace)) return;
        lastTrace = next;
        // Trace only when enabled by the system property.
        if (Boolean.getBoolean("bestiary_unbound.clientCombatTrace")) {
            // The system property is read anew on every call that passes the check above, so
            // tracing can be turned on at runtime.
            LOGGER.info("shield_crystal context={} stacks={} facets={}", context, stacks, facetCount);
        }
    }
}
