package com.quarevik.combat;

import com.quarevik.entity.DunereaverEntity;
import com.quarevik.entity.ResonanceCompanion;
import com.quarevik.pack.DunereaverFoodContest;
import com.quarevik.pack.DunereaverPactData;
import com.quarevik.pack.HuntTrial;
import com.quarevik.pack.PackCommands;
import com.quarevik.pack.PackRoar;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Joins living pack members to hunt marks and forwards fresh marks to companions and packs.
 */
public final class PackHuntSynergy {
    /**
     * Minimum ticks between two assists from the same pack member.
     */
    public static final int MEMBER_GATE_TICKS = 30;

    private static final Map<DunereaverEntity, Long> LAST_CONTRIBUTION =
            new WeakHashMap<>();

    /**
     * Players this pack member is allied to.
     */
    public static List<ServerPlayer> served(DunereaverEntity mob) {
        return PackRoar.alliedPlayers(mob);
    }

    /**
     * Spends one pack-member assist on an authoritative live hunt-bow mark.
     */
    public static boolean onPackHit(DunereaverEntity mob, LivingEntity victim) {
        if (!(mob.level() instanceof ServerLevel level)
                || victim == null || !victim.isAlive()) return false;
        long now = level.getGameTime();
        Long last = LAST_CONTRIBUTION.get(mob);
        if (!gateOpen(last, now)) return false;
        for (ServerPlayer shooter : served(mob)) {
            if (PackHuntService.contribute(shooter, victim)) {
                LAST_CONTRIBUTION.put(mob, now);
                return true;
            }
        }
        return false;
    }

    /**
     * Open for the first assist, once the gate interval has passed, or if game time went backwards.
     */
    static boolean gateOpen(Long last, long now) {
        return last == null || now < last || now - last >= MEMBER_GATE_TICKS;
    }

    /**
     * Passes a fresh hunt-bow mark to the shooter's companion and to the packs tied to the shooter.
     */
    public static void onMark(LivingEntity shooter, LivingEntity prey) {
        if (!(shooter instanceof ServerPlayer player)
                || !(shooter.level() instanceof ServerLevel level)
                || prey == null || !prey.isAlive()
                || prey instanceof DunereaverEntity own && served(own).contains(player))
            return;
        ResonanceCompanion.onOwnerMark(player, prey);
        for (DunereaverPactData.PackRecord pack : List.copyOf(
                DunereaverPactData.get(level).records())) {
            if (pack.ownerId != null) {
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(pack.ownerId);
                if (owner != null && (owner == player || owner.isAlliedTo(player)))
                    PackCommands.huntMark(level, pack, prey);
            } else if (player.getUUID().equals(pack.activePlayer)
                    && !HuntTrial.mark(level, pack, player, prey))
                DunereaverFoodContest.mark(level, pack, prey);
        }
    }

    private PackHuntSynergy() {
    }
}
