package com.quarevik.forge.event;

import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Forge-shaped shield decision extended with a partial blocked amount. Allowing
 * a blocked amount of 0 is distinct from cancellation: the shield remains
 * active and may still take durability.
 */
@Cancelable
public final class LivingShieldBlockEvent extends LivingEvent {
    private final DamageSource source;
    private final float originalBlockedDamage;
    private final boolean originalBlock;
    private float blockedDamage, shieldDamage;
    private boolean blocked;

    public LivingShieldBlockEvent(LivingEntity entity, DamageSource source,
            float originalBlockedDamage, float blockedDamage, float shieldDamage, boolean blocked) {
        super(entity);
        this.source = source;
        this.originalBlockedDamage = originalBlockedDamage;
        this.blockedDamage = blockedDamage;
        this.shieldDamage = shieldDamage;
        this.originalBlock = blocked;
        this.blocked = blocked;
    }

    public DamageSource getDamageSource() { return source; }
    public float getOriginalBlockedDamage() { return originalBlockedDamage; }
    public float getBlockedDamage() { return blocked ? blockedDamage : 0; }

    public void setBlockedDamage(float amount) {
        blockedDamage = Mth.clamp(amount, 0, originalBlockedDamage);
    }

    /** Item durability damage, only when this event leaves the shield blocking. */
    public float shieldDamage() { return blocked ? Math.max(0, shieldDamage) : 0; }
    public void setShieldDamage(float amount) { shieldDamage = amount; }

    public boolean getOriginalBlock() { return originalBlock; }
    public boolean getBlocked() { return blocked && !isCanceled(); }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
}
