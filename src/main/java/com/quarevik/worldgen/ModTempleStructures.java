/*
 * Registers the ruined temple structure type and its tile piece type under bestiary_unbound, plus
 * the resource key for the ruined_temple structure entry. register must receive the mod event bus
 * so that both deferred registers attach.
 */
package com.quarevik.worldgen;

import com.quarevik.QuareVik;
import com.quarevik.forge.registry.DeferredHolder;
import com.quarevik.forge.registry.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.IEventBus;

/** Forge registration for the Quarry sanctuary structure type and its tile piece. */
public final class ModTempleStructures {
    public static final ResourceKey<Structure> STRUCTURE_KEY =
            ResourceKey.create(Registries.STRUCTURE, QuareVik.id("ruined_temple"));

    private static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "bestiary_unbound");
    private static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "bestiary_unbound");

    public static final DeferredHolder<StructureType<?>, StructureType<RuinedTempleStructure>> RUINED_TEMPLE =
            TYPES.register("ruined_temple", () -> () -> RuinedTempleStructure.CODEC);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> TEMPLE_PIECE =
            PIECES.register("ruined_temple_tile", () -> (StructurePieceType.StructureTemplateType) TemplePiece::new);

    private ModTempleStructures() {
    }

    public static void register(IEventBus eventBus) {
        TYPES.register(eventBus);
        PIECES.register(eventBus);
    }
}
