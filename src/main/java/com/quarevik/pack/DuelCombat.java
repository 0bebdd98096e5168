/*
 * Timing and helper math for the alpha's duel lunge: a 60-tick attack made of 20 windup, 12 travel
 * and 28 recovery ticks. It also provides a damage-threshold test, shield-block handling and
 * conversion from yaw to a direction vector.
 */
package com.quarevik.pack;

import com.quarevik.entity.DunereaverEntity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class DuelCombat {
    public static final int AIM_TICKS = 12;
    public static final int WINDUP_TICKS = 20;
    public static final int TRAVEL_TICKS = 12;
    public static final int RECOVERY_TICKS = 28;
    public static final int TOTAL_TICKS = WINDUP_TICKS + TRAVEL_TICKS + RECOVERY_TICKS;
    public static final int SHIELD_STAGGER_TICKS = 20;
    public static final double CONTACT_RANGE = 1.8D;
    public static final double MAX_TRAVEL = 7.5D;

    private DuelCombat() {}

    public static double animationTick(double age) {
        // Maps attack age to animation time: windup ages 0..20 scale to 0..12, travel jumps to 13
        // and reaches 31.7 at age 32, and recovery runs from 31.8 to 50 at age 60, then holds at
        // 50.
        if (age < WINDUP_TICKS) return AIM_TICKS * Math.max(0.0D, age) / WINDUP_TICKS;
        if (age < WINDUP_TICKS + TRAVEL_TICKS) {
            return 13.0D + (age - WINDUP_TICKS) * 18.7D / TRAVEL_TICKS;
        }
        return Math.min(50.0D, 31.8D + (age - WINDUP_TICKS - TRAVEL_TICKS) * 18.2D / RECOVERY_TICKS);
    }

    public static boolean travels(int age) {
        // True for ages 20 through 31.
        return age >= WINDUP_TICKS && age < WINDUP_TICKS + TRAVEL_TICKS;
    }

    public static boolean reachesThreshold(float damage, float absorption,
            float health, float threshold) {
        float healthDamage = Math.max(0.0F, damage - absorption);
        // Damage left after absorption must be positive and bring health to the threshold or
        // below; for example, damage 6, absorption 2, health 10 and threshold 6 give 4 >= 4, so
        // true.
        return healthDamage > 0.0F && healthDamage >= health - threshold;
    }

    public static void blocked(DunereaverEntity alpha, Player player) {
        if (alpha.level().isClientSide || !DuelTrial.permits(alpha, player)) return;
        ItemStack shield = player.getUseItem();
        if (!shield.isEmpty()) {
            player.getCooldowns().addCooldown(shield.getItem(), SHIELD_STAGGER_TICKS);
            player.stopUsingItem();
            // Entity event 30 is the one vanilla broadcasts when a player's shield is disabled.
            player.level().broadcastEntityEvent(player, (byte)30);
        }
        // The direction runs from the player to the alpha, which knockback turns into a push away
        // from the alpha.
        player.knockback(0.85D, alpha.getX() - player.getX(), alpha.getZ() - player.getZ());
    }

    public static Vec3 direction(float yaw) {
        double radians = Math.toRadians(yaw);
        // Follows Minecraft yaw: 0 faces +z and 90 faces -x.
        return new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
    }
}
