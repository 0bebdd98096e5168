package com.quarevik.client;

import static org.junit.jupiter.api.Assertions.*;

import com.quarevik.Launch;
import com.quarevik.block.DrakeIceBlockEntity;
import com.quarevik.client.combat.ShieldCrystalRenderer;
import com.quarevik.entity.DunereaverAction;
import com.quarevik.entity.DunereaverEntity;
import com.quarevik.forge.network.Packets;
import com.quarevik.network.CrystalVfxPayload;
import com.quarevik.network.DrakeChillPayload;
import com.quarevik.network.TrialRecordPayload;
import com.quarevik.network.VaelrimeGearFxPayload;
import com.quarevik.pack.DunereaverPacts;
import com.quarevik.pack.PackByPlay;
import com.quarevik.pack.PackCommand;
import com.quarevik.registry.ModBlocks;
import com.quarevik.registry.ModItems;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.Main;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;

/** Jobs 2 and 59-63: the client's side, as the launcher's client sees and draws the server's world each tick. */
class ClientJobsTest {
    /**
     * The test's place sits far from the other jobs' places, and cleanUp clears only a box around
     * it; the .5 centres it on a block.
     */
    private static final double X = -2600.5;
    private final Main main = Launch.main();
    private final ClientLevel client = Minecraft.getInstance().level;

    @AfterEach
    void cleanUp() {
        main.player.stopRiding();
        // Everything but the operator within 40 blocks of X, from y 0 to 200, is discarded, so a
        // boss, scorpion or crystal left by one test cannot draw or fight in the next.
        main.level.getEntitiesOfClass(Entity.class, new AABB(X - 40, 0, -40, X + 40, 200, 40), e -> e != main.player)
                .forEach(Entity::discard);
        main.player.setPos(0.5, 64.0, 0.5);
        main.player.setHealth(main.player.getMaxHealth());
        main.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        main.player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        // One tick so the client also sees the reset before the next test starts.
        main.tick();
    }

    /** The operator goes to this test's place (the server moves it; its client follows). */
    private void goThere() {
        main.player.setPos(X, 64, 0.5);
        main.tick();
    }

    private Entity summon(String id, double x, double y, double z) {
        String summoned = main.run("summon bestiary_unbound:" + id + " " + x + " " + y + " " + z);
        // The summon reply must hold '#' followed only by the id's digits; without '#', indexOf
        // gives -1, the whole reply is parsed and parseInt throws.
        return main.level.getEntity(Integer.parseInt(summoned.substring(summoned.indexOf('#') + 1)));
    }

    /** What the frames of the next {@code ticks} ticks drew, by render type. */
    private Map<RenderType, Integer> frames(int ticks) {
        // This drain throws away what earlier frames drew, so the returned map counts only the
        // next ticks.
        Minecraft.getInstance().renderBuffers().bufferSource().takeDrawn();
        main.run("tick " + ticks);
        return Minecraft.getInstance().renderBuffers().bufferSource().takeDrawn();
    }

    private static boolean drew(Map<RenderType, Integer> drawn, String name) {
        // Matched by substring of the render type's text; a type listed with a count of 0 does not
        // count as drawn.
        return drawn.entrySet().stream().anyMatch(e -> e.getValue() > 0 && e.getKey().toString().contains(name));
    }

    /** Whether the model and animation files the renderer names for the animatable are baked. */
    private static <T extends GeoAnimatable> boolean baked(GeoRenderer<T> renderer, T animatable) {
        GeoModel<T> model = renderer.getGeoModel();
        // Both the model and its animation must be baked; either alone is not enough.
        return GeckoLibCache.getBakedModels().containsKey(model.getModelResource(animatable, renderer))
                && GeckoLibCache.getBakedAnimations().containsKey(model.getAnimationResource(animatable));
    }

