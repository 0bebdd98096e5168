package com.quarevik.pack;

import static org.junit.jupiter.api.Assertions.*;

import com.quarevik.Launch;
import com.quarevik.block.StrawFeedingPlatterBlockEntity;
import com.quarevik.client.trial.DuelBoundaryRenderer;
import com.quarevik.entity.DunereaverEntity;
import com.quarevik.forge.network.Packets;
import com.quarevik.item.DunereaverHunterGear;
import com.quarevik.network.PackControlPayload;
import com.quarevik.registry.ModBlocks;
import com.quarevik.registry.ModItems;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.Main;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PackJobsTest {
    private final Main main = Launch.main();

    /// An alpha with its pack landed on a stone floor, the armoured player two blocks east.
    private DunereaverEntity alpha(int x, int z) {
        for (int dx = -12; dx <= 12; dx++)
            for (int dz = -12; dz <= 12; dz++)
                main.level.setBlock(new BlockPos(x + dx, 63, z + dz), Blocks.STONE.defaultBlockState(), 3);
        DunereaverEntity alpha = com.quarevik.registry.ModEntities.DUNEREAVER_ALPHA.get().create(main.level);
        alpha.moveTo(x + 0.5, 64, z + 0.5, 0.0F, 0.0F);
        alpha.finalizeSpawn(main.level, main.level.getCurrentDifficultyAt(alpha.blockPosition()),
                MobSpawnType.STRUCTURE, null);
        main.level.addFreshEntity(alpha);
        main.player.setPos(x + 2.5, 64, z + 0.5);
        main.run("tick 3");
        for (EquipmentSlot slot : EquipmentSlot.values()) main.player.setItemSlot(slot, ItemStack.EMPTY);
        main.player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(DunereaverHunterGear.HUNTER_HOOD.get()));
        main.player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(DunereaverHunterGear.HUNTER_CHESTPLATE.get()));
        main.player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(DunereaverHunterGear.HUNTER_LEGGINGS.get()));
        main.player.setItemSlot(EquipmentSlot.FEET, new ItemStack(DunereaverHunterGear.HUNTER_BOOTS.get()));
        return alpha;
    }

    /// Ticks the shared server to the start of the next night: the rites are once a night.
    private void nextNight() {
        do main.tick(); while (Math.floorMod(main.level.getDayTime(), 24000L) != 12000L);
    }

    private DunereaverPactData.Progress progress(DunereaverEntity alpha) {
        return DunereaverPacts.record(alpha).progress.get(main.player.getUUID());
    }

    /// Puts the pack at the given stage for the shared player, as the earlier trials leave it.
    private DunereaverPactData.Progress stage(DunereaverEntity alpha, PackQuestState stage) {
        DunereaverPactData data = DunereaverPacts.data(alpha);
        DunereaverPactData.PackRecord pack = DunereaverPacts.record(alpha);
        assertTrue(data.reserve(pack, main.player.getUUID()));
        DunereaverPactData.Progress progress = data.progress(pack, main.player.getUUID());
        progress.stage = stage;
        return progress;
    }

    private void tame(DunereaverEntity alpha) {
        DunereaverPactData.PackRecord pack = DunereaverPacts.record(alpha);
        pack.ownerId = main.player.getUUID();
        pack.state = PackState.TAMED;
        DunereaverPacts.track(alpha);
        DunereaverPacts.loadedMembers(alpha).forEach(DunereaverPacts::track);
    }

    private Zombie zombie(double x, double z) {
        Zombie zombie = EntityType.ZOMBIE.create(main.level);
        zombie.moveTo(x, 64, z, 0, 0);
        main.level.addFreshEntity(zombie);
        return zombie;
    }

    private void send(int operation) {
        Packets.sendToServer(new PackControlPayload(operation));
    }

    /// The player places its platter two blocks south of the alpha: the placement binds it to the offering
    /// (OfferingTrial.bind walks a path from the alpha to it) and the alpha is escorted to it.
    private StrawFeedingPlatterBlockEntity platter(DunereaverEntity alpha) {
        BlockPos pos = alpha.blockPosition().offset(0, 0, 2);
        BlockState state = ModBlocks.STRAW_FEEDING_PLATTER.get().defaultBlockState();
        main.level.setBlock(pos, state, 3);
        state.getBlock().setPlacedBy(main.level, pos, state, main.player, new ItemStack(ModItems.STRAW_FEEDING_PLATTER.get()));
        var platter = (StrawFeedingPlatterBlockEntity) main.level.getBlockEntity(pos);
        assertTrue(platter.bound());
        return platter;
    }

    private ItemInteractionResult offer(StrawFeedingPlatterBlockEntity platter, ItemStack food) {
        main.player.setItemInHand(InteractionHand.MAIN_HAND, food);
        BlockPos pos = platter.getBlockPos();
        return main.level.getBlockState(pos).useItemOn(food, main.level, main.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(platter.center(), Direction.UP, pos, false));
    }

    /// Vertices the duel ring draws on the client this frame.
    private static int ringDrawn() {
        Minecraft.getInstance().renderBuffers().bufferSource().takeDrawn();
        DuelBoundaryRenderer.render(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new Camera(), null));
        return Minecraft.getInstance().renderBuffers().bufferSource().takeDrawn().values().stream()
                .mapToInt(Integer::intValue).sum();
    }

    @AfterEach
    void cleanUp() {
        // A pack engaged with the shared player lets go of it.
        DunereaverPactData data = DunereaverPactData.get(main.level);
        for (DunereaverPactData.PackRecord pack : java.util.List.copyOf(data.records()))
            if (main.player.getUUID().equals(pack.activePlayer) || main.player.getUUID().equals(pack.ownerId)) {
                pack.ownerId = null;
                data.release(pack, main.player.getUUID());
            }
        main.player.stopRiding();
        for (EquipmentSlot slot : EquipmentSlot.values()) main.player.setItemSlot(slot, ItemStack.EMPTY);
        main.player.setPos(0.5, 64.0, 0.5);
        main.player.setHealth(main.player.getMaxHealth());
        for (int band : new int[] {12_000, 20_000})
            main.level.getEntitiesOfClass(Entity.class, new AABB(band, 0, band, band + 2_000, 200, band + 2_000),
                    e -> e != main.player).forEach(Entity::discard);
        main.tick();
    }

    @Test
    void emptyHandedClickAtNightStartsTheHuntAndCreditedKillsCompleteIt() {
        DunereaverEntity alpha = alpha(12_100, 12_100);
        nextNight();
        // The alpha strolled with its pack meanwhile: the player walks up to it.
        main.player.setPos(alpha.getX() + 2.0, alpha.getY(), alpha.getZ());
        main.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BEEF));
        assertEquals(InteractionResult.PASS, alpha.interact(main.player, InteractionHand.MAIN_HAND));
        main.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertEquals(InteractionResult.CONSUME, alpha.interact(main.player, InteractionHand.MAIN_HAND));
        assertEquals(PackQuestState.HUNT_STARTED, progress(alpha).stage);

        for (int i = 0; i < DunereaverTrialConfig.HUNT_KILLS.get(); i++) {
            Zombie prey = zombie(12_104.5, 12_100.5 + i);
            prey.hurt(main.player.damageSources().playerAttack(main.player), 1000.0F);
        }
        assertEquals(DunereaverTrialConfig.HUNT_KILLS.get(), progress(alpha).kills);
        assertEquals(PackQuestState.HUNT_COMPLETE, progress(alpha).stage);
        // The hunt used this night's rite: the offering waits for the next night.
        assertFalse(NightRites.available(main.level, main.player));
    }

    @Test
    void offeringTrialAsksTheNextNightForAFoodHeap() {
        DunereaverEntity alpha = alpha(12_400, 12_100);
        stage(alpha, PackQuestState.HUNT_COMPLETE);
        String configured = DunereaverTrialConfig.OFFERING_ITEM.get();
        DunereaverTrialConfig.OFFERING_ITEM.set("minecraft:porkchop");
        try {
        nextNight();
        for (int i = 0; i < 80 && progress(alpha).stage == PackQuestState.HUNT_COMPLETE; i++) main.tick();
        } finally {
        DunereaverTrialConfig.OFFERING_ITEM.set(configured);
        }
        DunereaverPactData.Progress progress = progress(alpha);
        assertEquals(PackQuestState.OFFERING_STARTED, progress.stage);
        assertEquals("minecraft:porkchop", progress.requiredItem);
        assertEquals(DunereaverTrialConfig.OFFERING_COUNT.get(), progress.requiredCount);
        assertEquals(0, progress.offeringDeposited);
    }

    @Test
    void meatOfferedOnTheBoundPlatterCompletesTheOffering() {
        DunereaverEntity alpha = alpha(20_100, 20_100);
        DunereaverPactData.Progress progress = stage(alpha, PackQuestState.OFFERING_STARTED);
        progress.requiredCount = 3;
        StrawFeedingPlatterBlockEntity platter = platter(alpha);
        // Rotten flesh is no offering.
        assertEquals(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION, offer(platter, new ItemStack(Items.ROTTEN_FLESH)));
        ItemStack food = new ItemStack(Items.BEEF, 5);
        for (int i = 0; i < 3; i++) assertEquals(ItemInteractionResult.CONSUME, offer(platter, food));
        assertEquals(PackQuestState.OFFERING_COMPLETE, progress.stage);
        assertEquals(Collections.nCopies(3, "minecraft:beef"), progress.offeringFoods);
        assertEquals(3, platter.shownCount());
        assertEquals(2, food.getCount());
        // A full offering takes no more.
        assertEquals(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION, offer(platter, food));
        assertEquals(2, food.getCount());
    }

    @Test
    void escortedAlphaEatsTheCompletedOfferingAtThePlatter() {
        DunereaverEntity alpha = alpha(20_400, 20_100);
        DunereaverPactData.Progress progress = stage(alpha, PackQuestState.OFFERING_COMPLETE);
        progress.offeringDeposited = progress.requiredCount;
        platter(alpha);
        main.run("tick 20");
        assertTrue(alpha.isEatingOffering());
        assertTrue(progress.mealTicks > 0);
        main.run("tick 100");
        assertEquals(DunereaverFoodContest.PREPARATION_TICKS, progress.mealTicks);
        assertFalse(alpha.isEatingOffering());
    }

    @Test
    void rivalsStandOffThenFallToThePlayerAndTheFoodContestIsWon() {
        nextNight();
        DunereaverEntity alpha = alpha(20_700, 20_100);
        DunereaverPactData.Progress progress = stage(alpha, PackQuestState.OFFERING_COMPLETE);
        progress.offeringDeposited = progress.requiredCount;
        StrawFeedingPlatterBlockEntity platter = platter(alpha);
        // Once the meal is eaten, the rivals are planned along paths to the food and walk up.
        for (int i = 0; i < 400 && progress.stage != PackQuestState.DEFENSE_STARTED; i++) main.tick();
        assertEquals(PackQuestState.DEFENSE_STARTED, progress.stage);
        List<DunereaverEntity> rivals = progress.waveEnemies.stream()
                .map(id -> (DunereaverEntity) main.level.getEntity(id)).toList();
        DamageSource blow = main.player.damageSources().playerAttack(main.player);
        // While the rivals approach, neither side can be hurt.
        assertFalse(rivals.getFirst().hurt(blow, 5.0F));
        for (int i = 0; i < 1500 && !progress.waveStarted; i++) main.tick();
        assertEquals(DunereaverFoodContest.ASSAULT, progress.contestPhase);
        for (DunereaverEntity rival : rivals) rival.hurt(blow, 1000.0F);
        assertEquals(rivals.size(), progress.contestPlayerHits);
        main.tick();
        assertEquals(PackQuestState.DEFENSE_COMPLETE, progress.stage);
        assertNull(progress.contestRun);
        assertFalse(platter.bound());
    }

    @Test
    void duelBesideThePupsIsFoughtInsideItsRingAndWonByBringingItLow() {
        nextNight();
        DunereaverEntity alpha = alpha(21_000, 20_100);
        stage(alpha, PackQuestState.DEFENSE_COMPLETE);
        assertEquals(InteractionResult.CONSUME, alpha.interact(main.player, InteractionHand.MAIN_HAND));
        assertEquals(PackQuestState.DUEL_ACTIVE, progress(alpha).stage);
        DamageSource blow = main.player.damageSources().playerAttack(main.player);
        // No blow lands before the duel's announced start.
        assertFalse(alpha.hurt(blow, 5.0F));
        assertEquals(alpha.getMaxHealth(), alpha.getHealth());
        // The pups walk to their places outside the ring before the fight starts.
        for (int i = 0; i < 600 && !DuelTrial.fighting(alpha); i++) main.tick();
        assertTrue(DuelTrial.fighting(alpha));
        assertTrue(ringDrawn() > 0, "the server sent the duel ring");
        alpha.hurt(blow, alpha.getHealth());
        assertEquals(PackQuestState.DUEL_WON, progress(alpha).stage);
        assertEquals(alpha.getMaxHealth() * 0.25F, alpha.getHealth(), 1.0E-3F);
        assertEquals(0, ringDrawn(), "the won duel took the ring down");
    }

    @Test
    void wonDuelIsAcceptedByAClickAndTamesThePack() {
        DunereaverEntity alpha = alpha(12_700, 12_100);
        stage(alpha, PackQuestState.DUEL_WON);
        DunereaverPacts.track(alpha);
        assertTrue(DuelTrial.accepting(alpha));
        assertEquals(InteractionResult.CONSUME, alpha.interact(main.player, InteractionHand.MAIN_HAND));
        assertTrue(alpha.isPackTamed());
        assertEquals(main.player.getUUID(), alpha.getOwnerUUID());
        for (DunereaverEntity pup : DunereaverPacts.loadedMembers(alpha))
            assertEquals(main.player.getUUID(), pup.getOwnerUUID());
        assertEquals(PackCommand.FOLLOW, DunereaverPacts.record(alpha).command);
    }

    @Test
    void trialRecordOpensForTheChallengerAndCarriesItsNotices() {
        DunereaverEntity alpha = alpha(13_000, 12_100);
        assertFalse(DunereaverTrialRecords.notice(main.player, "busy"));
        DunereaverTrialRecords.open(alpha, main.player);
        assertTrue(DunereaverTrialRecords.notice(main.player, "busy"));
        // A key without a notice code is not shown as one.
        assertFalse(DunereaverTrialRecords.notice(main.player, "no_such_notice"));
    }

    @Test
    void ownerCyclesPackOrdersAndMarksATargetByPayload() {
        DunereaverEntity alpha = alpha(13_300, 12_100);
        tame(alpha);
        main.player.setPos(13_300.5, 64, 12_097.5);
        main.player.setYRot(0.0F);
        send(PackCommands.CYCLE_OPERATION);
        assertEquals(PackCommand.STAY, DunereaverPacts.record(alpha).command);
        assertEquals(PackCommand.STAY, alpha.pactCommand());

        Zombie prey = zombie(13_310.5, 12_110.5);
        main.player.setPos(13_310.5, 64, 12_103.5);
        send(PackCommands.TARGET_OPERATION);
        // Pack control input is accepted at most every other tick.
        assertEquals(PackCommand.STAY, DunereaverPacts.record(alpha).command);
        main.run("tick 3");
        send(PackCommands.TARGET_OPERATION);
        assertEquals(PackCommand.ATTACK, DunereaverPacts.record(alpha).command);
        assertEquals(prey.getUUID(), DunereaverPacts.record(alpha).currentTarget);
        assertEquals(prey.getId(), alpha.markedTargetId());
    }

    @Test
    void ownerFeedsAHurtPackMemberByHand() {
        DunereaverEntity alpha = alpha(13_600, 12_100);
        tame(alpha);
        main.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BEEF, 2));
        assertEquals(InteractionResult.PASS, alpha.interact(main.player, InteractionHand.MAIN_HAND));
        alpha.setHealth(100.0F);
        assertEquals(InteractionResult.CONSUME, alpha.interact(main.player, InteractionHand.MAIN_HAND));
        assertEquals(112.0F, alpha.getHealth(), 1.0E-4F);
        assertEquals(1, main.player.getMainHandItem().getCount());
        assertTrue(alpha.fedUntil() > main.level.getGameTime());
    }

    @Test
    void trialConfigCapsThePlayerKillsAtTheHuntKills() {
        DunereaverTrialConfig.HUNT_KILLS.set(2);
        try {
            assertEquals(2, DunereaverTrialConfig.requiredPlayerKills());
        } finally {
            DunereaverTrialConfig.HUNT_KILLS.set(10);
        }
    }
}
