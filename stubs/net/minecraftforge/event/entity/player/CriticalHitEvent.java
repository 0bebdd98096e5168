// Stand-in for Forge's CriticalHitEvent: decides whether a player's hit is critical (result ALLOW forces it).
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class CriticalHitEvent extends PlayerEvent {
    private final Entity target;
    private final float oldDamageModifier;
    private float damageModifier;

    /**
     * Takes no vanilla-critical flag, which Forge's constructor has and isVanillaCritical returns.
     */
    public CriticalHitEvent(Player player, Entity target, float damageModifier) {
        super(player);
        this.target = target;
        this.oldDamageModifier = damageModifier;
        this.damageModifier = damageModifier;
    }

    public Entity getTarget() {
        return target;
    }

    public float getOldDamageModifier() {
        return oldDamageModifier;
    }

    public float getDamageModifier() {
        return damageModifier;
    }

    public void setDamageModifier(float damageModifier) {
        this.damageModifier = damageModifier;
    }
}
