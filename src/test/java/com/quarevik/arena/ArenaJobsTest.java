/*
 * Drives the arena, temple, sanctuary and fresh quarry encounters through the mod's commands on
 * the one server every test shares, then reads back blocks, entities, saved data and client state.
 * Each test works at its own distant coordinates so their blocks and bosses cannot meet, and a
 * finally block puts the operator back and clears what it built or spawned, whether or not the
 * assertions pass. Saved data is checked twice: live, and after a save to a CompoundTag and a load
 * back, so the written fields must survive the round trip.
 */
package com.quarevik.arena;

import static org.junit.jupiter.api.Assertions.*;

import com.quarevik.Launch;
import com.quarevik.client.combat.QuarryFractureRenderer;
import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.worldgen.TempleLayout;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Main;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ArenaJobsTest {
    /**
     * Shared by all tests here, so leftovers from one test stay in the world for the next unless
     * its finally block removes them.
     */
    private static final Main MAIN = Launch.main();

    @Test
    void buildArenaBuildsOverTicksAndRecordsIt() {
        BlockPos origin = new BlockPos(5000, 60, 5000);
        String answer = MAIN.run("bestiary_unbound build_arena 5000 60 5000");
        // The answer is passed as the failure message, so a refusal shows its reason.
        assertTrue(answer.startsWith("result 1"), answer);
        assertTrue(ArenaBuildTask.isActive(MAIN.level));
        MAIN.run("tick 1");
        // The build runs as a task over ticks; if one tick finished it, the task would be gone
        // here.
        assertTrue(ArenaBuildTask.isActive(MAIN.level), "one tick places one batch, not the whole arena");
        // Up to 400 ticks, stopping as soon as the task ends; a build that needs more fails the
        // next assertion.
        for (int i = 0; i < 400 && ArenaBuildTask.isActive(MAIN.level); i++) MAIN.tick();
        try {
            assertFalse(ArenaBuildTask.isActive(MAIN.level));
            // One column inside the room: cut sandstone at the origin's height, deepslate on the
            // top layer (ROOM_HEIGHT - 1) and air five blocks up.
            assertEquals(Blocks.CUT_SANDSTONE, MAIN.level.getBlockState(origin.offset(36, 0, 32)).getBlock());
            assertEquals(Blocks.DEEPSLATE, MAIN.level.getBlockState(origin.offset(36, ArenaLayout.ROOM_HEIGHT - 1, 32)).getBlock());
            assertTrue(MAIN.level.getBlockState(origin.offset(36, 5, 32)).isAir());
            CompoundTag saved = CrystalMineArenaSavedData.get(MAIN.level).save(new CompoundTag(), null);
            // List type 10 is the compound tag, so each entry is a record; this arena must be
            // saved by its origin as a long, in the overworld, and still unclaimed, since nobody
            // has entered it.
            assertTrue(saved.getList("Arenas", 10).stream().map(CompoundTag.class::cast)
                    .anyMatch(arena -> arena.getLong("Origin") == origin.asLong()
                            && arena.getString("Dimension").equals("minecraft:overworld")
                            && !arena.getBoolean("Claimed")), saved.toString());
        } finally {
            // Every placement the layout yields is set back to air, flag 3 updating neighbours and
            // clients, even if an assertion above failed.
            ArenaLayout.placements(origin).forEachRemaining(placement ->
                    MAIN.level.setBlock(placement.position(), Blocks.AIR.defaultBlockState(), 3));
        }
    }

    @Test
    void buildArenaRefusesAnEntryOutsideTheHeightBand() {
        // The same x and z at height 10: the command refuses it with a failure text and starts no
        // task.
        String answer = MAIN.run("bestiary_unbound build_arena 5000 10 5000");
        assertTrue(answer.startsWith("result 0"), answer);
        assertTrue(answer.contains("failure: "), answer);
        assertFalse(ArenaBuildTask.isActive(MAIN.level));
    }

    @Test
    void playerInsideTheArenaTriggerSpawnsTheBossOnce() {
        BlockPos origin = new BlockPos(5600, 60, 5600);
        CrystalMineArenaSavedData data = CrystalMineArenaSavedData.get(MAIN.level);
        // The record is registered directly, with no blocks built, so only the trigger is under
        // test.
        CrystalMineArenaSavedData.ArenaRecord arena = data.register(MAIN.level.dimension(), origin);
        Vec3 home = MAIN.player.position();
        // The room's box, from the origin out by the layout's width, height and depth; it bounds
        // the boss search and the cleanup.
        AABB room = new AABB(origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + ArenaLayout.ROOM_WIDTH, origin.getY() + ArenaLayout.ROOM_HEIGHT,
                origin.getZ() + ArenaLayout.ROOM_DEPTH);
        try {
            // Inside the room at offset (36.5, 1, 5.5) from the origin.
            MAIN.player.setPos(origin.getX() + 36.5, origin.getY() + 1, origin.getZ() + 5.5);
            MAIN.run("tick 20");
            List<CrystalScorpionEntity> bosses = MAIN.level.getEntitiesOfClass(CrystalScorpionEntity.class, room);
            assertEquals(1, bosses.size());
            assertTrue(arena.claimed());
            // The record keeps the uuid of the boss it spawned, and the boss starts in its
            // emerging state.
            assertEquals(bosses.getFirst().getUUID(), arena.bossUuid());
            assertTrue(bosses.getFirst().isEmerging());
            bosses.getFirst().discard();
            // With the boss gone and the record claimed, 20 more ticks must not spawn a second
            // one.
            MAIN.run("tick 20");
            assertTrue(MAIN.level.getEntitiesOfClass(CrystalScorpionEntity.class, room).isEmpty(), "spawns once");
        } finally {
            MAIN.player.setPos(home.x, home.y, home.z);
            MAIN.level.getEntitiesOfClass(CrystalScorpionEntity.class, room).forEach(CrystalScorpionEntity::discard);
        }
    }

    @Test
    void registeredTempleHallTriggersTheBossAndStatusReportsIt() {
        // The rotation word is parsed and echoed in the answer as rotation=clockwise_90.
        String answer = MAIN.run("bestiary_unbound register_temple 6000 100 6000 clockwise_90");
        assertTrue(answer.startsWith("result 1") && answer.contains("rotation=clockwise_90"), answer);
        RuinedTempleSavedData data = RuinedTempleSavedData.get(MAIN.level);
        RuinedTempleSavedData.TempleRecord temple = data.inDimension(MAIN.level.dimension()).stream()
                .filter(record -> record.entry().equals(new BlockPos(6000, 100, 6000))).findFirst().orElseThrow();
        BlockPos center = RuinedTempleEncounter.hallCenter(temple);
        // Worked number: for entry (6000, 100, 6000) rotated clockwise_90 the hall center lies 200
        // blocks toward negative x and 60 blocks down.
        assertEquals(new BlockPos(5800, 40, 6000), center);
        Vec3 home = MAIN.player.position();
        try {
            // Clears air from -8 to +7 on x and z and 0 to 8 up around the center; the finally
            // block fills the same box with stone.
            fill(center.offset(-8, 0, -8), center.offset(7, 8, 7), Blocks.AIR);
            // 35.5 blocks east of the center, at its height and z.
            MAIN.player.setPos(5835.5, 40, 6000.5);
            MAIN.run("tick 10");
            CrystalScorpionEntity boss = (CrystalScorpionEntity) MAIN.level.getEntity(temple.bossUuid());
            assertNotNull(boss);
            assertTrue(temple.claimed());
            assertEquals(center.getX(), boss.getX());
            // The boss stands exactly on the hall center's x and z.
            assertEquals(center.getZ(), boss.getZ());
            String status = MAIN.run("bestiary_unbound temple_status");
            // The status line prints the entry, layout version, rotation, claim and whether the
            // boss entity is loaded with its uuid.
            assertTrue(status.contains("entry=BlockPos{x=6000, y=100, z=6000} version=1 rotation=clockwise_90")
                    && status.contains("claimed=true boss=loaded:" + boss.getUUID()), status);
            // Saved with a null provider and loaded back; rotation, claim and boss uuid must
            // survive.
            RuinedTempleSavedData.TempleRecord reloaded = RuinedTempleSavedData
                    .load(data.save(new CompoundTag(), null), null).all().stream()
                    .filter(record -> record.entry().equals(temple.entry())).findFirst().orElseThrow();
            assertEquals(Rotation.CLOCKWISE_90, reloaded.rotation());
            assertTrue(reloaded.claimed());
            assertEquals(boss.getUUID(), reloaded.bossUuid());
        } finally {
            MAIN.player.setPos(home.x, home.y, home.z);
            fill(center.offset(-8, 0, -8), center.offset(7, 8, 7), Blocks.STONE);
            discardScorpionsNear(center);
        }
    }

    @Test
    void registerTempleRefusesAnUnknownRotationWord() {
        // An unknown rotation word gives result 0 with the parser's message and registers nothing
        // at that entry.
        String answer = MAIN.run("bestiary_unbound register_temple 6100 100 6100 sideways");
        assertTrue(answer.startsWith("result 0") && answer.contains("failure: Unknown temple rotation"), answer);
        assertTrue(RuinedTempleSavedData.get(MAIN.level).all().stream()
                .noneMatch(record -> record.entry().equals(new BlockPos(6100, 100, 6100))));
    }

    @Test
    void sanctuaryRuptureRunsPreludeSpawnsTheBossAndShattersTheCrystal() throws ReflectiveOperationException {
        Vec3 home = MAIN.player.position();
        // Walked there first so the chunks are loaded before registering; the quarry test below
        // shows an unloaded position is refused.
        walkTo(7000.5, 7000.5);
        // A second, v2 sanctuary is registered elsewhere; only the v3 quarry sanctuary at 7000 is
        // followed.
        assertTrue(MAIN.run("bestiary_unbound register_sanctuary 7500 100 7500 west").contains("Registered sanctuary v2"));
        String answer = MAIN.run("bestiary_unbound register_quarry_sanctuary 7000 100 7000");
        assertTrue(answer.startsWith("result 1") && answer.contains("Registered sandstone quarry v3"), answer);
        RuinedTempleSavedData.TempleRecord sanctuary = RuinedTempleSavedData.get(MAIN.level).all().stream()
                .filter(record -> record.entry().equals(new BlockPos(7000, 100, 7000))).findFirst().orElseThrow();
        assertEquals(3, sanctuary.layoutVersion());
        BlockPos center = RuinedTempleEncounter.hallCenter(sanctuary);
        // The crystal's blocks for this center, mapped from position to state; they are placed
        // after the clearing so the fill does not erase them.
        var crystal = SanctuaryCrystalLedger.expectedAt(center, Rotation.NONE);
        try {
            fill(center.offset(-8, 0, -8), center.offset(8, 13, 8), Blocks.AIR);
            crystal.forEach((pos, state) -> MAIN.level.setBlock(pos, state, 3));
            // 48 blocks toward negative z from the center, at its height.
            MAIN.player.setPos(center.getX() + 0.5, center.getY(), center.getZ() - 48 + 0.5);
            var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
            // Empties the buffer counts so the later takeDrawn sees only the frames of the ticks
            // run here.
            buffers.takeDrawn();
            MAIN.run("tick 40");
            // After 40 ticks the prelude is under way but no boss has claimed the record yet.
            assertTrue(sanctuary.preludeTicks() > 0 && !sanctuary.claimed());
            // Static fields of the client renderer, read by reflection, show the crack center and
            // stage the client received.
            assertEquals(center, fractureField("center"));
            assertTrue((int) fractureField("stage") > 0, "the cracks reached the client");
            assertTrue(buffers.takeDrawn().keySet().stream()
                    .anyMatch(type -> type.toString().startsWith("RenderType[destroy_stage_")), "the frames drew them");
            // 60 more ticks, 100 in all: the boss has spawned with the sanctuary's tag, the cursor
            // has passed every crystal cell, those blocks are air and the client stage is back to
            // -1.
            MAIN.run("tick 60");
            CrystalScorpionEntity boss = (CrystalScorpionEntity) MAIN.level.getEntity(sanctuary.bossUuid());
            assertNotNull(boss);
            assertTrue(boss.getTags().contains(SanctuaryEncounter.bossTag(sanctuary)));
            assertEquals(SanctuaryCrystalLedger.cells().size(), sanctuary.crystalCursor());
            assertTrue(crystal.keySet().stream().allMatch(pos -> MAIN.level.getBlockState(pos).isAir()));
            assertEquals(-1, fractureField("stage"), "the cracks were cleared on the client");
            var reloaded = RuinedTempleSavedData.load(RuinedTempleSavedData.get(MAIN.level).save(new CompoundTag(), null),
                    null).all().stream().filter(record -> record.entry().equals(sanctuary.entry())).findFirst().orElseThrow();
            // The layout version and crystal cursor must survive a save and load.
            assertEquals(3, reloaded.layoutVersion());
            assertEquals(sanctuary.crystalCursor(), reloaded.crystalCursor());
        } finally {
            MAIN.player.setPos(home.x, home.y, home.z);
            fill(center.offset(-8, 0, -8), center.offset(8, 13, 8), Blocks.STONE);
            // Run after the stone fill, so every crystal position ends as air even where it lies
            // inside the filled box.
            crystal.keySet().forEach(pos -> MAIN.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3));
            discardScorpionsNear(center);
        }
    }

    @Test
    void freshQuarryCommandsArmSpawnAndShatterTheEncounter() {
        Vec3 home = MAIN.player.position();
        // Before the operator goes near, the position is not loaded and the argument parser
        // refuses it with this exact error text.
        assertEquals("error: argument.pos.unloaded", MAIN.run("bestiary_unbound quarry_register 8500 70 8500 north"),
                "no player near: the position is not loaded");
        walkTo(8540.5, 8500.5);
        String wrong = MAIN.run("bestiary_unbound quarry_register 8500 70 8500 up");
        // A direction word other than the four listed is refused with result 0.
        assertTrue(wrong.startsWith("result 0") && wrong.contains("failure: Use west, north, east or south"), wrong);
        String answer = MAIN.run("bestiary_unbound quarry_register 8500 70 8500 north");
        assertTrue(answer.startsWith("result 1") && answer.contains("phase=0"), answer);
        BlockPos center = new BlockPos(8500, 70, 8500);
        try {
            // A 13 by 13 stone floor one block under the center, and amethyst in the center and
            // the block above it.
            fill(center.offset(-6, -1, -6), center.offset(6, -1, 6), Blocks.STONE);
            fill(center, center.above(), Blocks.AMETHYST_BLOCK);
            assertTrue(MAIN.run("bestiary_unbound quarry_start 8500 70 8500").contains("begins to fracture"));
            // A second start on a quarry already started is refused.
            assertTrue(MAIN.run("bestiary_unbound quarry_start 8500 70 8500").startsWith("result 0"));
            MAIN.run("tick 80");
            FreshQuarrySavedData.Entry quarry = FreshQuarrySavedData.get(MAIN.level).at(center);
            // Registered as north, the entry is stored with rotation CLOCKWISE_90.
            assertEquals(Rotation.CLOCKWISE_90, quarry.rotation);
            // After 80 ticks the encounter is at phase 2 or later, shattered, with its prelude
            // count at PRELUDE_TICKS.
            assertTrue(quarry.phase >= 2 && quarry.shattered && quarry.preludeTicks == FreshQuarryEncounter.PRELUDE_TICKS);
            // Shattering leaves both amethyst blocks as air.
            assertTrue(MAIN.level.getBlockState(center).isAir() && MAIN.level.getBlockState(center.above()).isAir());
            String status = MAIN.run("bestiary_unbound quarry_status");
            assertTrue(status.contains("center=" + center + " phase=" + quarry.phase + " prelude=48 shattered=true boss="
                    + quarry.boss + " loaded=true"), status);
            var reloaded = FreshQuarrySavedData.load(FreshQuarrySavedData.get(MAIN.level).save(new CompoundTag(), null),
                    null).at(center);
            assertEquals(quarry.phase, reloaded.phase);
            assertEquals(quarry.boss, reloaded.boss);
            assertTrue(reloaded.shattered);
        } finally {
            MAIN.player.setPos(home.x, home.y, home.z);
            // Clears one layer below to one layer above the center, covering the floor and the
            // amethyst pair.
            fill(center.offset(-6, -1, -6), center.offset(6, 1, 6), Blocks.AIR);
            discardScorpionsNear(center);
        }
    }

    @Test
    void triggerRulesHoldInEveryRotation() {
        BlockPos entry = new BlockPos(6500, 100, 6500);
        BlockPos local = new BlockPos(3, -55, 165);
        for (Rotation rotation : Rotation.values()) {
            // For every rotation the local point maps to the world and back to itself, and its
            // world position counts as the hall threshold.
            BlockPos world = TempleLayout.worldPos(entry, rotation, local);
            assertEquals(local, TempleLayout.localPos(entry, rotation, world));
            assertTrue(TempleLayout.isHallThreshold(entry, rotation, world));
        }
        assertTrue(RuinedTempleEncounterRules.hasAdequateFloor(192, 256));
        // Worked number: 192 of 256 (three quarters) passes the floor check and 191 of 256 fails
        // it.
        assertFalse(RuinedTempleEncounterRules.hasAdequateFloor(191, 256));
        // The first call counts as inside the quarry trigger; the next two, with the values shown,
        // do not.
        assertTrue(FreshQuarrySavedData.insideTrigger(18, 4, 0));
        assertFalse(FreshQuarrySavedData.insideTrigger(13, 0, 13));
        assertFalse(FreshQuarrySavedData.insideTrigger(0, 4.5, 0));
    }

    /// The player walks there, and the chunks around it load.
    private static void walkTo(double x, double z) {
        MAIN.player.setPos(x, 64, z);
        // One tick after the move lets the server load the chunks around the new position.
        MAIN.tick();
    }

    private static Object fractureField(String name) throws ReflectiveOperationException {
        Field field = QuarryFractureRenderer.class.getDeclaredField(name);
        field.setAccessible(true);
        // get(null) reads a static field; setAccessible allows reading it when it is private.
        return field.get(null);
    }

    private static void fill(BlockPos from, BlockPos to, Block block) {
        // Both corners are included, so each axis covers to - from + 1 blocks; flag 3 updates
        // neighbours and clients.
        BlockPos.betweenClosed(from, to).forEach(pos -> MAIN.level.setBlock(pos, block.defaultBlockState(), 3));
    }

    private static void discardScorpionsNear(BlockPos center) {
        // Removes every scorpion within 64 blocks of the center, including bosses the encounter
        // spawned.
        MAIN.level.getEntitiesOfClass(CrystalScorpionEntity.class, new AABB(center).inflate(64))
                .forEach(CrystalScorpionEntity::discard);
    }
}
