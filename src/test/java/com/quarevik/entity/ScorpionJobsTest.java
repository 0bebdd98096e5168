/*
 * Exercises the Crystal Scorpion boss on the running server from Launch.main(). Each test summons
 * the boss through the console, puts a Target player near it, ticks the server and asserts on the
 * boss's state, its animations and the entities it leaves. Every test works in its own x column
 * between 2000 and 2700 and discards both boss and player in a finally block, so a failed
 * assertion leaves no entities for the next test. The helpers build on each other: attack forces
 * one named attack, ticks samples the animation each tick, and frenzied uses both to push the boss
 * into its second phase.
 */
package com.quarevik.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.quarevik.Launch;
import com.quarevik.client.combat.CrystalVfxClientEffects;
import com.quarevik.client.combat.LithaculeusBossHud;
import com.quarevik.combat.CrystalErosionService;
import com.quarevik.forge.network.Packets;
import com.quarevik.network.CrystalVfxPayload;
import com.quarevik.registry.ModAttachments;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Jobs 3-5, 7-9 and 13: the Crystal Scorpion summoned in x 2000..3000 and fought by a player. */
public class ScorpionJobsTest {
    /** A sturdy player of this band that records the damage types it takes. */
    public static final class Target extends ServerPlayer {
        /**
         * Path of each accepted hit's damage-type key, in the order taken; repeats are kept, and
         * tests only ask whether some entry matches.
         */
        public final List<String> hits = new ArrayList<>();

        /**
         * The base max health is raised before the health itself because setHealth clamps to the
         * current maximum, so setting 10 000 first would be cut to the default 20. Adding itself
         * to the level is what makes it visible to the boss and to level searches.
         */
        public Target(double x, double z) {
            super(Launch.main().server, Launch.main().level, new GameProfile(UUID.randomUUID(), "Fighter"));
            // The grab test later ends this connection through onDisconnect.
            connection = new ServerGamePacketListenerImpl(new Connection(), this);
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(10_000.0);
            setHealth(10_000.0F);
            setPos(x, 64.0, z);
            level().addFreshEntity(this);
        }

        @Override
        public boolean hurt(DamageSource source, float amount) {
            // Only hits that super.hurt accepts are recorded, so a refused hit leaves hits
            // unchanged; orElseThrow throws if the damage type's holder carries no registry key.
            boolean hurt = super.hurt(source, amount);
            if (hurt) hits.add(source.typeHolder().unwrapKey().orElseThrow().location().getPath());
            return hurt;
        }
    }

    /** Summons the scorpion on the ground, as the console does. */
    public static CrystalScorpionEntity scorpion(double x, double z) {
        var main = Launch.main();
        // Everything after the first '#' in the console reply is taken as the entity id; a reply
        // without '#' makes indexOf return -1, so the whole text reaches parseInt and a
        // NumberFormatException fails the test.
        String out = main.run("summon bestiary_unbound:crystal_scorpion " + x + " 64 " + z);
        return (CrystalScorpionEntity) main.level.getEntity(Integer.parseInt(out.substring(out.indexOf('#') + 1)));
    }

    /** Stops whatever the boss is doing and starts the named attack on the target. */
    public static boolean attack(CrystalScorpionEntity boss, Target target, String name) {
        boss.stopServerAttack();
        // The result is whether the boss accepted both the name and the target's UUID string; the
        // refusal test shows false for an unknown name or a malformed UUID.
        return boss.requestServerAttack(name, target.getUUID().toString());
    }

    /** Ticks the server, returning the actions the boss ran meanwhile. */
    public static Set<ScorpionAnim> ticks(CrystalScorpionEntity boss, int count) {
        // A set keeps only which animations appeared, not their order or how long each lasted; the
        // snapshot is read once after each tick, so a count of 0 returns an empty set.
        Set<ScorpionAnim> seen = new HashSet<>();
        for (int i = 0; i < count; i++) {
            Launch.main().tick();
            seen.add(boss.getServerAttackSnapshot().animation());
        }
        return seen;
    }

