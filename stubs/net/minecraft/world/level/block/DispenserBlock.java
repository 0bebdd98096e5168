// Stand-in for Minecraft's DispenserBlock: keeps the projectile behaviours; dispense(...) fires one as a dispenser does.
package net.minecraft.world.level.block;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileItem;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;

public final class DispenserBlock {
    private static final Set<Item> PROJECTILES = ConcurrentHashMap.newKeySet();

    private DispenserBlock() {
    }

    public static void registerProjectileBehavior(ItemLike item) {
        if (!(item.asItem() instanceof ProjectileItem)) throw new IllegalArgumentException(item + " has no projectile");
        PROJECTILES.add(item.asItem());
    }

    /**
     * A dispenser at {@code pos} facing {@code facing} fires one of {@code stack} when its item has a registered
     * projectile behaviour: the projectile leaves the front face along the facing and one item is used up.
     */
    public static boolean dispense(ServerLevel level, BlockPos pos, Direction facing, ItemStack stack) {
        if (stack.isEmpty() || !PROJECTILES.contains(stack.getItem())) return false;
        Vec3 front = Vec3.atCenterOf(pos).add(facing.getStepX() * 0.7, facing.getStepY() * 0.7,
                facing.getStepZ() * 0.7);
        Projectile projectile = ((ProjectileItem) stack.getItem()).asProjectile(level, front, stack, facing);
        projectile.shoot(facing.getStepX(), facing.getStepY(), facing.getStepZ(), 1.1F, 0.0F);
        level.addFreshEntity(projectile);
        stack.shrink(1);
        return true;
    }
}
