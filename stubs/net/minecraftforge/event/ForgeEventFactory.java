// Stand-in for Forge's ForgeEventFactory: only the hooks this mod calls.
package net.minecraftforge.event;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;

public final class ForgeEventFactory {
    private ForgeEventFactory() {
    }

    /// Posts a shield block of the whole amount, with the shield taking damage, and returns it as listeners left it.
    public static ShieldBlockEvent onShieldBlock(LivingEntity blocker, DamageSource source, float blocked) {
        ShieldBlockEvent event = new ShieldBlockEvent(blocker, source, blocked);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }
}
