package com.quarevik.combat.compat;

import static org.junit.jupiter.api.Assertions.*;

import com.quarevik.Launch;
import com.quarevik.client.combat.EpicFightVeilLayerCompat;
import com.quarevik.client.frost.VeilBodyLayer;
import com.quarevik.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.Main;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import org.junit.jupiter.api.Test;
import yesman.epicfight.api.client.event.EpicFightClientEventHooks;
import yesman.epicfight.api.client.event.types.registry.RegisterPatchedRenderersEvent;
import yesman.epicfight.api.event.EpicFightEventHooks;
import yesman.epicfight.api.event.LivingEntityPatchEvent;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.world.capabilities.entitypatch.GlobalMobPatch;

class EpicFightJobsTest {
    /** Epic Fight's player renderer, keeping the layers added to it. */
    private static final class PlayerRenderer extends PatchedLivingEntityRenderer {
        final List<Class<?>> layers = new ArrayList<>();

        @Override
        public void addPatchedLayer(Class<?> originalLayer, PatchedLayer patchedLayer) {
            layers.add(originalLayer);
            super.addPatchedLayer(originalLayer, patchedLayer);
        }
    }

    private static boolean stunCanceled(Mob mob) {
        LivingEntityPatchEvent stun = new LivingEntityPatchEvent(new GlobalMobPatch(mob));
        return EpicFightEventHooks.Entity.ON_STUNNED.post(stun);
    }

    @Test
    void withEpicFightAuthoredBossesKeepTheirControlAndTheVeilLayerIsBound() {
        Main main = Launch.main();
        Mob drake = (Mob) ModEntities.SNOW_DRAKE.get().create(main.level);
        Mob reaver = (Mob) ModEntities.DUNEREAVER.get().create(main.level);
        drake.setPos(-2700.5, 70, 0.5);
        reaver.setPos(-2700.5, 70, 20.5);
        main.level.addFreshEntity(drake);
        main.level.addFreshEntity(reaver);
        ModList.get().setLoaded("epicfight", true);
        try {
            // The host loads Epic Fight beside the mod, then runs the mod's setup.
            EventBus modBus = new EventBus();
            EpicFightControlCompat.register(modBus);
            EpicFightVeilLayerCompat.register(modBus);
            modBus.post(new FMLCommonSetupEvent());
            modBus.post(new FMLClientSetupEvent());

            assertTrue(stunCanceled(drake), "Epic Fight does not stun an authored boss");
            assertFalse(stunCanceled(reaver), "other mobs are stunned as Epic Fight decides");
            GlobalMobPatch boss = new GlobalMobPatch(drake);
            assertFalse(boss.applyStun(null, 2.0F), "an authored boss's patch refuses a direct stun");
            assertFalse(boss.isStunned());
            GlobalMobPatch other = new GlobalMobPatch(reaver);
            assertTrue(other.applyStun(null, 2.0F) && other.isStunned());

            PlayerRenderer player = new PlayerRenderer();
            EpicFightClientEventHooks.Registry.MODIFY_PATCHED_ENTITY.post(
                    new RegisterPatchedRenderersEvent.ModifyEntity(Map.of(EntityType.PLAYER, player)));
            assertEquals(List.of(VeilBodyLayer.class), player.layers);
        } finally {
            ModList.get().setLoaded("epicfight", false);
            drake.discard();
            reaver.discard();
        }
    }
}