    /**
     * The player's blow takes the boss below half health: its shell bursts (throwing the player back) and it turns
     * frenzied; the player walks back to where it stood.
     */
    private static void frenzied(CrystalScorpionEntity boss, Target player) {
        // The position is saved before the blow because the burst throws the player back, and
        // restored afterwards so later attacks find it where the test placed it.
        var at = player.position();
        boss.stopServerAttack();
        // Against the 700 health the boss starts with, 500 leaves 200, under the half mark of 350.
        boss.hurt(by(player), 500.0F);
        // Waits up to 200 ticks, stopping as soon as phase two begins; the assertion then fails
        // the test if the transition never finished.
        for (int i = 0; i < 200 && !boss.isPhaseTwo(); i++) ticks(boss, 1);
        assertTrue(boss.isPhaseTwo());
        player.setPos(at.x, at.y, at.z);
    }

    private static DamageSource by(Target target) {
        // A player-attack source makes the boss treat each blow as dealt by that player.
        return Launch.main().level.damageSources().playerAttack(target);
    }

    @Test
    void emergenceRisesUnhurtableAndEmitsItsCues() {
        var boss = scorpion(2000.5, 0.5);
        var player = new Target(2000.5, 8.5);
        try {
            assertTrue(boss.beginEmergence());
            // While emerging, hurt returns false and health stays at its initial 700.
            assertFalse(boss.hurt(by(player), 50.0F));
            assertEquals(700.0F, boss.getHealth());
            ticks(boss, 41);
            // After 41 ticks the boss still has no target and its first part cannot be picked.
            assertNull(boss.getTarget());
            assertFalse(boss.getParts()[0].isPickable());
            int rupture = ScorpionEmergenceTimeline.Cue.RUPTURE.mask();
            int tail = ScorpionEmergenceTimeline.Cue.TAIL_IMPACT.mask();
            // Masking with rupture | tail ignores any other cue bits, while the equality still
            // requires both of these bits to be set.
            assertEquals(rupture | tail, boss.getEmergenceCueMask() & (rupture | tail));
            // 140 more ticks, 181 in all, carry the boss past the end of its emergence, after
            // which blows land again.
            ticks(boss, 140);
            assertFalse(boss.isEmerging());
            assertTrue(boss.hasCompletedEmergence());
            assertTrue(boss.hurt(by(player), 50.0F));
            assertTrue(boss.getHealth() < 700.0F);
        } finally {
            boss.discard();
            player.discard();
        }
    }

    @Test
    void combatAiWalksToThePlayerAndKeepsRunningAuthoredAttacks() {
        var boss = scorpion(2100.5, -8.5);
        var player = new Target(2100.5, 12.5);
        try {
            Set<ScorpionAnim> seen = ticks(boss, 300);
            assertSame(player, boss.getTarget());
            assertTrue(boss.isInCombat());
            // The boss starts at z -8.5 and the player at 12.5; ending above -4 means the boss
            // moved at least 4.5 blocks toward it.
            assertTrue(boss.getZ() > -4.0, "it walked toward the player: " + boss.position());
            assertTrue(seen.contains(ScorpionAnim.THREAT_ROAR));
            assertTrue(seen.stream().anyMatch(ScorpionAnim::isAttackAction), seen::toString);
            // At least one hit must have a damage type other than the ground-crystal ones, so the
            // boss's own attacks reached the player.
            assertTrue(player.hits.stream().anyMatch(hit -> !hit.startsWith("crystal_ground")), player.hits::toString);
            // After a body slam it stands on the floor again and goes on choosing attacks.
            frenzied(boss, player);
            assertTrue(attack(boss, player, "crystal_body_slam"));
            // Waits, up to 200 ticks, for the slam animation to end before the 300 ticks in which
            // the boss must land and pick another attack.
            for (int i = 0; i < 200 && boss.getServerAttackSnapshot().animation() == ScorpionAnim.CRYSTAL_BODY_SLAM; i++) {
                ticks(boss, 1);
            }
            Set<ScorpionAnim> after = ticks(boss, 300);
            assertTrue(boss.onGround());
            assertTrue(after.stream().anyMatch(anim -> anim.isAttackAction() && anim != ScorpionAnim.CRYSTAL_BODY_SLAM),
                    after::toString);
        } finally {
            boss.discard();
            player.discard();
        }
    }

