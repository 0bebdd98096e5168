package com.quarevik.network;

import static org.junit.jupiter.api.Assertions.*;

import com.quarevik.Launch;
import com.quarevik.client.DrakeBreathEffects;
import com.quarevik.client.DrakeChillLooks;
import com.quarevik.client.DrakeFrostFogClient;
import com.quarevik.client.DrakeIceEffects;
import com.quarevik.client.DrakeSpikeEffects;
import com.quarevik.client.HalberdDashClient;
import com.quarevik.client.HuntMarkRenderer;
import com.quarevik.client.ResonanceRevealClient;
import com.quarevik.client.combat.CrystalVfxClientEffects;
import com.quarevik.client.combat.LithaculeusBossHud;
import com.quarevik.client.combat.QuarryFractureRenderer;
import com.quarevik.client.combat.VaelrimeBossHud;
import com.quarevik.client.frost.FrostFx;
import com.quarevik.client.gear.WhiteVeilClient;
import com.quarevik.client.trial.DuelBoundaryRenderer;
import com.quarevik.client.trial.TrialOverlay;
import com.quarevik.client.trial.TrialPresenter;
import com.quarevik.combat.CrystalErosionState;
import com.quarevik.entity.DrakeFrostFog;
import com.quarevik.entity.DrakeIceField;
import com.quarevik.entity.DunereaverEntity;
import com.quarevik.entity.GroundCrystalEntity;
import com.quarevik.entity.ResonanceBirdEntity;
import com.quarevik.entity.ResonanceCompanion;
import com.quarevik.forge.attachment.CrystalErosionSyncPayload;
import com.quarevik.forge.attachment.ForgeAttachments;
import com.quarevik.forge.network.Packets;
import com.quarevik.gear.Rimewall;
import com.quarevik.gear.VaelrimeShieldTuning;
import com.quarevik.item.HalberdDashController;
import com.quarevik.pack.DunereaverPacts;
import com.quarevik.pack.PackCommand;
import com.quarevik.pack.PackControlRequests;
import com.quarevik.pack.PackState;
import com.quarevik.registry.ModAttachments;
import com.quarevik.registry.ModEntities;
import com.quarevik.registry.ModItems;
import com.quarevik.registry.ModParticles;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.server.Main;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

class PayloadJobsTest {
    private static final double X = -2400.5;

    private static int bindings(String status) {
        return Integer.parseInt(status.substring("bindings=".length(), status.indexOf(',')));
    }

    private static int drawn() {
        return Minecraft.getInstance().renderBuffers().bufferSource().takeDrawn().values().stream()
                .mapToInt(Integer::intValue).sum();
    }

    /** The client state a handler keeps to itself. */
    private static Object field(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static RenderLevelStageEvent afterParticles() {
        return new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new Camera(), null);
    }

