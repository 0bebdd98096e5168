// Stand-in for Epic Fight's LivingEntityPatch: only the members this mod looks up reflectively.
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.LivingEntity;
import yesman.epicfight.api.event.EpicFightEventHooks;
import yesman.epicfight.api.event.LivingEntityPatchEvent;
import yesman.epicfight.world.damagesource.StunType;

public class LivingEntityPatch<T extends LivingEntity> extends EntityPatch<T> {
    private boolean stunned;

    public LivingEntityPatch(T original) {
        super(original);
    }

    /** Stuns the entity unless a listener of {@code ON_STUNNED} cancels the stun; whether it took. */
    public boolean applyStun(StunType type, float seconds) {
        if (EpicFightEventHooks.Entity.ON_STUNNED.post(new LivingEntityPatchEvent(this))) return false;
        stunned = true;
        return true;
    }

    public boolean isStunned() {
        return stunned;
    }
}
