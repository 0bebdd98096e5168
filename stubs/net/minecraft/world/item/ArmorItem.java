// Stand-in for Minecraft's ArmorItem: only the members this mod calls.
package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public class ArmorItem extends Item {
    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(properties.attributes(modifiers(material.value(), type)));
    }

    /** Worn in its type's slot: the material's defense for that type, its toughness and knockback resistance. */
    private static ItemAttributeModifiers modifiers(ArmorMaterial material, Type type) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace("armor." + type.name().toLowerCase(Locale.ROOT));
        // Vanilla adds the knockback resistance modifier only when the material's value is above
        // zero; this stub adds it even at zero.
        return ItemAttributeModifiers.EMPTY
                .withModifierAdded(Attributes.ARMOR, new AttributeModifier(id,
                        material.defense().getOrDefault(type, 0), AttributeModifier.Operation.ADD_VALUE), type.slot)
                .withModifierAdded(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id,
                        material.toughness(), AttributeModifier.Operation.ADD_VALUE), type.slot)
                .withModifierAdded(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(id,
                        material.knockbackResistance(), AttributeModifier.Operation.ADD_VALUE), type.slot);
    }

    public enum Type {
        HELMET(11, EquipmentSlotGroup.HEAD),
        CHESTPLATE(16, EquipmentSlotGroup.CHEST),
        LEGGINGS(15, EquipmentSlotGroup.LEGS),
        BOOTS(13, EquipmentSlotGroup.FEET),
        BODY(16, EquipmentSlotGroup.BODY);

        private final int unitDurability;
        private final EquipmentSlotGroup slot;

        Type(int unitDurability, EquipmentSlotGroup slot) {
            this.unitDurability = unitDurability;
            this.slot = slot;
        }

        public int getDurability(int multiplier) {
            return unitDurability * multiplier;
        }
    }
}
