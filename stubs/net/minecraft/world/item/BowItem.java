// Stand-in for Minecraft's BowItem: only the members this mod calls.
package net.minecraft.world.item;

/**
 * Minecraft's BowItem extends ProjectileWeaponItem instead.
 */
public class BowItem extends Item {
    public BowItem(Properties properties) {
        super(properties);
    }
}