    /** Whether the mod's bone work left a bone of the model off its initial pose. */
    private static boolean moved(GeoRenderer<?> renderer) {
        // Only rotations, X position and X scale are checked; a bone moved only on Y or Z position
        // or scale does not count.
        return renderer.getGeoModel().getAnimationProcessor().getRegisteredBones().stream().anyMatch(bone ->
                bone.getRotX() != 0 || bone.getRotY() != 0 || bone.getRotZ() != 0 || bone.getPosX() != 0
                        || bone.getScaleX() != 1);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void summonedBossesAppearOnTheClientDrawnByTheirRenderersWithTheirBarsOnTheHud() {
        goThere();
        summon("ground_crystal", X + 3, 64, 3.5);
        var drake = (LivingEntity) summon("snow_drake", X - 10, 64, 0.5);
        Map<RenderType, Integer> drawn = frames(1);
        assertTrue(drew(drawn, "entity_translucent:bestiary_unbound:textures/entity/crystal_scorpion.png"),
                "the ground crystal: " + drawn.keySet());
        // Each boss's bar is on the HUD once it fights, drawn by its own HUD as its health goes; no vanilla bar.
        for (int i = 0; i < 100 && !drew(drawn, "textures/gui/boss/vaelrime"); i++) drawn = frames(1);
        assertTrue(drew(drawn, "textures/gui/boss/vaelrime") && !drew(drawn, "boss_bar/"), drawn.keySet().toString());
        // Its copy on the client, of its type, id and uuid, is posed by its registered renderer.
        assertCopyPosed(drake);
        drake.discard();

        // The scorpion's copy (posed only once it rises and turns to fight, which the operator would not live
        // through here) and its bar, whose frame breaks as its health goes.
        var scorpion = (LivingEntity) summon("crystal_scorpion", X + 8, 64, 0.5);
        drawn = frames(1);
        assertEquals(scorpion.getUUID(), client.getEntity(scorpion.getId()).getUUID());
        assertTrue(drew(drawn, "textures/gui/boss/lithaculeus_") && drew(drawn, "_0.png"), drawn.keySet().toString());
        // At a tenth of its health the bar must switch to its most broken frame, _2.
        scorpion.setHealth(scorpion.getMaxHealth() * 0.1F);
        assertTrue(drew(frames(1), "_2.png"), "the broken frame");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void assertCopyPosed(LivingEntity boss) {
        Entity copy = client.getEntity(boss.getId());
        assertEquals(boss.getType(), copy.getType());
        assertEquals(boss.getUUID(), copy.getUUID());
        var renderer = (GeoRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(copy);
        assertTrue(baked(renderer, (GeoAnimatable) copy), boss.getType().toString());
        // Poses come from animation ticks, so this waits up to 100 ticks for any bone to leave its
        // initial pose.
        for (int i = 0; i < 100 && !moved(renderer); i++) main.tick();
        assertTrue(moved(renderer), boss.getType().toString());
    }

    @Test
    void drakeIcePlacedOnTheServerIsDrawnByItsBlockEntityRenderer() {
        goThere();
        BlockPos pos = BlockPos.containing(X, 64, 6);
        // Flag 3 also sends the change to clients; without it the client would never get the block
        // entity.
        main.level.setBlock(pos, ModBlocks.DRAKE_ICE.get().defaultBlockState(), 3);
        ((DrakeIceBlockEntity) main.level.getBlockEntity(pos)).setFormation(77L, true, 0, Direction.Axis.X, 0, 1);
        // A wall the server calls a little chilled: its first growth bones scale in.
        Packets.sendToPlayer(main.player, new DrakeChillPayload(List.of(
                new DrakeChillPayload.Formation(77L, 0.15F, (byte) 0, 0, 0)), List.of()));
        // One frame so the client has both the block and the payload before it is read.
        frames(1);
        var ice = (DrakeIceBlockEntity) client.getBlockEntity(pos);
        var walls = (DrakeIceRenderer) Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(ice);
        assertTrue(baked(walls, ice) && moved(walls), "the wall's growth bones");
        main.level.removeBlock(pos, false);
        frames(1);
        assertNull(client.getBlockEntity(pos));
    }

    @Test
    void heldGearIsDrawnInTheHandsByItsItemRenderers() {
        goThere();
        main.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LITHACULEUS_HALBERD.get()));
        main.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
        frames(1);
        // The client's own player holds them, and its frame draws each through its item's custom renderer.
        ItemStack halberd = Minecraft.getInstance().player.getMainHandItem();
        var renderer = (GeoItemRenderer<?>) IClientItemExtensions.of(halberd).getCustomRenderer();
        // The identity check proves the renderer drew the client player's own stack, not a copy of
        // it.
        assertSame(halberd, renderer.getCurrentItemStack(), "the halberd in the right hand");
        assertTrue(ShieldCrystalRenderer.debugStatus().contains("first_person_left_hand"), "the shield in the left");
    }

    @Test
    void trialOverlayShowsWhatTheServerSent() {
        goThere();
        // Newer than every record the server sent this client before (the client keeps the newest).
        Packets.sendToPlayer(main.player, new TrialRecordPayload(UUID.randomUUID(), main.player.getId(),
                "minecraft:overworld", Long.MAX_VALUE, 1, 0, 0, 3, 0, 0, "", 0, 0, 1, "hunt_start", 0));
        Map<RenderType, Integer> drawn = frames(12);
        assertTrue(drew(drawn, "text") && drew(drawn, "gui"), "the trial card is drawn" + drawn.keySet());
    }

    @Test
    void frostVisualsParticlesAndCameraShakeFollowTheirPayloads() {
        goThere();
        // The total of one ordinary frame, the baseline the veil bloom must exceed.
        int before = frames(1).values().stream().mapToInt(Integer::intValue).sum();
        // The White Veil cast blooms frost on the ground, drawn with the world.
        Packets.sendToPlayer(main.player, new VaelrimeGearFxPayload(VaelrimeGearFxPayload.CAST, main.player.getId(),
                new Vec3(X, 64, 0), 0, 0, client.getGameTime()));
        assertTrue(frames(3).values().stream().mapToInt(Integer::intValue).sum() > before, "the veil bloom is drawn");

        // A shell burst shakes the camera and throws the mod's crystal particles, made by their provider.
        Packets.sendToPlayer(main.player, new CrystalVfxPayload(CrystalVfxPayload.VfxEvent.SHELL_BURST, 94311,
                X, 65, 2, 3));
        Map<RenderType, Integer> drawn = frames(1);
        var camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // A shake shows as the camera turned away from the player's own rotation on either axis.
        assertTrue(camera.getYRot() != main.player.getYRot() || camera.getXRot() != main.player.getXRot(),
                "the camera shakes");
        assertTrue(drew(drawn, "particle_"), drawn.keySet().toString());
    }

    /** Ticks while the alpha's finite action runs: a mounted ability waits for the one before to end. */
    private void whileActing(DunereaverEntity alpha) {
        // Bounded at 130 ticks, so an action that never ends fails its next check rather than
        // hanging the run.
        for (int i = 0; i < 130 && alpha.getAction().finite(); i++) main.tick();
    }

    @Test
    void mountedKeysSendTheirPackControls() {
        // The owner of the pack tamed by play walks up to its alpha and mounts it by a right click (the use key),
        // once the alpha's own action is over, and orders the pack to stay. The bite key pressed on foot is no bite:
        // its click is not kept for the mount.
        PackByPlay.tamed();
        DunereaverEntity alpha = PackByPlay.alpha();
        // Slot 0 is selected, so the use click acts on whatever that slot holds.
        main.player.getInventory().selected = 0;
        whileActing(alpha);
        PackByPlay.walkTo(alpha);
        PackByPlay.press(GLFW.GLFW_KEY_R);
        PackByPlay.press(new InputConstants.Key(InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT));
        assertSame(alpha, main.player.getVehicle(), "the use key on the alpha");
        assertNotEquals(DunereaverAction.BITE, alpha.getAction(), "the bite key pressed on foot");
        // Its client sees the ridden alpha's copy, which came from tracking.
        assertSame(client.getEntity(alpha.getId()), Minecraft.getInstance().player.getVehicle());
        assertEquals(PackCommand.STAY, PackByPlay.orderStay(), "the order key cycles the pack's order");

        // Each mounted key sends its pack control, and the server's alpha acts on it.
        int jumps = alpha.pactJumpSequence();
        // The jump key is held for one tick and then released, so it counts as exactly one jump.
        Minecraft.getInstance().options.keyJump.setDown(true);
        main.tick();
        Minecraft.getInstance().options.keyJump.setDown(false);
        main.tick();
        assertEquals(jumps + 1, alpha.pactJumpSequence(), "the jump key");
        PackByPlay.press(GLFW.GLFW_KEY_R);
        assertEquals(DunereaverAction.BITE, alpha.getAction(), "the bite key");
        // Each ability waits for the one before to end, so every key press follows a wait.
        whileActing(alpha);
        PackByPlay.press(GLFW.GLFW_KEY_G);
        assertEquals(DunereaverAction.POUNCE, alpha.getAction(), "the dash key");
        whileActing(alpha);
        PackByPlay.press(GLFW.GLFW_KEY_C);
        assertEquals(DunereaverAction.SPIN, alpha.getAction(), "the tail key");
        whileActing(alpha);
        // The bite over, the attack key (the left mouse button) bites too while mounted, instead of striking.
        PackByPlay.press(new InputConstants.Key(InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT));
        assertEquals(DunereaverAction.BITE, alpha.getAction(), "the attack key");
        whileActing(alpha);
        PackByPlay.press(GLFW.GLFW_KEY_V);
        // A threat roar while enemies press the pack (the prey of another test may be about), else a command roar
        // that regroups it.
        assertTrue(alpha.getAction() == DunereaverAction.THREAT_ROAR || alpha.getAction() == DunereaverAction.ROAR
                && DunereaverPacts.record(alpha).command == PackCommand.REGROUP, "the roar key: " + alpha.getAction());
        // The pack is left staying, so it does not follow its owner into other tests.
        assertEquals(PackCommand.STAY, PackByPlay.orderStay(), "the order key cycles the pack's order");
    }
}
