/*
 * Registers dispenser behavior that fires a projectile instead of dropping the item. It accepts
 * only NetheriteTridentItem and ResonanceArrowItem. When the dispenser fires, the item builds the
 * projectile at a point in front of the dispenser and aims it along the dispenser's facing. The
 * projectile is then launched and spawned, and one item is taken from the stack.
 */
package com.quarevik.legacy.item;

import com.quarevik.item.NetheriteTridentItem;
import com.quarevik.item.ResonanceArrowItem;

import net.minecraft.core.BlockSource;
import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.PositionImpl;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DispenserBlock;

public final class ProjectileDispensers {
    private ProjectileDispensers() {
    }

    public static void registerProjectileBehavior(Item item) {
        // Any other item throws at registration time, which is what makes the cast to
        // ResonanceArrowItem below valid.
        if (!((Object) item instanceof NetheriteTridentItem) && !(item instanceof ResonanceArrowItem)) {
            throw new IllegalArgumentException("Unsupported Bestiary projectile item: " + item);
        }
        DispenserBlock.m_52672_(item, new DefaultDispenseItemBehavior() {
            @Override
            public ItemStack m_7498_(BlockSource source, ItemStack stack) {
                Direction direction = source.m_6414_().m_61143_(DispenserBlock.f_52659_);
                Position origin = DispenserBlock.m_52720_(source);
                // Starts the projectile 0.1 blocks above the dispenser's dispense position.
                Position pos = new PositionImpl(origin.m_7096_(), origin.m_7098_() + 0.1, origin.m_7094_());
                Level level = source.m_7727_();
                Projectile projectile = (Object) item instanceof NetheriteTridentItem trident ? trident.asProjectile(level, pos, stack, direction) : ((ResonanceArrowItem) item).asProjectile(level, pos, stack, direction);
                // Shoots along the facing's unit x, y and z steps with the fixed arguments 1.1F
                // and 6.0F.
                projectile.m_6686_(direction.m_122429_(), direction.m_122430_(), direction.m_122431_(), 1.1F, 6.0F);
                level.m_7967_(projectile);
                // Removes one item and returns the same, now smaller, stack to the dispenser.
                stack.m_41774_(1);
                return stack;
            }

            @Override
            protected void m_6823_(BlockSource source) {
                // Overrides the default hook with level event 1002 at the dispenser's block
                // position.
                source.m_7727_().m_46796_(1002, source.m_7961_(), 0);
            }
        });
    }
}
