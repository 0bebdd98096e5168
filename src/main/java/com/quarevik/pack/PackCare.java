package com.quarevik.pack;

import com.quarevik.block.StrawFeedingPlatterBlockEntity;
import com.quarevik.entity.DunereaverAction;
import com.quarevik.entity.DunereaverEntity;
import com.quarevik.forge.event.LivingDamageEvent;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

/** Care for tamed packs: feeding by hand and at troughs, joining the owner's fights,
and crediting pack kills to the owner. */
public final class PackCare {
    /** Ticks a full meal takes. */
    public static final int MEAL_TICKS = 40;
    /** Chew tick a hand-fed piece starts at, so it is eaten in half the time. */
    public static final int HAND_MEAL_TICKS = 20;
    /** How long a meal keeps the slow regeneration going. */
    public static final int FED_REGEN_TICKS = 2400;
    /** Slow regeneration beat while a pack is fed. */
    public static final int REGEN_INTERVAL = 80;
    /** Ticks since the last meal after which a pack wants to eat regardless of health. */
    public static final int HUNGER_TICKS = 24000;
    /** Fraction of max health a trough meal restores. */
    public static final float PANTRY_HEAL = 0.25F;
    /** Health ratio below which a pack seeks a trough meal. */
    public static final float SEEK_HEALTH = 0.7F;
    public static final double PANTRY_RANGE = 16.0;
    /** How many mobs a trough serves at once, so a pack spreads across several troughs
    instead of piling into the nearest one. */
    public static final int DINERS_PER_TRAY = 2;

    /** An in-progress meal for one mob. The piece is taken from the trough on arrival, so
    a cancelled meal can return it; empty while only walking to the trough. */
    private static final class Meal {
        @Nullable final BlockPos tray;
        final float heal;
        ItemStack piece = ItemStack.EMPTY;
        int eating = -1;
        int walked;

        Meal(@Nullable BlockPos tray, float heal) {
            this.tray = tray;
            this.heal = heal;
        }
    }

