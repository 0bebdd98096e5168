package com.quarevik.pack;

import com.quarevik.Launch;
import com.quarevik.block.StrawFeedingPlatterBlockEntity;
import com.quarevik.client.vfx.VfxRenderTypes;
import com.quarevik.entity.DunereaverEntity;
import com.quarevik.item.DunereaverHunterGear;
import com.quarevik.registry.ModItems;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;

/**
 * One Dunereaver pack brought through its trials by the operator's own play, once for the whole run (the rites are
 * once a night, so each trial waits for the next dusk): the hunt, the offering on a platter placed by a right click,
 * the escorted meal and the food contest, the duel won with the halberd, and the acceptance that tames the pack.
 * Each step plays from where the one before left the pack and gives back what was seen while it was played.
 */
public final class PackByPlay {
    private static final Main MAIN = Launch.main();
    /** How far a player walks in a tick. */
    private static final double WALK = 0.2;
    /**
     * Each trial's result is kept here for the whole run. A trial method plays only on its first
     * call, so every later caller sees the same record, and all the trials follow one another on
     * this one pack.
     */
    private static DunereaverEntity alpha;
    private static BlockPos platterPos;
    private static Hunt hunt;
    private static Offering offering;
    private static Contest contest;
    private static Duel duel;
    private static Acceptance acceptance;

    /** The click holding food and the empty-handed one; the stage after it, the kills and stage at the end. */
    public record Hunt(InteractionResult holdingFood, InteractionResult emptyHanded, PackQuestState started,
            int kills, PackQuestState done, boolean riteLeft) {
    }

    /** What the alpha asked the next night, the platter placed, what each offer got, and the meal eaten. */
    public record Offering(PackQuestState asked, String item, int count, int deposited, InteractionResult placed,
            boolean bound, ItemInteractionResult rottenFlesh, List<ItemInteractionResult> meat,
            ItemInteractionResult full, int leftOver, PackQuestState done, List<String> foods, int shown,
            boolean ateAtPlatter, int mealTicks, boolean eatingAfter) {
    }

    /** Whether a blow landed on a rival before the assault, the phase then, the player's hits and the end. */
    public record Contest(boolean hurtWhileApproaching, int phaseAtAssault, int playerHits, PackQuestState done,
            boolean runCleared, boolean platterBound) {
    }

    /** The stage after the click, an early blow, the ring drawn while fighting and after, and the end. */
    public record Duel(InteractionResult click, PackQuestState started, boolean hurtEarly, boolean fought,
            int ringWhileFighting, PackQuestState done, float health, int ringAfter) {
    }

    /** Whether the pack was accepting, the click on it, the owner of the alpha and its pups and their order. */
    public record Acceptance(boolean accepting, InteractionResult click, boolean tamed, List<UUID> owners,
            PackCommand command) {
    }

    private PackByPlay() {
    }

    /** The hunter: the operator, a new player after a respawn. */
    private static ServerPlayer player() {
        return MAIN.player;
    }

    /** The pack's alpha, summoned once as the console does beside the hunter, with its pack about it. */
    public static DunereaverEntity alpha() {
        if (alpha == null) {
            // The hunter goes there first, so the ground the pack lives on is loaded.
            player().setPos(26002.5, 64, 26000.5);
            MAIN.tick();
            String out = MAIN.run("summon bestiary_unbound:dunereaver_alpha 26000.5 64 26000.5");
            // The entity id is read as the digits after the first '#' in the summon command's
            // output.
            alpha = (DunereaverEntity) MAIN.level.getEntity(Integer.parseInt(out.substring(out.indexOf('#') + 1)));
            MAIN.run("tick 3");
        }
        return alpha;
    }

    private static DunereaverPactData.Progress progress() {
        // The hunter's record is looked up by UUID, so it still matches the new player object
        // after a respawn.
        return DunereaverPacts.record(alpha()).progress.get(player().getUUID());
    }

