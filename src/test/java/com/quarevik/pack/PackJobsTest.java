package com.quarevik.pack;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.quarevik.Launch;
import com.quarevik.block.StrawFeedingPlatterBlockEntity;
import com.quarevik.entity.DunereaverEntity;
import com.quarevik.item.DunereaverHunterGear;
import com.quarevik.registry.ModItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;

/**
 * Jobs 31-35, 37 and 38: the trials played through on the one pack {@link PackByPlay} brings along by play (each
 * test looks at what its trial did when it was played), then the tamed pack's orders and care.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PackJobsTest {
    private final Main main = Launch.main();

    /** The owner leaves the tamed pack staying where it is, so it does not follow the operator into other tests. */
    @AfterAll
    static void leaveThePackStaying() {
        if (PackByPlay.alpha().isPackTamed()) PackByPlay.orderStay();
    }

    @Test
    @Order(1)
    void trialRecordOpensForTheChallengerAndCarriesItsNotices() {
        // This is a separate alpha far from the played pack, so opening its record does not touch
        // the trials.
        String out = main.run("summon bestiary_unbound:dunereaver_alpha 13000.5 64 12100.5");
        var alpha = (DunereaverEntity) main.level.getEntity(Integer.parseInt(out.substring(out.indexOf('#') + 1)));
        main.run("tick 3");
        main.player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(DunereaverHunterGear.HUNTER_HOOD.get()));
        main.player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(DunereaverHunterGear.HUNTER_CHESTPLATE.get()));
        main.player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(DunereaverHunterGear.HUNTER_LEGGINGS.get()));
        main.player.setItemSlot(EquipmentSlot.FEET, new ItemStack(DunereaverHunterGear.HUNTER_BOOTS.get()));
        PackByPlay.walkTo(alpha);
        // No notice is shown before the record is opened.
        assertFalse(DunereaverTrialRecords.notice(main.player, "busy"));
        DunereaverTrialRecords.open(alpha, main.player);
        assertTrue(DunereaverTrialRecords.notice(main.player, "busy"));
        // A key without a notice code is not shown as one.
        assertFalse(DunereaverTrialRecords.notice(main.player, "no_such_notice"));
        // It is discarded so it stays out of the later tests.
        alpha.discard();
    }

    @Test
    @Order(2)
    void emptyHandedClickAtNightStartsTheHuntAndCreditedKillsCompleteIt() {
        PackByPlay.Hunt hunt = PackByPlay.hunt();
        assertEquals(InteractionResult.PASS, hunt.holdingFood());
        assertEquals(InteractionResult.CONSUME, hunt.emptyHanded());
        assertEquals(PackQuestState.HUNT_STARTED, hunt.started());
        // Only kills credited to the hunt count toward the configured number.
        assertEquals(DunereaverTrialConfig.HUNT_KILLS.get(), hunt.kills());
        assertEquals(PackQuestState.HUNT_COMPLETE, hunt.done());
        // The hunt used this night's rite: the offering waits for the next night.
        assertFalse(hunt.riteLeft());
    }

    @Test
    @Order(3)
    void offeringTrialAsksTheNextNightForAFoodHeap() {
        PackByPlay.Offering offering = PackByPlay.offering();
        assertEquals(PackQuestState.OFFERING_STARTED, offering.asked());
        assertEquals(DunereaverTrialConfig.OFFERING_ITEM.get(), offering.item());
        assertEquals(DunereaverTrialConfig.OFFERING_COUNT.get(), offering.count());
        // This is read before any offer was made.
        assertEquals(0, offering.deposited());
    }

    @Test
    @Order(4)
    void meatOfferedOnThePlatterPlacedByARightClickCompletesTheOffering() {
        PackByPlay.Offering offering = PackByPlay.offering();
        // The placement binds the platter to the offering (OfferingTrial.bind walks a path from the alpha to it).
        assertEquals(InteractionResult.CONSUME, offering.placed());
        assertTrue(offering.bound());
        // Rotten flesh is no offering.
        assertEquals(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION, offering.rottenFlesh());
        assertEquals(Collections.nCopies(offering.count(), ItemInteractionResult.CONSUME), offering.meat());
        assertEquals(PackQuestState.OFFERING_COMPLETE, offering.done());
        assertEquals(Collections.nCopies(offering.count(), "minecraft:beef"), offering.foods());
        assertEquals(offering.count(), offering.shown());
        // A full offering takes no more.
        assertEquals(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION, offering.full());
        // count + 2 pieces, minus one for each of the count accepted offers.
        assertEquals(2, offering.leftOver());
    }

    @Test
    @Order(5)
    void escortedAlphaEatsTheCompletedOfferingAtThePlatter() {
        PackByPlay.Offering offering = PackByPlay.offering();
        assertTrue(offering.ateAtPlatter());
        // The meal loop stops the moment mealTicks reaches the preparation length, so it must
        // equal that length exactly.
        assertEquals(DunereaverFoodContest.PREPARATION_TICKS, offering.mealTicks());
        assertFalse(offering.eatingAfter());
    }

    @Test
    @Order(6)
    void rivalsStandOffThenFallToThePlayerAndThePackAndTheFoodContestIsWon() {
        PackByPlay.Contest contest = PackByPlay.contest();
        // While the rivals approach, neither side can be hurt.
        assertFalse(contest.hurtWhileApproaching());
        assertEquals(DunereaverFoodContest.ASSAULT, contest.phaseAtAssault());
        assertTrue(contest.playerHits() > 0, "the hunter's own blows landed on the rivals");
        assertEquals(PackQuestState.DEFENSE_COMPLETE, contest.done());
        assertTrue(contest.runCleared());
        // Winning the contest releases the platter from the offering.
        assertFalse(contest.platterBound());
    }

    @Test
    @Order(7)
    void duelBesideThePupsIsFoughtInsideItsRingAndWonByTheHalberd() {
        PackByPlay.Duel duel = PackByPlay.duel();
        assertEquals(InteractionResult.CONSUME, duel.click());
        assertEquals(PackQuestState.DUEL_ACTIVE, duel.started());
        // No blow lands before the duel's announced start; the pups walk to their places outside the ring first.
        assertFalse(duel.hurtEarly());
        assertTrue(duel.fought());
        assertTrue(duel.ringWhileFighting() > 0, "the server sent the duel ring");
        assertEquals(PackQuestState.DUEL_WON, duel.done());
        // The duel ends with the alpha at a quarter of its maximum health.
        assertEquals(PackByPlay.alpha().getMaxHealth() * 0.25F, duel.health(), 1.0E-3F);
        assertEquals(0, duel.ringAfter(), "the won duel took the ring down");
    }

    @Test
    @Order(8)
    void wonDuelIsAcceptedByAClickAndTamesThePack() {
        PackByPlay.Acceptance acceptance = PackByPlay.tamed();
        assertTrue(acceptance.accepting());
        assertEquals(InteractionResult.CONSUME, acceptance.click());
        assertTrue(acceptance.tamed());
        assertTrue(acceptance.owners().size() > 1, "the alpha has its pups");
        assertEquals(Collections.nCopies(acceptance.owners().size(), main.player.getUUID()), acceptance.owners());
        // A newly tamed pack follows its owner.
        assertEquals(PackCommand.FOLLOW, acceptance.command());
    }

    @Test
    @Order(9)
    void ownerCyclesPackOrdersAndMarksATargetByKeys() {
        // The owner looks at its alpha from three blocks off (its client following it there in a tick) and presses the
        // order key.
        PackByPlay.tamed();
        DunereaverEntity alpha = PackByPlay.alpha();
        PackCommand before = DunereaverPacts.record(alpha).command;
        double x = alpha.getX(), z = alpha.getZ();
        // Three blocks north (-z) of the alpha with yaw 0, the owner faces +z and looks straight
        // at it.
        main.player.setPos(x, alpha.getY(), z - 3.0);
        main.player.setYRot(0.0F);
        main.tick();
        PackByPlay.press(GLFW.GLFW_KEY_B);
        // One press moves the order to the next one, wrapping from the last back to the first.
        PackCommand next = PackCommand.values()[(before.ordinal() + 1) % PackCommand.values().length];
        assertEquals(next, DunereaverPacts.record(alpha).command);
        assertEquals(next, alpha.pactCommand());

        // Then it looks at a mob with its alpha nearby and presses the target key.
        Zombie prey = EntityType.ZOMBIE.create(main.level);
        prey.moveTo(x + 10.0, alpha.getY(), z + 10.0, 0.0F, 0.0F);
        main.level.addFreshEntity(prey);
        // Yaw is still 0, so from seven blocks north of the prey the owner looks at it.
        main.player.setPos(x + 10.0, alpha.getY(), z + 3.0);
        main.tick();
        PackByPlay.press(GLFW.GLFW_KEY_H);
        assertEquals(PackCommand.ATTACK, DunereaverPacts.record(alpha).command);
        assertEquals(prey.getUUID(), DunereaverPacts.record(alpha).currentTarget);
        assertEquals(prey.getId(), alpha.markedTargetId());
    }

    @Test
    @Order(10)
    void hurtPackMemberEatsFromItsOwnersHandAndFromAStockedPlatter() {
        PackByPlay.tamed();
        DunereaverEntity alpha = PackByPlay.alpha();
        PackByPlay.walkTo(alpha);
        main.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BEEF, 2));
        // This first offer of beef is refused. The same beef is taken after the 50 damage.
        assertEquals(InteractionResult.PASS, alpha.interact(main.player, InteractionHand.MAIN_HAND));
        alpha.hurt(alpha.damageSources().generic(), 50.0F);
        float hurt = alpha.getHealth();
        assertEquals(InteractionResult.CONSUME, alpha.interact(main.player, InteractionHand.MAIN_HAND));
        // One beef heals 12 and takes one piece from the stack of 2.
        assertEquals(hurt + 12.0F, alpha.getHealth(), 1.0E-4F);
        assertEquals(1, main.player.getMainHandItem().getCount());
        assertTrue(alpha.fedUntil() > main.level.getGameTime());

        // The pack first finishes the zombie it was set on, which strikes back. Then a stranger walks up, strikes the
        // alpha thrice with the halberd, which leaves it wanting a meal, and leaves.
        Entity prey = main.level.getEntity(DunereaverPacts.record(alpha).currentTarget);
        // Up to 400 ticks for the target marked in the previous test to die. The loop is skipped
        // if it has already gone from the level.
        for (int i = 0; i < 400 && prey != null && prey.isAlive(); i++) main.tick();
        var stranger = new ServerPlayer(main.server, main.level, new GameProfile(UUID.randomUUID(), "Stranger"));
        main.server.getPlayerList().placeNewPlayer(new Connection(), stranger,
                CommonListenerCookie.createInitial(stranger.getGameProfile(), false));
        stranger.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LITHACULEUS_HALBERD.get()));
        for (int blow = 0; blow < 3; blow++) {
            main.run("tick 20");
            // The stranger is placed again before each blow, because the alpha may have moved.
            stranger.setPos(alpha.getX() + 2.0, alpha.getY(), alpha.getZ());
            stranger.attack(alpha);
        }
        // The stranger leaves, so only the owner stays near the pack.
        stranger.connection.onDisconnect(new DisconnectionDetails(Component.literal("Disconnected")));
        float struck = alpha.getHealth();
        assertTrue(struck < alpha.getMaxHealth() * PackCare.SEEK_HEALTH, "struck to " + struck);
        // The owner places a platter beside it by a right click (a second one will not stand on the first, whose top
        // is no sturdy floor) and puts beef in its pantry, a piece for each member the sweeps hurt: the alpha eats there.
        BlockPos at = main.player.blockPosition().offset(0, 0, 2);
        List<InteractionResult> placed = new ArrayList<>();
        // The first click is on the ground below at, which places a platter at at. The second is
        // on that platter, which must fail.
        for (BlockPos on : List.of(at.below(), at)) {
            ItemStack platterItem = new ItemStack(ModItems.STRAW_FEEDING_PLATTER.get());
            main.player.setItemInHand(InteractionHand.MAIN_HAND, platterItem);
            placed.add(platterItem.getItem().useOn(new UseOnContext(main.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atBottomCenterOf(on.above()), Direction.UP, on, false))));
        }
        assertEquals(List.of(InteractionResult.CONSUME, InteractionResult.FAIL), placed);
        ItemStack beef = new ItemStack(Items.BEEF, 4);
        main.player.setItemInHand(InteractionHand.MAIN_HAND, beef);
        // Each accepted offer takes one piece, so the four pieces take four offers.
        while (!beef.isEmpty()) {
            assertEquals(ItemInteractionResult.CONSUME, main.level.getBlockState(at).useItemOn(beef, main.level,
                    main.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at,
                            false)));
        }
        var platter = (StrawFeedingPlatterBlockEntity) main.level.getBlockEntity(at);
        for (int i = 0; i < 400 && !alpha.isEatingOffering(); i++) main.tick();
        assertTrue(platter.pantryCount() < 4, "the alpha took a piece");
        float eating = alpha.getHealth();
        // Capped at one meal's length, stopping early once the alpha is no longer eating.
        for (int i = 0; i < PackCare.MEAL_TICKS && PackCare.eating(alpha); i++) main.tick();
        assertTrue(alpha.getHealth() >= eating + alpha.getMaxHealth() * PackCare.PANTRY_HEAL,
                "healed from " + eating + " to " + alpha.getHealth());
    }

    @Test
    void trialConfigCapsThePlayerKillsAtTheHuntKills() {
        DunereaverTrialConfig.HUNT_KILLS.set(2);
        try {
            assertEquals(2, DunereaverTrialConfig.requiredPlayerKills());
        } finally {
            // The finally block puts back 10 whether or not the check passes. The value held
            // before the test is not read.
            DunereaverTrialConfig.HUNT_KILLS.set(10);
        }
    }
}
