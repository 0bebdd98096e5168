// Stand-in for Epic Fight's GlobalMobPatch: only the members this mod looks up reflectively.
package yesman.epicfight.world.capabilities.entitypatch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import yesman.epicfight.world.damagesource.StunType;

public class GlobalMobPatch extends LivingEntityPatch<Mob> {
    /** The weave's part: the mod's EpicFightBossStunMixin asks this policy at the head of applyStun and isStunned. */
    private static final String STUN_POLICY = "com.quarevik.combat.BossControlPolicy";
    private static Method authoredControl;
    private static boolean resolved;

    public GlobalMobPatch(Mob original) {
        super(original);
    }

    @Override
    public boolean applyStun(StunType type, float seconds) {
        if (authoredBoss()) return false;
        return super.applyStun(type, seconds);
    }

    @Override
    public boolean isStunned() {
        if (authoredBoss()) return false;
        return super.isStunned();
    }

    /** The mixin's check, as woven: whether the mod's authored control owns this mob; without the mod, never. */
    private boolean authoredBoss() {
        if (!resolved) {
            try {
                authoredControl = Class.forName(STUN_POLICY).getMethod("ownsAuthoredControl", Entity.class);
            } catch (ReflectiveOperationException e) {
                // not woven: Epic Fight's own stun
            }
            resolved = true;
        }
        try {
            return authoredControl != null && (Boolean) authoredControl.invoke(null, getOriginal());
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }
}
