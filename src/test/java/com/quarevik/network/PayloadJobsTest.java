package com.quarevik.network;

import static org.junit.jupiter.api.Assertions.*;

import com.quarevik.Launch;
import com.quarevik.client.DrakeChillLooks;
import com.quarevik.client.DrakeFrostFogClient;
import com.quarevik.client.DrakeIceEffects;
import com.quarevik.client.HalberdDashClient;
import com.quarevik.client.ResonanceRevealClient;
import com.quarevik.client.combat.CrystalVfxClientEffects;
import com.quarevik.client.combat.LithaculeusBossHud;
import com.quarevik.client.combat.VaelrimeBossHud;
import com.quarevik.client.gear.WhiteVeilClient;
import com.quarevik.client.trial.DuelBoundaryRenderer;
import com.quarevik.combat.CrystalErosionState;
import com.quarevik.entity.DrakeFrostFog;
import com.quarevik.entity.ResonanceBirdEntity;
import com.quarevik.entity.ResonanceCompanion;
import com.quarevik.forge.attachment.CrystalErosionSyncPayload;
import com.quarevik.forge.attachment.ForgeAttachments;
import com.quarevik.forge.network.Packets;
import com.quarevik.pack.PackControlRequests;
import com.quarevik.registry.ModAttachments;
import com.quarevik.registry.ModEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.Main;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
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

    private static RenderLevelStageEvent afterParticles() {
        return new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new Camera(), null);
    }

    @Test
    void everyPayloadEncodesDecodesAndReachesItsHandler() {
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
        // Carried whole (encoded, decoded with no byte left over, handed to the handler); the trial card and the
        // veil bloom are read in ClientJobsTest, the lances and hunt seal need models the stand-in does not load.
        Packets.sendToPlayer(main.player, new TrialRecordPayload(UUID.randomUUID(), 1, "minecraft:overworld", 1,
                1, 0, 0, 3, 0, 0, "", 0, 0, 1, "hunt_start", 0));
        Packets.sendToPlayer(main.player, new HuntMarkPayload(me.getId(), me.getUUID(), 1));
        Packets.sendToPlayer(main.player, new QuarryFracturePayload(BlockPos.containing(X, 70, 0), Rotation.NONE, 1));
        Packets.sendToPlayer(main.player, new DrakeSpikePayload(7, DrakeSpikePayload.ADD, now - 5, List.of(
                new DrakeSpikePayload.Spike(1, (float) X, 70, 3, 2.5F, 0, 0, now - 5, 60, 5, 0)), Vec3.ZERO, 0.0F));
        Packets.sendToPlayer(main.player, DrakeBreathPayload.quiet(7, DrakeBreathPayload.INHALE, now,
                new Vec3(X, 72, 3)));
        Packets.sendToPlayer(main.player, new VaelrimeGearFxPayload(VaelrimeGearFxPayload.CAST, me.getId(),
                new Vec3(X, 70, 0), 0, 0, now));

        // To the server: over the client's connection, arriving from the server player joined on it.
        Vec3 home = main.player.position();
        main.player.setPos(X, 70.0, 0.5);
        ResonanceBirdEntity bird = ModEntities.RESONANCE_BIRD.get().create(main.level);
        bird.setPos(X + 2, 70.0, 0.5);
        main.level.addFreshEntity(bird);
        try {
            bird.imprint(main.player.getUUID());
            Packets.sendToServer(new ResonanceBirdControlPayload(bird.getId(), ResonanceBirdControlPayload.STANCE,
                    ResonanceCompanion.Stance.AGGRESSIVE.ordinal()));
            assertEquals(ResonanceCompanion.Stance.AGGRESSIVE, bird.companion().stance());
            Packets.sendToServer(new PackControlPayload(4));
            Packets.sendToServer(RimewallBashPayload.INSTANCE);
            Packets.sendToServer(new HalberdDashCompletePayload(UUID.randomUUID()));
        } finally {
            bird.discard();
            main.player.setPos(home.x, home.y, home.z);
        }
    }

    @Test
    void payloadsRefuseWhatTheyCannotCarry() {
        Main main = Launch.main();
        // An operation no key sends is refused before anything acts on it.
        assertFalse(PackControlPayload.supported(9));
        assertFalse(PackControlRequests.request(main.player, 9));
        // A value out of range cannot be built to be sent.
        assertThrows(IllegalArgumentException.class,
                () -> new CrystalVfxPayload(CrystalVfxPayload.VfxEvent.SHELL_BURST, 1, 0, 0, 0, 6));
        assertThrows(IllegalArgumentException.class, () -> CrystalVfxPayload.VfxEvent.byId(99));
    }
}