    /** Live meals, kept in memory only. */
    private static final Map<DunereaverEntity, Meal> MEALS = new WeakHashMap<>();

    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(PackCare::ownerHit);
    }

    // ---- feeding: trough + hand ----

    /** Health restored by a hand-fed piece; alphas get more. */
    public static float handHeal(boolean alpha) {
        return alpha ? 12F : 8F;
    }

    /** Whether a meal is wanted: hurt enough, or long enough since the last one
    regardless of health. */
    public static boolean wantsMeal(float healthRatio, long ticksSinceMeal) {
        return healthRatio < SEEK_HEALTH || ticksSinceMeal >= HUNGER_TICKS;
    }

    /** Feed the mob by hand, taking one item from the player's hand. */
    public static InteractionResult feedByHand(DunereaverEntity mob, Player player, InteractionHand hand) {
        if (!mob.isAlive()) return InteractionResult.PASS;
        // Only a hurt mob accepts food.
        boolean hungry = mob.getHealth() < mob.getMaxHealth();
        if (mob.level().isClientSide) return hungry ? InteractionResult.SUCCESS : InteractionResult.PASS;
        if (!hungry || mob.getAction() == DunereaverAction.RECOVER
            || !(mob.level() instanceof ServerLevel level)) return InteractionResult.PASS;
        ItemStack held = player.getItemInHand(hand);
        ItemStack piece = held.copyWithCount(1);
        if (!player.getAbilities().instabuild) held.shrink(1);
        mob.markFed(level.getGameTime(), FED_REGEN_TICKS);
        crumbs(level, mob, piece);
        mob.playSound(SoundEvents.GENERIC_EAT, 0.8F, 0.7F);
        mob.heal(handHeal(mob.isAlpha()));
        // A piece offered by hand is eaten at hand speed; the heal already landed above.
        Meal meal = new Meal(null, 0F);
        meal.piece = piece;
        meal.eating = HAND_MEAL_TICKS;
        MEALS.put(mob, meal);
        return InteractionResult.CONSUME;
    }

    /** Per-tick care: slow regeneration while fed, then advances any meal in progress.
    Returns whether a meal is driving the mob this tick. */
    public static boolean tick(DunereaverEntity mob) {
        if (!mob.isAlive() || !(mob.level() instanceof ServerLevel level)) return false;
        long now = level.getGameTime();
        if (mob.fedUntil() > now && mob.tickCount % REGEN_INTERVAL == 0
            && mob.getHealth() < mob.getMaxHealth()) {
            mob.heal(1F);
        }
        Meal meal = MEALS.get(mob);
        if (meal == null) return false;
        // An untamed or busy mob drops its meal; a piece already taken goes back to its trough.
        if (!mob.isPackTamed() || busy(mob)) {
            abandon(mob);
            return false;
        }
        return meal.eating >= 0 ? chew(level, mob, meal, now) : approach(level, mob, meal);
    }

    /** Sends a hungry mob to the nearest of its owner's stocked troughs that still has
    room. The tray is claimed when the meal starts. */
    public static boolean seekMeal(DunereaverEntity mob, ServerPlayer owner) {
        if (!(mob.level() instanceof ServerLevel level)) return false;
        if (MEALS.containsKey(mob) || mob.tickCount % 40 != 0 || busy(mob)) return false;
        if (!wantsMeal(mob.getHealth() / mob.getMaxHealth(), level.getGameTime() - mob.lastMealAt())) {
            return false;
        }
        StrawFeedingPlatterBlockEntity tray = OfferingTrial.nearby(level, mob.position(), PANTRY_RANGE)
            .stream()
            .filter(t -> !t.bound() && t.pantryCount() > 0
                && owner.getUUID().equals(t.ownerId()) && diners(level, t.getBlockPos()) < DINERS_PER_TRAY)
            .min(Comparator.comparingDouble(t -> mob.distanceToSqr(t.center())))
            .orElse(null);
        if (tray == null) return false;
        PackLife.wake(mob);
        MEALS.put(mob, new Meal(tray.getBlockPos(), mob.getMaxHealth() * PANTRY_HEAL));
        return true;
    }

    public static boolean eating(DunereaverEntity mob) {
        return MEALS.containsKey(mob);
    }

    /** How many live meals are working this tray. */
    private static long diners(ServerLevel level, BlockPos tray) {
        return MEALS.entrySet().stream()
            .filter(e -> e.getKey().level() == level && e.getKey().isAlive() && !e.getKey().isRemoved()
                && tray.equals(e.getValue().tray))
            .count();
    }

    /** Whether the mob has something more pressing than eating: a target, a rider or
    mount, a finite action, or a pack that is fighting or regrouping. */
    private static boolean busy(DunereaverEntity mob) {
        if (mob.getTarget() != null || mob.isVehicle() || mob.isPassenger()
            || mob.getAction().finite()) return true;
        var pack = DunereaverPacts.record(mob);
        return pack != null
            && (pack.currentTarget != null || pack.command == PackCommand.REGROUP);
    }

    private static void abandon(DunereaverEntity mob) {
        Meal meal = MEALS.remove(mob);
        mob.pactEating(false);
        if (meal != null && !meal.piece.isEmpty() && meal.tray != null && meal.eating >= 0
            && mob.level().getBlockEntity(meal.tray) instanceof StrawFeedingPlatterBlockEntity tray) {
            tray.store(meal.piece);
        }
    }

    private static boolean approach(ServerLevel level, DunereaverEntity mob, Meal meal) {
        StrawFeedingPlatterBlockEntity tray = meal.tray != null && level.hasChunkAt(meal.tray)
            && level.getBlockEntity(meal.tray) instanceof StrawFeedingPlatterBlockEntity t
            && !t.bound() ? t : null;
        if (tray == null || tray.pantryCount() == 0 || ++meal.walked > 400) {
            // The trough is gone, bound, empty, or never reached (~20s of walking):
            // give up the meal.
            abandon(mob);
            return false;
        }
        Vec3 food = tray.center();
        double reach = mob.isAlpha() ? 2.9 : 2.4;
        if (mob.distanceToSqr(food) <= reach * reach) {
            meal.piece = tray.takeOne();
            if (meal.piece.isEmpty()) {
                abandon(mob);
                return false;
            }
            meal.eating = 0;
            return chew(level, mob, meal, level.getGameTime());
        }
        mob.setSprinting(false);
        if (mob.tickCount % 10 == 0 || mob.getNavigation().isDone()) {
            mob.getNavigation().moveTo(food.x, food.y, food.z, 0.8);
        }
        mob.getLookControl().setLookAt(food.x, food.y + 0.3, food.z, 20F, 15F);
        return true;
    }

    private static boolean chew(ServerLevel level, DunereaverEntity mob, Meal meal, long now) {
        mob.getNavigation().stop();
        mob.setSprinting(false);
        mob.pactEating(true);
        if (meal.tray != null) OfferingEscort.face(mob, Vec3.atBottomCenterOf(meal.tray));
        if (meal.eating % 16 == 0) {
            crumbs(level, mob, meal.piece);
            mob.playSound(SoundEvents.GENERIC_EAT, 0.7F, 0.65F + level.random.nextFloat() * 0.15F);
        }
        if (++meal.eating < MEAL_TICKS) return true;
        // A hand-fed piece healed on the feeding tick; only a trough meal heals on the swallow.
        if (meal.heal > 0F) mob.heal(meal.heal);
        mob.markFed(now, FED_REGEN_TICKS);
        mob.pactEating(false);
        MEALS.remove(mob);
        return true;
    }

    /** Crumbs of the eaten item at the mob's mouth. */
    private static void crumbs(ServerLevel level, DunereaverEntity mob, ItemStack piece) {
        if (piece.isEmpty()) return;
        Vec3 mouth = mob.position()
            .add(Vec3.directionFromRotation(0F, mob.getYRot()).scale(mob.getBbWidth() * 0.6))
            .add(0.0, mob.getBbHeight() * 0.35, 0.0);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, piece), mouth.x,
            mouth.y, mouth.z, 6, 0.12, 0.08, 0.12, 0.03);
    }

    // ---- owner assistance ----

    /** When an owner lands damage on an assistable mob, every pack of that owner is
    told to assist. */
    static void ownerHit(LivingDamageEvent.Post event) {
        if (event.getNewDamage() <= 0F
            || !(event.getEntity().level() instanceof ServerLevel level)
            || !(event.getSource().getEntity() instanceof ServerPlayer owner)) return;
        LivingEntity victim = event.getEntity();
        if (victim == owner || !assistable(victim)) return;
        for (DunereaverPactData.PackRecord pack : List.copyOf(DunereaverPactData.get(level).records())) {
            if (owner.getUUID().equals(pack.ownerId)) {
                PackCommands.assist(level, pack, owner, victim);
            }
        }
    }

    /** A mark the pack is worth going for: alive, and neither a creeper nor an armor stand. */
    public static boolean assistable(LivingEntity victim) {
        return victim.isAlive() && !(victim instanceof Creeper) && !(victim instanceof ArmorStand);
    }

    // ---- kill credit ----

    /** Credits a non-player victim's damage to the pack's owner when the owner is alive,
    in the same level and within 64 blocks. */
    public static void credit(DunereaverEntity mob, LivingEntity victim) {
        if (!(mob.level() instanceof ServerLevel level) || !mob.isPackTamed()
            || victim instanceof Player) return;
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(mob.getOwnerUUID());
        if (owner != null && owner.isAlive() && owner.level() == level
            && owner.distanceToSqr(mob) <= 64.0 * 64.0) {
            victim.setLastHurtByPlayer(owner);
        }
    }

    /** Whether a recovering packmate nearby has a threat close to it. */
    public static boolean allyThreatened(DunereaverEntity alpha) {
        if (!(alpha.level() instanceof ServerLevel level)) return false;
        UUID pack = DunereaverRecognition.packId(alpha);
        return level.getEntitiesOfClass(DunereaverEntity.class,
            alpha.getBoundingBox().inflate(16.0),
            mob -> mob != alpha && mob.isAlive() && pack.equals(DunereaverRecognition.packId(mob))
                && TrialProtection.recovering(mob)
        ).stream().anyMatch(ally -> !level.getEntitiesOfClass(LivingEntity.class,
            ally.getBoundingBox().inflate(6.0),
            // An actual threat to the ally: a hostile, or a mob already targeting it.
            e -> e != ally && e.isAlive() && alpha.canThreaten(e)
                && (e instanceof Enemy
                    || e instanceof Mob hostile && hostile.getTarget() == ally)
        ).isEmpty());
    }

    private PackCare() {}
}
