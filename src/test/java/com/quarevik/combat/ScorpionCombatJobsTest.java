/*
 * Runs a live game through Launch.main() ticks, with a scorpion boss attacking a Target entity or
 * the operator, who is the client's own player. Each test places its boss at its own x coordinate.
 * Each test discards what it spawned in a finally block, and any test that moves the operator puts
 * it back. Some tests look up the client's copy of an entity by network id to show that
 * server-side erosion state is synced. The last test is plain arithmetic on CrystalErosionState,
 * with no world.
 */
package com.quarevik.combat;

import static com.quarevik.entity.ScorpionJobsTest.attack;
import static com.quarevik.entity.ScorpionJobsTest.scorpion;
import static com.quarevik.entity.ScorpionJobsTest.ticks;
import static org.junit.jupiter.api.Assertions.*;

import com.quarevik.Launch;
import com.quarevik.entity.ScorpionAnim;
import com.quarevik.entity.ScorpionJobsTest.Target;
import com.quarevik.registry.ModAttachments;
import com.quarevik.registry.ModEffects;
import com.quarevik.registry.ModItems;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * Jobs 6 and 10-12: the scorpion's beam, crystal and shield erosion (cleared by a death), and critical hits on its body
 * parts.
 */
class ScorpionCombatJobsTest {
    @Test
    void crystalBeamDamagesAlongTheBeam() {
        var boss = scorpion(2800.5, 0.5);
        var player = new Target(2800.5, 12.5);
        try {
            // One tick lets the freshly spawned boss run once before the attack is requested.
            ticks(boss, 1);
            assertTrue(attack(boss, player, "crystal_beam"));
            // The beam may be active for only part of the animation, so activity is OR-ed over
            // every tick of CRYSTAL_BEAM's length.
            boolean active = false;
            for (int i = 0; i < ScorpionAnim.CRYSTAL_BEAM.lengthTicks(); i++) {
                Launch.main().tick();
                active |= boss.isBeamActive();
            }
            assertTrue(active);
            // The supplier prints the recorded hits only if the assertion fails.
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
        var operator = Launch.main().player;
        var home = operator.position();
        // The operator stands 294 blocks off in z, far from the fight but still near enough for
        // its client to track the target.
        operator.setPos(2850.5, 64.0, 300.5);
        try {
            ticks(boss, 1);
            // The client's copy of the target, which the client's own player sees from 300 blocks off.
            var client = (Player) Minecraft.getInstance().level.getEntity(player.getId());
            assertTrue(attack(boss, player, "tail_sting"));
            ticks(boss, 50);
            // The boss is removed after 50 ticks, so the later ticks only exercise decay and not
            // new stings.
            boss.discard();
            CrystalErosionState state = CrystalErosionService.read(player, erosion);
            assertEquals(3, state.stacks());
            // The effect amplifier is stacks minus one: 3 stacks give amplifier 2, and after one
            // decay 2 stacks give amplifier 1.
            assertEquals(2, player.getEffect(ModEffects.CRYSTAL_EROSION.getHolder()).getAmplifier());
            var speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
            assertTrue(speed.getValue() < speed.getBaseValue());
            // The client's copy holds the same state record as the server's, so the attachment is
            // synced.
            assertEquals(state, CrystalErosionService.read(client, erosion));

            while (Launch.main().level.getGameTime() < state.nextDecayGameTime()) Launch.main().tick();
            assertEquals(2, CrystalErosionService.read(player, erosion).stacks());
            assertEquals(1, player.getEffect(ModEffects.CRYSTAL_EROSION.getHolder()).getAmplifier());
            assertEquals(2, CrystalErosionService.read(client, erosion).stacks());
        } finally {
            operator.setPos(home.x, home.y, home.z);
            boss.discard();
            player.discard();
        }
    }

    @Test
    void aDeathClearsErosionAndTheRespawnedPlayerStartsWithoutIt() {
        var main = Launch.main();
        var boss = scorpion(3000.5, 0.5);
        var erosion = ModAttachments.CRYSTAL_EROSION.get();
        var operator = main.player;
        var home = operator.position();
        operator.setPos(3000.5, 64.0, 6.5);
        try {
            ticks(boss, 1);
            // Clears any attack the boss began on its first tick, so the tail sting request can be
            // accepted; it targets the operator by UUID string.
            boss.stopServerAttack();
            assertTrue(boss.requestServerAttack("tail_sting", operator.getUUID().toString()));
            // Stops at the first tick that shows stacks, giving up after 50.
            for (int i = 0; i < 50 && CrystalErosionService.read(operator, erosion).stacks() == 0; i++) ticks(boss, 1);
            boss.discard();
            assertTrue(CrystalErosionService.read(operator, erosion).stacks() > 0);
            operator.kill();
            // One tick lets the death reach the client, which opens its death screen.
            main.tick();
            // The client's death screen: its Respawn button.
            var client = Minecraft.getInstance();
            // assertInstanceOf returns the screen already typed, so the left click (button 0) goes
            // straight to it.
            assertInstanceOf(DeathScreen.class, client.screen).mouseClicked(213, 140, 0);
            main.tick();
            var fresh = main.player;
            // Respawning creates a new server player, which is why the finally block moves
            // main.player and not operator.
            assertNotSame(operator, fresh);
            assertEquals(fresh.getMaxHealth(), fresh.getHealth());
            assertEquals(0, CrystalErosionService.read(fresh, erosion).stacks());
            var speed = fresh.getAttribute(Attributes.MOVEMENT_SPEED);
            assertEquals(speed.getBaseValue(), speed.getValue());
            // The death screen has closed and the client now controls the fresh player.
            assertNull(client.screen);
            assertEquals(fresh.getId(), client.player.getId());
            assertEquals(0, CrystalErosionService.read(client.player, erosion).stacks());
        } finally {
            main.player.setPos(home.x, home.y, home.z);
            boss.discard();
        }
    }

    @Test
    void tailStingsOnARaisedShieldStackOnTheShieldUntilItOverloads() {
        var boss = scorpion(2900.5, 0.5);
        var player = new Target(2900.5, 6.5);
        var shield = new ItemStack(Items.SHIELD);
        // The shield is held in the off hand and raised by startUsingItem, so the player is
        // blocking when the first sting lands.
        player.setItemInHand(InteractionHand.OFF_HAND, shield);
        player.startUsingItem(InteractionHand.OFF_HAND);
        player.setYRot(180); // facing the boss
        try {
            ticks(boss, 1);
            assertTrue(attack(boss, player, "tail_sting"));
            // The peak stack count is tracked, not the final one, because the overloading third
            // contact is what ends the blocking.
            int most = 0;
            for (int tick = 0; tick < 50; tick++) {
                ticks(boss, 1);
                most = Math.max(most, ShieldCrystalService.read(shield).stacks());
            }
            assertEquals(2, most, "blocked contacts stack on the shield");
            assertFalse(player.isBlocking(), "the third overloads it and knocks it down");
            assertTrue(player.getCooldowns().isOnCooldown(Items.SHIELD));
            // The damage is at least three contacts' worth of per-contact durability plus one
            // overload cost.
            assertTrue(shield.getDamageValue() >= 3 * ShieldCrystalService.TAIL_BLOCK_DURABILITY_PER_CONTACT
                    + ShieldCrystalService.SATURATION_OVERLOAD_DURABILITY);
            assertTrue(player.hits.isEmpty(), "nothing got past the shield: " + player.hits);
            // Blocked stings leave the player itself without erosion.
            assertEquals(0, CrystalErosionService.read(player, ModAttachments.CRYSTAL_EROSION.get()).stacks());
        } finally {
            boss.discard();
            player.discard();
        }
    }

    @Test
    void fallingHitsOnABodyPartAreCriticalAndReachTheBoss() {
        var boss = scorpion(2950.5, 0.5);
        var operator = Launch.main().player;
        var home = operator.position();
        var options = Minecraft.getInstance().options;
        operator.setPos(2950.5, 64.0, 6.5);
        try {
            // With AI off, the boss stays put while the crosshair is aimed at its tail.
            boss.setNoAi(true);
            operator.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LITHACULEUS_HALBERD.get()));
            ticks(boss, 16); // the halberd is held and its blow recharges
            // The operator's crosshair on the near face of the tail, over the body: an attack click.
            var tail = boss.getParts()[2].getBoundingBox();
            // The aim point is the tail's center x, one block above its bottom and on its max-z
            // face, the face toward the operator at z 6.5; it is taken relative to the eye.
            Vec3 aim = new Vec3(tail.getCenter().x, tail.minY + 1.0, tail.maxZ).subtract(operator.getEyePosition());
            var view = Minecraft.getInstance().player;
            // Yaw follows Minecraft's convention, atan2(-dx, dz): for example, aiming straight
            // along +x gives -90. Pitch is negated because looking up is negative pitch. Both are
            // set on the client player, whose crosshair the click uses.
            view.setYRot((float) Math.toDegrees(Math.atan2(-aim.x, aim.z)));
            view.setXRot((float) -Math.toDegrees(Math.atan2(aim.y, aim.horizontalDistance())));
            float before = boss.getHealth();
            // Queues one attack click, which the client handles on the next tick as a left click.
            KeyMapping.click(options.keyAttack.getKey());
            ticks(boss, 1);
            // The standing blow's damage is the baseline the falling blow must beat.
            float standing = before - boss.getHealth();
            assertTrue(standing > 0.0F, "the tail passes the blow to the boss");
            // The operator jumps by the jump key once the blow has recharged, and strikes on the way down: a critical
            // blow.
            ticks(boss, 16);
            options.keyJump.setDown(true);
            // Holds jump until the operator starts falling (fallDistance becomes nonzero), for up
            // to 20 ticks, so the next click lands while descending.
            for (int i = 0; i < 20 && operator.fallDistance == 0.0F; i++) ticks(boss, 1);
            options.keyJump.setDown(false);
            before = boss.getHealth();
            KeyMapping.click(options.keyAttack.getKey());
            ticks(boss, 1);
            assertTrue(before - boss.getHealth() > standing, "the falling blow is critical");
        } finally {
            // The jump key is released here too, in case an assertion failed while it was held.
            options.keyJump.setDown(false);
            operator.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            operator.setPos(home.x, home.y, home.z);
            boss.discard();
        }
    }

    @Test
    void erosionStacksCapAtFiveAndDecayOnePerIntervalAfterTheGrace() {
        // 4 stacks plus 3 from the tail would be 7, which caps at MAX_STACKS (5). The sting at 110
        // restarts the grace period that precedes any decay.
        var state = CrystalErosionState.of(4, 100L).applyTail(110L, 3);
        assertEquals(CrystalErosionState.MAX_STACKS, state.stacks());
        long first = 110L + CrystalErosionState.DECAY_GRACE_TICKS;
        assertEquals(5, state.decayAt(first - 1).stacks());
        assertEquals(4, state.decayAt(first).stacks());
        // One stack goes at the first decay tick and one per interval after it: 5 to 4, then 3,
        // then 2 after two intervals.
        assertEquals(2, state.decayAt(first + 2 * CrystalErosionState.DECAY_INTERVAL_TICKS).stacks());
        assertEquals(CrystalErosionState.empty(), state.decayAt(first + 10_000L));
        // Consuming 3 stacks from the 4 left after the first decay leaves 1.
        assertEquals(1, state.decayAt(first).consume(3, first).stacks());
    }
}
