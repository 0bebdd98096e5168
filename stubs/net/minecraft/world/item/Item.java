// Stand-in for Minecraft's Item (with Forge's item extension methods): only the members this mod calls.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ToolAction;

/// Implements the mod's accessor mixin as the woven class would: no weaving happens here.
public class Item implements ItemLike, com.quarevik.forge.mixin.ItemRenderPropertiesAccessor {
    private Object renderProperties;

    @Override
    public void bestiary$setRenderProperties(Object properties) {
        this.renderProperties = properties;
    }

    /** Forge's client render properties, as the client extensions registered them. */
    public Object getRenderPropertiesInternal() {
        return renderProperties;
    }

    protected static final ResourceLocation BASE_ATTACK_DAMAGE_ID =
            ResourceLocation.withDefaultNamespace("base_attack_damage");
    protected static final ResourceLocation BASE_ATTACK_SPEED_ID =
            ResourceLocation.withDefaultNamespace("base_attack_speed");

    private final int maxStackSize;
    private final int maxDamage;
    /** The components every new stack of this item starts with. */
    final Map<DataComponentType<?>, Object> components;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.components = Map.copyOf(properties.components);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Vanilla starts eating here when the item has food and the player can eat; this stub
        // always passes.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    /** A right click on a block with this item, once the block passed it on. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int remaining) {
    }

    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remaining) {
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Vanilla returns the food's eating time for food items; always 0 here.
        return 0;
    }

    public UseAnim getUseAnimation(ItemStack stack) {
        // Vanilla gives EAT for food items; this stub always gives NONE.
        return UseAnim.NONE;
    }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    public boolean isValidRepairItem(ItemStack stack, ItemStack material) {
        return false;
    }

    public boolean canPerformAction(ItemStack stack, ToolAction action) {
        return false;
    }

    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return !oldStack.equals(newStack);
    }

    public interface TooltipContext {
    }

    public static class Properties {
        private int maxStackSize = 64;
        private int maxDamage;
        private Rarity rarity = Rarity.COMMON;
        private boolean fireResistant;
        private final Map<DataComponentType<?>, Object> components = new IdentityHashMap<>();

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            // Rarity is stored but never read, unlike vanilla, which sets it as a stack component.
            this.rarity = rarity;
            return this;
        }

        public Properties fireResistant() {
            // Also never read; in vanilla it keeps the item from burning in fire and lava.
            this.fireResistant = true;
            return this;
        }

        public Properties food(FoodProperties food) {
            components.put(DataComponents.FOOD, food);
            return this;
        }

        public Properties attributes(ItemAttributeModifiers attributes) {
            components.put(DataComponents.ATTRIBUTE_MODIFIERS, attributes);
            return this;
        }
    }
}
