/*
 * Registers one creative tab for the mod and fills it with items from ModItems. The displayItems
 * callback produces the contents each time the tab's contents are built, so item holders are read
 * then rather than when this class loads.
 */
package com.quarevik.registry;

import com.quarevik.forge.registry.DeferredHolder;
import com.quarevik.forge.registry.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ModCreativeTabs {
    /**
     * The register is private, so register(bus) is the only way to attach it.
     */
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "bestiary_unbound");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> BESTIARY_UNBOUND =
            TABS.register("bestiary_unbound", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.bestiary_unbound"))
                    .withTabsBefore(CreativeModeTabs.COMBAT)
                    .icon(() -> new ItemStack(ModItems.LITHACULEUS_HALBERD.get()))
                    .displayItems((parameters, output) -> {
                        // Items appear in exactly this order, twenty-four in all. An item not
                        // accepted here does not show in this tab.
                        output.accept(ModItems.CRYSTAL_MINE_MAP);
                        output.accept(ModItems.DRAKE_NEST_MAP);
                        output.accept(ModItems.NETHERITE_TRIDENT);
                        output.accept(ModItems.LITHACULEUS_TAIL_STINGER);
                        output.accept(ModItems.CRYSTALLINE_HEART);
                        output.accept(ModItems.LITHACULEUS_CARAPACE);
                        output.accept(ModItems.LITHACULEUS_HALBERD);
                        output.accept(ModItems.VAELRIME_FROST_CORE);
                        output.accept(ModItems.VAELRIME_SCALE);
                        output.accept(ModItems.VAELRIME_SHIELD);
                        output.accept(ModItems.VAELRIME_SCYTHE);
                        output.accept(ModItems.LITHACULEUS_SPAWN_EGG);
                        output.accept(ModItems.RESONANCE_BIRD_SPAWN_EGG);
                        output.accept(ModItems.DUNEREAVER_SPAWN_EGG);
                        output.accept(ModItems.DUNEREAVER_ALPHA_SPAWN_EGG);
                        output.accept(ModItems.SNOW_DRAKE_SPAWN_EGG);
                        output.accept(ModItems.STRAW_FEEDING_PLATTER);
                        output.accept(ModItems.RESONANCE_BONE);
                        output.accept(ModItems.RESONANCE_WHISTLE);
                        output.accept(ModItems.RESONANCE_NEST);
                        output.accept(ModItems.RESONANCE_EGG);
                        output.accept(ModItems.DECOY_EGG);
                        output.accept(ModItems.RESONANCE_ARROW);
                        output.accept(ModItems.PACK_HUNT_BOW);
                    })
                    .build());

    public static void register(IEventBus bus) {
        TABS.register(bus);
    }

    private ModCreativeTabs() {
    }
}
