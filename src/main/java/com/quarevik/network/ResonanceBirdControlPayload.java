/*
 * Serverbound order for one resonance bird. handle moves the work into the enqueued task, and
 * apply validates the sender, the bird and the request. apply then skips orders that change
 * nothing, rate-limits per player and action, and applies the change. LAST_INPUT is shared static
 * state keyed by player that holds the tick of each action's last applied input.
 */
package com.quarevik.network;

import com.quarevik.QuareVik;
import com.quarevik.entity.ResonanceBirdEntity;
import com.quarevik.entity.ResonanceCompanion;
import com.quarevik.entity.ResonanceCompanionPolicy;
import com.quarevik.forge.network.PayloadContext;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Serverbound order for an owned resonance bird. The server checks the request, the owner,
 * the range and the input rate before applying it.
 */
public record ResonanceBirdControlPayload(int birdId, int action, int value)
    implements CustomPacketPayload {
    /**
     * These action codes are also the indexes into the five-slot arrays in LAST_INPUT.
     */
    public static final int FILTER = 0;
    public static final int MODE = 1;
    public static final int SWEEP = 2;
    public static final int STANCE = 3;
    public static final int GUARD_ANCHOR = 4;
    /**
     * Maximum distance in blocks between player and bird, compared against distanceTo.
     */
    public static final double REACH = 12.0D;

    /** Minimum ticks between two applied inputs of the same action. */
    private static final int INPUT_INTERVAL_TICKS = 4;
    /**
     * Per-player array holding the last applied tick for each action. Being a WeakHashMap, it can
     * drop an entry once the player object is no longer strongly held elsewhere.
     */
    private static final Map<ServerPlayer, int[]> LAST_INPUT = new WeakHashMap<>();

    public static final CustomPacketPayload.Type<ResonanceBirdControlPayload> TYPE =
        new CustomPacketPayload.Type<>(QuareVik.id("resonance_bird_control"));

    /**
     * birdId and value travel as VarInts, and action as one byte read back unsigned, so action
     * arrives as 0 to 255.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ResonanceBirdControlPayload> STREAM_CODEC
        = StreamCodec.of((buffer, payload) -> {
        buffer.writeVarInt(payload.birdId);
        buffer.writeByte(payload.action);
        buffer.writeVarInt(payload.value);
    }, buffer -> new ResonanceBirdControlPayload(
        buffer.readVarInt(), buffer.readUnsignedByte(), buffer.readVarInt()));

    @Override
    public CustomPacketPayload.Type<ResonanceBirdControlPayload> type() {
        return TYPE;
    }

    public static void handle(ResonanceBirdControlPayload payload, PayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) apply(player, payload);
        });
    }

    /** Returns true if the order was applied or was already in effect. */
    public static boolean apply(ServerPlayer player, ResonanceBirdControlPayload payload) {
        // A dead or spectating sender, or a request refused by
        // ResonanceCompanionPolicy.validRequest, fails before the bird is looked up.
        if (!player.isAlive() || player.isSpectator()
            || !ResonanceCompanionPolicy.validRequest(payload.action, payload.value)) return false;
        // The id is resolved only in the sender's own level. The bird must be alive, owned by the
        // sender's UUID and within REACH; an unknown id yields null, which fails the instanceof.
        if (!(player.serverLevel().getEntity(payload.birdId) instanceof ResonanceBirdEntity bird)
            || !bird.isAlive() || !player.getUUID().equals(bird.getOwnerUUID())
            || bird.distanceTo(player) > REACH) return false;
        // SWEEP falls to default false, so it never counts as unchanged and always goes through
        // the rate limit.
        boolean unchanged = switch (payload.action) {
            case FILTER -> bird.detectionFilter() == payload.value;
            case MODE -> bird.companion().mode().ordinal() == payload.value;
            case STANCE -> bird.companion().stance().ordinal() == payload.value;
            // Any value other than 1 means false here, matching setGuardHome below.
            case GUARD_ANCHOR -> bird.companion().guardHome() == (payload.value == 1);
            default -> false;
        };
        // Returns true without touching LAST_INPUT, so repeating the current setting never uses up
        // the rate limit.
        if (unchanged) return true;
        int now = player.server.getTickCount();
        int[] last = LAST_INPUT.computeIfAbsent(player, ignored -> {
            int[] ticks = new int[5];
            // Integer.MIN_VALUE marks an action that has never been applied.
            Arrays.fill(ticks, Integer.MIN_VALUE);
            return ticks;
        });
        int previous = last[payload.action];
        // Rejects the input while fewer than 4 ticks have passed: with the last input at 100, now
        // 102 fails and now 104 passes. If now is below the stored tick, the check is skipped and
        // the input goes through.
        if (previous != Integer.MIN_VALUE && now >= previous
            && now - previous < INPUT_INTERVAL_TICKS) return false;
        // The tick is recorded before the change is applied.
        last[payload.action] = now;
        switch (payload.action) {
            case FILTER -> bird.setDetectionFilter(payload.value);
            case MODE -> bird.companion().setMode(ResonanceCompanion.Mode.values()[payload.value]);
            case STANCE -> bird.companion().setStance(ResonanceCompanion.Stance.values()[payload.value]);
            case GUARD_ANCHOR -> bird.companion().setGuardHome(payload.value == 1);
            case SWEEP -> bird.echoSweep();
            default -> { return false; }
        }
        return true;
    }
}
