/*
 * Checks Forge damage hooks on zombies never added to the level: a cancelled
 * LivingIncomingDamageEvent stops the hit, an amount changed there reaches LivingDamageEvent.Post,
 * and a killing hit through DamageContactResolver still reports as landed.
 */
package com.quarevik.forge.event;

import static org.junit.jupiter.api.Assertions.*;

import com.quarevik.Launch;
import com.quarevik.combat.DamageContactResolver;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

class ForgeCombatHooksTest {
    @Test
    void incomingVetoStopsTheHitAndChangedAmountsReachThePostEvent() {
        var main = Launch.main();
        Zombie vetoed = new Zombie(EntityType.ZOMBIE, main.level);
        Zombie halved = new Zombie(EntityType.ZOMBIE, main.level);
        List<LivingDamageEvent.Post> posts = new ArrayList<>();
        // These listeners stay on the global bus for the rest of the run, so each acts only on
        // this test's two zombies, matched by identity.
        MinecraftForge.EVENT_BUS.addListener((LivingIncomingDamageEvent event) -> {
            if (event.getEntity() == vetoed) event.setCanceled(true);
            if (event.getEntity() == halved) event.setAmount(event.getAmount() / 2);
        });
        MinecraftForge.EVENT_BUS.addListener((LivingDamageEvent.Post event) -> {
            if (event.getEntity() == vetoed || event.getEntity() == halved) posts.add(event);
        });
        var source = main.level.damageSources().generic();

        // The vetoed hit returns false, leaves health full and raises no post event, so only the
        // halved zombie's event is recorded.
        assertFalse(vetoed.hurt(source, 6.0F));
        assertEquals(vetoed.getMaxHealth(), vetoed.getHealth());
        assertTrue(halved.hurt(source, 6.0F));
        assertEquals(halved.getMaxHealth() - 3.0F, halved.getHealth(), 1.0E-4F);

        assertEquals(1, posts.size());
        assertSame(halved, posts.getFirst().getEntity());
        // The post event keeps the original 6 alongside the halved 3.
        assertEquals(6.0F, posts.getFirst().getOriginalDamage());
        assertEquals(3.0F, posts.getFirst().getNewDamage());
    }

    @Test
    void aKillingHitIsReportedAsLanded() {
        Zombie zombie = new Zombie(EntityType.ZOMBIE, Launch.main().level);
        // 100 is far beyond a zombie's 20 health, so the hit kills, and the contact must still be
        // accepted with its physical damage applied.
        var contact = DamageContactResolver.hurt(zombie, zombie.level().damageSources().generic(), 100.0F);
        assertTrue(zombie.isDeadOrDying());
        assertTrue(contact.accepted() && contact.physicalApplied(), contact.toString());
    }
}