    @Test
    void everyPayloadEncodesDecodesAndReachesItsHandler() throws ReflectiveOperationException {
        Main main = Launch.main();
        LocalPlayer me = Minecraft.getInstance().player;
        me.setPos(X, 70.0, 0.5);
        ClientLevel world = Minecraft.getInstance().level;
        long now = world.getGameTime();

        // To the client: each handler's effect on the client's state.
        int lith = bindings(LithaculeusBossHud.debugStatus());
        Packets.sendToPlayer(main.player, new LithaculeusBossBarPayload(UUID.randomUUID(), UUID.randomUUID(), true));
        assertEquals(lith + 1, bindings(LithaculeusBossHud.debugStatus()));
        int vael = bindings(VaelrimeBossHud.debugStatus());
        Packets.sendToPlayer(main.player, new VaelrimeBossBarPayload(UUID.randomUUID(), UUID.randomUUID(), true));
        assertEquals(vael + 1, bindings(VaelrimeBossHud.debugStatus()));
        Packets.sendToPlayer(main.player, new WhiteVeilPayload(Level.OVERWORLD.location(),
                List.of(new WhiteVeilPayload.Entry(me.getUUID(), me.getId(), now, now + 100, false))));
        assertTrue(WhiteVeilClient.active(me));
        UUID fogOwner = UUID.randomUUID();
        Packets.sendToPlayer(main.player, new DrakeFrostFogPayload(Level.OVERWORLD.location(), List.of(
                new DrakeFrostFog.Area(fogOwner, new Vec3(X, 70, 4), new Vec3(X, 70, 8), now))));
        assertTrue(DrakeFrostFogClient.drawn().stream().anyMatch(d -> d.area().owner().equals(fogOwner)));
        Packets.sendToPlayer(main.player, new DrakeChillPayload(
                List.of(new DrakeChillPayload.Formation(9077L, 0.6F, (byte) 1, 0.2F, 0.0F)), List.of()));
        assertTrue(DrakeChillLooks.chill(9077L) > 0.0F);
        Packets.sendToPlayer(main.player, DrakeIcePayload.warn(9088L, BlockPos.containing(X, 70, 6),
                Direction.Axis.X, new Vec3(X, 70, 12), now + 20));
        assertNotNull(DrakeIceEffects.warning(9088L));
        Packets.sendToPlayer(main.player, new ResonanceRevealPayload(new int[] {me.getId()}, new int[] {0xFF3040}, 40));
        assertTrue(ResonanceRevealClient.revealed(me));
        assertEquals(0xFF3040, ResonanceRevealClient.color(me));
        UUID cast = UUID.randomUUID();
        Packets.sendToPlayer(main.player, new HalberdDashPayload(cast, 6, 1.0, 0.0));
        Input input = new Input();
        input.forwardImpulse = 1.0F;
        HalberdDashClient.input(new MovementInputUpdateEvent(me, input));
        assertEquals(0.0F, input.forwardImpulse, "a dash holds the player's own input");
        Packets.sendToPlayer(main.player, new HalberdDashPayload(cast, 0, 0.0, 0.0));
        input.forwardImpulse = 1.0F;
        HalberdDashClient.input(new MovementInputUpdateEvent(me, input));
        assertEquals(1.0F, input.forwardImpulse, "the dash's end gives the input back");
        Packets.sendToPlayer(main.player, new CrystalErosionSyncPayload(Level.OVERWORLD.location(), me.getId(),
                me.getUUID(), CrystalErosionState.of(2, now)));
        assertEquals(2, ForgeAttachments.getData(me, ModAttachments.CRYSTAL_EROSION.get()).stacks());
        Packets.sendToPlayer(main.player, new CrystalVfxPayload(CrystalVfxPayload.VfxEvent.SHELL_BURST, 94211,
                X, 70, 2, 3));
        assertTrue(CrystalVfxClientEffects.debugStatus().contains("\"lastSourceEntityId\":94211"));
        Packets.sendToPlayer(main.player, new DuelBoundaryPayload(UUID.randomUUID(), "minecraft:overworld",
                BlockPos.containing(X, 70, 0), true));
        drawn();
        DuelBoundaryRenderer.render(afterParticles());
        assertTrue(drawn() > 0, "the duel ring is drawn");
        Packets.sendToPlayer(main.player, new QuarryFracturePayload(BlockPos.containing(X, 70, 0), Rotation.NONE, 1));
        assertEquals(BlockPos.containing(X, 70, 0), field(QuarryFractureRenderer.class, "center"));
        // In a new world of the client's, with nothing drawn yet, which keeps the particles added to it.
        List<ParticleType<?>> particles = new ArrayList<>();
        Minecraft.getInstance().level = new ClientLevel(Level.OVERWORLD) {
            @Override
            public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy,
                    double dz) {
                particles.add(particle.getType());
            }
        };
        try {
            // A shield bash's ground burst, a tick on (the veil cast's bloom is read in ClientJobsTest).
            Packets.sendToPlayer(main.player, new VaelrimeGearFxPayload(VaelrimeGearFxPayload.RAISE, me.getId(),
                    new Vec3(X, 70, 0), 0, 1, 0));
            FrostFx.tick(new TickEvent.ClientTickEvent.Post());
            drawn();
            FrostFx.render(afterParticles());
            assertTrue(drawn() > 0, "the bash's burst is drawn");
            var record = new TrialRecordPayload(UUID.randomUUID(), 1, "minecraft:overworld", 1, 1, 0, 0, 3, 0, 0,
                    "", 0, 0, 1, "hunt_start", 0);
            Packets.sendToPlayer(main.player, record);
            assertEquals(record, ((TrialPresenter) field(TrialOverlay.class, "PRESENTER")).snapshot());
            Zombie prey = EntityType.ZOMBIE.create(Minecraft.getInstance().level);
            Minecraft.getInstance().level.addFreshEntity(prey);
            Packets.sendToPlayer(main.player, new HuntMarkPayload(prey.getId(), prey.getUUID(), 1));
            HuntMarkRenderer.render(afterParticles());
            assertTrue(particles.contains(ModParticles.HUNT_SEAL.get()), "the hunt seal beside its prey");
            Packets.sendToPlayer(main.player, new DrakeSpikePayload(7, DrakeSpikePayload.ADD, -5, List.of(
                    new DrakeSpikePayload.Spike(1, (float) X, 70, 3, 2.5F, 0, 0, -5, 60, 5, 0)), Vec3.ZERO, 0.0F));
            particles.clear();
            DrakeSpikeEffects.tick(new TickEvent.ClientTickEvent.Post());
            assertTrue(particles.contains(ModParticles.VFX_SHARD.get()), "the overdue lance bursts from the ground");
            Packets.sendToPlayer(main.player, DrakeBreathPayload.quiet(7, DrakeBreathPayload.INHALE, 0,
                    new Vec3(X, 72, 3)));
            particles.clear();
            DrakeBreathEffects.tick(new TickEvent.ClientTickEvent.Post());
            assertTrue(particles.contains(ModParticles.VFX_DUST.get()), "the wind gathers at the drake's mouth");
        } finally {
            Minecraft.getInstance().level = world;
        }

