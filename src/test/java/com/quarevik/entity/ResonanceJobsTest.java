/*
 * Integration tests for the Resonance Bird and its gear, run in a launched level against one
 * server player. They cover the nest, hatching an egg, the companion screen and its control
 * payload, the sweep order, the whistle, guarding, the pack hunt bow and the ricochet arrow. Each
 * test calls ground to lay a stone floor at its own x between 15100 and 15900 on z 15000, which
 * records area. cleanUp uses area to discard nearby entities and blank the blocks around it, and
 * always returns the player to its start position with an empty inventory. Birds come from the
 * summon command, and tests that need ownership imprint them on a player.
 */
package com.quarevik.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.quarevik.Launch;
import com.mojang.blaze3d.platform.InputConstants;
import com.quarevik.block.ResonanceNestBlock;
import com.quarevik.block.ResonanceNestBlockEntity;
import com.quarevik.block.ResonanceNestSlots;
import com.quarevik.block.ResonanceNestSlots.Egg;
import com.quarevik.combat.PackHuntCharge;
import com.quarevik.combat.PackHuntService;
import com.quarevik.client.ResonanceBirdScreen;
import com.quarevik.combat.RicochetEnchantment;
import com.quarevik.forge.network.Packets;
import com.quarevik.network.ResonanceBirdControlPayload;
import com.quarevik.pack.PackByPlay;
import com.quarevik.registry.ModBlocks;
import com.quarevik.registry.ModDataComponents;
import com.quarevik.registry.ModItems;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs 42-48 (41 in WorldgenJobsTest): the Resonance Bird, its nest, eggs, orders, senses, whistle, hunt and arrow. */
class ResonanceJobsTest {
    private final Main main = Launch.main();
    private final ServerLevel level = main.level;
    private final ServerPlayer player = main.player;
    /**
     * Start position captured when the test instance is built; cleanUp moves the player back to
     * it.
     */
    private final Vec3 home = player.position();
    /**
     * Set by ground; stays null in a test that builds no floor, and then cleanUp skips the block
     * and entity wipe.
     */
    private BlockPos area;

    @AfterEach
    void cleanUp() {
        player.setPos(home.x, home.y, home.z);
        // Empties every main inventory slot, resets the offhand and selects slot 0, so no test
        // inherits items or a selected slot from another.
        player.getInventory().items.replaceAll(stack -> ItemStack.EMPTY);
        player.getInventory().offhand.set(0, ItemStack.EMPTY);
        player.getInventory().selected = 0;
        // Stops any bow draw a test left running.
        player.stopUsingItem();
        if (area == null) return;
        AABB box = new AABB(area).inflate(24);
        // Entities within 24 blocks of area are discarded, with the player spared.
        level.getEntitiesOfClass(Entity.class, box, e -> e != player).forEach(Entity::discard);
        // Clears every non-air block in a box 14 blocks out, from 2 below area to 12 above, which
        // covers each floor radius used here and the blocks tests stack on it.
        for (BlockPos pos : BlockPos.betweenClosed(area.offset(-14, -2, -14), area.offset(14, 12, 14)))
            if (!level.getBlockState(pos).isAir()) level.setBlock(pos.immutable(), Blocks.AIR.defaultBlockState(), 2);
    }

    /** A stone floor under {@code center}, {@code radius} blocks each way. */
    private BlockPos ground(int x, int z, int radius) {
        // area sits at y 64, the floor at y 63, so area is the first air block above the stone and
        // the spot where mobs and blocks are placed.
        area = new BlockPos(x, 64, z);
        for (BlockPos pos : BlockPos.betweenClosed(area.offset(-radius, -1, -radius), area.offset(radius, -1, radius)))
            level.setBlock(pos.immutable(), Blocks.STONE.defaultBlockState(), 2);
        return area;
    }

    private <T extends Entity> T summon(String id, double x, double y, double z, Class<T> type) {
        String answer = main.run("summon bestiary_unbound:" + id + " " + x + " " + y + " " + z);
        // Reads the text after the first '#' in the summon command's reply as an entity id and
        // looks that entity up; the reply must end with that number or parseInt throws.
        return type.cast(level.getEntity(Integer.parseInt(answer.substring(answer.indexOf('#') + 1))));
    }

    private ResonanceBirdEntity ownedBird(double x, double z) {
        ResonanceBirdEntity bird = summon("resonance_bird", x, 64, z, ResonanceBirdEntity.class);
        // Imprinting makes the player the owner, which the owner-only interactions below depend
        // on.
        bird.imprint(player.getUUID());
        return bird;
    }

