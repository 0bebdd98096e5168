/*
 * Registers the mod's items and sorts them into vanilla creative tabs. Items are built from
 * suppliers in one deferred register. Block items and spawn eggs reach ModBlocks and ModEntities
 * holders inside those suppliers, so those registers must also be attached. register attaches the
 * item register, schedules dispenser behaviour for two items during common setup, and hooks the
 * tab listener, which places each of the 24 items into exactly one tab.
 */
package com.quarevik.registry;

import com.quarevik.forge.registry.DeferredItem;
import com.quarevik.forge.registry.DeferredRegister;
import com.quarevik.item.CrystalMineMapItem;
import com.quarevik.item.DrakeNestMapItem;
import com.quarevik.item.LithaculeusHalberdItem;
import com.quarevik.item.NetheriteTridentItem;
import com.quarevik.item.PackHuntBowItem;
import com.quarevik.item.ResonanceArrowItem;
import com.quarevik.item.ResonanceEggItem;
import com.quarevik.item.ResonanceWhistleItem;
import com.quarevik.item.VaelrimeScytheItem;
import com.quarevik.item.VaelrimeShieldItem;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

public final class ModItems {
    /**
     * Uses the same namespace as the entity and particle registers, so every id here shares their
     * prefix.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("bestiary_unbound");

    /**
     * ModBlocks.RESONANCE_NEST.get() runs only when this supplier is invoked, which relies on the
     * block already being registered by then. Stacks are capped at 16.
     */
    public static final DeferredItem<BlockItem> RESONANCE_NEST =
            ITEMS.register("resonance_nest", () -> new BlockItem(ModBlocks.RESONANCE_NEST.get(), new Item.Properties().stacksTo(16)));

    public static final DeferredItem<ResonanceEggItem> RESONANCE_EGG =
            ITEMS.register("resonance_egg", ResonanceEggItem::new);

    public static final DeferredItem<Item> DECOY_EGG =
            ITEMS.register("decoy_egg", () -> new Item(new Item.Properties()));

    /**
     * Like the nest item, this resolves its block lazily inside the supplier and stacks to 16.
     */
    public static final DeferredItem<BlockItem> STRAW_FEEDING_PLATTER =
            ITEMS.register("straw_feeding_platter", () -> new BlockItem(ModBlocks.STRAW_FEEDING_PLATTER.get(), new Item.Properties().stacksTo(16)));

    public static final DeferredItem<PackHuntBowItem> PACK_HUNT_BOW =
            ITEMS.register("pack_hunt_bow", PackHuntBowItem::new);

    public static final DeferredItem<ResonanceArrowItem> RESONANCE_ARROW =
            ITEMS.register("resonance_arrow", ResonanceArrowItem::new);

