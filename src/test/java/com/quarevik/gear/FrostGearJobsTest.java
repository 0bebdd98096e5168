/*
 * Tests two pieces of frost gear on the running server: the Vaelrime shield's Rimewall bash,
 * driven through the client's use and attack keys, and the scythe's White Veil, cast by calling
 * the item's use directly. Entities a test creates go into made and floor blocks into floor; after
 * each test cleanUp clears each entity's ice formation, discards it, turns the floor back to air
 * and ticks once so the removals take effect.
 */
package com.quarevik.gear;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.quarevik.Launch;
import com.quarevik.entity.DrakeIceField;
import com.quarevik.entity.DrakeIceSlideEntity;
import com.quarevik.item.VaelrimeShieldItem;
import com.quarevik.network.RimewallBashPayload;
import com.quarevik.registry.ModBlocks;
import com.quarevik.registry.ModItems;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FrostGearJobsTest {
    private final Main main = Launch.main();
    private final ServerLevel level = main.level;
    /**
     * JUnit makes a fresh instance for each test method by default, so these lists start empty in
     * every test.
     */
    private final List<Entity> made = new ArrayList<>();
    private final List<BlockPos> floor = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        for (Entity entity : made) {
            // The formation is cleared by the entity's UUID before the entity is discarded.
            DrakeIceField.get(level).clear(entity.getUUID());
            entity.discard();
        }
        floor.forEach(pos -> level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3));
        main.tick();
    }

    @Test
    void rimewallBashRaisesHurlsThenFizzlesOnCooldown() {
        // A 21 by 21 stone floor at y 63 under the bearer's spot.
        stone(-8500, 0, 10);
        ServerPlayer bearer = main.player;
        Vec3 home = bearer.position();
        var options = Minecraft.getInstance().options;
        bearer.setPos(-8500.5, 64, 0.5);
        bearer.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.VAELRIME_SHIELD.get()));
        main.tick(); // its client follows it there, the shield in its off hand
        try {
            // Without the shield raised a bash means nothing.
            assertEquals(Rimewall.Outcome.IGNORED, Rimewall.bash(bearer));
            // The use key, held, raises the off hand's shield (the empty main hand passes); an attack click bashes.
            KeyMapping.click(options.keyUse.getKey());
            // The click registers one press, and holding the key down keeps the shield raised over
            // the ticks that follow.
            options.keyUse.setDown(true);
            main.tick();
            assertEquals(InteractionHand.OFF_HAND, bearer.getUsedItemHand());
            KeyMapping.click(options.keyAttack.getKey());
            // BASH_GAP + 1 ticks, one more than the tuning's gap, pass before the wall is checked.
            main.run("tick " + (VaelrimeShieldTuning.BASH_GAP + 1));
            DrakeIceField.Formation wall = Rimewall.wall(bearer);
            assertNotNull(wall);
            assertEquals(DrakeIceField.Kind.RAMPART, wall.kind);
            assertTrue(wall.cells().stream().allMatch(cell -> level.getBlockState(cell).is(ModBlocks.DRAKE_ICE.get())));
            KeyMapping.click(options.keyAttack.getKey());
            // The second bash throws exactly one slide within 16 blocks; it goes into made so
            // cleanUp clears it.
            main.tick();
            List<DrakeIceSlideEntity> thrown = level.getEntitiesOfClass(DrakeIceSlideEntity.class,
                    bearer.getBoundingBox().inflate(16));
            made.addAll(thrown);
            assertEquals(1, thrown.size());
            assertTrue(Rimewall.inFlight(bearer));
            main.run("tick " + (VaelrimeShieldTuning.BASH_GAP + 1));
            // While the throw is still in flight a further bash fizzles.
            assertEquals(Rimewall.Outcome.FIZZLED, Rimewall.bash(bearer));
            for (int i = 0; i < 200 && Rimewall.inFlight(bearer); i++) main.tick();
            assertFalse(Rimewall.inFlight(bearer));
            main.run("tick " + (VaelrimeShieldTuning.BASH_GAP + 1));
            // Even after the throw has ended and the gap has passed, the shield is not ready at
            // the current game time, so the bash fizzles on cooldown.
            assertFalse(VaelrimeShieldItem.ready(bearer.getUseItem(), level.getGameTime()));
            assertEquals(Rimewall.Outcome.FIZZLED, Rimewall.bash(bearer));
        } finally {
            // Releasing the key and ticking lets the shield drop before the off hand is emptied
            // and the player moved home.
            options.keyUse.setDown(false);
            main.tick();
            bearer.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            bearer.setPos(home.x, home.y, home.z);
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        // The payload round-trips through its codec to the same INSTANCE, and decoding reads every
        // byte encoding wrote.
        RimewallBashPayload.STREAM_CODEC.encode(buffer, RimewallBashPayload.INSTANCE);
        assertEquals(RimewallBashPayload.INSTANCE, RimewallBashPayload.STREAM_CODEC.decode(buffer));
        assertEquals(0, buffer.readableBytes());
    }

    @Test
    void whiteVeilSlowsAndChillsHostilesAndHidesItsCaster() {
        // The zombie stands 3 blocks east of the caster; both speeds are read before the cast as
        // baselines.
        ServerPlayer caster = add(player(-8900.5, 0.5));
        Zombie hostile = add(EntityType.ZOMBIE.create(level));
        hostile.setPos(-8897.5, 64, 0.5);
        double speed = hostile.getAttributeValue(Attributes.MOVEMENT_SPEED);
        double stride = caster.getAttributeValue(Attributes.MOVEMENT_SPEED);
        caster.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.VAELRIME_SCYTHE.get()));
        var scythe = ModItems.VAELRIME_SCYTHE.get();
        // The first use casts and returns CONSUME, and the veil is active at once.
        assertEquals(InteractionResult.CONSUME, scythe.use(level, caster, InteractionHand.MAIN_HAND).getResult());
        assertTrue(WhiteVeil.active(caster));
        // On cooldown the scythe casts nothing.
        assertEquals(InteractionResult.PASS, scythe.use(level, caster, InteractionHand.MAIN_HAND).getResult());
        main.run("tick 2");
        // The chill it gets slows it too, by the game's frost share (0.05 speed when fully frozen).
        assertTrue(hostile.getTicksFrozen() > 0);
        // Worked through with a speed of 0.23 and a frozen share of 0.5: (0.23 - 0.025) × 0.9 =
        // 0.1845.
        assertEquals((speed - 0.05 * hostile.getPercentFrozen()) * 0.9,
                hostile.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        // The veil raises its caster's speed above the stride it had before.
        assertTrue(caster.getAttributeValue(Attributes.MOVEMENT_SPEED) > stride);
        // Grown past 14 blocks, the veil hides its caster from a zombie there, whose search reaches 16 blocks.
        main.run("tick 12");
        // 14 ticks after the cast the zombie is summoned 14 blocks east of the caster, inside its
        // 16-block search, and must hold no target on any of 60 ticks.
        String summoned = main.run("summon minecraft:zombie -8886.5 64 0.5");
        // The entity id is the text after the first '#' in the console's reply.
        Zombie watcher = (Zombie) level.getEntity(Integer.parseInt(summoned.substring(summoned.indexOf('#') + 1)));
        made.add(watcher);
        for (int i = 0; i < 60; i++) {
            main.tick();
            assertNull(watcher.getTarget(), "the veiled caster is not found");
        }
        WhiteVeil.end(caster);
        assertFalse(WhiteVeil.active(caster));
        // Ending the veil restores the caster's exact earlier speed.
        assertEquals(stride, caster.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        // Knocked back by the hostile's blows meanwhile, the caster steps back to where it cast.
        caster.setPos(-8900.5, 64, 0.5);
        // Up to 200 ticks for the zombie to take the caster as its target.
        for (int i = 0; i < 200 && watcher.getTarget() == null; i++) main.tick();
        assertSame(caster, watcher.getTarget(), "without the veil the zombie finds the caster");
        // The hostile's chill thaws, 2 frozen ticks a tick.
        for (int i = 0; i < 100 && hostile.getTicksFrozen() > 0; i++) main.tick();
        // With the chill gone the hostile's speed is back at its baseline.
        assertEquals(speed, hostile.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
    }

    /**
     * Lays a square of side 2 × radius + 1 at y 63, so a radius of 10 gives 441 blocks, and
     * records each for cleanUp.
     */
    private void stone(int cx, int cz, int radius) {
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                BlockPos pos = new BlockPos(x, 63, z);
                level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
                floor.add(pos);
            }
        }
    }

    /**
     * The player is not added to the level here; add does that.
     */
    private ServerPlayer player(double x, double z) {
        ServerPlayer player = new ServerPlayer(main.server, level, new GameProfile(UUID.randomUUID(), "Bearer"));
        new ServerGamePacketListenerImpl(new Connection(), player);
        player.setPos(x, 64, z);
        player.move(MoverType.SELF, new Vec3(0.0, -0.5, 0.0)); // it stands on the floor
        return player;
    }

    /**
     * Adds the entity to the level and to made, and returns it for chaining.
     */
    private <T extends Entity> T add(T entity) {
        level.addFreshEntity(entity);
        made.add(entity);
        return entity;
    }
}
