/*
 * Declares the mod's entity types in one deferred register and adds the two lifecycle hooks that
 * give some of those types attributes and natural-spawn rules. Each public holder wraps a supplier
 * that holds the EntityType.Builder chain, so no type is built while this class initializes; the
 * builder runs only when the register invokes the supplier. The only entry point is register,
 * which takes the mod event bus. It attaches the register first and then adds the attribute and
 * spawn-placement listeners. Those listeners call get() on the holders, so they depend on the
 * types already being registered on that bus.
 */
package com.quarevik.registry;

import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.entity.DrakeIceSlideEntity;
import com.quarevik.entity.DunereaverEntity;
import com.quarevik.entity.DunereaverFeedingPlatterEntity;
import com.quarevik.entity.GroundCrystalEntity;
import com.quarevik.entity.NetheriteTridentEntity;
import com.quarevik.entity.ResonanceArrowEntity;
import com.quarevik.entity.ResonanceBirdEntity;
import com.quarevik.entity.ScorpionMortarEntity;
import com.quarevik.entity.SnowDrakeEntity;
import com.quarevik.forge.registry.DeferredHolder;
import com.quarevik.forge.registry.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ModEntities {
    /**
     * Every register name below is repeated as the argument to its own build(...) call, so a
     * renamed type needs both strings changed together.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "bestiary_unbound");

    /**
     * sized takes width then height in blocks, clientTrackingRange is in chunks, and
     * updateInterval(1) sends position updates every tick. This type and DUNEREAVER_ALPHA share
     * DunereaverEntity::new and differ only in box, range and the attribute flag.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DunereaverEntity>> DUNEREAVER =
            ENTITY_TYPES.register("dunereaver", () -> EntityType.Builder
                    .of(DunereaverEntity::new, MobCategory.MONSTER)
                    .sized(1.15F, 1.35F)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build("dunereaver"));

    /**
     * Both dunereaver types use the same constructor, so the EntityType alone tells them apart.
     * The box grows from 1.15 x 1.35 to 1.5 x 1.8 and tracking from 12 to 14 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DunereaverEntity>> DUNEREAVER_ALPHA =
            ENTITY_TYPES.register("dunereaver_alpha", () -> EntityType.Builder
                    .of(DunereaverEntity::new, MobCategory.MONSTER)
                    .sized(1.5F, 1.8F)
                    .clientTrackingRange(14)
                    .updateInterval(1)
                    .build("dunereaver_alpha"));

    /**
     * This is the largest box in the register. fireImmune makes the type ignore fire damage.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CrystalScorpionEntity>> CRYSTAL_SCORPION =
            ENTITY_TYPES.register("crystal_scorpion", () -> EntityType.Builder
                    .of(CrystalScorpionEntity::new, MobCategory.MONSTER)
                    .sized(5.3333335F, 6.3333335F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .fireImmune()
                    .build("crystal_scorpion"));

    /**
     * MISC keeps this type out of the monster and creature mob caps. onAttributeCreation gives it
     * no attribute set.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GroundCrystalEntity>> GROUND_CRYSTAL =
            ENTITY_TYPES.register("ground_crystal", () -> EntityType.Builder
                    .of(GroundCrystalEntity::new, MobCategory.MISC)
                    .sized(1.64F, 2.7F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .fireImmune()
                    .build("ground_crystal"));

    public static final DeferredHolder<EntityType<?>, EntityType<ScorpionMortarEntity>> SCORPION_MORTAR =
            ENTITY_TYPES.register("scorpion_mortar", () -> EntityType.Builder
                    .of(ScorpionMortarEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build("scorpion_mortar"));

    /**
     * The explicit type witness fixes the builder's type parameter, so build returns
     * EntityType<NetheriteTridentEntity> to match the holder's declared type.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NetheriteTridentEntity>> NETHERITE_TRIDENT =
            ENTITY_TYPES.register("netherite_trident", () -> EntityType.Builder
                    .<NetheriteTridentEntity>of(NetheriteTridentEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .fireImmune()
                    .build("netherite_trident"));

    /**
     * The same explicit type witness as NETHERITE_TRIDENT ties the built type to
     * ResonanceArrowEntity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ResonanceArrowEntity>> RESONANCE_ARROW =
            ENTITY_TYPES.register("resonance_arrow", () -> EntityType.Builder
                    .<ResonanceArrowEntity>of(ResonanceArrowEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build("resonance_arrow"));

    /**
     * CREATURE is the only non-MONSTER, non-MISC category here. The bird is also one of the two
     * types given a spawn-placement rule below.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ResonanceBirdEntity>> RESONANCE_BIRD =
            ENTITY_TYPES.register("resonance_bird", () -> EntityType.Builder
                    .of(ResonanceBirdEntity::new, MobCategory.CREATURE)
                    .sized(2.2F, 3.1F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("resonance_bird"));

    /**
     * This box is wider than it is tall (4.0 x 3.4).
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SnowDrakeEntity>> SNOW_DRAKE =
            ENTITY_TYPES.register("snow_drake", () -> EntityType.Builder
                    .of(SnowDrakeEntity::new, MobCategory.MONSTER)
                    .sized(4.0F, 3.4F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build("snow_drake"));

    /**
     * noSave keeps instances out of saved chunk data, so any that exist are gone after the chunk
     * unloads or the world reloads.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DrakeIceSlideEntity>> DRAKE_ICE_SLIDE =
            ENTITY_TYPES.register("drake_ice_slide", () -> EntityType.Builder
                    .of(DrakeIceSlideEntity::new, MobCategory.MISC)
                    .sized(1.0F, 2.0F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .noSave()
                    .fireImmune()
                    .build("drake_ice_slide"));

    /**
     * updateInterval(20) sends tracking updates once every 20 ticks, one second at the normal tick
     * rate; every other type here updates each tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DunereaverFeedingPlatterEntity>> DUNEREAVER_FEEDING_PLATTER =
            ENTITY_TYPES.register("dunereaver_feeding_platter", () -> EntityType.Builder
                    .of(DunereaverFeedingPlatterEntity::new, MobCategory.MISC)
                    .sized(1.4F, 0.8F)
                    .clientTrackingRange(8)
                    .updateInterval(20)
                    .fireImmune()
                    .build("dunereaver_feeding_platter"));

    /**
     * The class holds only static fields and methods and is never instantiated.
     */
    private ModEntities() {
    }

    /**
     * Order matters: the deferred register is attached before the listeners, whose handlers read
     * holder values with get().
     */
    public static void register(IEventBus modEventBus) {
        ENTITY_TYPES.register(modEventBus);
        modEventBus.addListener(ModEntities::onAttributeCreation);
        modEventBus.addListener(ModEntities::onSpawnPlacements);
    }

    /**
     * Exactly five types receive attribute sets. The same DunereaverEntity factory runs with false
     * for the plain type and true for the alpha, so the two share code but get separate values. A
     * new type that needs attributes must get its own put here.
     */
    private static void onAttributeCreation(EntityAttributeCreationEvent event) {
        event.put(DUNEREAVER.get(), DunereaverEntity.createAttributes(false).build());
        event.put(DUNEREAVER_ALPHA.get(), DunereaverEntity.createAttributes(true).build());
        event.put(CRYSTAL_SCORPION.get(), CrystalScorpionEntity.createAttributes().build());
        event.put(RESONANCE_BIRD.get(), ResonanceBirdEntity.createAttributes().build());
        event.put(SNOW_DRAKE.get(), SnowDrakeEntity.createAttributes().build());
    }

    /**
     * Only the alpha dunereaver and the resonance bird get placement rules. Both require ground
     * placement and find the surface with MOTION_BLOCKING_NO_LEAVES, so leaves are skipped when
     * finding the spawn height. Each uses its own class's canSpawn as the predicate. REPLACE
     * discards any predicate already set for the type instead of combining with it.
     */
    private static void onSpawnPlacements(SpawnPlacementRegisterEvent event) {
        event.register(DUNEREAVER_ALPHA.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, DunereaverEntity::canSpawn,
                SpawnPlacementRegisterEvent.Operation.REPLACE);
        event.register(RESONANCE_BIRD.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ResonanceBirdEntity::canSpawn,
                SpawnPlacementRegisterEvent.Operation.REPLACE);
    }
}