    /// The hunt: at night the hunter walks up to the alpha, clicks it (first with food in hand), then kills the
    /// prey that comes to the pack with the halberd.
    public static Hunt hunt() {
        if (hunt == null) {
            dress();
            nextNight();
            walkTo(alpha());
            // The food click comes before the empty-handed one. Only the empty-handed click starts
            // the hunt, so swapping them would change what each result records.
            hold(new ItemStack(Items.BEEF));
            InteractionResult food = alpha.interact(player(), InteractionHand.MAIN_HAND);
            InteractionResult empty = click();
            PackQuestState started = progress().stage;
            // At most 30 prey are spawned. The loop stops as soon as the stage leaves
            // HUNT_STARTED, and it never runs if the click did not start the hunt.
            for (int kill = 0; kill < 30 && progress().stage == PackQuestState.HUNT_STARTED; kill++) {
                // Each prey is put two blocks ahead along the hunter's view, so it starts close
                // and in front of the hunter.
                Vec3 at = player().position().add(player().getViewVector(1.0F).scale(2.0));
                LivingEntity prey = EntityType.ZOMBIE.create(MAIN.level);
                prey.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
                MAIN.level.addFreshEntity(prey);
                for (int i = 0; i < 200 && prey.isAlive(); i++) fight(prey);
            }
            // The last fight leaves the shield raised, so it is lowered here.
            player().stopUsingItem();
            hunt = new Hunt(food, empty, started, progress().kills, progress().stage,
                    NightRites.available(MAIN.level, player()));
        }
        return hunt;
    }

