/*
 * Integration tests that boot a game server through Launch.main() and drive a snow drake boss tick
 * by tick. The areas covered are nest spawning and rematch timing, nest saved data, the ground
 * moveset, ice formations, spike lances and shackles, frost breath, chill and freeze, frost fog,
 * head damage, the half-health ultimate and the boss bar binding. Entities and stone come from the
 * private helpers at the end, which log them in the made and floor lists. cleanUp then clears each
 * drake's ice records, discards the entities and turns the floor back to air. Most tests use their
 * own distant x coordinate, so leftover terrain from one does not touch another.
 */
package com.quarevik.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.quarevik.Launch;
import com.quarevik.arena.DrakeNestSavedData;
import com.quarevik.arena.DrakeNestState;
import com.quarevik.block.DrakeIceBlockEntity;
import com.quarevik.client.combat.VaelrimeBossHud;
import com.quarevik.registry.ModBlocks;
import com.quarevik.registry.ModEffects;
import com.quarevik.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DrakeJobsTest {
    /**
     * JUnit builds a new instance for each test method by default, so made and floor start empty
     * in every test.
     */
    private final Main main = Launch.main();
    private final ServerLevel level = main.level;
    /**
     * Filled only by add() and by the tests themselves. cleanUp walks it after each test.
     */
    private final List<Entity> made = new ArrayList<>();
    private final List<BlockPos> floor = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        for (Entity entity : made) {
            // A drake's ice formations live in the level-wide DrakeIceField under its UUID. They
            // are cleared before discard so its blocks and records do not outlive the test.
            if (entity instanceof SnowDrakeEntity drake) DrakeIceField.get(level).clear(drake.getUUID());
            entity.discard();
        }
        // Flag 3 sends a block update and syncs clients, so the air replaces the stone for
        // everyone.
        floor.forEach(pos -> level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3));
        // One tick lets the discards and block changes settle before the next test starts.
        main.tick();
    }

    @Test
    void nestSpawnsItsDrakeOnceAndHoldsTheRematch() {
        BlockPos origin = new BlockPos(-8000, 64, -8);
        // A 9 by 9 stone pad (radius 4) under the nest, at y 63.
        stone(-8000, 0, 4);
        DrakeNestSavedData data = DrakeNestSavedData.get(level);
        DrakeNestSavedData.Nest nest = data.register(origin, Rotation.NONE);
        ServerPlayer rival = add(rival(-8000.5, 20.5));
        // Forty ticks with a player nearby give the nest time to spawn its drake.
        for (int i = 0; i < 40; i++) main.tick();
        // Only drakes carrying this nest's boss tag within 30 blocks of its center are counted. A
        // count of exactly one shows the nest spawned once and not on every tick.
        List<SnowDrakeEntity> bosses = level.getEntitiesOfClass(SnowDrakeEntity.class,
                new AABB(nest.center()).inflate(30), drake -> drake.getTags().contains(nest.bossTag()));
        made.addAll(bosses);
        assertEquals(1, bosses.size());
        SnowDrakeEntity boss = bosses.getFirst();
        assertEquals(boss.getUUID(), nest.state().boss());
        boss.setHealth(0);
        // The kill is made through die() with a player attack, so the nest records a defeat
        // credited to a player.
        boss.die(level.damageSources().playerAttack(rival));
        assertTrue(nest.state().defeated());
        // While the rival still stands near the nest, the rematch stays shut even at a time past
        // the delay.
        assertFalse(nest.state().canSpawn(level.getGameTime() + DrakeNestState.REMATCH_DELAY));
        // The rival walks 200 blocks off. After 40 ticks the nest is still shut now, but opens
        // once REMATCH_DELAY has passed.
        rival.setPos(-8000.5, 64, 200.5);
        for (int i = 0; i < 40; i++) main.tick();
        assertFalse(nest.state().canSpawn(level.getGameTime()));
        assertTrue(nest.state().canSpawn(level.getGameTime() + DrakeNestState.REMATCH_DELAY));
    }

    @Test
    void nestRecordsSurviveSaveAndLoad() {
        // An empty tag loads as data with no nests. The second argument is passed as null
        // throughout.
        DrakeNestSavedData data = DrakeNestSavedData.load(new CompoundTag(), null);
        BlockPos origin = new BlockPos(-8100, 64, 0);
        DrakeNestSavedData.Nest nest = data.register(origin, Rotation.CLOCKWISE_90);
        // Registering the same origin again returns the existing Nest and does not take the new
        // rotation.
        assertSame(nest, data.register(origin, Rotation.NONE));
        UUID boss = UUID.randomUUID();
        // Only the first claim wins. Later claims by other UUIDs are refused.
        assertTrue(nest.state().claim(boss));
        assertFalse(nest.state().claim(UUID.randomUUID()));
        // A death is confirmed only for the claimed boss UUID, here at tick 100.
        assertFalse(nest.state().confirmDeath(UUID.randomUUID(), 100L));
        assertTrue(nest.state().confirmDeath(boss, 100L));
        // observePlayers returns true only for the report that no players are present.
        assertFalse(nest.state().observePlayers(true));
        assertTrue(nest.state().observePlayers(false));
        CompoundTag saved = data.save(new CompoundTag(), null);
        // Saving and loading again gives fresh data. It holds one nest, so the iterator's first
        // element is the same nest.
        DrakeNestSavedData.Nest back = DrakeNestSavedData.load(saved, null).nests().iterator().next();
        // With CLOCKWISE_90 the center lands 8 blocks toward -x of the origin: -8100 gives -8108.
        assertEquals(new BlockPos(-8108, 64, 0), back.center());
        assertEquals(nest.state().snapshot(), back.state().snapshot());
        // The rematch opens exactly at death tick 100 plus REMATCH_DELAY, and not one tick
        // earlier.
        assertFalse(back.state().canSpawn(100L + DrakeNestState.REMATCH_DELAY - 1));
        assertTrue(back.state().canSpawn(100L + DrakeNestState.REMATCH_DELAY));
        // A wrong rotation word falls back to none.
        saved.getList("Nests", 10).getCompound(0).putString("Rotation", "SIDEWAYS");
        // Tag type 10 is the compound id. The edit changes the saved tag in place, so the reload
        // reads the bad word.
        assertEquals(Rotation.NONE, DrakeNestSavedData.load(saved, null).nests().iterator().next().rotation());
    }

    @Test
    void drakeLandsAndRunsItsMovesetOnTheGround() {
        String summoned = main.run("summon bestiary_unbound:snow_drake -7600 64 6");
        // The summon result carries the new entity's numeric id after '#', and level.getEntity
        // looks it up by that id.
        SnowDrakeEntity drake = (SnowDrakeEntity) level.getEntity(Integer.parseInt(summoned.substring(summoned.indexOf('#') + 1)));
        made.add(drake);
        // The rival stands 5.5 blocks toward -z of the summoned drake.
        ServerPlayer rival = add(rival(-7599.5, 0.5));
        List<SnowDrakeAction> chosen = new ArrayList<>();
        boolean caged = false;
        // The rival stands behind it: its turn loop turns it toward the rival (a roar may finish the turn).
        double offAfterTurn = Double.NaN;
        boolean turning = false;
        // The loop runs up to 3000 ticks. It stops early once the drake has caged and used three
        // distinct attacks.
        for (int i = 0; i < 3000 && !(caged && chosen.size() >= 3); i++) {
            main.tick();
            // This fires on the first tick after a turn loop ends, since turning still holds the
            // previous tick's state.
            if (turning && !drake.getAction().turnLoop() && Double.isNaN(offAfterTurn)) {
                // SnowDrakeTactics.local converts the world offset into the drake's own frame
                // using its yaw. Its angle tells how far off the rival lies from the drake's
                // heading.
                offAfterTurn = Math.abs(SnowDrakeTactics.local(rival.getX() - drake.getX(), rival.getZ() - drake.getZ(),
                        drake.getYRot()).angle());
            }
            turning = drake.getAction().turnLoop();
            // The rival keeps its distance as a player walking off would.
            Vec3 away = rival.position().subtract(drake.position()).multiply(1, 0, 1).normalize();
            // Inside 11 blocks the rival backs off 0.2 blocks per tick.
            if (rival.distanceTo(drake) < 11) rival.move(MoverType.SELF, away.scale(0.2));
            // Each attack action is recorded once, so chosen counts distinct attacks.
            if (drake.getAction().attack() && !chosen.contains(drake.getAction())) chosen.add(drake.getAction());
            // caged is latched with |= so a prison or rampart that has since melted still counts.
            caged |= DrakeIceField.get(level).formations(drake.getUUID()).stream()
                    .anyMatch(f -> f.kind == DrakeIceField.Kind.PRISON || f.kind == DrakeIceField.Kind.RAMPART);
        }
        assertTrue(offAfterTurn < 90.0, "off the rival after the turn: " + offAfterTurn);
        // It walked after the rival and raised a prison or a ring of ramparts on the way.
        assertTrue(drake.onGround());
        assertTrue(chosen.size() >= 3, chosen::toString);
        assertTrue(caged, chosen::toString);
        assertTrue(rival.getHealth() < rival.getMaxHealth());
    }

    @Test
    void iceFormationsRiseAsDrakeIceSlideAndShatter() {
        // A radius-10 floor is wide enough to take every formation placed below.
        stone(-7200, 0, 10);
        add(rival(-7190.5, 0.5));
        SnowDrakeEntity drake = drake(-7200.5, 0.5);
        DrakeIceField field = DrakeIceField.get(level);
        UUID owner = drake.getUUID();
        // Formations expire 200 ticks from now, well past the ticks this test runs.
        long expiry = level.getGameTime() + 200;
        var wall = field.placeFormation(owner, DrakeIceField.Kind.WALL, new BlockPos(-7200, 64, 6),
                Direction.Axis.X, drake.blockPosition(), expiry, 1);
        var pillar = field.placeFormation(owner, DrakeIceField.Kind.PILLAR, new BlockPos(-7205, 64, 0),
                Direction.Axis.X, drake.blockPosition(), expiry, 2);
        var prison = field.placeFormation(owner, DrakeIceField.Kind.PRISON, new BlockPos(-7200, 64, -9),
                Direction.Axis.X, drake.blockPosition(), expiry, 3);
        // A pillar placed six blocks above the floor's top is refused with null.
        assertNull(field.placeFormation(owner, DrakeIceField.Kind.PILLAR, new BlockPos(-7195, 70, 0),
                Direction.Axis.X, drake.blockPosition(), expiry, 4));
        // Four ticks let the placed formations rise into drake ice blocks.
        main.run("tick 4");
        for (var formation : List.of(wall, pillar, prison)) {
            for (BlockPos cell : formation.cells()) {
                assertTrue(level.getBlockState(cell).is(ModBlocks.DRAKE_ICE.get()), formation.kind + " " + cell);
                assertInstanceOf(DrakeIceBlockEntity.class, level.getBlockEntity(cell));
            }
        }
        // The owner's count sums the cells of the three formations: 15 for the wall, 3 for the
        // pillar and 24 for the prison, 42 in all.
        assertEquals(15 + 3 + 24, field.count(owner));
        // Shoving the pillar turns it into a moving slide entity. Its source cells are emptied of
        // drake ice.
        DrakeIceSlideEntity slide = DrakeIceSlideEntity.shove(level, drake, pillar, new Vec3(-1, 0, 0), 0.4);
        made.add(slide);
        assertNotNull(slide);
        assertTrue(pillar.cells().stream().noneMatch(cell -> level.getBlockState(cell).is(ModBlocks.DRAKE_ICE.get())));
        // Shattering by id turns every prison cell to air and leaves the other formations alone,
        // as the wall check below shows.
        assertNotNull(field.shatterFormationNow(owner, prison.id, DrakeIceField.Cause.BROKEN));
        assertTrue(prison.cells().stream().allMatch(cell -> level.getBlockState(cell).isAir()));
        assertNotNull(field.formation(wall.id));
        // A turned rampart, lifted and landed again, keeps its turn.
        var rampart = field.placeFormation(owner, DrakeIceField.Kind.RAMPART, new BlockPos(-7193, 64, -5),
                Direction.Axis.X, 30f, drake.blockPosition(), -1L, expiry, 5, 0);
        main.run("tick 4");
        // liftNow takes the rampart up by id, and land sets it down 10 blocks further along z. The
        // landed formation keeps its yaw.
        var landed = field.land(owner, field.liftNow(owner, rampart.id), new BlockPos(-7193, 64, 5),
                drake.blockPosition());
        assertEquals(30f, landed.yaw);
    }

    @Test
    void lancesHurtAndShacklesRootUntilTheyMelt() {
        stone(-6800, 0, 8);
        add(rival(-6800.5, 100.5)); // a player looks on from afar: the ground is loaded
        SnowDrakeEntity drake = drake(-6800.5, 0.5);
        Zombie struck = zombie(-6796.5, 0.5);
        Zombie shackled = zombie(-6804.5, 0.5);
        long now = level.getGameTime();
        // The two spike runs differ only in their lifetime number, 40 against 20, and in the ROOT
        // flag on the second. Both start one tick from now under the zombies.
        assertNotNull(drake.spikes().add(drake.spikes().newRun(), struck.position(), 1.9, 0, 0, now + 1, 40, 0));
        assertNotNull(drake.spikes().add(drake.spikes().newRun(), shackled.position(), 1.9, 0, 0, now + 1, 20,
                DrakeSpikes.ROOT));
        // Three ticks pass the spikes' start tick, so both have struck.
        main.run("tick 3");
        assertTrue(struck.getHealth() < struck.getMaxHealth());
        // The rooting spike does no damage. It only holds the zombie in place.
        assertEquals(shackled.getMaxHealth(), shackled.getHealth());
        assertTrue(drake.spikes().isRooted(shackled));
        // While rooted, movement speed reads exactly zero.
        assertEquals(0.0, shackled.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        // By 28 ticks past now the root has ended. The speed modifier keyed by the drake's UUID is
        // gone as well.
        main.run("tick 25");
        assertFalse(drake.spikes().isRooted(shackled));
        assertFalse(shackled.getAttribute(Attributes.MOVEMENT_SPEED)
                .hasModifier(DrakeSpikeRestraint.modifierId(drake.getUUID())));
    }

    @Test
    void frostBreathHurtsAndChillsWhatStandsInItsCone() {
        stone(-6400, 0, 12);
        SnowDrakeEntity drake = drake(-6400.5, 0.5);
        // The rival stands 8 blocks toward +z, the direction the breath is aimed through
        // setTarget.
        ServerPlayer rival = add(rival(-6400.5, 8.5));
        drake.setTarget(rival);
        drake.begin(SnowDrakeAction.FROST_BREATH, 0, 0);
        boolean chilled = false;
        // The loop polls for up to 80 ticks and stops on the first tick the chill effect appears.
        for (int i = 0; i < 80 && !chilled; i++) {
            main.tick();
            chilled = rival.hasEffect(ModEffects.DRAKE_CHILL.getHolder());
        }
        assertTrue(chilled);
        assertTrue(rival.getHealth() < rival.getMaxHealth());
    }

    @Test
    void chillStacksFreezeAndAttackClicksBreakTheShell() {
        stone(-6000, 0, 6);
        SnowDrakeEntity drake = drake(-6000.5, 0.5);
        // The client-linked player is used because the break-out below depends on real attack key
        // clicks reaching the server.
        ServerPlayer victim = main.player;
        Vec3 home = victim.position();
        victim.setPos(-5996.5, 64, 0.5);
        // One tick lets the client learn the new position before any clicks.
        main.tick(); // its client follows it there
        try {
            // The amplifier counts from zero, so STACKS - 1 chills leave it at STACKS - 2.
            for (int i = 0; i < DrakeChill.STACKS - 1; i++) drake.chill().chillBody(victim, level.getGameTime());
            assertEquals(DrakeChill.STACKS - 2, victim.getEffect(ModEffects.DRAKE_CHILL.getHolder()).getAmplifier());
            assertFalse(drake.chill().frozen(victim));
            // The last stack freezes the player. The chill effect is replaced by the frozen state
            // and speed drops to zero.
            drake.chill().chillBody(victim, level.getGameTime());
            assertTrue(drake.chill().frozen(victim));
            assertFalse(victim.hasEffect(ModEffects.DRAKE_CHILL.getHolder()));
            assertEquals(0.0, victim.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
            // Each attack click swings the frozen player's arm, which cracks the shell sooner than it would fall.
            int ticks = 0;
            // Each pass makes one attack click and runs two ticks. ticks counts time spent frozen,
            // and the loop stops when the shell breaks or FREEZE runs out.
            for (; ticks < DrakeChill.FREEZE && drake.chill().frozen(victim); ticks += 2) {
                KeyMapping.click(Minecraft.getInstance().options.keyAttack.getKey());
                main.run("tick 2");
            }
            // The player broke out in under half the natural freeze time.
            assertTrue(ticks < DrakeChill.FREEZE / 2, "broke out after " + ticks);
            assertFalse(victim.hasEffect(ModEffects.DRAKE_FROZEN.getHolder()));
            assertTrue(victim.getHealth() < victim.getMaxHealth());
            assertTrue(victim.getAttributeValue(Attributes.MOVEMENT_SPEED) > 0);
        } finally {
            // The player is shared with every test, so its health and position are restored even
            // when an assertion fails.
            victim.setHealth(victim.getMaxHealth());
            victim.setPos(home.x, home.y, home.z);
        }
    }

    @Test
    void frostFogSlowsOtherBodiesAndHastensTheDrake() {
        stone(-5600, 0, 4);
        SnowDrakeEntity drake = drake(-5600.5, 0.5);
        Zombie near = zombie(-5597.5, 0.5);
        Zombie far = zombie(-5580.5, 0.5);
        // The far zombie's speed serves as the unmodified base, since both zombies are the same
        // type.
        double speed = far.getAttributeValue(Attributes.MOVEMENT_SPEED);
        DrakeFrostFog.start(drake, drake.position());
        main.run("tick 2");
        // The chill it gets slows it too, by the game's frost share (0.05 speed when fully frozen).
        assertTrue(near.getTicksFrozen() > 0);
        // The expected value is the base minus 0.05 times the frozen fraction, all times SLOW.
        // With the zombie base of 0.23 and half frozen, that is (0.23 - 0.025) * SLOW.
        assertEquals((speed - 0.05 * near.getPercentFrozen()) * DrakeFrostFog.SLOW,
                near.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        // At 20 blocks off, the far zombie is outside the fog and its speed is unchanged.
        assertEquals(speed, far.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        assertEquals(DrakeFrostFog.HASTE, DrakeFrostFog.speedMultiplier(drake));
        DrakeFrostFog.clear(drake);
        // Its chill thaws, 2 frozen ticks a tick.
        for (int i = 0; i < 40 && near.getTicksFrozen() > 0; i++) main.tick();
        assertEquals(speed, near.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
    }

    @Test
    void aBlowOnTheHeadItPlacedLandsAQuarterHarderThanOnTheBody() {
        stone(-4900, 0, 8);
        SnowDrakeEntity drake = drake(-4900.5, 0.5);
        ServerPlayer rival = add(rival(-4900.5, 12.5));
        // Part 0 is the head, confirmed by its partName.
        SnowDrakePartEntity head = (SnowDrakePartEntity) drake.getParts()[0];
        assertEquals("head", head.partName);
        assertTrue(drake.getBoundingBox().inflate(2).contains(head.getBoundingBox().getCenter()), "placed at the drake");
        float full = drake.getHealth();
        // Eight damage on the head must remove as much health as ten on the body below. That makes
        // the head blow count 1.25 times as much, since 8 × 1.25 = 10.
        assertTrue(head.hurt(level.damageSources().playerAttack(rival), 8F));
        float onHead = full - drake.getHealth();
        main.run("tick 11"); // past the hurt cooldown
        float before = drake.getHealth();
        assertTrue(drake.hurt(level.damageSources().playerAttack(rival), 10F));
        assertEquals(onHead, before - drake.getHealth(), 1e-3);
    }

    @Test
    void halfHealthCastsTheUltimateOnce() {
        stone(-5300, 0, 16);
        SnowDrakeEntity drake = drake(-5300.5, 0.5);
        ServerPlayer rival = add(rival(-5300.5, 9.5));
        drake.setTarget(rival);
        // A lethal blow before the ultimate leaves the drake standing.
        drake.hurt(level.damageSources().playerAttack(rival), 10_000F);
        assertEquals(1.0F, drake.getHealth());
        // One tick later the drake starts ULT_RAMPART.
        main.tick();
        assertEquals(SnowDrakeAction.ULT_RAMPART, drake.getAction());
        // During the rampart phase hurt returns false, so damage is refused.
        assertFalse(drake.hurt(level.damageSources().playerAttack(rival), 5F));
        assertEquals(DrakeFrostFog.HASTE, DrakeFrostFog.speedMultiplier(drake));
        double before = rival.distanceTo(drake);
        // The loop waits up to 60 ticks for the rampart phase to end.
        for (int i = 0; i < 60 && drake.getAction() == SnowDrakeAction.ULT_RAMPART; i++) main.tick();
        // The ring of ramparts rose, burst outward and carried the rival out; the roar follows.
        assertEquals(SnowDrakeAction.ULT_ROAR, drake.getAction());
        assertTrue(rival.distanceTo(drake) > before + 2);
        assertTrue(rival.getHealth() < rival.getMaxHealth());
        assertFalse(drake.ultimate.firstHuntAvailable());
        // The hunt: the vault carries the drake over the rival, the rake strikes it on the way back, and the
        // somersault's tail throws it up.
        Vec3 cast = drake.position();
        // The name prefix matches any action whose name begins with ULT_RAKE.
        for (int i = 0; i < 100 && !drake.getAction().name().startsWith("ULT_RAKE"); i++) main.tick();
        assertTrue(drake.position().distanceTo(cast) > 15, "the vault carried it past the rival");
        float raked = rival.getHealth();
        for (int i = 0; i < 50 && drake.getAction() != SnowDrakeAction.ULT_FLIP; i++) main.tick();
        assertTrue(rival.getHealth() < raked, "the rake struck the rival");
        double ground = rival.getY();
        double top = ground;
        // The rival's highest y is tracked throughout the flip, since it falls back afterwards.
        for (int i = 0; i < 40 && drake.getAction() == SnowDrakeAction.ULT_FLIP; i++) {
            main.tick();
            top = Math.max(top, rival.getY());
        }
        assertTrue(top > ground + 4, "thrown up to " + top);
        // Once the flip phase is over, hurt returns true again, so the drake takes damage.
        assertTrue(drake.hurt(level.damageSources().playerAttack(rival), 5F));
        // Clearing the fog leaves no haste on the drake.
        DrakeFrostFog.clear(drake);
    }

    @Test
    void aSeenDrakeBindsTheVaelrimeBossBar() {
        int bound = bindings();
        Vec3 home = main.player.position();
        // The player moves to 200 blocks along z from the drake's spawn point.
        main.player.setPos(-5100.5, 64, 200.5);
        try {
            String summoned = main.run("summon bestiary_unbound:snow_drake -5100.5 64 0.5");
            made.add(level.getEntity(Integer.parseInt(summoned.substring(summoned.indexOf('#') + 1))));
            // Exactly one new binding shows the far-off client saw this one drake.
            assertEquals(bound + 1, bindings(), "the client's player 200 blocks off sees the drake");
        } finally {
            main.player.setPos(home.x, home.y, home.z);
        }
    }

    private static int bindings() {
        String status = VaelrimeBossHud.debugStatus();
        // The count is read from the text between "bindings=" and the first comma, so
        // "bindings=3,..." gives 3.
        return Integer.parseInt(status.substring("bindings=".length(), status.indexOf(',')));
    }

    /**
     * The pad is a square of side 2 * radius + 1 at y 63, so entities placed at y 64 stand on it.
     * Each block goes into floor for cleanUp.
     */
    private void stone(int cx, int cz, int radius) {
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                BlockPos pos = new BlockPos(x, 63, z);
                level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
                floor.add(pos);
            }
        }
    }

    private SnowDrakeEntity drake(double x, double z) {
        SnowDrakeEntity drake = ModEntities.SNOW_DRAKE.get().create(level);
        drake.setPos(x, 64, z);
        add(drake);
        // Two ticks let the new drake settle onto the floor before the test uses it.
        main.run("tick 2"); // it lands on the floor
        return drake;
    }

    private Zombie zombie(double x, double z) {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(x, 64, z);
        return add(zombie);
    }

    private ServerPlayer rival(double x, double z) {
        ServerPlayer rival = new ServerPlayer(main.server, level, new GameProfile(UUID.randomUUID(), "Rival"));
        // The listener's constructor attaches itself to the player, so server code that sends
        // packets to this player has a connection.
        new ServerGamePacketListenerImpl(new Connection(), rival);
        // Raising max health to 1000 lets the rival take hits through the whole test without
        // dying.
        rival.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        rival.setHealth(1000);
        rival.setPos(x, 64, z);
        // The rival is returned without being added. Callers pass it through add().
        return rival;
    }

    private <T extends Entity> T add(T entity) {
        // Every spawned entity is logged in made, so cleanUp removes it even when the test fails.
        level.addFreshEntity(entity);
        made.add(entity);
        return entity;
    }
}
