/*
 * Integration tests for the Dunereaver Alpha and its pack, run in a launched game level with one
 * player. The static helpers build a stone floor, spawn an Alpha for a given spawn reason and tick
 * until its pack exists, then find that pack, dress the player in hunter gear and wipe a square
 * band. The tests cover dune claims, rallying to a roar, rage and revenge, the threat roar and
 * hunter-set recognition. Each test works at its own x between 10_100 and 11_000, with z at
 * 10_100. cleanUp then clears the 10_000 to 12_000 band after every test, so tests must stay
 * inside it.
 */
package com.quarevik.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.quarevik.Launch;
import com.quarevik.item.DunereaverHunterGear;
import com.quarevik.pack.DunereaverRecognition;
import com.quarevik.registry.ModEffects;
import com.quarevik.registry.ModEntities;
import com.quarevik.worldgen.DunereaverTerritories;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DunereaverJobsTest {
    /**
     * Source of the level, the player and the command runner that every helper and test acts on.
     */
    private final Main main = Launch.main();

    /// An Alpha on a stone floor at (x, 64, z), added for the given reason and ticked until its pack has formed and landed.
    static DunereaverEntity alpha(Main main, int x, int z, MobSpawnType reason) {
        // dx and dz run from -12 to 12, laying a 25 by 25 stone floor one block below the spawn
        // height of 64.
        for (int dx = -12; dx <= 12; dx++)
            for (int dz = -12; dz <= 12; dz++)
                main.level.setBlock(new BlockPos(x + dx, 63, z + dz), Blocks.STONE.defaultBlockState(), 3);
        DunereaverEntity alpha = ModEntities.DUNEREAVER_ALPHA.get().create(main.level);
        alpha.moveTo(x + 0.5, 64, z + 0.5, 0.0F, 0.0F);
        // The spawn reason is applied before the Alpha is added, because it decides whether
        // addFreshEntity accepts it; a refused Alpha returns null, as a NATURAL Alpha on an
        // already claimed dune shows.
        alpha.finalizeSpawn(main.level, main.level.getCurrentDifficultyAt(alpha.blockPosition()), reason, null);
        if (!main.level.addFreshEntity(alpha)) return null;
        main.player.setPos(x + 0.5, 64, z + 100.5); // a player looks on from afar: the ground is loaded
        // The pack forms on the first tick and lands on the next ones.
        main.run("tick 3");
        return alpha;
    }

    /**
     * Takes every Dunereaver within 16 blocks whose leaderId equals the Alpha's UUID, so the Alpha
     * counts only if its own leaderId held its UUID.
     */
    static List<DunereaverEntity> pack(DunereaverEntity alpha) {
        return alpha.level().getEntitiesOfClass(DunereaverEntity.class, alpha.getBoundingBox().inflate(16),
                pup -> alpha.getUUID().equals(pup.leaderId()));
    }

    /**
     * With boots false the feet slot is emptied, which leaves exactly three of the four hunter
     * pieces on.
     */
    static void wearHunterSet(Main main, boolean boots) {
        main.player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(DunereaverHunterGear.HUNTER_HOOD.get()));
        main.player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(DunereaverHunterGear.HUNTER_CHESTPLATE.get()));
        main.player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(DunereaverHunterGear.HUNTER_LEGGINGS.get()));
        main.player.setItemSlot(EquipmentSlot.FEET,
                boots ? new ItemStack(DunereaverHunterGear.HUNTER_BOOTS.get()) : ItemStack.EMPTY);
    }

    /// Discards everything near the test's x band, undresses and returns the shared player.
    static void clear(Main main, int fromX, int toX) {
        main.player.stopRiding();
        for (EquipmentSlot slot : EquipmentSlot.values()) main.player.setItemSlot(slot, ItemStack.EMPTY);
        main.player.removeEffect(ModEffects.PACK_ROAR.getHolder());
        main.player.setPos(0.5, 64.0, 0.5);
        // The box spans fromX to toX on both x and z, so it holds each test's entities because
        // their z of 10_100 lies in the same band.
        main.level.getEntitiesOfClass(net.minecraft.world.entity.Entity.class,
                new AABB(fromX, 0, fromX, toX, 200, toX), e -> e != main.player).forEach(e -> e.discard());
        // Runs one game tick after the removals.
        main.tick();
    }

    @AfterEach
    void cleanUp() {
        clear(main, 10_000, 12_000);
    }

    @Test
    void naturalAlphaClaimsItsDuneBringsItsPackAndReleasesTheDuneWhenGone() {
        // A NATURAL spawn makes the Alpha claim a dune territory, which the next assertions check.
        DunereaverEntity alpha = alpha(main, 10_100, 10_100, MobSpawnType.NATURAL);
        BlockPos dune = alpha.naturalTerritory();
        DunereaverTerritories territories = DunereaverTerritories.get(main.level);
        assertFalse(territories.available(dune, main.level.getGameTime()));
        // Three pups answer to this Alpha.
        assertEquals(3, pack(alpha).size());
        // A second natural Alpha on a claimed dune is kept out.
        DunereaverEntity rival = ModEntities.DUNEREAVER_ALPHA.get().create(main.level);
        rival.moveTo(10_110.5, 64, 10_110.5, 0, 0);
        rival.finalizeSpawn(main.level, main.level.getCurrentDifficultyAt(rival.blockPosition()),
                MobSpawnType.NATURAL, null);
        assertFalse(main.level.addFreshEntity(rival));

        // Removing the Alpha does not free its dune at once: the dune stays unavailable at the
        // current game time and opens again only RESPAWN_TICKS later.
        clear(main, 10_000, 12_000);
        long now = main.level.getGameTime();
        assertFalse(territories.available(dune, now));
        assertTrue(territories.available(dune, now + DunereaverTerritories.RESPAWN_TICKS));
    }

    @Test
    void wildPackRalliesToTheAlphaRoarAndScalesItsDamageWithLosses() {
        // Spawned with STRUCTURE, so no dune is claimed and this band does not clash with the
        // first test's claim.
        DunereaverEntity alpha = alpha(main, 10_400, 10_100, MobSpawnType.STRUCTURE);
        // A sturdy stranger strikes the alpha.
        ScorpionJobsTest.Target stranger = new ScorpionJobsTest.Target(10_400.5, 10_102.5);
        stranger.attack(alpha);
        // Waits at most 200 ticks for the Alpha to answer the blow with its command roar.
        for (int i = 0; i < 200 && !alpha.commandActive(); i++) main.tick();
        assertTrue(alpha.commandActive());
        for (DunereaverEntity pup : pack(alpha)) {
            assertTrue(pup.hasEffect(ModEffects.PACK_ROAR.getHolder()));
            assertEquals(stranger, pup.getTarget());
        }

        double before = alpha.getAttributeValue(Attributes.ATTACK_DAMAGE);
        DunereaverEntity fallen = pack(alpha).getFirst();
        // 1000 damage kills one pup outright; with one of three lost, rage after a tick is 1/3.
        fallen.hurt(main.level.damageSources().playerAttack(stranger), 1000.0F);
        main.tick();
        assertEquals(1.0F / 3.0F, alpha.rage(), 1.0E-4F);
        // 0.1 for the marked attacker's blow, 0.2 for the kill
        assertEquals(0.3F, alpha.revenge(), 1.0E-4F);
        // Rage and revenge together must raise the Alpha's attack damage above its value before
        // the loss.
        assertTrue(alpha.getAttributeValue(Attributes.ATTACK_DAMAGE) > before);
    }

    @Test
    void threatRoarCowsTheCreaturesInFrontOfTheAlpha() {
        DunereaverEntity alpha = alpha(main, 10_700, 10_100, MobSpawnType.STRUCTURE);
        Zombie zombie = EntityType.ZOMBIE.create(main.level);
        // The zombie stands 5 blocks toward +z, in front of the Alpha, which was placed with yaw
        // 0; a yaw of 180 turns the zombie to face back toward the Alpha.
        zombie.moveTo(10_700.5, 64, 10_105.5, 180, 0);
        main.level.addFreshEntity(zombie);
        // beginThreat reports whether the roar started, and the action switches to THREAT_ROAR at
        // once.
        assertTrue(alpha.beginThreat(zombie));
        assertEquals(DunereaverAction.THREAT_ROAR, alpha.getAction());
        // The roar plays over 40 ticks before the zombie is checked for COWED.
        main.run("tick 40");
        assertTrue(zombie.hasEffect(ModEffects.COWED.getHolder()));
    }

    @Test
    void fullHunterSetIsRecognisedUntilThePlayerBetraysThePack() {
        DunereaverEntity alpha = alpha(main, 11_000, 10_100, MobSpawnType.STRUCTURE);
        // The player stands 2 blocks east of the Alpha, within its sight.
        main.player.setPos(11_002.5, 64, 10_100.5);
        // Hood, chestplate and leggings alone are not enough; only the full four-piece set is
        // recognised, and then the Alpha will not threaten the wearer.
        wearHunterSet(main, false);
        assertFalse(DunereaverRecognition.recognized(alpha, main.player));
        wearHunterSet(main, true);
        assertTrue(DunereaverRecognition.recognized(alpha, main.player));
        assertFalse(alpha.canThreaten(main.player));

        // A single point of player damage ends the recognition and turns every pup onto the
        // player.
        alpha.hurt(main.player.damageSources().playerAttack(main.player), 1.0F);
        assertFalse(DunereaverRecognition.recognized(alpha, main.player));
        for (DunereaverEntity pup : pack(alpha)) assertEquals(main.player, pup.getTarget());
    }
}