    /**
     * An anonymous Item subclass exists only to append one translated tooltip line after whatever
     * the list already holds. The text comes from the language entry under that key.
     */
    public static final DeferredItem<Item> RESONANCE_BONE =
            ITEMS.register("resonance_bone", () -> new Item(new Item.Properties().rarity(Rarity.UNCOMMON)) {
                @Override
                public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
                    tooltip.add(Component.translatable("item.bestiary_unbound.resonance_bone.desc"));
                }
            });

    public static final DeferredItem<ResonanceWhistleItem> RESONANCE_WHISTLE =
            ITEMS.register("resonance_whistle", ResonanceWhistleItem::new);

    public static final DeferredItem<LithaculeusHalberdItem> LITHACULEUS_HALBERD =
            ITEMS.register("lithaculeus_halberd", LithaculeusHalberdItem::new);

    public static final DeferredItem<NetheriteTridentItem> NETHERITE_TRIDENT =
            ITEMS.register("netherite_trident", NetheriteTridentItem::new);

    public static final DeferredItem<VaelrimeShieldItem> VAELRIME_SHIELD =
            ITEMS.register("vaelrime_shield", VaelrimeShieldItem::new);

    public static final DeferredItem<VaelrimeScytheItem> VAELRIME_SCYTHE =
            ITEMS.register("vaelrime_scythe", VaelrimeScytheItem::new);

    /**
     * The five material fields all go through material(), so they share RARE rarity and otherwise
     * default properties. Their declaration order sets the order in which they are registered.
     */
    public static final DeferredItem<Item> LITHACULEUS_TAIL_STINGER =
            material("lithaculeus_tail_stinger");

    public static final DeferredItem<Item> CRYSTALLINE_HEART =
            material("crystalline_heart");

    public static final DeferredItem<Item> LITHACULEUS_CARAPACE =
            material("lithaculeus_carapace");

    public static final DeferredItem<Item> VAELRIME_FROST_CORE =
            material("vaelrime_frost_core");

    public static final DeferredItem<Item> VAELRIME_SCALE =
            material("vaelrime_scale");

    public static final DeferredItem<CrystalMineMapItem> CRYSTAL_MINE_MAP =
            ITEMS.register("crystal_mine_map", CrystalMineMapItem::new);

    public static final DeferredItem<DrakeNestMapItem> DRAKE_NEST_MAP =
            ITEMS.register("drake_nest_map", DrakeNestMapItem::new);

    /**
     * The egg takes the entity holder as a supplier rather than its value, so the entity type need
     * not exist when the item is constructed. The two ints are the egg's base and spot colours.
     */
    public static final DeferredItem<ForgeSpawnEggItem> LITHACULEUS_SPAWN_EGG =
            ITEMS.register("lithaculeus_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.CRYSTAL_SCORPION, 0x242B3D, 0x35C5D9, new Item.Properties()));

    /**
     * Each call registers at once during static initialization and returns the holder that the
     * caller stores in its field.
     */
    private static DeferredItem<Item> material(String name) {
        return ITEMS.register(name, () -> new Item(new Item.Properties().rarity(Rarity.RARE)));
    }

    private ModItems() {
    }

    /**
     * The register is attached before anything else. The setup listener runs only after items
     * exist, and it lets dispensers fire the netherite trident and resonance arrow items.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
        // enqueueWork runs the dispenser registrations on the main thread after the parallel setup
        // stage, instead of on a setup worker thread.
        modEventBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> {
            DispenserBlock.registerProjectileBehavior(NETHERITE_TRIDENT.get());
            DispenserBlock.registerProjectileBehavior(RESONANCE_ARROW.get());
        }));
        modEventBus.addListener(ModItems::creativeTab);
    }

    /**
     * Each branch compares the tab key and accepts items in listing order, which becomes their
     * order within that tab. Every declared item appears in exactly one branch, so a new item
     * shows in no tab unless it is added here.
     */
    private static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().equals(CreativeModeTabs.INGREDIENTS)) {
            event.accept(RESONANCE_BONE.get());
            event.accept(LITHACULEUS_TAIL_STINGER.get());
            event.accept(CRYSTALLINE_HEART.get());
            event.accept(LITHACULEUS_CARAPACE.get());
            event.accept(VAELRIME_FROST_CORE.get());
            event.accept(VAELRIME_SCALE.get());
        }
        if (event.getTabKey().equals(CreativeModeTabs.COMBAT)) {
            event.accept(PACK_HUNT_BOW.get());
            event.accept(RESONANCE_ARROW.get());
            event.accept(NETHERITE_TRIDENT.get());
            event.accept(LITHACULEUS_HALBERD.get());
            event.accept(VAELRIME_SHIELD.get());
            event.accept(VAELRIME_SCYTHE.get());
        }
        if (event.getTabKey().equals(CreativeModeTabs.TOOLS_AND_UTILITIES)) {
            event.accept(RESONANCE_NEST.get());
            event.accept(RESONANCE_EGG.get());
            event.accept(DECOY_EGG.get());
            event.accept(CRYSTAL_MINE_MAP.get());
            event.accept(DRAKE_NEST_MAP.get());
            event.accept(STRAW_FEEDING_PLATTER.get());
            event.accept(RESONANCE_WHISTLE.get());
        }
        // SPAWN_EGGS is tested three times and every matching block runs. That tab therefore gets
        // dunereaver, alpha, snow drake, resonance bird, then the lithaculeus egg.
        if (event.getTabKey().equals(CreativeModeTabs.SPAWN_EGGS)) {
            event.accept(DUNEREAVER_SPAWN_EGG.get());
            event.accept(DUNEREAVER_ALPHA_SPAWN_EGG.get());
            event.accept(SNOW_DRAKE_SPAWN_EGG.get());
        }
        if (event.getTabKey().equals(CreativeModeTabs.SPAWN_EGGS)) {
            event.accept(RESONANCE_BIRD_SPAWN_EGG.get());
        }
        if (event.getTabKey().equals(CreativeModeTabs.SPAWN_EGGS)) {
            event.accept(LITHACULEUS_SPAWN_EGG.get());
        }
    }

    /**
     * These four fields come after creativeTab in the file. The method may still name them because
     * it runs only after static initialization, but they register last, after
     * LITHACULEUS_SPAWN_EGG.
     */
    public static final DeferredItem<ForgeSpawnEggItem> DUNEREAVER_SPAWN_EGG = ITEMS.register("dunereaver_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.DUNEREAVER, 0x726044, 0x28291E, new Item.Properties()));

    public static final DeferredItem<ForgeSpawnEggItem> DUNEREAVER_ALPHA_SPAWN_EGG = ITEMS.register("dunereaver_alpha_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.DUNEREAVER_ALPHA, 0x403B28, 0xDDA232, new Item.Properties()));

    public static final DeferredItem<ForgeSpawnEggItem> SNOW_DRAKE_SPAWN_EGG = ITEMS.register("snow_drake_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.SNOW_DRAKE, 0xD9E2E6, 0x3A4E63, new Item.Properties()));

    public static final DeferredItem<ForgeSpawnEggItem> RESONANCE_BIRD_SPAWN_EGG = ITEMS.register("resonance_bird_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.RESONANCE_BIRD, 0x282D33, 0xC58A32, new Item.Properties()));
}
