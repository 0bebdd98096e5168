/*
 * Registers the drake lair structure type and its piece type through deferred registers under
 * bestiary_unbound. It also exposes the resource key that data entries for the lair use. register
 * must receive the mod event bus so that both registers attach, and it also runs
 * DrakeNestEncounters registration.
 */
package com.quarevik.worldgen;

import com.quarevik.QuareVik;
import com.quarevik.arena.DrakeNestEncounters;
import com.quarevik.forge.registry.DeferredHolder;
import com.quarevik.forge.registry.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.IEventBus;

/** Drake lair: a {@link Structure} type plus its {@link StructurePieceType}. */
public final class ModDrakeStructures {
    public static final ResourceKey<Structure> KEY =
            ResourceKey.create(Registries.STRUCTURE, QuareVik.id("drake_nest"));
    private static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "bestiary_unbound");
    private static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "bestiary_unbound");
    /**
     * The outer lambda supplies the StructureType, whose single method returns the codec that
     * reads DrakeNestStructure from data.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<DrakeNestStructure>> NEST =
            TYPES.register("drake_nest", () -> () -> DrakeNestStructure.CODEC);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> PIECE =
            PIECES.register("drake_nest_piece", () ->
                    (StructurePieceType.ContextlessType) DrakeNestPiece::new);

    private ModDrakeStructures() {
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        PIECES.register(bus);
        DrakeNestEncounters.register();
    }
}
