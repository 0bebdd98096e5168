package com.quarevik.pack;

import com.quarevik.entity.DunereaverEntity;
import com.quarevik.entity.DunereaverPackData;
import com.quarevik.item.DunereaverHunterGear;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Pack identity: a dunereaver recognises a player wearing the full hunter gear, unless
 * that player is distrusted by its pack. Recognised players are not targeted by the pack;
 * betrayal marks the player as distrusted in {@link DunereaverPackData}.
 */
public final class DunereaverRecognition {
    /** Non-alpha members with a leader share the leader's pack id; everyone else uses their own. */
    public static UUID packId(DunereaverEntity mob) {
        return !mob.isAlpha() && mob.leaderId() != null ? mob.leaderId() : mob.getUUID();
    }

    public static boolean recognized(DunereaverEntity mob, Player player) {
        return DunereaverHunterGear.isFullSet(player)
            && mob.level() instanceof ServerLevel level
            && !DunereaverPackData.get(level).distrusted(packId(mob), player.getUUID());
    }

    /** Targeting rule: a pack member never targets a recognised player. */
    public static boolean protects(DunereaverEntity mob, LivingEntity target) {
        return target instanceof Player player && recognized(mob, player);
    }

    /** Marks the player as distrusted by the pack and turns nearby pack members against them. */
    public static void betray(DunereaverEntity mob, Player player) {
        if (!(mob.level() instanceof ServerLevel level)) return;
        UUID pack = packId(mob);
        DunereaverPackData.get(level).distrust(pack, player.getUUID());
        for (DunereaverEntity member : level.getEntitiesOfClass(
            DunereaverEntity.class, mob.getBoundingBox().inflate(48.0),
            entity -> packId(entity).equals(pack))) {
            if (!player.isCreative() && !player.isSpectator() && !member.isPanicking()) {
                member.setTarget(player);
            }
        }
    }

    /**
     * An idle alpha without a target watches the nearest recognised player in sight: it
     * holds its ground, looks at them, and backs off when the player gets close. Returns
     * true while this rule governs {@code mob} this tick.
     */
    public static boolean observe(DunereaverEntity mob) {
        if (!mob.isAlpha() || mob.getTarget() != null || mob.getAction().finite()) return false;
        Player player = mob.level().getNearestPlayer(
            mob.getX(), mob.getY(), mob.getZ(), 10.0,
            p -> p instanceof Player candidate && !candidate.isSpectator()
                && !candidate.isCreative() && recognized(mob, candidate));
        if (player == null || !mob.hasLineOfSight(player)) return false;
        mob.setSprinting(false);
        mob.getLookControl().setLookAt(player, 18.0F, 12.0F);
        if (mob.distanceTo(player) < 3.0F && mob.tickCount % 12 == 0) {
            // step two blocks away from the player on the horizontal plane
            Vec3 away = mob.position()
                .subtract(player.position()).multiply(1.0, 0.0, 1.0).normalize();
            Vec3 spot = mob.position().add(away.scale(2.0));
            mob.getNavigation().moveTo(spot.x, spot.y, spot.z, 0.45);
        } else if (mob.distanceTo(player) >= 3.0F) {
            mob.getNavigation().stop();
        }
        return true;
    }

    private DunereaverRecognition() {}
}
