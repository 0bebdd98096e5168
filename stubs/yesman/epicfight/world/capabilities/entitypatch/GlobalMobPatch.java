// Stand-in for Epic Fight's GlobalMobPatch: only the members this mod looks up reflectively.
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.Mob;

import yesman.epicfight.world.damagesource.StunType;

public class GlobalMobPatch extends LivingEntityPatch<Mob> {
    private boolean stunned;

    public GlobalMobPatch(Mob original) {
        super(original);
    }

    public boolean applyStun(StunType type, float seconds) {
        stunned = true;
        return true;
    }

    public boolean isStunned() {
        return stunned;
    }
}