    @Test
    void aPlayerWalledOffIsNotTakenAsTargetUntilItStepsIntoSight() {
        var boss = scorpion(2050.5, 0.5);
        var player = new Target(2050.5, 10.5);
        List<BlockPos> wall = new ArrayList<>();
        // betweenClosed hands out one reused mutable position, so each is copied with immutable()
        // before it is stored. The wall spans x 2046 to 2054 and y 64 to 70 at z 9, a 9 by 7 sheet
        // between the boss at z 0.5 and the player at z 10.5.
        BlockPos.betweenClosed(2046, 64, 9, 2054, 70, 9).forEach(pos -> wall.add(pos.immutable()));
        wall.forEach(pos -> Launch.main().level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3));
        try {
            ticks(boss, 30);
            assertNull(boss.getTarget());
            // At x 2058.5 the player is east of the wall's last column, x 2054, so the boss has an
            // open line to it.
            player.setPos(2058.5, 64.0, 10.5);
            ticks(boss, 12);
            assertSame(player, boss.getTarget());
        } finally {
            // Turned back to air even when an assertion failed, so no stone stays in the column.
            wall.forEach(pos -> Launch.main().level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3));
            boss.discard();
            player.discard();
        }
    }

    @Test
    void halfHealthBurstsTheShellIntoTheFrenzyAndGuardHalvesFrontalHits() {
        var boss = scorpion(2200.5, 0.5);
        var player = new Target(2200.5, 6.5);
        try {
            ticks(boss, 1);
            // Clearing any current action lets the first 60 blow land with the guard down; its
            // damage is the unguarded reference.
            boss.stopServerAttack();
            float before = boss.getHealth();
            // Blows this big meet the armour's floor, which takes the same share of each, so the halving shows whole.
            boss.hurt(by(player), 60.0F);
            float open = before - boss.getHealth();
            // Its target's frontal blow makes it raise its guard by itself.
            ticks(boss, 10);
            assertTrue(boss.isGuardDamageReductionActive());
            before = boss.getHealth();
            boss.hurt(by(player), 60.0F);
            // The guarded blow must remove half the reference within 0.001: if the open blow took
            // 40, the guarded one must take 20.
            assertEquals(open / 2.0F, before - boss.getHealth(), 1.0E-3F);

            ticks(boss, 10);
            boss.stopServerAttack();
            boss.hurt(by(player), 500.0F);
            // The 500 blow marks the transition pending at once; the burst itself plays over the
            // following ticks, within 140 of them, and leaves the shell hidden.
            assertTrue(boss.isPhaseTransitionPending());
            Set<ScorpionAnim> seen = ticks(boss, 140);
            assertTrue(seen.contains(ScorpionAnim.PHASE_TRANSITION));
            assertTrue(boss.isPhaseTwo());
            assertFalse(boss.isCrystalShellVisible());
        } finally {
            boss.discard();
            player.discard();
        }
    }

    @Test
    void mortarVolleyLaunchesShotsThatHurtAndLeaveResidue() {
        var boss = scorpion(2300.5, 0.5);
        var player = new Target(2300.5, 14.5);
        try {
            frenzied(boss, player);
            ticks(boss, 1);
            assertTrue(attack(boss, player, "crystal_mortar_volley"));
            boolean launched = false;
            boolean residue = false;
            // The box reaches 30 blocks either side of the boss in x and z, from y 50 to 90.
            AABB around = new AABB(2270, 50, -30, 2330, 90, 30);
            for (int i = 0; i < 90; i++) {
                Launch.main().tick();
                // Both flags are ORed over all 90 ticks, so a mortar or residue seen on any single
                // tick is enough even if gone later; residue counts only non-eruption crystals
                // this boss owns.
                launched |= !boss.level().getEntitiesOfClass(ScorpionMortarEntity.class, around).isEmpty();
                residue |= !boss.level().getEntitiesOfClass(GroundCrystalEntity.class, around,
                        crystal -> boss.getUUID().equals(crystal.ownerUuid()) && !crystal.isEruption()).isEmpty();
            }
            assertTrue(launched);
            assertTrue(residue);
            assertTrue(player.hits.contains("crystal_ground"), player.hits::toString);
        } finally {
            boss.discard();
            player.discard();
        }
    }

    @Test
    void groundCrystalsEruptAreCappedPerOwnerAndGoWithTheirOwner() {
        var boss = scorpion(2400.5, 0.5);
        var player = new Target(2400.5, 16.5);
        var level = Launch.main().level;
        AABB around = new AABB(2370, 50, -30, 2430, 90, 30);
        try {
            // With its AI off, the boss takes no action while the single eruption is checked.
            boss.setNoAi(true);
            long now = level.getGameTime();
            // Placed at the player's feet and stamped with the current game time, so
            // ERUPTION_CONTACT_TICK + 1 ticks carry it past its contact moment.
            level.addFreshEntity(GroundCrystalEntity.createEruption(level, boss.getUUID(), player.position(), now));
            ticks(boss, GroundCrystalEntity.ERUPTION_CONTACT_TICK + 1);
            assertTrue(player.hits.contains("crystal_ground"), player.hits::toString);

            boss.setNoAi(false);
            // At z -40.5 the player is outside the search box, which ends at z -30.
            player.setPos(2400.5, 64.0, -40.5);
            // Twenty residues along z -10.5, at x 2395.5 to 2405.0 in half-block steps and game
            // times now to now + 19, all owned by the boss; one tick later only MAX_PER_BOSS of
            // them remain.
            for (int i = 0; i < 20; i++) {
                level.addFreshEntity(GroundCrystalEntity.createResidue(level, boss.getUUID(),
                        new Vec3(2395.5 + i * 0.5, 64.0, -10.5), now + i));
            }
            ticks(boss, 1);
            assertEquals(GroundCrystalEntity.MAX_PER_BOSS, level.getEntitiesOfClass(GroundCrystalEntity.class, around,
                    crystal -> boss.getUUID().equals(crystal.ownerUuid())).size());
            // Discarding the owner and ticking once empties the box of ground crystals, whatever
            // their owner.
            boss.discard();
            ticks(boss, 1);
            assertTrue(level.getEntitiesOfClass(GroundCrystalEntity.class, around).isEmpty());
        } finally {
            boss.discard();
            player.discard();
        }
    }

    @Test
    void grabHoldsThePlayerAsPassengerAndReleasesOnLogout() {
        var boss = scorpion(2500.5, 0.5);
        var player = new Target(2500.5, 5.5);
        try {
            frenzied(boss, player);
            ticks(boss, 1);
            assertTrue(attack(boss, player, "grab_attempt"));
            Set<ScorpionAnim> seen = new HashSet<>();
            // Ticks one at a time, up to 40, until the player rides; the animations seen go into
            // the failure message.
            for (int i = 0; i < 40 && player.getVehicle() == null; i++) seen.addAll(ticks(boss, 1));
            assertSame(boss, player.getVehicle(), seen::toString);
            assertTrue(boss.getGrabLease().isHolding());
            ticks(boss, 1);
            // After one more tick the player's position must equal the grab attachment's feet
            // point within 1e-6.
            assertTrue(player.position().distanceTo(boss.getGrabAttachment().feet(player, 0.0F)) < 1.0E-6,
                    "the held player rides where the grab puts it");
            // The held player quits: its connection ends.
            player.connection.onDisconnect(new DisconnectionDetails(Component.literal("Disconnected")));
            // Ending the connection dismounts the player and frees the grab lease without any tick
            // in between.
            assertNull(player.getVehicle());
            assertFalse(boss.getGrabLease().isHolding());
        } finally {
            boss.discard();
            player.discard();
        }
    }

    private static int hudBindings() {
        String status = LithaculeusBossHud.debugStatus();
        // The count is read from just after the literal prefix up to the first comma; a status
        // without a comma makes indexOf return -1 and substring throw.
        return Integer.parseInt(status.substring("bindings=".length(), status.indexOf(',')));
    }

    /// What the boss sends to those who see it, and whether the client got it.
    private static boolean burstReachesClient(CrystalScorpionEntity boss) {
        // One shell-burst payload goes out through Packets, then the client's effect status is
        // checked for the boss's id as the last source.
        Packets.sendToPlayersTrackingEntityAndSelf(boss, new CrystalVfxPayload(CrystalVfxPayload.VfxEvent.SHELL_BURST,
                boss.getId(), boss.getX(), boss.getY(), boss.getZ()));
        // The trailing comma keeps an id of 12 from matching a recorded 123.
        return CrystalVfxClientEffects.debugStatus().contains("\"lastSourceEntityId\":" + boss.getId() + ",");
    }

    @Test
    void bossBarBindsTheHudAndDeathPlaysItsClipAndClearsCrystals() {
        var boss = scorpion(2600.5, 0.5);
        var player = new Target(2600.5, 16.5);
        var level = Launch.main().level;
        var operator = Launch.main().player;
        var home = operator.position();
        // The current binding count is the baseline; later checks compare against it rather than a
        // fixed number.
        int bound = hudBindings();
        try {
            // The client's player far off in the same level does not see the boss; in its range it does.
            operator.setPos(2600.5, 64.0, 600.5);
            ticks(boss, 1);
            assertEquals(bound, hudBindings());
            assertFalse(burstReachesClient(boss));
            // At 150 blocks it sees the boss, so one binding is added and the burst reaches the
            // client.
            operator.setPos(2600.5, 64.0, 150.5);
            ticks(boss, 1);
            assertEquals(bound + 1, hudBindings());
            assertTrue(burstReachesClient(boss));

            var crystal = GroundCrystalEntity.createResidue(level, boss.getUUID(), boss.position(), level.getGameTime());
            level.addFreshEntity(crystal);
            // A 10 000 blow ends the boss in one hit; the death clip starts and its residue
            // crystal goes at once.
            boss.hurt(by(player), 10_000.0F);
            assertTrue(boss.isDeadOrDying());
            assertEquals(ScorpionAnim.DEATH, ScorpionAnim.byOrdinal(boss.getServerAttackOrdinal()));
            assertTrue(crystal.isRemoved());
            // The boss stays in the level for DEATH.lengthTicks() - 1 ticks and is removed on the
            // next one, which also unbinds its HUD.
            ticks(boss, ScorpionAnim.DEATH.lengthTicks() - 1);
            assertFalse(boss.isRemoved());
            ticks(boss, 1);
            assertTrue(boss.isRemoved());
            assertEquals(bound, hudBindings(), "the removed boss's HUD is unbound");
        } finally {
            operator.setPos(home.x, home.y, home.z);
            boss.discard();
            player.discard();
        }
    }

    @Test
    void refusesUnknownActionsTargetsAndStackCounts() {
        var boss = scorpion(2700.5, 0.5);
        var player = new Target(2700.5, 6.5);
        try {
            assertFalse(boss.requestServerAttack("tail_stingg", player.getUUID().toString()));
            assertFalse(boss.requestServerAttack("tail_sting", "not-a-uuid"));
            // Six stacks are refused and the player keeps 0, while applyTail with 6 throws
            // IllegalArgumentException rather than returning false.
            assertFalse(boss.setCrystalStacks(player.getUUID().toString(), 6));
            assertEquals(0, CrystalErosionService.read(player, ModAttachments.CRYSTAL_EROSION.get()).stacks());
            assertThrows(IllegalArgumentException.class, () -> CrystalErosionService.applyTail(
                    player, ModAttachments.CRYSTAL_EROSION.get(), 0L, 6));
        } finally {
            boss.discard();
            player.discard();
        }
    }
}
