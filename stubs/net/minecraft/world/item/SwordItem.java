// Stand-in for Minecraft's SwordItem: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.item.component.ItemAttributeModifiers;

public class SwordItem extends Item {
    public SwordItem(Tiers tier, Properties properties) {
        super(properties);
    }

    public static ItemAttributeModifiers createAttributes(Tiers tier, int attackDamage, float attackSpeed) {
        return ItemAttributeModifiers.EMPTY;
    }
}
