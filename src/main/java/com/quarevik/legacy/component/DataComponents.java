/*
 * Maps typed item components onto an item stack's saved compound tag. Each public constant pairs a
 * reader, a writer and a remover through DataComponentType.nativeType, and the private helpers
 * below convert between records such as ItemLore, PotionContents and MapDecorations and the tag
 * keys that hold them. NATIVE_KEYS splits the root tag: keys in it belong to built-in item fields,
 * and every other key counts as custom data. Readers return null when the stack holds nothing for
 * the component, and most writers clear the old value before storing the new one.
 */
package com.quarevik.legacy.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.saveddata.maps.MapDecoration;

public final class DataComponents {
    private DataComponents() {}

    /**
     * The custom-data reader strips these keys, the custom-data writer rejects them, and the
     * custom-data remover leaves them in place. ItemData.ROOT is listed, so that key is reserved
     * in the same way.
     */
    private static final Set<String> NATIVE_KEYS = Set.of(
            "Damage", "RepairCost", "display", "Enchantments", "StoredEnchantments",
            "Unbreakable", "HideFlags", "AttributeModifiers", "CanDestroy", "CanPlaceOn",
            "Potion", "CustomPotionEffects", "CustomPotionColor",
            "map", "map_scale_direction", "map_to_lock", "Decorations",
            "BlockEntityTag", "EntityTag", "Charged", "ChargedProjectiles", "Trim",
            "Fireworks", "Explosion", "SkullOwner",
            "pages", "filtered_pages", "author", "title", "filtered_title", "resolved", "generation",
            "instrument", "Recipes", "BucketVariantTag", "LodestonePos", "LodestoneDimension",
            "LodestoneTracked", "CustomModelData", "BlockStateTag", "Effects", ItemData.ROOT
    );

    /**
     * The reader returns null when the first check fails, which follows the other readers'
     * convention for an absent component.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = DataComponentType.nativeType(
            "custom_name",
            stack -> stack.m_41788_() ? stack.m_41786_() : null,
            (stack, name) -> stack.m_41714_(name),
            ItemStack::m_41787_
    );

    public static final DataComponentType<ItemLore> LORE = DataComponentType.nativeType(
            "lore",
            DataComponents::readLore,
            DataComponents::writeLore,
            stack -> removeDisplayKey(stack, "Lore")
    );

    public static final DataComponentType<CustomData> CUSTOM_DATA = DataComponentType.nativeType(
            "custom_data",
            DataComponents::readCustomData,
            DataComponents::writeCustomData,
            DataComponents::removeCustomData
    );

    /**
     * Only reading is supported, and it passes null to getFoodProperties. Writing or removing
     * always throws UnsupportedOperationException, so callers must treat FOOD as read-only.
     */
    public static final DataComponentType<FoodProperties> FOOD = DataComponentType.nativeType(
            "food",
            stack -> stack.getFoodProperties(null),
            (stack, value) -> { throw new UnsupportedOperationException("1.20.1 food is an item property"); },
            stack -> { throw new UnsupportedOperationException("1.20.1 food is an item property"); }
    );

    /**
     * The reader wraps its result in Map.copyOf, so callers get an unmodifiable map. Removal sends
     * an empty map through the same call the writer uses.
     */
    public static final DataComponentType<Map<Enchantment, Integer>> ENCHANTMENTS = DataComponentType.nativeType(
            "enchantments",
            stack -> Map.copyOf(EnchantmentHelper.m_44831_(stack)),
            (stack, value) -> EnchantmentHelper.m_44865_(value, stack),
            stack -> EnchantmentHelper.m_44865_(Map.of(), stack)
    );

    public static final DataComponentType<PotionContents> POTION_CONTENTS = DataComponentType.nativeType(
            "potion_contents",
            DataComponents::readPotion,
            DataComponents::writePotion,
            DataComponents::removePotion
    );

    public static final DataComponentType<MapDecorations> MAP_DECORATIONS = DataComponentType.nativeType(
            "map_decorations",
            DataComponents::readDecorations,
            DataComponents::writeDecorations,
            stack -> stack.m_41749_("Decorations")
    );

    /**
     * Returns null only when there is no display compound or its Lore entry is not a list (tag
     * type 9). A present but empty list gives an empty ItemLore, and elements are read as string
     * tags (type 8).
     */
    private static ItemLore readLore(final ItemStack stack) {
        CompoundTag display = stack.m_41737_("display");
        if (display == null || !display.m_128425_("Lore", 9)) return null;

        ListTag saved = display.m_128437_("Lore", 8);
        List<Component> lines = new ArrayList<>();
        for (int i = 0; i < saved.size(); i++) {
            try {
                Component line = Component.Serializer.m_130701_(saved.m_128778_(i));
                // Lines that parse to null or throw are dropped. A three-entry list with one bad
                // entry reads as two lines, so a read-then-write round trip loses the bad entry.
                if (line != null) lines.add(line);
            } catch (RuntimeException ignored) {
                // unreadable lore lines are skipped
            }
        }
        return new ItemLore(lines);
    }

    /**
     * Replaces the whole Lore list inside display while leaving that compound's other keys
     * untouched.
     */
    private static void writeLore(final ItemStack stack, final ItemLore lore) {
        ListTag saved = new ListTag();
        for (Component line : lore.lines()) {
            saved.add(StringTag.m_129297_(Component.Serializer.m_130703_(line)));
        }
        stack.m_41698_("display").m_128365_("Lore", saved);
    }

