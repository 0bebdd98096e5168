// Stand-in for Minecraft's Tiers: only the members this mod calls.
package net.minecraft.world.item;

public enum Tiers {
    NETHERITE(4.0F);

    /** What the tier adds to a weapon's attack damage. */
    final float attackDamageBonus;

    Tiers(float attackDamageBonus) {
        this.attackDamageBonus = attackDamageBonus;
    }
}
