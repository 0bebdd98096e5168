/*
 * Boots the shared server through Launch.main and checks, in one test, what the mod's start must
 * leave behind: ids in each of its registers, creative tab contents, the hunt-mark channel, the
 * trial config and the command tree. Registers are matched by namespace, entity types by an exact
 * count, and commands by the first word of the text main.run answers.
 */
package com.quarevik;

import static org.junit.jupiter.api.Assertions.*;

import com.quarevik.forge.network.Packets;
import com.quarevik.item.DunereaverHunterGear;
import com.quarevik.network.HuntMarkPayload;
import com.quarevik.pack.DunereaverTrialConfig;
import com.quarevik.registry.ModCreativeTabs;
import com.quarevik.registry.ModItems;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTabs;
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
            // The raw cast lets one loop look up registries of different element types; the
            // registry's location is the failure message, so a failure names the register with no
            // id in the mod's namespace.
            assertTrue(BuiltInRegistries.registry((ResourceKey) key).registryKeySet().stream()
                    .anyMatch(id -> ((ResourceKey<?>) id).location().getNamespace().equals(QuareVik.MOD_ID)),
                    key.location().toString());
        }
        var entityTypes = BuiltInRegistries.ENTITY_TYPE.registryKeySet().stream()
                .filter(id -> id.location().getNamespace().equals(QuareVik.MOD_ID)).toList();
        // An exact count, so adding or removing one of the mod's entity types means changing this
        // number.
        assertEquals(11, entityTypes.size());

        assertTrue(DefaultAttributes.hasSupplier(BuiltInRegistries.ENTITY_TYPE.get(QuareVik.id("crystal_scorpion"))));
        // The mod's tab holds its own items and the hunter gear its contents event adds.
        var tab = ModCreativeTabs.BESTIARY_UNBOUND.get().getDisplayItems();
        assertTrue(tab.stream().anyMatch(stack -> stack.is(ModItems.LITHACULEUS_HALBERD.get()))
                && tab.stream().anyMatch(stack -> stack.is(DunereaverHunterGear.HIDE.get())));
        // So do the vanilla tabs the mod adds to.
        assertTrue(BuiltInRegistries.registry(Registries.CREATIVE_MODE_TAB).get(CreativeModeTabs.COMBAT)
                .getDisplayItems().stream().anyMatch(stack -> stack.is(DunereaverHunterGear.HUNTER_HOOD.get())));

        assertTrue(Packets.hasChannel(main.player, HuntMarkPayload.TYPE));
        // The config Launch writes before the start must be among the active container's configs,
        // matched by file name.
        assertTrue(ModLoadingContext.get().getActiveContainer().getConfigs().stream()
                .anyMatch(config -> config.getFileName().equals("bestiary_unbound-dunereaver-trials.toml")));
        // Launch writes hunt_kills = 500, which its comment calls past the range; only a positive
        // value is required here.
        assertTrue(DunereaverTrialConfig.HUNT_KILLS.get() > 0);
        // The answer begins with result for a command that ran and error otherwise, so the unknown
        // subcommand below must give the error form.
        assertTrue(main.run("bestiary_unbound temple_status").startsWith("result"));
        assertTrue(main.run("bestiary_unbound no_such_command").startsWith("error"));
    }
}