        // To the server: over the client's connection, arriving from the server player joined on it.
        Vec3 home = main.player.position();
        main.player.setPos(X, 64.0, 0.5);
        main.tick();
        BlockPos.betweenClosed(BlockPos.containing(X - 6, 63, -6), BlockPos.containing(X + 6, 63, 6))
                .forEach(pos -> main.level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3));
        ResonanceBirdEntity bird = ModEntities.RESONANCE_BIRD.get().create(main.level);
        bird.setPos(X + 2, 64.0, 0.5);
        main.level.addFreshEntity(bird);
        var alpha = (DunereaverEntity) ModEntities.DUNEREAVER_ALPHA.get().create(main.level);
        alpha.setPos(X, 64.0, 0.5);
        main.level.addFreshEntity(alpha);
        try {
            bird.imprint(main.player.getUUID());
            Packets.sendToServer(new ResonanceBirdControlPayload(bird.getId(), ResonanceBirdControlPayload.STANCE,
                    ResonanceCompanion.Stance.AGGRESSIVE.ordinal()));
            assertEquals(ResonanceCompanion.Stance.AGGRESSIVE, bird.companion().stance());
            // The owner riding its tamed alpha cycles the pack's order.
            var pack = DunereaverPacts.record(alpha);
            pack.ownerId = main.player.getUUID();
            pack.state = PackState.TAMED;
            DunereaverPacts.track(alpha);
            main.player.startRiding(alpha);
            Packets.sendToServer(new PackControlPayload(PackControlPayload.CYCLE_COMMAND));
            assertEquals(PackCommand.STAY, pack.command);
            main.player.stopRiding();
            bird.discard();
            alpha.discard();
            // With the Vaelrime shield raised, the bash puts up an ice wall ahead.
            main.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.VAELRIME_SHIELD.get()));
            main.player.startUsingItem(InteractionHand.MAIN_HAND);
            Packets.sendToServer(RimewallBashPayload.INSTANCE);
            main.run("tick " + (VaelrimeShieldTuning.BASH_GAP + 1));
            assertNotNull(Rimewall.wall(main.player));
            main.player.stopUsingItem();
            // A dash the client's own player ends (it holds no halberd): the client sends its completion, and the
            // server's dash ends at once and arms its trail crystal, which bursts well before a full dash is over.
            ItemStack halberd = new ItemStack(ModItems.LITHACULEUS_HALBERD.get());
            main.player.setItemInHand(InteractionHand.MAIN_HAND, halberd);
            main.player.setXRot(0.0F);
            assertTrue(HalberdDashController.start(main.player, halberd));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent.Pre(me));
            main.run("tick 20");
            assertTrue(main.level.getEntitiesOfClass(GroundCrystalEntity.class, main.player.getBoundingBox()
                    .inflate(8), GroundCrystalEntity::isWeaponTrail).isEmpty(), "the ended dash's crystal burst");
        } finally {
            bird.discard();
            alpha.discard();
            main.player.stopRiding();
            main.player.stopUsingItem();
            main.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            main.player.getCooldowns().removeCooldown(ModItems.LITHACULEUS_HALBERD.get());
            DrakeIceField.get(main.level).clear(main.player.getUUID());
            BlockPos.betweenClosed(BlockPos.containing(X - 6, 63, -6), BlockPos.containing(X + 6, 63, 6))
                    .forEach(pos -> main.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3));
            main.player.setPos(home.x, home.y, home.z);
        }
    }

    @Test
    void payloadsRefuseWhatTheyCannotCarry() {
        Main main = Launch.main();
        // An operation no key sends is refused before anything acts on it.
        assertFalse(PackControlPayload.supported(9));
        assertFalse(PackControlRequests.request(main.player, 9));
    }
}
