// Stand-in for Minecraft's HumanoidArmorLayer, with GeckoLib's armour hook: draws the armour a body wears. A GeckoLib
// armour item is drawn by the armour renderer its render provider hands out; the game's own armour art draws nothing.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.HEAD};
    /** Each GeckoLib item's render provider, made once by the item ({@link GeoItem#createGeoRenderer}). */
    private static final Map<Item, GeoRenderProvider> PROVIDERS = new ConcurrentHashMap<>();

    private final A innerModel;
    private final A outerModel;

    public HumanoidArmorLayer(RenderLayerParent<T, M> renderer, A innerModel, A outerModel,
            ModelManager modelManager) {
        super(renderer);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    /**
     * The chest, legs, feet and head pieces worn, each with the slot's model (the inner one for the legs), or with the
     * GeckoLib armour renderer its item's provider gives for it, readied for that piece and drawn.
     */
    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        for (EquipmentSlot slot : SLOTS) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (!(stack.getItem() instanceof ArmorItem) || !(stack.getItem() instanceof GeoItem item)) continue;
            A model = slot == EquipmentSlot.LEGS ? innerModel : outerModel;
            GeoRenderProvider provider = PROVIDERS.computeIfAbsent(stack.getItem(), key -> {
                GeoRenderProvider[] made = {new GeoRenderProvider() {
                }};
                item.createGeoRenderer(each -> made[0] = each);
                return made[0];
            });
            if (provider.getGeoArmorRenderer(entity, stack, slot, model) instanceof GeoArmorRenderer<?> armor) {
                armor.prepForRender(entity, stack, slot, model, buffers, partialTick, limbSwing, limbSwingAmount,
                        netHeadYaw, headPitch);
                armor.renderToBuffer(poseStack, null, packedLight, OverlayTexture.NO_OVERLAY, -1);
            }
        }
    }
}