    private static BlockHitResult hit(BlockPos pos) {
        // A hit on the top face at the block's centre, enough for the block use calls.
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    private int count(Predicate<ItemStack> match) {
        // Sums stack counts rather than counting stacks, so one stack of two eggs counts as 2.
        return player.getInventory().items.stream().filter(match).mapToInt(ItemStack::getCount).sum();
    }

    @Test
    void takingAnEggAlarmsTheMotherAndADecoyIsSwappedInQuietly() {
        BlockPos heart = ground(15100, 15000, 3);
        // A nest of size 3 around heart with eggs in the first two slots and none in the third.
        ResonanceNestBlock.place(level, heart, 3, Egg.ALIVE, Egg.ALIVE, Egg.NONE);
        ResonanceNestBlockEntity nest = (ResonanceNestBlockEntity) level.getBlockEntity(heart);
        nest.refreshWeight();
        ResonanceBirdEntity mother = summon("resonance_bird", heart.getX() + 8.5, 64, heart.getZ() + 0.5,
                ResonanceBirdEntity.class);
        // Binding the mother lets the theft below change her sense state.
        nest.bindMother(mother);

        BlockPos rim = heart.offset(1, 0, 0);
        // An empty-handed use on a rim block takes one egg: the slots go from ALIVE, ALIVE, NONE
        // to ALIVE, NONE, NONE. The taken egg carries EGG_TAKEN_AT, and the mother switches to
        // RETURN.
        assertEquals(InteractionResult.CONSUME, level.getBlockState(rim).useWithoutItem(level, player, hit(rim)));
        assertArrayEquals(new Egg[] {Egg.ALIVE, Egg.NONE, Egg.NONE}, ResonanceNestBlock.eggs(level.getBlockState(heart)));
        assertEquals(1, count(s -> s.is(ModItems.RESONANCE_EGG.get()) && s.has(ModDataComponents.EGG_TAKEN_AT.get())));
        assertEquals(ResonanceBirdMind.State.RETURN, mother.senseState());

        ItemStack decoys = new ItemStack(ModItems.DECOY_EGG.get(), 2);
        // Selecting slot 8 puts the decoys in hand without overwriting slot 0.
        player.getInventory().selected = 8;
        player.setItemInHand(InteractionHand.MAIN_HAND, decoys);
        // A decoy swap trades one decoy for the remaining live egg: the slot turns DECOY, the
        // decoy stack drops from 2 to 1, the player now holds 2 resonance eggs, and the nest
        // reports nothing stolen.
        assertEquals(ItemInteractionResult.CONSUME,
                level.getBlockState(rim).useItemOn(decoys, level, player, InteractionHand.MAIN_HAND, hit(rim)));
        assertArrayEquals(new Egg[] {Egg.DECOY, Egg.NONE, Egg.NONE}, ResonanceNestBlock.eggs(level.getBlockState(heart)));
        assertEquals(1, decoys.getCount());
        assertEquals(2, count(s -> s.is(ModItems.RESONANCE_EGG.get())));
        assertFalse(nest.stolen(), "the weight did not drop");
        // Nothing alive is left to swap: the decoy stays in hand.
        assertEquals(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION,
                level.getBlockState(rim).useItemOn(decoys, level, player, InteractionHand.MAIN_HAND, hit(rim)));
        assertEquals(1, decoys.getCount());
    }

    @Test
    void coveredEggHatchesAChickImprintedOnThePlayerWhoPlacedIt() {
        BlockPos pos = ground(15200, 15000, 2);
        // A stone block 3 above the egg covers it, the condition this test needs for hatching.
        level.setBlock(pos.above(3), Blocks.STONE.defaultBlockState(), 2);
        level.setBlock(pos, ModBlocks.RESONANCE_EGG.get().defaultBlockState(), 3);
        // Calling setPlacedBy by hand records the player as the one who placed the egg, and the
        // chick is imprinted on that player.
        ModBlocks.RESONANCE_EGG.get().setPlacedBy(level, pos, level.getBlockState(pos), player,
                new ItemStack(ModItems.RESONANCE_EGG.get()));
        // After 1199 ticks the egg is still there and the 1200th tick hatches it, so hatching is
        // checked to the exact tick.
        main.run("tick 1199");
        assertTrue(level.getBlockState(pos).is(ModBlocks.RESONANCE_EGG.get()));
        main.run("tick 1");
        assertTrue(level.getBlockState(pos).isAir());
        ResonanceBirdEntity chick = level.getEntitiesOfClass(ResonanceBirdEntity.class, new AABB(pos).inflate(2)).getFirst();
        assertEquals(player.getUUID(), chick.getOwnerUUID());
        assertEquals(ResonanceGrowth.Stage.CHICK, chick.stage());
    }

    @Test
    void ownerFeedsTogglesStayAndFollowAndSetsModeAndStanceFromTheScreen() {
        ground(15300, 15000, 3);
        player.setPos(15302.5, 64, 15000.5);
        ResonanceBirdEntity bird = ownedBird(15300.5, 15000.5);
        bird.setHealth(50);
        ItemStack beef = new ItemStack(Items.BEEF, 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, beef);
        // Feeding one beef to the wounded bird heals it above 50 and takes exactly one item from
        // the stack of 3.
        assertEquals(InteractionResult.CONSUME, bird.mobInteract(player, InteractionHand.MAIN_HAND));
        assertTrue(bird.getHealth() > 50);
        assertEquals(2, beef.getCount());

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With an empty hand, each interaction toggles the mode: first to STAY, then back to
        // FOLLOW.
        bird.mobInteract(player, InteractionHand.MAIN_HAND);
        assertEquals(ResonanceCompanion.Mode.STAY, bird.companionMode());
        bird.mobInteract(player, InteractionHand.MAIN_HAND);
        assertEquals(ResonanceCompanion.Mode.FOLLOW, bird.companionMode());

        // Sneaking, the owner looks at the bird and right-clicks it: the companion screen opens. At the GUI's size its
        // orders button spans x 111-315 from y 112, the stance button from y 136; each click moves on one value.
        // The owner clicks one button every four ticks.
        Minecraft client = Minecraft.getInstance();
        client.options.keyShift.setDown(true);
        main.run("tick 5");
        Vec3 to = bird.getBoundingBox().getCenter().subtract(client.player.getEyePosition());
        // Faces the client player at the bird's centre: yaw is atan2(z, x) in degrees minus 90,
        // and pitch is the negated elevation angle over the horizontal distance.
        client.player.setYRot((float) Math.toDegrees(Math.atan2(to.z, to.x)) - 90.0F);
        client.player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, to.horizontalDistance())));
        PackByPlay.press(new InputConstants.Key(InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT));
        client.options.keyShift.setDown(false);
        Screen screen = assertInstanceOf(ResonanceBirdScreen.class, client.screen);
        ResonanceCompanion.Stance stance = bird.companionStance();
        // The points 213,122 and 213,146 lie 10 pixels into the orders and stance buttons (x
        // 111-315, y from 112 and 136). Two order clicks move the mode on twice, and one stance
        // click moves the stance one value past the starting one.
        for (int[] at : new int[][] {{213, 122}, {213, 122}, {213, 146}}) {
            screen.mouseClicked(at[0], at[1], 0);
            main.run("tick 4");
        }
        screen.onClose();
        assertEquals(ResonanceCompanion.Mode.GUARD, bird.companionMode());
        assertEquals(ResonanceCompanion.Stance.values()[stance.ordinal() + 1], bird.companionStance());
        // Entering GUARD records the bird's current block as its post.
        assertEquals(bird.blockPosition(), bird.companion().post());
    }

    @Test
    void controlPayloadWithAnUnknownModeOrFromAfarIsRefused() {
        ground(15400, 15000, 3);
        player.setPos(15402.5, 64, 15000.5);
        ResonanceBirdEntity bird = ownedBird(15400.5, 15000.5);
        main.run("tick 5");
        // Mode value 9 is refused.
        assertFalse(ResonanceBirdControlPayload.apply(player,
                new ResonanceBirdControlPayload(bird.getId(), ResonanceBirdControlPayload.MODE, 9)));
        // Moved to 30 blocks from the bird, the owner is refused even a valid STAY order, so the
        // mode stays FOLLOW.
        player.setPos(15430.5, 64, 15000.5);
        assertFalse(ResonanceBirdControlPayload.apply(player, new ResonanceBirdControlPayload(bird.getId(),
                ResonanceBirdControlPayload.MODE, ResonanceCompanion.Mode.STAY.ordinal())));
        assertEquals(ResonanceCompanion.Mode.FOLLOW, bird.companionMode());
    }

    @Test
    void sweepOrderRevealsWatchedCreaturesToTheOwnerThenCoolsDown() {
        ground(15500, 15000, 6);
        player.setPos(15503.5, 64, 15000.5);
        ResonanceBirdEntity bird = ownedBird(15500.5, 15000.5);
        ResonanceBirdEntity wild = summon("resonance_bird", 15500.5, 64, 15005.5, ResonanceBirdEntity.class);
        main.run("tick 5");
        // The ECHO_PING check on the next line shows that the payload takes effect before any tick
        // runs.
        Packets.sendToServer(new ResonanceBirdControlPayload(bird.getId(), ResonanceBirdControlPayload.SWEEP, 0));
        assertEquals(ResonanceBirdAction.ECHO_PING, bird.getAction());
        // After 40 ticks the sweep has revealed only the wild bird 5 blocks away, and only to the
        // owner.
        main.run("tick 40");
        assertEquals(player.getUUID(), bird.detection().lastRevealTo());
        assertArrayEquals(new int[] {wild.getId()}, bird.detection().lastRevealed());
        // The sweep starts a cooldown, so a second sweep call returns false until sweepReadyAt
        // passes.
        assertTrue(bird.detection().sweepReadyAt() > level.getGameTime());
        assertFalse(bird.detection().sweep(), "a second sweep waits for the cooldown");
    }

    @Test
    void whistleRecallsTheOwnersStayingBird() {
        ground(15600, 15000, 3);
        // A second player joins with its bird and whistles (the operator's whistle would call its own pack, tamed by
        // play, here), then quits.
        var owner = new ServerPlayer(main.server, level, new GameProfile(UUID.randomUUID(), "Whistler"));
        owner.setPos(15600.5, 64, 15020.5);
        // A fresh Connection registers the second player with the server's player list so it can
        // use items and be followed.
        main.server.getPlayerList().placeNewPlayer(new Connection(), owner,
                CommonListenerCookie.createInitial(owner.getGameProfile(), false));
        ResonanceBirdEntity bird = summon("resonance_bird", 15600.5, 64, 15000.5, ResonanceBirdEntity.class);
        bird.imprint(owner.getUUID());
        bird.companion().setMode(ResonanceCompanion.Mode.STAY);
        ItemStack whistle = new ItemStack(ModItems.RESONANCE_WHISTLE.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, whistle);
        // Using the whistle sets the staying bird to recall and FOLLOW, and puts the whistle on
        // cooldown for its user.
        whistle.getItem().use(level, owner, InteractionHand.MAIN_HAND);
        assertTrue(bird.companion().recalling());
        assertEquals(ResonanceCompanion.Mode.FOLLOW, bird.companionMode());
        assertTrue(owner.getCooldowns().isOnCooldown(whistle.getItem()));
        // The bird starts 20 blocks away and gets at most 400 ticks to come within 4 blocks of its
        // owner.
        for (int i = 0; i < 400 && bird.distanceTo(owner) > 4.0F; i++) main.tick();
        assertTrue(bird.distanceTo(owner) <= 4.0F, "the recalled bird comes back to its owner");
        // Disconnecting the second player takes it off the player list again.
        owner.connection.onDisconnect(new DisconnectionDetails(Component.literal("Disconnected")));
    }

    @Test
    void guardingBirdAttacksTheZombieThatHitsItsOwner() {
        ground(15900, 15000, 3);
        player.setPos(15898.5, 64, 15000.5);
        // The bird (2.2 wide) stands beside its owner, off the zombie's way (bodies push each other), on the side
        // the zombie's blows knock the owner back to.
        ResonanceBirdEntity bird = ownedBird(15897.5, 15002.5);
        bird.companion().setMode(ResonanceCompanion.Mode.GUARD);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        // The zombie spawns 5.5 blocks east of the owner and comes at the owner from that side.
        zombie.setPos(15904.0, 64, 15000.5);
        level.addFreshEntity(zombie);
        // The zombie finds the owner, closes on it and strikes it by its own melee.
        for (int i = 0; i < 200 && zombie.getHealth() == zombie.getMaxHealth(); i++) main.tick();
        assertEquals(zombie, player.getLastHurtByMob());
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the bird closes on its owner's attacker and strikes");
    }

    @Test
    void fullDrawHitsRewardTheDrawMarkThePreyAndSixthHitBursts() {
        ground(15700, 15000, 4);
        player.setPos(15700.5, 64, 15000.5);
        ResonanceBirdEntity prey = summon("resonance_bird", 15700.5, 64, 15006.5, ResonanceBirdEntity.class);
        ItemStack bow = new ItemStack(ModItems.PACK_HUNT_BOW.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, bow);
        // The six resonance arrows in the offhand serve as ammunition for the bow shots.
        player.getInventory().offhand.set(0, new ItemStack(ModItems.RESONANCE_ARROW.get(), 6));
        for (int shot = 1; shot <= PackHuntCharge.HITS_TO_BURST; shot++) {
            bow.getItem().use(level, player, InteractionHand.MAIN_HAND);
            // Releasing with 20 ticks less than the full use duration left counts as 20 ticks of
            // draw, the full draw this test relies on.
            bow.getItem().releaseUsing(bow, level, player, bow.getUseDuration(player) - 20);
            ResonanceArrowEntity arrow = level.getEntitiesOfClass(ResonanceArrowEntity.class,
                    player.getBoundingBox().inflate(3), a -> !a.isRemoved()).getFirst();
            player.stopUsingItem();
            assertTrue(arrow.isPackHuntShot());
            prey.hurt(level.damageSources().arrow(arrow, player), 4);
            arrow.discard();
            // The last shot skips this wait, so the burst damage it triggers shows up in the
            // single tick checked after the loop.
            if (shot < PackHuntCharge.HITS_TO_BURST) main.run("tick 10"); // out of the prey's hurt cooldown
            if (shot == 1) {
                // One hit opens a ready window that ends after the current game time and sets the
                // charge to 1.
                assertTrue(PackHuntService.readyUntil(player) > level.getGameTime());
                assertEquals(1, PackHuntService.charge(player));
            }
        }
        // The hit that reaches HITS_TO_BURST spends the charge back to 0, and one more tick lowers
        // the prey's health.
        assertEquals(0, PackHuntService.charge(player), "the burst spent the marks");
        float before = prey.getHealth();
        main.run("tick 1");
        assertTrue(prey.getHealth() < before, "the burst hurts the marked prey");
    }

    @Test
    void arrowRicochetsOffAWallGainsBouncesFromTheEnchantmentAndFliesFromADispenser() {
        // The wall is at x 15804, y 65; the arrow starts 3.5 blocks west of its centre, at its
        // height, flying +1.5 blocks a tick, so it reaches the wall within the 4 ticks run.
        BlockPos wall = ground(15800, 15000, 2).offset(4, 1, 0);
        level.setBlock(wall, Blocks.STONE.defaultBlockState(), 2);
        ItemStack bow = new ItemStack(ModItems.PACK_HUNT_BOW.get());
        ResonanceArrowEntity arrow = new ResonanceArrowEntity(level, wall.getX() - 3.5, 65.5, wall.getZ() + 0.5,
                new ItemStack(ModItems.RESONANCE_ARROW.get()), bow);
        arrow.setDeltaMovement(1.5, 0, 0);
        level.addFreshEntity(arrow);
        main.run("tick 4");
        assertEquals(1, arrow.bounceCount());
        assertTrue(arrow.getDeltaMovement().x < 0, "it flies back off the wall");
        // Without the enchantment the arrow bounces once; level 2 of Ricochet raises this to 3.
        assertEquals(1, arrow.maxBounces());

        bow.enchant(level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                .getHolder(RicochetEnchantment.KEY).orElseThrow(), 2);
        assertEquals(3, new ResonanceArrowEntity(level, player, new ItemStack(ModItems.RESONANCE_ARROW.get()), bow)
                .maxBounces());

        ItemStack ammo = new ItemStack(ModItems.RESONANCE_ARROW.get(), 2);
        // Dispensing one arrow south from area.above() leaves 1 of 2 in the stack and spawns an
        // arrow the player may pick up, moving toward +z, which is south.
        assertTrue(DispenserBlock.dispense(level, area.above(), Direction.SOUTH, ammo));
        assertEquals(1, ammo.getCount());
        ResonanceArrowEntity fired = level.getEntitiesOfClass(ResonanceArrowEntity.class,
                new AABB(area.above()).inflate(2), a -> a != arrow).getFirst();
        assertEquals(AbstractArrow.Pickup.ALLOWED, fired.pickup);
        assertTrue(fired.getDeltaMovement().z > 0);
    }
}
