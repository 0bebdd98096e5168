package com.quarevik;

import static org.junit.jupiter.api.Assertions.*;

import com.quarevik.registry.ModEntities;
import com.quarevik.registry.ModItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import org.junit.jupiter.api.Test;

class StartJobsTest {
    @Test
    void modStartFillsEveryRegister() {
        var main = Launch.main();
        assertNotNull(BuiltInRegistries.ENTITY_TYPE.get(QuareVik.id("crystal_scorpion")));
        assertNotNull(DefaultAttributes.getSupplier(ModEntities.CRYSTAL_SCORPION.get()));
        assertNotNull(BuiltInRegistries.ITEM.getKey(ModItems.LITHACULEUS_HALBERD.get()));
        assertTrue(main.run("bestiary_unbound temple_status").startsWith("result"));
    }
}
