// Stand-in for Minecraft's DataComponents: only the component types this mod names.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.MapDecorations;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = DataComponentType.<CustomData>builder().build();
    public static final DataComponentType<Component> CUSTOM_NAME = DataComponentType.<Component>builder().build();
    public static final DataComponentType<ItemLore> LORE = DataComponentType.<ItemLore>builder().build();
    public static final DataComponentType<FoodProperties> FOOD = DataComponentType.<FoodProperties>builder().build();
    public static final DataComponentType<PotionContents> POTION_CONTENTS =
            DataComponentType.<PotionContents>builder().build();
    /** What an item gives the one who holds or wears it; the stand-in's equipment check reads it. */
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS =
            DataComponentType.<ItemAttributeModifiers>builder().build();
    /** A filled map's id, naming its data. */
    public static final DataComponentType<MapId> MAP_ID = DataComponentType.<MapId>builder().build();
    /** The marks a map stack carries (a target's), put on its data while a player carries it. */
    public static final DataComponentType<MapDecorations> MAP_DECORATIONS =
            DataComponentType.<MapDecorations>builder().build();

    private DataComponents() {
    }
}
