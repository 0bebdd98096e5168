/*
 * Connects live Dunereaver entities to DunereaverPactData. It finds or creates a mob's pack
 * record, through its own UUID for an alpha or its leader's for a member. track copies the owner,
 * command, current quest stage and surrender time onto the mob and keeps owned or engaged packs
 * from despawning. Interaction is handed to DunereaverTrials, and player messages go through
 * DunereaverTrialRecords before being shown.
 */
package com.quarevik.pack;

import com.quarevik.entity.DunereaverEntity;
import com.quarevik.entity.DunereaverPackData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;

/** Links Dunereaver entities to their pack records and quest state. */
public final class DunereaverPacts {
    private static final String MESSAGE_PREFIX = "message.bestiary_unbound.pack.";

    public static DunereaverPactData data(DunereaverEntity mob) {
        // Casts without checking, so it must be called only for mobs in a server level.
        return DunereaverPactData.get((ServerLevel) mob.level());
    }

    public static DunereaverPactData.PackRecord record(DunereaverEntity mob) {
        // Returns null on the client. A non-alpha with no leader also gives null, as does one
        // whose leader has no record.
        if (!(mob.level() instanceof ServerLevel level)) return null;
        if (mob.isAlpha()) {
            DunereaverPactData.PackRecord found = data(mob).find(mob.getUUID());
            // Alphas get a record created on demand, while members only look up an existing one.
            return found != null ? found : reconcile(mob, level);
        }
        return mob.leaderId() == null ? null : data(mob).find(mob.leaderId());
    }

    private static DunereaverPactData.PackRecord reconcile(DunereaverEntity alpha, ServerLevel level) {
        // Creates the alpha's record if needed and merges in the current pack roster.
        return data(alpha).ensure(alpha.getUUID(), DunereaverPackData.get(level).members(alpha.getUUID()));
    }

    /** Pushes the pack's owner, command, quest stage and surrender time to the mob. */
    public static void track(DunereaverEntity mob) {
        // An alpha is reconciled on every call, so roster changes reach the stored record even
        // when one already exists.
        DunereaverPactData.PackRecord record = mob.isAlpha() && mob.level() instanceof ServerLevel level ? reconcile(mob, level) : record(mob);
        if (record == null) return;
        // The active hunt's stage comes first. An owned pack with no hunt shows TAMED, and
        // anything else shows NONE.
        PackQuestState stage = PackQuestState.NONE;
        if (record.activePlayer != null) {
            DunereaverPactData.Progress progress = record.progress.get(record.activePlayer);
            if (progress != null) stage = progress.stage;
        } else if (record.ownerId != null) stage = PackQuestState.TAMED;
        mob.syncPact(record.ownerId, record.command, stage);
        mob.syncSubmission(record.surrenderUntil);
        if (record.ownerId != null || record.activePlayer != null) {
            // Owned or engaged packs must not despawn.
            mob.setPersistenceRequired();
        }
    }

    /**
     * Includes only roster members that are loaded and alive. The alpha itself is not in the
     * record's member set.
     */
    public static List<DunereaverEntity> loadedMembers(DunereaverEntity entity) {
        DunereaverPactData.PackRecord record = record(entity);
        if (record == null) return List.of();
        ServerLevel level = (ServerLevel) entity.level();
        ArrayList<DunereaverEntity> members = new ArrayList<>();
        for (UUID id : record.members) if (level.getEntity(id) instanceof DunereaverEntity member && member.isAlive()) members.add(member);
        return members;
    }

    /**
     * Counts from DunereaverPackData using the entity's own UUID, not from the pact record.
     */
    public static int liveMembers(DunereaverEntity entity) {
        return DunereaverPackData.get((ServerLevel) entity.level()).livingMembers(entity.getUUID());
    }

    public static InteractionResult interact(DunereaverEntity alpha, ServerPlayer player) {
        return DunereaverTrials.interact(alpha, player);
    }

    public static void tell(ServerPlayer player, String key, Object... args) {
        // A true result from notice suppresses the chat message. Otherwise the key is appended to
        // the translation prefix.
        if (DunereaverTrialRecords.notice(player, key)) return;
        player.displayClientMessage(Component.translatable(MESSAGE_PREFIX + key, args), false);
    }

    private DunereaverPacts() {}
}
