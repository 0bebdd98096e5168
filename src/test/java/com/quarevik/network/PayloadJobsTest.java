/*
 * An integration test that sends each network payload through Packets in a launched game and
 * checks that its handler acted, either by counting what the client's frame draws or by reading
 * client and server state. The helper drawn discards earlier render counts, runs some ticks and
 * sums the vertices of the matching render types. noParticles waits for earlier particle effects
 * to die so that a later particle check sees only the new effect. The first test moves the
 * operator to a stone floor far from home and undoes all of it in finally. The second test checks
 * that an unsupported pack operation is refused.
 */
package com.quarevik.network;

import static org.junit.jupiter.api.Assertions.*;

import com.quarevik.Launch;
import com.quarevik.client.DrakeChillLooks;
import com.quarevik.client.DrakeFrostFogClient;
import com.quarevik.client.DrakeIceEffects;
import com.quarevik.client.ResonanceRevealClient;
import com.quarevik.client.combat.CrystalVfxClientEffects;
import com.quarevik.client.combat.LithaculeusBossHud;
import com.quarevik.client.combat.QuarryFractureRenderer;
import com.quarevik.client.combat.VaelrimeBossHud;
import com.quarevik.client.gear.WhiteVeilClient;
import com.quarevik.combat.CrystalErosionState;
import com.quarevik.entity.DrakeFrostFog;
import com.quarevik.entity.DrakeIceField;
import com.quarevik.entity.GroundCrystalEntity;
import com.quarevik.forge.attachment.CrystalErosionSyncPayload;
import com.quarevik.forge.attachment.ForgeAttachments;
import com.quarevik.forge.network.Packets;
import com.quarevik.gear.Rimewall;
import com.quarevik.gear.VaelrimeShieldTuning;
import com.quarevik.item.HalberdDashController;
import com.quarevik.pack.PackControlRequests;
import com.quarevik.registry.ModAttachments;
import com.quarevik.registry.ModItems;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.Main;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class PayloadJobsTest {
    /**
     * The x coordinate the whole first test works around; floor, payload positions and cleanup are
     * all offsets from it.
     */
    private static final double X = -2400.5;

    private static int bindings(String status) {
        // Reads the integer between the "bindings=" prefix and the first comma, so "bindings=3,…"
        // gives 3; the status must start with that prefix and contain a comma, or substring or
        // parseInt throws.
        return Integer.parseInt(status.substring("bindings=".length(), status.indexOf(',')));
    }

    /** Vertices the frames of the next {@code ticks} ticks drew in the render types named {@code name}. */
    private static int drawn(Main main, int ticks, String name) {
        // The first takeDrawn throws away counts from earlier frames, so only the frames of the
        // ticks run next are counted.
        Minecraft.getInstance().renderBuffers().bufferSource().takeDrawn();
        main.run("tick " + ticks);
        // Render types are matched by a substring of their toString, so "particle_" sums every
        // particle type drawn.
        return Minecraft.getInstance().renderBuffers().bufferSource().takeDrawn().entrySet().stream()
                .filter(drawn -> drawn.getKey().toString().contains(name)).mapToInt(Map.Entry::getValue).sum();
    }

    /** Ticks until the frame draws no particle: those of earlier effects have died. */
    private static void noParticles(Main main) {
        // The loop body is empty because each check of the condition runs one tick; the 200-tick
        // cap stops an effect that never dies from hanging the test.
        for (int i = 0; i < 200 && drawn(main, 1, "particle_") > 0; i++) {
        }
    }

    /** The client state a handler keeps to itself. */
    private static Object field(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        // Needed because the handlers keep this state private; get(null) only works on a static
        // field.
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    void everyPayloadEncodesDecodesAndReachesItsHandler() throws ReflectiveOperationException {
        Main main = Launch.main();
        // Saved so the finally block can put the operator back.
        Vec3 home = main.player.position();
        // The operator goes there (the server moves it; its client follows), a stone floor under it.
        main.player.setPos(X, 64.0, 0.5);
        BlockPos.betweenClosed(BlockPos.containing(X - 6, 63, -6), BlockPos.containing(X + 6, 63, 6))
                .forEach(pos -> main.level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3));
        // One tick lets the client follow the new position and see the new floor before any
        // payload is sent.
        main.tick();
        LocalPlayer me = Minecraft.getInstance().player;
        ClientLevel world = Minecraft.getInstance().level;
        // Client game time, used as the start time in payloads that take one.
        long now = world.getGameTime();
        // Created now but added to the world only later, so the finally block can discard it on
        // any path.
        Zombie prey = EntityType.ZOMBIE.create(main.level);
        try {
            // To the client, what each handler's effect draws in the client's frame: the duel ring, a shield bash's
            // burst, the hunt seal beside its prey, an overdue lance bursting from the ground and the wind gathering
            // at a drake's mouth (particles, each once those before have died).
            Packets.sendToPlayer(main.player, new DuelBoundaryPayload(UUID.randomUUID(), "minecraft:overworld",
                    BlockPos.containing(X, 64, 0), true));
            assertTrue(drawn(main, 1, "bestiary_vfx_glow") > 0, "the duel ring is drawn");
            // Frost vertices before the bash, the baseline the next assertion must exceed.
            int frost = drawn(main, 1, "bestiary_frost");
            Packets.sendToPlayer(main.player, new VaelrimeGearFxPayload(VaelrimeGearFxPayload.RAISE, me.getId(),
                    new Vec3(X, 64, 0), 0, 1, now));
            assertTrue(drawn(main, 1, "bestiary_frost") > frost, "the bash's burst is drawn");
            prey.moveTo(X + 3, 64.0, 3.5, 0.0F, 0.0F);
            main.level.addFreshEntity(prey);
            // Waits out the earlier particles so the hunt seal's own particles are the ones
            // counted.
            noParticles(main);
            Packets.sendToPlayer(main.player, new HuntMarkPayload(prey.getId(), prey.getUUID(), 1));
            // Two ticks rather than one, as the assertion checks the seal beside the client's copy
            // of the prey.
            assertTrue(drawn(main, 2, "particle_") > 0, "the hunt seal beside its client copy of the prey");
            prey.discard();
            noParticles(main);
            // Refreshed because the particle waits above moved game time forward.
            now = world.getGameTime();
            // The spike's start time is five ticks in the past, so the client handles it as
            // already overdue.
            Packets.sendToPlayer(main.player, new DrakeSpikePayload(7, DrakeSpikePayload.ADD, now - 5, List.of(
                    new DrakeSpikePayload.Spike(1, (float) X, 64, 3, 2.5F, 0, 0, now - 5, 60, 5, 0)), Vec3.ZERO,
                    0.0F));
            assertTrue(drawn(main, 1, "particle_") > 0, "the overdue lance bursts from the ground");
            noParticles(main);
            Packets.sendToPlayer(main.player, DrakeBreathPayload.quiet(7, DrakeBreathPayload.INHALE,
                    world.getGameTime(), new Vec3(X, 66, 3)));
            assertTrue(drawn(main, 1, "particle_") > 0, "the wind gathers at the drake's mouth");

            // To the client: each handler's effect on the client's state.
            now = world.getGameTime();
            int lith = bindings(LithaculeusBossHud.debugStatus());
            Packets.sendToPlayer(main.player, new LithaculeusBossBarPayload(UUID.randomUUID(), UUID.randomUUID(),
                    true));
            // Each boss bar payload must add exactly one binding to the HUD's count.
            assertEquals(lith + 1, bindings(LithaculeusBossHud.debugStatus()));
            int vael = bindings(VaelrimeBossHud.debugStatus());
            Packets.sendToPlayer(main.player, new VaelrimeBossBarPayload(UUID.randomUUID(), UUID.randomUUID(), true));
            assertEquals(vael + 1, bindings(VaelrimeBossHud.debugStatus()));
            Packets.sendToPlayer(main.player, new WhiteVeilPayload(Level.OVERWORLD.location(),
                    List.of(new WhiteVeilPayload.Entry(me.getUUID(), me.getId(), now, now + 100, false))));
            assertTrue(WhiteVeilClient.active(me));
            UUID fogOwner = UUID.randomUUID();
            Packets.sendToPlayer(main.player, new DrakeFrostFogPayload(Level.OVERWORLD.location(), List.of(
                    new DrakeFrostFog.Area(fogOwner, new Vec3(X, 64, 4), new Vec3(X, 64, 8), now))));
            assertTrue(DrakeFrostFogClient.drawn().stream().anyMatch(d -> d.area().owner().equals(fogOwner)));
            Packets.sendToPlayer(main.player, new DrakeChillPayload(
                    List.of(new DrakeChillPayload.Formation(9077L, 0.6F, (byte) 1, 0.2F, 0.0F)), List.of()));
            assertTrue(DrakeChillLooks.chill(9077L) > 0.0F);
            Packets.sendToPlayer(main.player, DrakeIcePayload.warn(9088L, BlockPos.containing(X, 64, 6),
                    Direction.Axis.X, new Vec3(X, 64, 12), now + 20));
            assertNotNull(DrakeIceEffects.warning(9088L));
            Packets.sendToPlayer(main.player, new ResonanceRevealPayload(new int[] {me.getId()},
                    new int[] {0xFF3040}, 40));
            assertTrue(ResonanceRevealClient.revealed(me));
            assertEquals(0xFF3040, ResonanceRevealClient.color(me));
            Packets.sendToPlayer(main.player, new CrystalErosionSyncPayload(Level.OVERWORLD.location(), me.getId(),
                    me.getUUID(), CrystalErosionState.of(2, now)));
            // The client attachment must now carry the two stacks sent in the erosion state.
            assertEquals(2, ForgeAttachments.getData(me, ModAttachments.CRYSTAL_EROSION.get()).stacks());
            Packets.sendToPlayer(main.player, new CrystalVfxPayload(CrystalVfxPayload.VfxEvent.SHELL_BURST, 94211,
                    X, 64, 2, 3));
            assertTrue(CrystalVfxClientEffects.debugStatus().contains("\"lastSourceEntityId\":94211"));
            Packets.sendToPlayer(main.player, new QuarryFracturePayload(BlockPos.containing(X, 64, 0), Rotation.NONE,
                    1));
            // The renderer keeps its centre in a private static field, read here by reflection.
            assertEquals(BlockPos.containing(X, 64, 0), field(QuarryFractureRenderer.class, "center"));

            // To the server: with the Vaelrime shield raised, the bash puts up an ice wall ahead.
            main.player.moveTo(X, 64.0, 0.5, 0.0F, 0.0F);
            ItemStack shield = new ItemStack(ModItems.VAELRIME_SHIELD.get());
            main.player.setItemInHand(InteractionHand.MAIN_HAND, shield);
            // Using the shield raises it; the bash payload below is checked with the shield up.
            shield.getItem().use(main.level, main.player, InteractionHand.MAIN_HAND);
            Packets.sendToServer(RimewallBashPayload.INSTANCE);
            // Runs one tick past the bash gap so the bash has had time to put up the wall.
            main.run("tick " + (VaelrimeShieldTuning.BASH_GAP + 1));
            assertNotNull(Rimewall.wall(main.player));
            // Lowers the shield so the halberd part starts with no item in use.
            main.player.stopUsingItem();

            // A dash holds the client's own input (the forward key held): running into a wall behind, the client ends
            // it and sends its completion; the server's dash ends at once, its trail crystal bursting well before a
            // full dash would be over, and the input is the player's again.
            ItemStack halberd = new ItemStack(ModItems.LITHACULEUS_HALBERD.get());
            main.player.setItemInHand(InteractionHand.MAIN_HAND, halberd);
            // A yaw of 180 faces negative z, towards the two stone blocks at z = -2, which stand
            // at the feet and head heights of a player at y 64.
            main.player.moveTo(X, 64.0, 0.5, 180.0F, 0.0F);
            main.level.setBlock(BlockPos.containing(X, 64, -2), Blocks.STONE.defaultBlockState(), 3);
            main.level.setBlock(BlockPos.containing(X, 65, -2), Blocks.STONE.defaultBlockState(), 3);
            main.tick();
            // The forward key stays down through the dash, so forwardImpulse can only read 1.0
            // again once the dash has handed the input back.
            Minecraft.getInstance().options.keyUp.setDown(true);
            assertTrue(HalberdDashController.start(main.player, halberd));
            main.tick();
            // The key is held, yet the dash keeps the forward impulse at zero.
            assertEquals(0.0F, me.input.forwardImpulse, "a dash holds the player's own input");
            // Twenty ticks, in which the dash must run into the wall, end, and report its end to
            // the server.
            main.run("tick 20");
            assertEquals(1.0F, me.input.forwardImpulse, "the dash's end gives the input back");
            // No weapon-trail crystal within eight blocks of the player means the crystal has
            // already burst.
            assertTrue(main.level.getEntitiesOfClass(GroundCrystalEntity.class, main.player.getBoundingBox()
                    .inflate(8), GroundCrystalEntity::isWeaponTrail).isEmpty(), "the ended dash's crystal burst");
        } finally {
            // Cleanup runs whether or not an assertion failed, so later tests do not inherit a
            // held key.
            Minecraft.getInstance().options.keyUp.setDown(false);
            prey.discard();
            main.player.stopUsingItem();
            main.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Clears the halberd's cooldown so a later test can start a dash at once.
            main.player.getCooldowns().removeCooldown(ModItems.LITHACULEUS_HALBERD.get());
            DrakeIceField.get(main.level).clear(main.player.getUUID());
            // Clears from y 63 to 65, which covers the floor and both wall blocks.
            BlockPos.betweenClosed(BlockPos.containing(X - 6, 63, -6), BlockPos.containing(X + 6, 65, 6))
                    .forEach(pos -> main.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3));
            main.player.setPos(home.x, home.y, home.z);
        }
    }

    @Test
    void payloadsRefuseWhatTheyCannotCarry() {
        Main main = Launch.main();
        // An operation no key sends is refused before anything acts on it.
        assertFalse(PackControlPayload.supported(9));
        // The request path must refuse it as well, returning false.
        assertFalse(PackControlRequests.request(main.player, 9));
    }
}
