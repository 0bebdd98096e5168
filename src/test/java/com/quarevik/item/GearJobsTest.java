/*
 * Tests the halberd's charged dash and melee, the netherite trident and the explorer map with the
 * shared server player, using client key presses where an action starts from input and direct item
 * calls elsewhere. ground lays a floor and records its centre in area, and fighter places
 * ScorpionJobsTest.Target players, which record their hits and have 10 000 health. After each test
 * cleanUp resets the player's position, facing, inventory, item use and halberd cooldown, and,
 * when area was set, discards everything near it and clears its blocks.
 */
package com.quarevik.item;

import static org.junit.jupiter.api.Assertions.*;

import com.quarevik.Launch;
import com.quarevik.combat.CrystalErosionService;
import com.quarevik.combat.ShieldCrystalService;
import com.quarevik.entity.GroundCrystalEntity;
import com.quarevik.entity.ScorpionJobsTest;
import com.quarevik.entity.NetheriteTridentEntity;
import com.quarevik.forge.event.ForgeCombatHooks;
import com.quarevik.forge.network.Packets;
import com.quarevik.network.HalberdDashCompletePayload;
import com.quarevik.registry.ModAttachments;
import com.quarevik.registry.ModItems;
import com.quarevik.worldgen.CrystalMineMapSearch;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 49, 50, 53, 54: the halberd's dash and melee, the netherite trident and the explorer maps (the stand-in
 * generates no world, so the map's survey runs to its end without a find; the charted map is made directly).
 */
class GearJobsTest {
    private final Main main = Launch.main();
    private final ServerLevel level = main.level;
    private final ServerPlayer player = main.player;
    private final Vec3 home = player.position();
    /**
     * Stays null in a test that never calls ground, so cleanUp then skips the area sweep.
     */
    private BlockPos area;

    @AfterEach
    void cleanUp() {
        player.setPos(home.x, home.y, home.z);
        player.setYRot(0);
        player.getInventory().items.replaceAll(stack -> ItemStack.EMPTY);
        player.stopUsingItem();
        player.getCooldowns().removeCooldown(ModItems.LITHACULEUS_HALBERD.get());
        if (area == null) return;
        // Every entity within 24 blocks of the area except the player goes, fighters included.
        level.getEntitiesOfClass(Entity.class, new AABB(area).inflate(24), e -> e != player).forEach(Entity::discard);
        // The box reaches 14 blocks out, the largest floor radius used, from y 62 to 68, covering
        // the floor at 63; flag 2 sends each change to clients without neighbour updates.
        for (BlockPos pos : BlockPos.betweenClosed(area.offset(-14, -2, -14), area.offset(14, 4, 14)))
            if (!level.getBlockState(pos).isAir()) level.setBlock(pos.immutable(), Blocks.AIR.defaultBlockState(), 2);
    }

    /** A stone floor around (x, 64, z); the player stands at its middle looking east. */
    private void ground(int x, int z, int radius) {
        area = new BlockPos(x, 64, z);
        // The floor lies one block below area, at y 63, with side 2 × radius + 1, so radius 14
        // gives 29 by 29.
        for (BlockPos pos : BlockPos.betweenClosed(area.offset(-radius, -1, -radius), area.offset(radius, -1, radius)))
            level.setBlock(pos.immutable(), Blocks.STONE.defaultBlockState(), 2);
        player.setPos(x + 0.5, 64, z + 0.5);
        // A yaw of -90 faces +x, east, toward the fighters placed at larger x.
        player.setYRot(-90);
        player.setXRot(0);
    }

    /** A fighter standing at (x, 64, z) to be struck: one that does not strike back. */
    private LivingEntity fighter(double x, double z) {
        // Its constructor adds it to the level.
        return new ScorpionJobsTest.Target(x, z);
    }

