// Stand-in for Epic Fight's LivingEntityPatch: only the members this mod looks up reflectively.
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.LivingEntity;

public class LivingEntityPatch<T extends LivingEntity> extends EntityPatch<T> {
    public LivingEntityPatch(T original) {
        super(original);
    }
}