    private static void removeDisplayKey(final ItemStack stack, final String key) {
        CompoundTag display = stack.m_41737_("display");
        if (display == null) return;
        display.m_128473_(key);
        // Deleting display once it is empty means an item that only carried lore ends with no
        // leftover empty display tag.
        if (display.m_128456_()) stack.m_41749_("display");
    }

    /**
     * Works on a copy, so stripping native keys never alters the stack. For example, a root of
     * {Damage:3, foo:1} yields custom data {foo:1}, while a root of only {Damage:3} yields null.
     */
    private static CustomData readCustomData(final ItemStack stack) {
        CompoundTag saved = stack.m_41783_();
        if (saved == null) return null;
        CompoundTag custom = saved.m_6426_();
        NATIVE_KEYS.forEach(custom::m_128473_);
        return custom.m_128456_() ? null : CustomData.of(custom);
    }

    /**
     * Every top-level key is checked before the stack is touched, so a rejected value leaves the
     * item unchanged. Existing non-native keys are then cleared, which makes this a replace rather
     * than a merge with old custom data.
     */
    private static void writeCustomData(final ItemStack stack, final CustomData value) {
        CompoundTag custom = value.copyTag();
        for (String key : custom.m_128431_()) {
            if (NATIVE_KEYS.contains(key)) {
                throw new IllegalArgumentException("Custom data conflicts with native item field: " + key);
            }
        }
        removeCustomData(stack);
        stack.m_41784_().m_128391_(custom);
    }

    private static void removeCustomData(final ItemStack stack) {
        CompoundTag root = stack.m_41783_();
        if (root == null) return;
        // The loop deletes keys, so it walks a snapshot instead of the live key set.
        for (String key : Set.copyOf(root.m_128431_())) {
            if (!NATIVE_KEYS.contains(key)) root.m_128473_(key);
        }
        // The root tag is dropped once nothing is left, e.g. when an item's tag held only custom
        // keys.
        if (root.m_128456_()) stack.m_41751_(null);
    }

    private static PotionContents readPotion(final ItemStack stack) {
        CompoundTag saved = stack.m_41783_();
        // Any of the four listed items always yields a value, even with no tag. Other items yield
        // one only if at least one of the three potion keys is present.
        boolean nativePotion = stack.m_150930_(Items.f_42738_) || stack.m_150930_(Items.f_42589_)
                || stack.m_150930_(Items.f_42736_) || stack.m_150930_(Items.f_42739_);
        if (!nativePotion && (saved == null || !saved.m_128441_("Potion")
                && !saved.m_128441_("CustomPotionEffects") && !saved.m_128441_("CustomPotionColor"))) {
            return null;
        }

        Potion potion = PotionUtils.m_43579_(stack);
        // Tag type 99 matches any numeric tag, so a colour stored as any number type is read.
        // Otherwise the colour is left empty.
        Optional<Integer> color = saved != null && saved.m_128425_("CustomPotionColor", 99)
                ? Optional.of(saved.m_128451_("CustomPotionColor")) : Optional.empty();
        // A potion equal to Potions.f_43598_ is reported as an empty Optional rather than as a
        // value.
        return new PotionContents(
                potion == Potions.f_43598_ ? Optional.empty() : Optional.of(potion),
                color,
                PotionUtils.m_43571_(stack)
        );
    }

    private static void writePotion(final ItemStack stack, final PotionContents value) {
        // Clearing all three keys first keeps fields absent from the new value from surviving the
        // write. An empty effect list writes nothing at all.
        removePotion(stack);
        value.potion().ifPresent(potion -> PotionUtils.m_43549_(stack, potion));
        if (!value.customEffects().isEmpty()) {
            PotionUtils.m_43552_(stack, value.customEffects());
        }
        value.customColor().ifPresent(color -> stack.m_41784_().m_128405_("CustomPotionColor", color));
    }

    private static void removePotion(final ItemStack stack) {
        stack.m_41749_("Potion");
        stack.m_41749_("CustomPotionEffects");
        stack.m_41749_("CustomPotionColor");
    }

    private static MapDecorations readDecorations(final ItemStack stack) {
        CompoundTag saved = stack.m_41783_();
        if (saved == null || !saved.m_128425_("Decorations", 9)) return null;
        // Entries are keyed by id in insertion order. With a duplicate id, the later entry's
        // values replace the earlier ones but keep the first position.
        Map<String, MapDecorations.Entry> values = new LinkedHashMap<>();
        // Elements are read as compound tags (type 10), and the double rotation is narrowed to
        // float to fit the entry.
        ListTag list = saved.m_128437_("Decorations", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            values.put(entry.m_128461_("id"), new MapDecorations.Entry(
                    MapDecoration.Type.m_77854_(entry.m_128445_("type")),
                    entry.m_128459_("x"), entry.m_128459_("z"), (float) entry.m_128459_("rot")
            ));
        }
        return new MapDecorations(values);
    }

    /**
     * Replaces the whole Decorations list. Rotation is widened back to a double, mirroring the
     * reader, so x, z and rotation round-trip through the same keys.
     */
    private static void writeDecorations(final ItemStack stack, final MapDecorations value) {
        ListTag list = new ListTag();
        value.decorations().forEach((id, marker) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", id);
            entry.m_128344_("type", marker.type().m_77853_());
            entry.m_128347_("x", marker.x());
            entry.m_128347_("z", marker.z());
            entry.m_128347_("rot", marker.rotation());
            list.add(entry);
        });
        stack.m_41784_().m_128365_("Decorations", list);
    }
}