    private ItemStack hold(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    /** The player, its client standing where it was put, holds the use key {@code ticks} ticks, then lets go. */
    private void useFor(int ticks) {
        KeyMapping use = Minecraft.getInstance().options.keyUse;
        // The first tick lets the client catch up with where the player was put before the key
        // goes down.
        main.tick();
        KeyMapping.click(use.getKey());
        use.setDown(true);
        main.run("tick " + ticks);
        use.setDown(false);
        // The closing tick lets the release take effect before the caller checks results.
        main.tick();
    }

    private String lastMessage() {
        // getLast on an empty message list throws NoSuchElementException, so a caller needs at
        // least one message.
        return player.getSystemMessages().getLast().getString();
    }

    private int trailCrystals() {
        // Counts only weapon-trail ground crystals within 16 blocks of the area.
        return level.getEntitiesOfClass(GroundCrystalEntity.class, new AABB(area).inflate(16),
                GroundCrystalEntity::isWeaponTrail).size();
    }

    @Test
    void chargedHalberdDashesHitsAlongItsPathPlantsCrystalsThatBurstAndCoolsDown() {
        ground(16000, 15000, 14);
        // The fighter stands 4 blocks east, in the dash's path.
        LivingEntity fighter = fighter(16004.5, 15000.5);
        ItemStack halberd = hold(new ItemStack(ModItems.LITHACULEUS_HALBERD.get()));
        useFor(HalberdTuning.CHARGE_TICKS);
        // Releasing after CHARGE_TICKS starts the dash: the halberd goes on cooldown and the first
        // trail crystal is planted.
        assertTrue(player.getCooldowns().isOnCooldown(halberd.getItem()));
        assertEquals(1, trailCrystals());
        // A completion for another cast does not end this dash.
        Packets.sendToServer(new HalberdDashCompletePayload(UUID.randomUUID()));
        // The dash payload drives the client's own player east from the release on; the server follows its moves.
        double start = player.getX();
        main.run("tick " + HalberdTuning.DASH_TICKS);
        // The dash must cover more than half of DASH_TICKS × DASH_SPEED: with 10 ticks at 1.0 a
        // tick, more than 5 blocks.
        assertTrue(player.getX() - start > HalberdTuning.DASH_TICKS * HalberdTuning.DASH_SPEED / 2,
                "dashed " + (player.getX() - start));
        assertTrue(fighter.getHealth() < fighter.getMaxHealth());
        // Passing through, the dash hurts the fighter and seeds one erosion stack, and five more
        // trail crystals make six.
        assertEquals(1, CrystalErosionService.read(fighter, ModAttachments.CRYSTAL_EROSION.get()).stacks());
        assertEquals(6, trailCrystals());
        main.run("tick 14");
        assertEquals(0, trailCrystals(), "the client's completed dash armed its crystals, which burst");
        // start refuses while the halberd is still cooling down.
        assertFalse(HalberdDashController.start(player, halberd), "still cooling down");
    }

    @Test
    void halberdWithAShieldInTheOffHandDoesNotCharge() {
        ground(16100, 15000, 2);
        ItemStack halberd = hold(new ItemStack(ModItems.LITHACULEUS_HALBERD.get()));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
        try {
            InteractionResultHolder<ItemStack> result = halberd.getItem().use(level, player, InteractionHand.MAIN_HAND);
            // With a shield in the off hand, use passes and no item use begins.
            assertEquals(InteractionResult.PASS, result.getResult());
            assertFalse(player.isUsingItem());
        } finally {
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        }
    }

    @Test
    void halberdSweepSeedsErosionFullBlowShattersItAndShattersAShieldsCrystals() {
        ground(16200, 15000, 4);
        // The target stands 1 block east of the player, and the one beside it a block further
        // south.
        LivingEntity target = fighter(16201.5, 15000.5);
        LivingEntity beside = fighter(16201.5, 15001.5);
        hold(new ItemStack(ModItems.LITHACULEUS_HALBERD.get()));
        main.run("tick 16"); // held, the halberd's full blow recharges
        // A full blow on the one beside sweeps the target: the sweep seeds.
        player.attack(beside);
        // The swept target gets one stack from a blow aimed at its neighbour.
        assertEquals(1, CrystalErosionService.read(target, ModAttachments.CRYSTAL_EROSION.get()).stacks());

        main.run("tick 16");
        float before = target.getHealth();
        player.attack(target);
        float blow = before - target.getHealth();
        assertEquals(1.0F + 5.0F + 4.0F, blow, 1.0E-4F, "the full blow: the hand's 1, the halberd's 5, netherite's 4");
        main.tick();
        // A tick after the full blow the target's stack is gone and it has lost more than the blow
        // alone.
        assertEquals(0, CrystalErosionService.read(target, ModAttachments.CRYSTAL_EROSION.get()).stacks());
        assertTrue(target.getHealth() < before - blow, "the fracture adds its bonus damage");

        // A light blow, half recharged, seeds rather than shatters.
        LivingEntity light = fighter(16202.5, 14999.5);
        // Eight ticks give a half-charged blow, which seeds one stack on the fresh fighter instead
        // of shattering.
        main.run("tick 8");
        player.attack(light);
        assertEquals(1, CrystalErosionService.read(light, ModAttachments.CRYSTAL_EROSION.get()).stacks());

        // A player raises a shield facing the blows: light ones seed crystals on it, a full one shatters them.
        ScorpionJobsTest.Target holder = new ScorpionJobsTest.Target(16202.5, 15000.5);
        ItemStack shield = new ItemStack(Items.SHIELD);
        holder.setItemInHand(InteractionHand.OFF_HAND, shield);
        // A yaw of 90 faces west, toward the player at smaller x, so the raised shield meets the
        // blows.
        holder.setYRot(90);
        shield.getItem().use(level, holder, InteractionHand.OFF_HAND);
        // Two light blows, 8 ticks apart, put two crystal stacks on the shield.
        for (int i = 0; i < 2; i++) {
            main.run("tick 8");
            player.attack(holder);
        }
        assertEquals(2, ShieldCrystalService.read(shield).stacks());
        main.run("tick 16");
        float health = holder.getHealth();
        int worn = shield.getDamageValue();
        player.attack(holder);
        assertEquals(health, holder.getHealth(), "the raised shield faces the blow");
        assertEquals(0, ShieldCrystalService.read(shield).stacks());
        // The blocked full blow wears the shield by 1 + its damage, and the shatter by its set amount on top.
        int full = (int) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        assertEquals(worn + 1 + full + ShieldCrystalService.damageForShatter(2), shield.getDamageValue());
        main.tick();
        // A tick later the holder has lowered the shield and it is on cooldown.
        assertFalse(holder.isUsingItem(), "the shattered shield is knocked down");
        assertTrue(holder.getCooldowns().isOnCooldown(Items.SHIELD), "and cools down before it is raised again");
    }

    @Test
    void netheriteTridentIsThrownIntoItsTargetAndFliesFromADispenser() {
        ground(16300, 15000, 4);
        LivingEntity target = fighter(16305.5, 15000.5);
        ItemStack trident = hold(new ItemStack(ModItems.NETHERITE_TRIDENT.get()));
        // Holding use for THROW_TICKS and releasing throws the trident, emptying the held stack.
        useFor(NetheriteTridentItem.THROW_TICKS);
        assertTrue(trident.isEmpty());
        NetheriteTridentEntity thrown = level.getEntitiesOfClass(NetheriteTridentEntity.class,
                new AABB(area).inflate(8)).getFirst();
        assertSame(player, thrown.getOwner());
        main.run("tick 4");
        // Within 4 ticks the target, 5 blocks east, loses exactly DAMAGE, to within 0.001.
        assertEquals(target.getMaxHealth() - NetheriteTridentEntity.DAMAGE, target.getHealth(), 1e-3);

        ItemStack stack = new ItemStack(ModItems.NETHERITE_TRIDENT.get());
        // Dispensing south from two blocks above the area's centre takes the stack and fires a
        // trident.
        assertTrue(DispenserBlock.dispense(level, area.above(2), Direction.SOUTH, stack));
        assertTrue(stack.isEmpty());
        NetheriteTridentEntity fired = level.getEntitiesOfClass(NetheriteTridentEntity.class,
                new AABB(area.above(2)).inflate(2), t -> t != thrown).getFirst();
        // The dispensed trident, told apart from the thrown one, may be picked up.
        assertEquals(AbstractArrow.Pickup.ALLOWED, fired.pickup);
    }

    @Test
    void explorerMapSurveysOverTicksReportsNoStructureAndChartsAFoundEntry() {
        player.setPos(24000.5, 64, 24000.5);
        // Clearing messages first means lastMessage sees only the map's replies.
        player.getSystemMessages().clear();
        ItemStack map = hold(new ItemStack(ModItems.CRYSTAL_MINE_MAP.get()));
        map.getItem().use(level, player, InteractionHand.MAIN_HAND);
        assertEquals("message.bestiary_unbound.map.searching", lastMessage());
        String notFound = "message.bestiary_unbound.map.not_found";
        main.tick();
        // One tick after the use the survey has not yet given up.
        assertNotEquals(notFound, lastMessage(), "the survey takes more than one tick");
        // Ticks up to 20 000 times until the not-found reply arrives.
        for (int tick = 0; tick < 20_000 && !lastMessage().equals(notFound); tick++) main.tick();
        // The launcher's overworld is plains, so no candidate chunk holds the (desert) temple: the map stays as it was.
        assertEquals(notFound, lastMessage());
        assertSame(map, player.getMainHandItem());
        assertTrue(map.is(ModItems.CRYSTAL_MINE_MAP.get()));

        // The charted map is made directly for an entry point, without a survey.
        BlockPos entry = new BlockPos(24480, 70, 24020);
        ItemStack charted = CrystalMineMapSearch.chart(level, entry, CrystalMineMapSearch.Destination.DRAKE_NEST);
        assertTrue(charted.is(Items.FILLED_MAP));
        // The entry is kept in custom data as BlockPos's packed long.
        assertEquals(entry.asLong(), charted.get(DataComponents.CUSTOM_DATA).tag().getLong("DrakeNestEntry"));
        assertEquals("item.bestiary_unbound.drake_nest_explorer_map",
                charted.get(DataComponents.CUSTOM_NAME).getString());
    }
}
