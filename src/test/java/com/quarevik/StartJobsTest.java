package com.quarevik;

import static org.junit.jupiter.api.Assertions.*;

import com.quarevik.forge.network.Packets;
import com.quarevik.network.HuntMarkPayload;
import com.quarevik.pack.DunereaverTrialConfig;
import com.quarevik.registry.ModCreativeTabs;

import java.util.HashMap;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.fml.ModLoadingContext;
import org.junit.jupiter.api.Test;

class StartJobsTest {
    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void modStartFillsEveryRegister() {
        var main = Launch.main();
        for (var key : List.of(Registries.BLOCK, Registries.BLOCK_ENTITY_TYPE, Registries.ITEM,
                Registries.CREATIVE_MODE_TAB, Registries.MOB_EFFECT, Registries.PARTICLE_TYPE, Registries.SOUND_EVENT,
                Registries.DATA_COMPONENT_TYPE, Registries.STRUCTURE_TYPE, Registries.STRUCTURE_PIECE,
                Registries.FEATURE)) {
            assertTrue(BuiltInRegistries.registry((ResourceKey) key).registryKeySet().stream()
                    .anyMatch(id -> ((ResourceKey<?>) id).location().getNamespace().equals(QuareVik.MOD_ID)),
                    key.location().toString());
        }
        var entityTypes = BuiltInRegistries.ENTITY_TYPE.registryKeySet().stream()
                .filter(id -> id.location().getNamespace().equals(QuareVik.MOD_ID)).toList();
        assertEquals(11, entityTypes.size());

        var attributes = new HashMap<EntityType<? extends LivingEntity>, AttributeSupplier>();
        main.modBus.post(new EntityAttributeCreationEvent(attributes));
        assertTrue(attributes.containsKey(BuiltInRegistries.ENTITY_TYPE.get(QuareVik.id("crystal_scorpion"))));
        var tab = new BuildCreativeModeTabContentsEvent(ModCreativeTabs.BESTIARY_UNBOUND.getKey());
        main.modBus.post(tab);
        assertFalse(tab.getEntries().isEmpty());

        assertTrue(Packets.hasChannel(main.player, HuntMarkPayload.TYPE));
        assertTrue(ModLoadingContext.get().getActiveContainer().getConfigs().stream()
                .anyMatch(config -> config.getFileName().equals("bestiary_unbound-dunereaver-trials.toml")));
        assertTrue(DunereaverTrialConfig.HUNT_KILLS.get() > 0);
        assertTrue(main.run("bestiary_unbound temple_status").startsWith("result"));
        assertTrue(main.run("bestiary_unbound no_such_command").startsWith("error"));
    }
}
