/*
 * With Epic Fight loaded, checks that stun attempts made through Epic Fight's patches fail for the
 * snow drake but succeed for the dunereaver. It then uses reflection to read Epic Fight's private
 * layer map and confirm that the first-person renderer has a VeilBodyLayer entry. The entities are
 * only created, never added to the level.
 */
package com.quarevik.combat.compat;

import static org.junit.jupiter.api.Assertions.*;

import com.quarevik.Launch;
import com.quarevik.client.frost.VeilBodyLayer;
import com.quarevik.registry.ModEntities;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.server.Main;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;
import yesman.epicfight.client.events.engine.RenderEngine;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;
import yesman.epicfight.world.capabilities.entitypatch.GlobalMobPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Job 64, with Epic Fight loaded beside the mod as the tests' launcher starts it. */
class EpicFightJobsTest {
    @Test
    void withEpicFightAuthoredBossesKeepTheirControlAndTheVeilLayerIsBound() throws ReflectiveOperationException {
        Main main = Launch.main();
        Mob drake = (Mob) ModEntities.SNOW_DRAKE.get().create(main.level);
        Mob reaver = (Mob) ModEntities.DUNEREAVER.get().create(main.level);
        LivingEntityPatch<Mob> patched = new LivingEntityPatch<>(drake);
        // Because of ||, applyStun must return false and the patch must also report not stunned.
        assertFalse(patched.applyStun(null, 2.0F) || patched.isStunned(), "ON_STUNNED cancels an authored boss's stun");
        GlobalMobPatch boss = new GlobalMobPatch(drake);
        assertFalse(boss.applyStun(null, 2.0F) || boss.isStunned(), "an authored boss's patch refuses a stun");
        GlobalMobPatch other = new GlobalMobPatch(reaver);
        // Because of &&, the dunereaver must both accept the stun and be stunned afterwards.
        assertTrue(other.applyStun(null, 2.0F) && other.isStunned(), "other mobs are stunned as Epic Fight decides");

        // Epic Fight's first-person player renderer carries the veil layer the mod bound on client setup.
        Field layers = PatchedLivingEntityRenderer.class.getDeclaredField("patchedLayers");
        layers.setAccessible(true);
        assertTrue(((Map<?, ?>) layers.get(RenderEngine.getInstance().getFirstPersonRenderer()))
                .containsKey(VeilBodyLayer.class));
    }
}
