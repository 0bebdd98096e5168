/*
 * Plays a staggered roar sequence for a tamed pack once a duel is accepted. begin registers a
 * celebration per level and per pack, then ticks the alpha straight away; tick is then called for
 * each pack member on later ticks. While a celebration is live, tick freezes each participant in
 * place and holds it until its turn. It makes each one roar once and returns true, so the caller
 * can skip that mob's other behaviour. An entry expires by game time and is removed on the next
 * begin or on a tick after it expires.
 */
package com.quarevik.pack;

import com.quarevik.entity.DunereaverAction;
import com.quarevik.entity.DunereaverEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

final class DuelAcceptanceCelebration {
    static final int ECHO_GAP_TICKS = 8;
    /**
     * Weak keys let an unloaded level's entries be collected without explicit cleanup.
     */
    private static final Map<ServerLevel, Map<UUID, Celebration>> ACTIVE = new WeakHashMap<>();

    private DuelAcceptanceCelebration() {
    }

    static void begin(DunereaverEntity alpha, DunereaverPactData.PackRecord pack) {
        ServerLevel level = (ServerLevel)alpha.level();
        long now = level.getGameTime();
        Map<UUID, Celebration> entries = ACTIVE.computeIfAbsent(level, ignored -> new HashMap<>());
        // Drops any pack's celebration whose window has passed; a repeat begin for the same pack
        // replaces its entry and restarts the sequence.
        entries.values().removeIf(value -> value.until <= now);
        entries.put(pack.packId, new Celebration(pack, now));
        tick(alpha, pack);
    }

    static boolean tick(DunereaverEntity mob, DunereaverPactData.PackRecord pack) {
        if (!(mob.level() instanceof ServerLevel level)
                || pack == null || pack.ownerId == null ||
                pack.state != PackState.TAMED) return false;
        Map<UUID, Celebration> entries = ACTIVE.get(level);
        Celebration celebration = entries == null ? null : entries.get(pack.packId);
        if (celebration == null) return false;
        long now = level.getGameTime();
        if (now >= celebration.until) {
            entries.remove(pack.packId);
            return false;
        }
        Integer order = celebration.order.get(mob.getUUID());
        if (order == null) return false;
        mob.setTarget(null);
        mob.getNavigation().stop();
        mob.setSprinting(false);
        mob.setDeltaMovement(0.0, mob.getDeltaMovement().y, 0.0);
        // A participant waits ECHO_GAP_TICKS times its order: the alpha (order 0) roars at once,
        // and the member with order 2 roars 16 ticks later.
        if (now < celebration.started + ECHO_GAP_TICKS * order) return true;
        // played.add is true only the first time, so each mob roars once; the alpha is louder and
        // lower, and member pitch rises 0.035 per place in the order.
        if (celebration.played.add(mob.getUUID())) {
            mob.syncSubmission(0L);
            mob.pactPackRoar(mob.isAlpha() ? 2.2F : 1.5F,
                    mob.isAlpha() ? 0.86F : 1.28F + order * 0.035F);
        } else if (mob.getAction() == DunereaverAction.PACK_ROAR) {
            mob.pactFight(null, false);
        }
        return true;
    }

    private static final class Celebration {
        final long started;
        final long until;
        final Map<UUID, Integer> order = new HashMap<>();
        final Set<UUID> played = new HashSet<>();

        Celebration(DunereaverPactData.PackRecord pack, long now) {
            started = now;
            order.put(pack.alphaId, 0);
            ArrayList<UUID> members = new ArrayList<>(pack.members);
            members.sort(UUID::compareTo);
            for (int i = 0; i < members.size(); i++) order.put(members.get(i), i + 1);
            // The window ends after the last member's turn plus one full roar; for example, three
            // members give now + 24 + the roar duration.
            until = now + ECHO_GAP_TICKS * members.size() + DunereaverAction.PACK_ROAR.duration();
        }
    }
}
