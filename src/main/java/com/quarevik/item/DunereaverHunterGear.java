/*
 * Declares the Dunereaver crafting parts, the hunter armour material and the four hunter armour
 * pieces through deferred registers in the `bestiary_unbound` namespace. `register` attaches the
 * registers and a creative-tab listener to an event bus, and `isFullSet` checks whether an entity
 * wears every hunter piece. The static fields are initialised at class load, and the suppliers
 * passed to the registers run when the registries fire, so `get()` on any holder is only
 * meaningful after that.
 */
package com.quarevik.item;

import com.quarevik.forge.registry.DeferredHolder;
import com.quarevik.forge.registry.DeferredItem;
import com.quarevik.forge.registry.DeferredRegister;
import com.quarevik.registry.ModCreativeTabs;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;

/** Dunereaver crafting parts and the hunter armour set. */
public final class DunereaverHunterGear {
    /**
     * Both registers create nothing until `register` attaches them to a bus.
     */
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("bestiary_unbound");
    private static final DeferredRegister<ArmorMaterial> MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "bestiary_unbound");

    public static final DeferredItem<Item> HIDE = part("dunereaver_hide", Rarity.COMMON);
    public static final DeferredItem<Item> SPINE = part("dunereaver_spine", Rarity.COMMON);
    public static final DeferredItem<Item> ALPHA_FANG = part("dunereaver_alpha_fang", Rarity.UNCOMMON);
    public static final DeferredItem<Item> ALPHA_CORE = part("dunereaver_alpha_core", Rarity.UNCOMMON);

    /**
     * Defence values are helmet 2, chestplate 6, leggings 5, boots 2 and body 5, with
     * enchantability 14 and zero toughness and knockback resistance. The repair ingredient is a
     * supplier, so `HIDE.get()` runs only when repair is checked, after registration.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> HUNTER_MATERIAL =
            MATERIALS.register("dunereaver_hunter", () -> new ArmorMaterial(
                    Map.of(ArmorItem.Type.HELMET, 2, ArmorItem.Type.CHESTPLATE, 6, ArmorItem.Type.LEGGINGS, 5,
                            ArmorItem.Type.BOOTS, 2, ArmorItem.Type.BODY, 5),
                    14, SoundEvents.ARMOR_EQUIP_LEATHER, () -> Ingredient.of(HIDE.get()),
                    List.of(new ArmorMaterial.Layer(
                            ResourceLocation.fromNamespaceAndPath("bestiary_unbound", "dunereaver_hunter"))),
                    0.0F, 0.0F));

    public static final DeferredItem<ArmorItem> HUNTER_HOOD = armor("dunereaver_hunter_hood", ArmorItem.Type.HELMET);
    public static final DeferredItem<ArmorItem> HUNTER_CHESTPLATE = armor("dunereaver_hunter_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<ArmorItem> HUNTER_LEGGINGS = armor("dunereaver_hunter_leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<ArmorItem> HUNTER_BOOTS = armor("dunereaver_hunter_boots", ArmorItem.Type.BOOTS);

    /**
     * Attaches the material register, then the item register, to the bus and subscribes the
     * creative-tab hook. Items using the material need `MATERIALS` registered as well.
     */
    public static void register(IEventBus bus) {
        MATERIALS.register(bus);
        ITEMS.register(bus);
        bus.addListener(DunereaverHunterGear::creativeTab);
    }

    /**
     * Checks the item type only, slot by slot; a missing or different item in any of the four
     * slots returns false. The body slot is not checked.
     */
    public static boolean isFullSet(LivingEntity living) {
        return living.getItemBySlot(EquipmentSlot.HEAD).is(HUNTER_HOOD.get())
                && living.getItemBySlot(EquipmentSlot.CHEST).is(HUNTER_CHESTPLATE.get())
                && living.getItemBySlot(EquipmentSlot.LEGS).is(HUNTER_LEGGINGS.get())
                && living.getItemBySlot(EquipmentSlot.FEET).is(HUNTER_BOOTS.get());
    }

    private static DeferredItem<Item> part(String id, Rarity rarity) {
        return ITEMS.register(id, () -> new Item(new Item.Properties().rarity(rarity)));
    }

    private static DeferredItem<ArmorItem> armor(String id, ArmorItem.Type type) {
        // Durability uses the vanilla per-type base times 22, so boots get 13 × 22 = 286. The
        // anonymous subclass replaces the tooltip with one translated line and does not call
        // super.
        return ITEMS.register(id, () -> new DunereaverHunterArmorItem(HUNTER_MATERIAL, type,
                new Item.Properties().durability(type.getDurability(22)).rarity(Rarity.UNCOMMON)) {
            @Override
            public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                    TooltipFlag flag) {
                tooltip.add(Component.translatable("item.bestiary_unbound.dunereaver_hunter_armor.desc"));
            }
        });
    }

    /**
     * The mod's own tab lists all eight items. The vanilla ingredients tab lists only the parts,
     * and the combat tab lists only the armour.
     */
    private static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        boolean own = event.getTabKey().equals(ModCreativeTabs.BESTIARY_UNBOUND.getKey());
        if (own || event.getTabKey().equals(CreativeModeTabs.INGREDIENTS)) {
            event.accept(HIDE.get());
            event.accept(SPINE.get());
            event.accept(ALPHA_FANG.get());
            event.accept(ALPHA_CORE.get());
        }
        if (own || event.getTabKey().equals(CreativeModeTabs.COMBAT)) {
            event.accept(HUNTER_HOOD.get());
            event.accept(HUNTER_CHESTPLATE.get());
            event.accept(HUNTER_LEGGINGS.get());
            event.accept(HUNTER_BOOTS.get());
        }
    }

    private DunereaverHunterGear() {
    }
}
