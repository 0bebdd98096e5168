/*
 * Renders the pack hunt bow's GeckoLib model posed by how far its holder has drawn it. preRender
 * finds the living entity holding the current stack in a hand view, keeps one motion state per
 * stack and samples it into amount and loaded. renderRecursively then applies that pose before the
 * root bone is drawn, and an extra layer re-renders the model with an emissive texture whose
 * brightness follows amount. A client tick listener tells each state's motion whether its holder
 * still carries that stack, then drops the stale states.
 */
package com.quarevik.client;

import com.quarevik.QuareVik;
import com.quarevik.item.PackHuntBowItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class PackHuntBowRenderer extends GeoItemRenderer<PackHuntBowItem> {
    /**
     * Weak keys let an entry go once its stack is unreferenced, and onClientTick also removes
     * entries whose holder no longer qualifies.
     */
    private final Map<ItemStack, HeldMotion> states = new WeakHashMap<>();
    /**
     * These three fields are written in preRender and read later in the same pass by applyPose and
     * the glow layer, so they only hold for the model last prepared.
     */
    private BakedGeoModel posedModel;
    private double amount;
    private boolean loaded;

    private static final class HeldMotion {
        final WeakReference<LivingEntity> holder;
        final PackHuntBowMotion motion = new PackHuntBowMotion();
        HeldMotion(LivingEntity holder) { this.holder = new WeakReference<>(holder); }
    }

    public PackHuntBowRenderer() {
        super(new HuntWeaponGeoModel<>("pack_hunt_bow"));
        MinecraftForge.EVENT_BUS.addListener(this::onClientTick);
        addRenderLayer(new GeoRenderLayer<>(this) {
            @Override
            public void render(PoseStack pose, PackHuntBowItem animatable, BakedGeoModel bakedModel, RenderType renderType,
                    MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
                // No glow unless an arrow is loaded and amount reaches 0.05.
                if (!loaded || amount < 0.05) return;
                // The brightness runs from 90 up to a cap of 215. For example, amount 0.5 gives 90
                // + 62.5, which truncates to 152, and any amount of 1 or more gives 215.
                int glow = (int) (90.0 + 125.0 * Math.min(1.0, amount));
                // Packs an opaque grey in ARGB, with the same value in the red, green and blue
                // channels.
                int colour = 0xFF000000 | (glow << 16) | (glow << 8) | glow;
                RenderType emissive = RenderType.eyes(QuareVik.id("textures/item/pack_hunt_bow_3d_emissive.png"));
                // 15728880 is the packed full-bright light value, so the emissive pass ignores
                // world lighting.
                getRenderer().reRender(bakedModel, pose, bufferSource, animatable, emissive,
                        bufferSource.getBuffer(emissive), partialTick, 15728880, packedOverlay, colour);
            }
        });
    }

    @Override
    public void preRender(PoseStack poseStack, PackHuntBowItem animatable, BakedGeoModel model,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, int colour) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, colour);
        // Re-renders, such as the glow layer, must keep the pose from the first pass, so state is
        // only recomputed on a fresh render.
        if (isReRender) return;
        posedModel = model;
        // Reset first so views outside the hands, or stacks with no holder, draw the bow at rest
        // with the arrow hidden.
        amount = 0;
        loaded = false;
        LivingEntity holder = findHolder();
        if (holder == null) return;
        double time = holder.level().getGameTime() + (double) partialTick;
        HeldMotion state = states.get(currentItemStack);
        // A new motion starts when there is no state yet or the holder changed, so animation never
        // carries over between entities.
        if (state == null || state.holder.get() != holder) {
            state = new HeldMotion(holder);
            states.put(currentItemStack, state);
        }
        // The identity check makes sure the entity is drawing this exact stack and not another
        // one.
        loaded = holder.isUsingItem() && holder.getUseItem() == currentItemStack;
        double draw = loaded
                ? PackHuntBowPose.progress(holder.getTicksUsingItem() + partialTick,
                        PackHuntBowItem.drawTicks(currentItemStack, holder))
                : 0.0;
        // Because of short-circuiting, the client release flag is only consumed while the bow is
        // not loaded.
        amount = state.motion.sample(time, loaded, draw,
                !loaded && PackHuntBowItem.consumeClientRelease(currentItemStack, holder));
    }

    private void onClientTick(TickEvent.ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        Iterator<Map.Entry<ItemStack, HeldMotion>> iterator = states.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ItemStack, HeldMotion> entry = iterator.next();
            LivingEntity holder = entry.getValue().holder.get();
            boolean current = holder != null && holder.isAlive() && holder.level() == level && holds(holder, entry.getKey());
            // The motion learns whether it is still equipped before a stale entry is removed.
            entry.getValue().motion.equipment(current);
            if (!current) iterator.remove();
        }
    }

    private LivingEntity findHolder() {
        // Only the four hand contexts have a holder, and GUI, ground and other contexts return
        // null.
        if (renderPerspective != ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                && renderPerspective != ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                && renderPerspective != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                && renderPerspective != ItemDisplayContext.THIRD_PERSON_LEFT_HAND) return null;

        Minecraft client = Minecraft.getInstance();
        // The local player is checked first, then the rendered entities are scanned, and the first
        // match wins.
        if (client.player != null && holds(client.player)) return client.player;
        if (client.level == null) return null;

        for (Entity entity : client.level.entitiesForRendering()) {
            if (entity instanceof LivingEntity living && holds(living)) return living;
        }
        return null;
    }

    private boolean holds(LivingEntity entity) { return holds(entity, currentItemStack); }
    private static boolean holds(LivingEntity entity, ItemStack stack) {
        // Reference equality, so a separate stack with equal contents does not count as held.
        return entity.getMainHandItem() == stack || entity.getOffhandItem() == stack;
    }

    @Override
    public void renderRecursively(PoseStack pose, PackHuntBowItem animatable, GeoBone bone, RenderType type,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, int colour) {
        // The pose is set just before the root bone renders, so its child bones draw with the
        // updated transforms.
        if (!isReRender && bone.getParent() == null) applyPose(posedModel);
        super.renderRecursively(pose, animatable, bone, type, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, colour);
    }

    private void applyPose(BakedGeoModel model) {
        PackHuntBowPose pose = PackHuntBowPose.at(amount);
        // The limbs bend by the same angle in opposite directions, and a missing bone throws
        // NoSuchElementException.
        model.getBone("limb_upper").orElseThrow().setRotZ((float) -pose.bend());
        model.getBone("limb_lower").orElseThrow().setRotZ((float) pose.bend());
        string(model, "string_upper", pose.upperString(), pose.nockX());
        string(model, "string_lower", pose.lowerString(), pose.nockX());

        GeoBone arrow = model.getBone("loaded_ricochet_arrow").orElseThrow();
        // The arrow and all its children are shown only while drawing.
        arrow.setHidden(!loaded);
        arrow.setChildrenHidden(!loaded);
        arrow.setRotZ((float) (Math.PI / 2.0));
        arrow.setPosX((float) pose.arrowRootX());
        arrow.setScaleX(2.4F);
        arrow.setScaleY(1.5F);
        arrow.setScaleZ(2.4F);
    }
    private static void string(BakedGeoModel model, String name, PackHuntBowPose.StringPose posePart, double nockX) {
        GeoBone bone = model.getBone(name).orElseThrow();
        // The Y position is reset and the X position moved to the negative nock offset, so each
        // string half pivots from the nock.
        bone.setPosX((float) -nockX);
        bone.setPosY(0.0F);
        bone.setRotZ((float) posePart.angle());
        // The Y scale stretches the string bone to the length the pose computes.
        bone.setScaleY((float) posePart.length());
    }
}
