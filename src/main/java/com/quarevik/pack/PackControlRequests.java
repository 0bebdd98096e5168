/*
 * Receives pack-control payloads, works out which owned alpha a server player is addressing, and
 * sends the operation either to that alpha's mounted ability or to the installed command handler.
 * handle defers the work to the payload context, then request checks the player, resolves the
 * alpha by mount, by look ray or by nearest visible owned alpha, applies a per-player rate limit,
 * and dispatches. Each lookup passes its candidate through owns before returning it.
 */
package com.quarevik.pack;

import com.quarevik.entity.DunereaverEntity;
import com.quarevik.forge.network.PayloadContext;
import com.quarevik.network.PackControlPayload;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class PackControlRequests {
    @FunctionalInterface
    public interface CommandHandler {
        boolean request(DunereaverEntity alpha, ServerPlayer player, int operation);
    }

    /**
     * Refuses every request until installCommandHandler replaces it, so non-mounted operations
     * fail before then.
     */
    private static CommandHandler commands = (alpha, player, operation) -> false;
    /**
     * Weak keys let a player's limiter be dropped once nothing else references that ServerPlayer.
     */
    private static final Map<ServerPlayer, PackControlRateLimit> INPUT_RATES = new WeakHashMap<>();

    public static void installCommandHandler(CommandHandler handler) {
        commands = Objects.requireNonNull(handler);
    }

    public static void handle(PackControlPayload payload, PayloadContext context) {
        // Players that are not ServerPlayer instances are ignored inside the queued work.
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player) request(player, payload.operation());
        });
    }

    public static boolean request(ServerPlayer player, int operation) {
        if (!PackControlPayload.supported(operation) || !player.isAlive() || player.isSpectator()) return false;
        // Operation 5 may fall back to a nearby visible alpha instead of the one looked at.
        DunereaverEntity alpha = PackControlPayload.mounted(operation) ? mountedAlpha(player)
            : operation == 5 ? targetCommandAlpha(player)
            : commandAlpha(player);
        if (alpha == null || alpha.level() != player.level()) return false;
        long tick = player.serverLevel().getServer().getTickCount();
        // The limiter is consulted only after an alpha is found, so requests with no target never
        // use up the cooldown.
        if (!INPUT_RATES.computeIfAbsent(player, ignored -> new PackControlRateLimit()).accept(operation, tick)) return false;
        return PackControlPayload.mounted(operation) ? alpha.pactMountedAbility(operation, player)
            : commands.request(alpha, player, operation);
    }

    public static boolean owns(Player player, DunereaverEntity alpha) {
        return player != null && player.isAlive() && !player.isSpectator()
            && alpha.isAlive() && alpha.isAlpha() && alpha.isPackTamed()
            && player.level() == alpha.level()
            && player.getUUID().equals(alpha.getOwnerUUID());
    }

    public static DunereaverEntity mountedAlpha(Player player) {
        if (player == null || !(player.getVehicle() instanceof DunereaverEntity alpha)) return null;
        // Riding an owned alpha is not enough; the player must also be its controlling passenger.
        return owns(player, alpha) && alpha.getControllingPassenger() == player ? alpha : null;
    }

    public static DunereaverEntity commandAlpha(Player player) {
        DunereaverEntity mounted = mountedAlpha(player);
        if (mounted != null) return mounted;
        if (player == null || !player.isAlive() || player.isSpectator()) return null;
        Vec3 start = player.getEyePosition();
        // Looks 12 blocks ahead; 12 squared gives the 144.0 distance limit used below.
        Vec3 ray = player.getViewVector(1F).scale(12.0);
        Vec3 end = start.add(ray);
        BlockHitResult block = player.level().clip(new ClipContext(start, end,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Cutting the ray at the first block hit keeps alphas behind walls from being picked.
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        // The final argument is the squared length of the clipped ray, matching the squared
        // distances used throughout.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, start, end,
            player.getBoundingBox().expandTowards(ray).inflate(1.0),
            entity -> entity.isAlive() && entity.isPickable() && !entity.isSpectator(),
            start.distanceToSqr(end));
        // The ray starts at the eyes, but this range check uses the player's position, so the
        // alpha must also lie within 12 blocks of that point.
        return hit != null && hit.getEntity() instanceof DunereaverEntity alpha
            && owns(player, alpha) && player.distanceToSqr(alpha) <= 144.0 ? alpha : null;
    }

    public static DunereaverEntity targetCommandAlpha(Player player) {
        DunereaverEntity explicit = commandAlpha(player);
        if (explicit != null) return explicit;
        if (player == null || !player.isAlive() || player.isSpectator()) return null;
        // The box reaches 12 blocks on each axis; the 144.0 check trims its corners to a sphere,
        // and the line-of-sight check drops alphas hidden behind blocks.
        return player.level().getEntitiesOfClass(DunereaverEntity.class,
                player.getBoundingBox().inflate(12.0),
                alpha -> owns(player, alpha) && player.distanceToSqr(alpha) <= 144.0
                    && player.hasLineOfSight(alpha)).stream()
            .min(Comparator.comparingDouble((DunereaverEntity alpha) -> player.distanceToSqr(alpha))
                .thenComparing(DunereaverEntity::getUUID))
            .orElse(null);
    }

    private PackControlRequests() {}
}
