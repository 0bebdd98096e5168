package com.quarevik.combat;

import static com.quarevik.entity.ScorpionJobsTest.attack;
import static com.quarevik.entity.ScorpionJobsTest.scorpion;
import static com.quarevik.entity.ScorpionJobsTest.ticks;
import static org.junit.jupiter.api.Assertions.*;

import com.quarevik.Launch;
import com.quarevik.entity.ScorpionAnim;
import com.quarevik.entity.ScorpionJobsTest.Target;
import com.quarevik.forge.network.PayloadContext;
import com.quarevik.registry.ModAttachments;
import com.quarevik.registry.ModEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.eventbus.api.Event;
import org.junit.jupiter.api.Test;

/** Jobs 6 and 10-12: the scorpion's beam, crystal and shield erosion, and critical hits on its body parts. */
class ScorpionCombatJobsTest {
    @Test
    void crystalBeamDamagesAlongTheBeam() {
        var boss = scorpion(2800.5, 0.5);
        var player = new Target(2800.5, 12.5);
        try {
            ticks(boss, 1);
            assertTrue(attack(boss, player, "crystal_beam"));
            boolean active = false;
            for (int i = 0; i < ScorpionAnim.CRYSTAL_BEAM.lengthTicks(); i++) {
                Launch.main().tick();
                active |= boss.isBeamActive();
            }
            assertTrue(active);
            assertTrue(player.hits.contains("crystal_beam"), player.hits::toString);
        } finally {
            boss.discard();
            player.discard();
        }
    }

    @Test
    void tailHitsErodeSlowMirrorSyncAndDecay() {
        var boss = scorpion(2850.5, 0.5);
        var player = new Target(2850.5, 6.5);
        var erosion = ModAttachments.CRYSTAL_EROSION.get();
        var client = new LocalPlayer(new ClientLevel(Level.OVERWORLD), player.getGameProfile());
        client.setId(player.getId());
        client.level().addFreshEntity(client);
        PayloadContext.installClientPlayer(() -> client);
        try {
            ticks(boss, 1);
            assertTrue(attack(boss, player, "tail_sting"));
            ticks(boss, 50);
            boss.discard();
            CrystalErosionState state = CrystalErosionService.read(player, erosion);
            assertEquals(3, state.stacks());
            assertEquals(2, player.getEffect(ModEffects.CRYSTAL_EROSION.getHolder()).getAmplifier());
            var speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
            assertTrue(speed.getValue() < speed.getBaseValue());
            assertEquals(state, CrystalErosionService.read(client, erosion));

            while (Launch.main().level.getGameTime() < state.nextDecayGameTime()) Launch.main().tick();
            assertEquals(2, CrystalErosionService.read(player, erosion).stacks());
            assertEquals(1, player.getEffect(ModEffects.CRYSTAL_EROSION.getHolder()).getAmplifier());
            assertEquals(2, CrystalErosionService.read(client, erosion).stacks());
        } finally {
            PayloadContext.installClientPlayer(() -> Minecraft.getInstance().player);
            boss.discard();
            player.discard();
        }
    }

    /// The blocked-hit detection inside the mod's own hurt calls rests on the mixin's shield redirect, which
    /// nothing weaves here; this runs the shield's part of a blocked tail contact on a raised shield.
    @Test
    void blockedTailContactsStackOnTheShieldUntilItOverloads() {
        var player = new Target(2900.5, 6.5);
        var shield = new ItemStack(Items.SHIELD);
        player.setItemInHand(InteractionHand.OFF_HAND, shield);
        player.startUsingItem(InteractionHand.OFF_HAND);
        long now = Launch.main().level.getGameTime();
        try {
            for (int contact = 1; contact <= 2; contact++) {
                ShieldCrystalService.damageForTailBlock(player, 1);
                var blocked = ShieldCrystalService.recordBlockedCrystalContact(
                        ShieldCrystalService.activeShield(player), 1, now + contact);
                assertEquals(0, ShieldCrystalService.applySaturationOverload(player, blocked));
            }
            assertEquals(2, ShieldCrystalService.read(shield).stacks());
            assertTrue(player.isBlocking());
            ShieldCrystalService.damageForTailBlock(player, 1);
            var overload = ShieldCrystalService.recordBlockedCrystalContact(
                    ShieldCrystalService.activeShield(player), 1, now + 3);
            assertTrue(overload.overloaded());
            ShieldCrystalService.applySaturationOverload(player, overload);
            assertEquals(0, ShieldCrystalService.read(shield).stacks());
            assertEquals(3 * ShieldCrystalService.TAIL_BLOCK_DURABILITY_PER_CONTACT
                    + ShieldCrystalService.SATURATION_OVERLOAD_DURABILITY, shield.getDamageValue());
            assertFalse(player.isBlocking());
            assertTrue(player.getCooldowns().isOnCooldown(Items.SHIELD));
        } finally {
            player.discard();
        }
    }

    @Test
    void fallingHitsOnABodyPartAreCriticalAndReachTheBoss() {
        var boss = scorpion(2950.5, 0.5);
        var player = new Target(2950.5, 6.5);
        try {
            boss.setNoAi(true);
            ticks(boss, 1);
            var tail = boss.getParts()[2];
            player.move(MoverType.SELF, new Vec3(0.0, -0.5, 0.0)); // on the floor
            var grounded = new CriticalHitEvent(player, tail, 1.0F);
            MinecraftForge.EVENT_BUS.post(grounded);
            assertEquals(Event.Result.DEFAULT, grounded.getResult());

            player.move(MoverType.SELF, new Vec3(0.0, 1.0, 0.0)); // off it
            player.fallDistance = 1.0F;
            var falling = new CriticalHitEvent(player, tail, 1.0F);
            MinecraftForge.EVENT_BUS.post(falling);
            assertEquals(Event.Result.ALLOW, falling.getResult());
            assertEquals(1.5F, falling.getDamageModifier());

            assertTrue(tail.hurt(Launch.main().level.damageSources().playerAttack(player), 15.0F));
            assertEquals(685.0F, boss.getHealth());
        } finally {
            boss.discard();
            player.discard();
        }
    }

    @Test
    void erosionStacksCapAtFiveAndDecayOnePerIntervalAfterTheGrace() {
        var state = CrystalErosionState.of(4, 100L).applyTail(110L, 3);
        assertEquals(CrystalErosionState.MAX_STACKS, state.stacks());
        long first = 110L + CrystalErosionState.DECAY_GRACE_TICKS;
        assertEquals(5, state.decayAt(first - 1).stacks());
        assertEquals(4, state.decayAt(first).stacks());
        assertEquals(2, state.decayAt(first + 2 * CrystalErosionState.DECAY_INTERVAL_TICKS).stacks());
        assertEquals(CrystalErosionState.empty(), state.decayAt(first + 10_000L));
        assertEquals(1, state.decayAt(first).consume(3, first).stacks());
    }
}
