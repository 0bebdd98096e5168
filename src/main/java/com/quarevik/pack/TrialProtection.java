/*
 * Guards a pack while its trial is active. Hits on Dunereavers are cancelled unless they are the
 * allowed duel. Damage to non-alpha members is clamped at a health floor, and hitting that floor
 * starts a recovery countdown stored in the member's persistent data. While the countdown runs,
 * the member deals and takes no damage and is steered and healed by tick. restoreMembers erases
 * the countdown and refills health.
 */
package com.quarevik.pack;

import com.quarevik.entity.DunereaverAction;
import com.quarevik.entity.DunereaverEntity;
import com.quarevik.forge.event.LivingDamageEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

public final class TrialProtection {
    /**
     * Persistent-data key holding the remaining recovery ticks; absent or zero means the member is
     * not recovering.
     */
    private static final String RECOVERY_TICKS = "DunereaverTrialRecoveryTicks";
    private static final int MIN_RECOVERY_TICKS = 100;

    private TrialProtection() {}

    public static boolean blocks(DunereaverEntity victim, Player attacker) {
        if (victim.level().isClientSide || DunereaverFoodContest.isTemporary(victim)) return false;
        var pack = DunereaverPacts.record(victim);
        if (!TrialLifecycle.active(pack)) return false;
        // Inside an active trial every hit is refused except one from the trial's active player on
        // the alpha while DuelTrial.fighting reports the duel under way.
        return !victim.isAlpha() || !attacker.getUUID().equals(pack.activePlayer)
                || !DuelTrial.fighting(victim);
    }

    public static void attack(AttackEntityEvent event) {
        if (event.getTarget() instanceof DunereaverEntity victim && blocks(victim, event.getEntity())) {
            event.setCanceled(true);
        }
    }

    private static boolean protectedMember(DunereaverEntity mob) {
        if (!(mob.level() instanceof ServerLevel) || mob.isAlpha() || !mob.isAlive()
                || DunereaverFoodContest.isTemporary(mob)) return false;
        var pack = DunereaverPacts.record(mob);
        return TrialLifecycle.active(pack) && pack.members.contains(mob.getUUID());
    }

    public static boolean recovering(DunereaverEntity mob) {
        return protectedMember(mob) && mob.getPersistentData().getInt(RECOVERY_TICKS) > 0;
    }

    public static void damage(LivingDamageEvent.Pre event) {
        // A recovering member's own attacks are zeroed before any victim checks, so this holds
        // whatever it strikes.
        if (event.getSource().getEntity() instanceof DunereaverEntity attacker && recovering(attacker)) {
            event.setNewDamage(0.0F);
            return;
        }
        if (!(event.getEntity() instanceof DunereaverEntity member) || !protectedMember(member)
                || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        if (recovering(member)) {
            event.setNewDamage(0.0F);
            return;
        }
        // Damage that would drop the member to the health floor is clamped there and starts recovery.
        var floor = Math.max(1.0F, member.getMaxHealth() * 0.2F);
        var damage = Math.max(0.0F, event.getNewDamage() - member.getAbsorptionAmount());
        // Absorption is spent first. Example: max health 30 gives floor 6. At health 10 with no
        // absorption, 3 damage passes untouched (3 < 4), but 8 damage is cut to 4, leaving exactly
        // 6.
        if (damage <= 0.0F || damage < member.getHealth() - floor) return;
        event.setNewDamage(Math.min(event.getNewDamage(), member.getAbsorptionAmount()
                + Math.max(0.0F, member.getHealth() - floor)));
        member.getPersistentData().putInt(RECOVERY_TICKS, MIN_RECOVERY_TICKS);
        member.pactStop();
        member.pactSuppressRage();
    }

    /**
     * Runs one recovery tick and returns true only while the member is recovering; a countdown
     * left on a mob that is no longer a protected member is erased instead.
     */
    public static boolean tick(DunereaverEntity member) {
        if (!(member.level() instanceof ServerLevel level)) return false;
        var ticks = member.getPersistentData().getInt(RECOVERY_TICKS);
        if (ticks <= 0) return false;
        if (!protectedMember(member)) {
            member.getPersistentData().remove(RECOVERY_TICKS);
            return false;
        }
        member.setTarget(null);
        member.pactSuppressRage();
        if (member.getAction() != DunereaverAction.IDLE) member.pactStop();
        var record = DunereaverPacts.record(member);
        var challenger = PackRoster.challenger(level, record);
        if (challenger == null || !challenger.isAlive() || challenger.level() != level) {
            member.getNavigation().stop();
        } else {
            var threat = member.getLastHurtByMob();
            // Horizontal unit vector from the threat (or the member itself if nothing hurt it) to
            // the challenger, so the goal 3 blocks along it lies on the challenger's far side.
            var away = challenger.position().subtract(threat == null ? member.position() : threat.position())
                    .multiply(1.0D, 0.0D, 1.0D).normalize();
            TrialMovement.toward(member, challenger.position().add(away.scale(3.0D)), 0.95D, 1.5D);
        }
        // The last 60 ticks hold six tickCount multiples of 10, so a member starting at the 20%
        // floor regains 30% and reaches half health as the countdown ends.
        if (ticks <= 60 && member.tickCount % 10 == 0) member.heal(member.getMaxHealth() * 0.05F);
        // The countdown never drops below 1 and ends only once health is at least half, so healing
        // continues past 100 ticks if needed.
        if (ticks <= 1 && member.getHealth() >= member.getMaxHealth() * 0.5F) {
            member.getPersistentData().remove(RECOVERY_TICKS);
            member.getNavigation().stop();
        } else {
            member.getPersistentData().putInt(RECOVERY_TICKS, Math.max(1, ticks - 1));
        }
        return true;
    }

    public static void restoreMembers(ServerLevel level, DunereaverPactData.PackRecord record) {
        PackRoster.forEachLoaded(level, record, member -> {
            if (member.isAlpha()) return;
            member.getPersistentData().remove(RECOVERY_TICKS);
            member.setHealth(member.getMaxHealth());
        });
    }
}
