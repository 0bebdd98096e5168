/*
 * Entry point of the mod, which Forge loads by the @Mod id. Its constructor takes Forge's loading
 * context and hooks the mod's parts onto the mod event bus: loot modifiers, client setup, the
 * trial config and trials, sound tables, registries, worldgen, arena and encounter hooks, and
 * network payloads. Calls that take no bus are run in the same pass. The static id helper builds
 * every namespaced resource location from MOD_ID.
 */
package com.quarevik;

import com.quarevik.arena.CrystalMineArenaEvents;
import com.quarevik.arena.FreshQuarryEncounter;
import com.quarevik.arena.RuinedTempleEvents;
import com.quarevik.client.QuareVikClient;
import com.quarevik.combat.compat.EpicFightControlCompat;
import com.quarevik.entity.ResonanceCompanion;
import com.quarevik.forge.loot.ForgeLootModifiers;
import com.quarevik.item.DunereaverHunterGear;
import com.quarevik.network.ModPayloads;
import com.quarevik.pack.DunereaverTrialConfig;
import com.quarevik.pack.DunereaverTrials;
import com.quarevik.registry.DunereaverSounds;
import com.quarevik.registry.ModAttachments;
import com.quarevik.registry.ModBlockEntities;
import com.quarevik.registry.ModBlocks;
import com.quarevik.registry.ModCreativeTabs;
import com.quarevik.registry.ModDataComponents;
import com.quarevik.registry.ModEffects;
import com.quarevik.registry.ModEntities;
import com.quarevik.registry.ModItems;
import com.quarevik.registry.ModParticles;
import com.quarevik.registry.ModSounds;
import com.quarevik.registry.ResonanceBirdSounds;
import com.quarevik.registry.SnowDrakeSounds;
import com.quarevik.registry.VaelrimeGearSounds;
import com.quarevik.worldgen.ModDrakeStructures;
import com.quarevik.worldgen.ModNestFeatures;
import com.quarevik.worldgen.ModTempleStructures;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(QuareVik.MOD_ID)
public final class QuareVik {
    public static final String MOD_ID = "bestiary_unbound";

    public QuareVik(FMLJavaModLoadingContext context) {
        IEventBus modBus = context.getModEventBus();
        // The active container is read here because DunereaverTrialConfig.register needs it, not
        // the event bus.
        ModContainer modContainer = ModLoadingContext.get().getActiveContainer();
        ForgeLootModifiers.register(modBus);
        // The nested supplier form of DistExecutor creates QuareVikClient only on the client, so a
        // dedicated server never constructs it.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> new QuareVikClient(modBus));
        DunereaverTrialConfig.register(modContainer);
        DunereaverTrials.register();
        ResonanceBirdSounds.bootstrap();
        DunereaverSounds.bootstrap();
        SnowDrakeSounds.bootstrap();
        VaelrimeGearSounds.bootstrap();
        ModSounds.register(modBus);
        ModEntities.register(modBus);
        ModBlocks.register(modBus);
        ModBlockEntities.register(modBus);
        ModItems.register(modBus);
        DunereaverHunterGear.register(modBus);
        ModCreativeTabs.register(modBus);
        ModParticles.register(modBus);
        ModAttachments.register(modBus);
        ModDataComponents.register(modBus);
        ModEffects.register(modBus);
        EpicFightControlCompat.register(modBus);
        CrystalMineArenaEvents.register();
        ModTempleStructures.register(modBus);
        ModDrakeStructures.register(modBus);
        ModNestFeatures.register(modBus);
        ResonanceCompanion.register();
        RuinedTempleEvents.register();
        FreshQuarryEncounter.register();
        ModPayloads.register(modBus);
    }

    /**
     * Builds a location under MOD_ID, e.g. id("arena") gives bestiary_unbound:arena;
     * fromNamespaceAndPath throws if the path holds characters not allowed in resource paths.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
