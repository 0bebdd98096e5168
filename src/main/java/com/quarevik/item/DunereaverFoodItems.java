/*
 * Decides which item stacks count as Dunereaver food and turns stored item-id strings into a
 * bounded list of accepted ids. `normalized` parses and checks one string against the registry and
 * `accepts`, falling back to `FALLBACK`. `copy` applies it to each entry up to a capped count.
 */
package com.quarevik.item;

import com.quarevik.QuareVik;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Shared food filtering and deterministic copying with no client references. */
public final class DunereaverFoodItems {
    public static final int MAX_FOODS = 256;
    public static final ResourceLocation FALLBACK =
            ResourceLocation.withDefaultNamespace("beef");
    public static final TagKey<Item> RAW_MEAT = TagKey.create(Registries.ITEM,
            QuareVik.id("dunereaver_raw_meats"));

    private DunereaverFoodItems() {
    }

    /**
     * A stack must be in the raw-meat tag and carry a food component, and rotten flesh and
     * pufferfish are rejected even if the tag lists them.
     */
    public static boolean accepts(ItemStack stack) {
        return !stack.isEmpty()
                && stack.is(RAW_MEAT)
                && stack.has(DataComponents.FOOD)
                && !stack.is(Items.ROTTEN_FLESH)
                && !stack.is(Items.PUFFERFISH);
    }

    public static ResourceLocation normalized(@Nullable String value) {
        // Strings over 256 characters skip parsing entirely. Null, unparseable, unregistered or
        // unaccepted ids all return FALLBACK.
        var id = value == null || value.length() > 256 ? null : ResourceLocation.tryParse(value);
        return id != null && BuiltInRegistries.ITEM.containsKey(id)
                && accepts(new ItemStack(BuiltInRegistries.ITEM.get(id))) ? id : FALLBACK;
    }

    public static List<String> copy(List<String> foods, int maximum) {
        // Clamps the count to 0..256, so a negative maximum yields an empty list.
        int count = Math.max(0, Math.min(MAX_FOODS, maximum));
        var result = new ArrayList<String>(Math.min(count, foods.size()));
        for (var food : foods) {
            if (result.size() >= count) {
                break;
            }
            // Invalid entries are replaced by the fallback rather than dropped, so duplicates can
            // appear and the order is kept.
            result.add(normalized(food).toString());
        }
        // `List.copyOf` returns an unmodifiable list.
        return List.copyOf(result);
    }
}