    /// The offering: the next night the alpha asks for a heap of food; the hunter places the straw feeding platter
    /// beside it by a right click, offers rotten flesh, then the meat asked for and one more; the alpha eats there.
    public static Offering offering() {
        if (offering == null) {
            hunt();
            nextNight();
            walkTo(alpha);
            // Up to 200 ticks for the alpha to move on from HUNT_COMPLETE and ask for its
            // offering.
            for (int i = 0; i < 200 && progress().stage == PackQuestState.HUNT_COMPLETE; i++) MAIN.tick();
            DunereaverPactData.Progress asked = progress();
            // These are read into locals before any offer is made. Later deposits change the
            // record, and the test expects 0 deposited at the time of asking.
            PackQuestState stage = asked.stage;
            String item = asked.requiredItem;
            int count = asked.requiredCount;
            int deposited = asked.offeringDeposited;
            hold(new ItemStack(ModItems.STRAW_FEEDING_PLATTER.get()));
            BlockPos pos = alpha.blockPosition().offset(0, 0, 2);
            platterPos = pos;
            // The hit is on the top face of the block below (its centre raised half a block), so
            // the platter is placed at pos itself.
            InteractionResult placed = player().getMainHandItem().getItem().useOn(new UseOnContext(player(),
                    InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos.below()).add(0.0, 0.5, 0.0),
                            Direction.UP, pos.below(), false)));
            StrawFeedingPlatterBlockEntity platter = (StrawFeedingPlatterBlockEntity) MAIN.level.getBlockEntity(pos);
            boolean bound = platter != null && platter.bound();
            ItemInteractionResult rotten = offer(platter, new ItemStack(Items.ROTTEN_FLESH));
            // One stack serves every offer. Each accepted offer takes one piece and the extra
            // offer is refused, so count + 2 leaves 2. For example, with count 5 the stack of 7
            // ends at 2.
            ItemStack food = new ItemStack(Items.BEEF, count + 2);
            List<ItemInteractionResult> meat = new ArrayList<>();
            for (int i = 0; i < count; i++) meat.add(offer(platter, food));
            // This is one offer past the count, made on an offering that is already full.
            ItemInteractionResult full = offer(platter, food);
            boolean ate = false;
            for (int i = 0; i < 300 && progress().mealTicks < DunereaverFoodContest.PREPARATION_TICKS; i++) {
                MAIN.tick();
                // Set true if, on any tick, the alpha is eating within three blocks of the platter
                // centre (9 is three squared).
                ate |= alpha.isEatingOffering() && alpha.distanceToSqr(platter.center()) < 9.0;
            }
            // One more tick, so eatingAfter reads the alpha once the meal is done.
            MAIN.tick();
            // The foods are copied, so later trials cannot change what the test sees.
            offering = new Offering(stage, item, count, deposited, placed, bound, rotten, meat, full, food.getCount(),
                    progress().stage, List.copyOf(progress().offeringFoods), platter.shownCount(), ate,
                    progress().mealTicks, alpha.isEatingOffering());
        }
        return offering;
    }

    /// The food contest: the next night rivals come for the eaten offering; once they attack the hunter fights
    /// beside the pack until every rival is down. A contest lost (the hunter killed among it) is fought again the next
    /// night.
    public static Contest contest() {
        if (contest == null) {
            offering();
            // Up to three nights. A lost contest is retried the next night after ready() respawns
            // and re-dresses the hunter.
            for (int night = 0; night < 3 && progress().stage != PackQuestState.DEFENSE_COMPLETE; night++) {
                ready();
                nextNight();
                walkTo(alpha);
                for (int i = 0; i < 400 && progress().stage != PackQuestState.DEFENSE_STARTED; i++) MAIN.tick();
                // Rivals are resolved once from the wave's ids. The wave must hold at least one,
                // because getFirst throws on an empty list.
                List<LivingEntity> rivals = progress().waveEnemies.stream()
                        .map(id -> (LivingEntity) MAIN.level.getEntity(id)).toList();
                // The rival is struck while it is still approaching. The test expects this blow
                // not to land.
                boolean early = rivals.getFirst().hurt(player().damageSources().playerAttack(player()), 5.0F);
                for (int i = 0; i < 1500 && !progress().waveStarted; i++) MAIN.tick();
                int phase = progress().contestPhase;
                for (int i = 0; i < 6000 && progress().stage == PackQuestState.DEFENSE_STARTED; i++) {
                    // Each tick, the hunter fights the nearest living rival. Once none are alive
                    // the server just ticks, so the stage can move on.
                    rivals.stream().filter(LivingEntity::isAlive)
                            .min(Comparator.comparingDouble(player()::distanceToSqr))
                            .ifPresentOrElse(PackByPlay::fight, MAIN::tick);
                }
                player().stopUsingItem();
                // This is assigned every night, so the record of the last night played is the one
                // that stands.
                contest = new Contest(early, phase, progress().contestPlayerHits, progress().stage,
                        progress().contestRun == null,
                        MAIN.level.getBlockEntity(platterPos) instanceof StrawFeedingPlatterBlockEntity platter
                                && platter.bound());
            }
        }
        return contest;
    }

    /// The duel: the next night the hunter clicks the alpha, which readies its ring; once the fight is on, the hunter
    /// brings the alpha low with the halberd. The ring needs room about the alpha and its pups, which a pack member
    /// off the ground for a moment denies: the hunter clicks again while the alpha answers there is none, and tries
    /// again the next night when the pack calls the duel off before it starts.
    public static Duel duel() {
        if (duel == null) {
            contest();
            ready();
            InteractionResult click = null;
            PackQuestState started = null;
            boolean early = false;
            // Up to three nights, stopping as soon as the alpha is fighting.
            for (int night = 0; night < 3 && !DuelTrial.fighting(alpha); night++) {
                nextNight();
                click = click();
                for (int i = 0; i < 600 && progress().stage != PackQuestState.DUEL_ACTIVE; i++) {
                    MAIN.tick();
                    // The hunter clicks every tick until the duel is active. The recorded click is
                    // the last one made.
                    click = click();
                }
                started = progress().stage;
                // This strikes before the fight starts. The |= keeps a landed blow from any of the
                // nights.
                early |= alpha.hurt(player().damageSources().playerAttack(player()), 5.0F);
                // This ends early if the stage leaves DUEL_ACTIVE, which is the pack calling the
                // duel off; the next night then tries again.
                for (int i = 0; i < 600 && progress().stage == PackQuestState.DUEL_ACTIVE && !DuelTrial.fighting(alpha);
                        i++) MAIN.tick();
            }
            boolean fought = DuelTrial.fighting(alpha);
            int ring = ringDrawn();
            for (int i = 0; i < 3000 && progress().stage == PackQuestState.DUEL_ACTIVE; i++) fight(alpha);
            player().stopUsingItem();
            // Java evaluates arguments left to right, so the alpha's health is read before
            // ringDrawn() runs its extra tick.
            duel = new Duel(click, started, early, fought, ring, progress().stage, alpha.getHealth(), ringDrawn());
        }
        return duel;
    }

    /// The won duel accepted by a click: the pack is the hunter's.
    public static Acceptance tamed() {
        if (acceptance == null) {
            duel();
            walkTo(alpha);
            // This is read before the click, which ends the acceptance.
            boolean accepting = DuelTrial.accepting(alpha);
            InteractionResult click = click();
            List<UUID> owners = new ArrayList<>();
            // The alpha's owner goes first, then one owner for each loaded pup.
            owners.add(alpha.getOwnerUUID());
            DunereaverPacts.loadedMembers(alpha).forEach(pup -> owners.add(pup.getOwnerUUID()));
            acceptance = new Acceptance(accepting, click, alpha.isPackTamed(), owners,
                    DunereaverPacts.record(alpha).command);
        }
        return acceptance;
    }

    /// The operator dressed as a hunter: the full hunter set worn, the halberd in the first hotbar slot, shields in the
    /// next ones and in the off hand.
    private static void dress() {
        player().stopRiding();
        player().setItemSlot(EquipmentSlot.HEAD, new ItemStack(DunereaverHunterGear.HUNTER_HOOD.get()));
        player().setItemSlot(EquipmentSlot.CHEST, new ItemStack(DunereaverHunterGear.HUNTER_CHESTPLATE.get()));
        player().setItemSlot(EquipmentSlot.LEGS, new ItemStack(DunereaverHunterGear.HUNTER_LEGGINGS.get()));
        player().setItemSlot(EquipmentSlot.FEET, new ItemStack(DunereaverHunterGear.HUNTER_BOOTS.get()));
        // Slot 1 is left free for hold(). Shields fill slots 2 to 8 as spares that fight() moves
        // to the off hand.
        player().getInventory().items.set(0, new ItemStack(ModItems.LITHACULEUS_HALBERD.get()));
        for (int slot = 2; slot < 9; slot++) player().getInventory().items.set(slot, new ItemStack(Items.SHIELD));
        player().setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
    }

    /// The hunter ready for a night's trial: a dead hunter respawns by its death screen's Respawn button, and a new one
    /// is dressed.
    private static void ready() {
        if (!player().isAlive()) {
            Minecraft.getInstance().screen.mouseClicked(213, 140, 0);
            // The tick lets the respawn take effect, so player() returns the new player.
            MAIN.tick();
        }
        // A respawned hunter has lost its gear, which shows as no halberd in slot 0.
        if (!player().getInventory().items.get(0).is(ModItems.LITHACULEUS_HALBERD.get())) dress();
    }

    /// The second hotbar slot, selected, holds {@code stack}.
    private static void hold(ItemStack stack) {
        player().getInventory().items.set(1, stack);
        player().getInventory().selected = 1;
    }

    /// The player walks up beside the mob (two blocks off) and looks at it.
    public static void walkTo(Entity mob) {
        Vec3 off = player().position().subtract(mob.position()).multiply(1.0, 0.0, 1.0);
        // If the player stands within 0.01 block of the mob, there is no bearing to keep, so it
        // stands two blocks along +x instead.
        off = off.lengthSqr() < 1.0E-4 ? new Vec3(2.0, 0.0, 0.0) : off.normalize().scale(2.0);
        player().setPos(mob.getX() + off.x, mob.getY(), mob.getZ() + off.z);
        face(mob);
    }

    private static void face(Entity mob) {
        // Yaw 0 faces +z. For example, a mob due +z gives atan2 = 90 degrees, and 90 - 90 = 0.
        // Only the yaw is set; the pitch is left as it is.
        player().setYRot((float) Math.toDegrees(Math.atan2(mob.getZ() - player().getZ(), mob.getX() - player().getX()))
                - 90.0F);
    }

    /// A key pressed and let go as the game's key handling does, then the ticks until the next press is taken.
    public static void press(InputConstants.Key key) {
        KeyMapping.click(key);
        // The two ticks let both the client and the server act on the press before the next one.
        MAIN.run("tick 2");
    }

    /// A keyboard key pressed, as {@link #press(InputConstants.Key)}.
    public static void press(int key) {
        press(new InputConstants.Key(InputConstants.Type.KEYSYM, key));
    }

    /// The owner presses the order key, riding the alpha or walked up to it (its client following it there in a
    /// tick), until the pack stays; gives back the order it ends with.
    public static PackCommand orderStay() {
        // Each press moves the order one step through the cycle, so values().length presses are
        // enough to reach STAY from any order.
        for (int i = 0; i < PackCommand.values().length && DunereaverPacts.record(alpha).command != PackCommand.STAY;
                i++) {
            if (!player().isPassenger()) {
                walkTo(alpha);
                MAIN.tick();
            }
            press(GLFW.GLFW_KEY_B);
        }
        return DunereaverPacts.record(alpha).command;
    }

    /// An empty-handed right click on the alpha, walked up to.
    private static InteractionResult click() {
        hold(ItemStack.EMPTY);
        walkTo(alpha);
        return alpha.interact(player(), InteractionHand.MAIN_HAND);
    }

    /// Ticks the server to the next dusk: the rites are once a night.
    private static void nextNight() {
        // This is a do-while, so called exactly at dusk it waits a full day instead of returning
        // at once. The day time is taken modulo 24000, so 36000 matches 12000.
        do MAIN.tick(); while (Math.floorMod(MAIN.level.getDayTime(), 24000L) != 12000L);
    }

    /// One tick of a fight as a player plays it: facing the foe with the halberd in hand and the shield raised, walking
    /// up to it when out of reach. A full blow is struck only at full health, and only with the shield lowered, which
    /// takes a tick; the shield goes up again in the tick of the blow. A broken shield is replaced from the hotbar. The
    /// hunter lowers its shield once a fight is over.
    private static void fight(LivingEntity foe) {
        // The halberd is selected every tick, because hold() leaves slot 1 selected.
        player().getInventory().selected = 0;
        face(foe);
        if (player().getOffhandItem().isEmpty()) {
            // Hotbar slots are moved into the off hand in order until one holds a shield. Empty
            // slots are cleared and skipped.
            for (int slot = 2; slot < 9 && player().getOffhandItem().isEmpty(); slot++) {
                player().setItemSlot(EquipmentSlot.OFFHAND, player().getInventory().items.get(slot));
                player().getInventory().items.set(slot, ItemStack.EMPTY);
            }
        }
        boolean reach = player().canInteractWithEntity(foe, 0.0);
        if (!reach) {
            Vec3 way = foe.position().subtract(player().position()).multiply(1.0, 0.0, 1.0);
            // The step is capped at the distance left, so the hunter never walks past the foe.
            player().move(MoverType.SELF, way.normalize().scale(Math.min(WALK, way.length())));
        }
        boolean strike = reach && player().getHealth() >= player().getMaxHealth()
                && player().getAttackStrengthScale(0.5F) >= 1.0F;
        if (strike && player().isUsingItem()) {
            // Lowering the shield takes this whole tick, so the blow lands on a later tick.
            player().stopUsingItem();
        } else {
            if (strike) player().attack(foe);
            // The shield is raised again in the same tick as the blow, but not while it is on
            // cooldown.
            if (!player().isUsingItem() && !player().getOffhandItem().isEmpty()
                    && !player().getCooldowns().isOnCooldown(Items.SHIELD)) {
                player().getOffhandItem().getItem().use(MAIN.level, player(), InteractionHand.OFF_HAND);
            }
        }
        MAIN.tick();
    }

    private static ItemInteractionResult offer(StrawFeedingPlatterBlockEntity platter, ItemStack food) {
        hold(food);
        BlockPos pos = platter.getBlockPos();
        return MAIN.level.getBlockState(pos).useItemOn(food, MAIN.level, player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(platter.center(), Direction.UP, pos, false));
    }

    /// Vertices of the duel ring's render type in the frame the client draws at the end of the next tick.
    private static int ringDrawn() {
        var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // This drains the counts drawn so far, so only the frame from the next tick is counted.
        buffers.takeDrawn();
        MAIN.tick();
        return buffers.takeDrawn().getOrDefault(VfxRenderTypes.GLOW, 0);
    }
}
