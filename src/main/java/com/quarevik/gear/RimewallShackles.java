/*
 * Keeps a server-side registry of rooted living entities. root checks for ground under the body,
 * sends a ring of lance spikes to nearby clients, records a Hold keyed by the body's UUID, and
 * zeroes its movement and jump attributes. Each server tick checks every hold and ends it when the
 * body is missing, dead, riding or past its end tick, sending a break payload only when the end
 * comes early. A body leaving its level ends the hold the same way, and server stop drops every
 * hold.
 */
package com.quarevik.gear;

import com.quarevik.QuareVik;
import com.quarevik.network.DrakeSpikePayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side hold that roots living entities in place with a ring of ice lances. */
@Mod.EventBusSubscriber(modid = "bestiary_unbound")
public final class RimewallShackles {
    private static final ResourceLocation HOLD = QuareVik.id("rimewall_shackle");
    /**
     * Lance count; with 72 degrees between neighbours in root, five lances close a full 360-degree
     * ring.
     */
    private static final int LANCES = 5;
    /**
     * Shared counter for lance ids across all holds and levels; each lance takes the next value,
     * starting at 1.
     */
    private static int nextLance = 1;

    /** Server authority for a held body. */
    private record Hold(ServerLevel level, UUID body, int owner, long until, List<Integer> lances, Vec3 at) {}
    /**
     * One map serves every level, keyed by body UUID, so tick compares each hold's server with the
     * one that is ticking.
     */
    private static final Map<UUID, Hold> HELD = new HashMap<>();

    private RimewallShackles() {}

    /** Roots a grounded body for the given number of ticks; false when it is not standing on ground. */
    public static boolean root(LivingEntity body, Entity owner, int ticks) {
        if (!(body.level() instanceof ServerLevel level) || !body.isAlive()) return false;
        Vec3 feet = ground(level, body.position());
        if (feet == null) return false;
        long now = level.getGameTime();
        // Re-rooting a held body breaks its previous lances first; its modifiers stay, because
        // apply skips an id that is already present.
        Hold old = HELD.remove(body.getUUID());
        if (old != null) breakLances(old);
        List<DrakeSpikePayload.Spike> wire = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        // Random start in [0, 72) degrees, then each lance adds 72; the offset below puts lance i
        // 0.75 blocks from the feet, e.g. yaw 0 gives (0, 0, +0.75) and yaw 90 gives (-0.75, 0,
        // 0).
        float start = level.random.nextFloat() * 72f;
        for (int i = 0; i < LANCES; i++) {
            float yaw = start + 72f * i;
            double a = Math.toRadians(yaw);
            Vec3 at = feet.add(-Math.sin(a) * 0.75, 0, Math.cos(a) * 0.75);
            int id = nextLance++;
            ids.add(id);
            wire.add(new DrakeSpikePayload.Spike(id, (float) at.x, (float) at.y, (float) at.z,
                    (float) (0.8 + level.random.nextDouble() * 0.3), yaw + 180f, 34f,
                    now, ticks, level.random.nextInt(), 10));
        }
        // The spawn payload uses mode 0; breakLances later sends mode 1 carrying only the ids
        // collected here.
        DrakeSpikePayload.sendNear(level, feet, new DrakeSpikePayload(owner.getId(), 0, now, wire, Vec3.ZERO, 0));
        HELD.put(body.getUUID(), new Hold(level, body.getUUID(), owner.getId(), now + ticks, ids, feet));
        // A -1 ADD_MULTIPLIED_TOTAL modifier multiplies the final value by 1 + (-1) = 0, so
        // walking and jumping stop while it stays on.
        apply(body.getAttribute(Attributes.MOVEMENT_SPEED));
        apply(body.getAttribute(Attributes.JUMP_STRENGTH));
        // Horizontal motion is cleared and only downward vertical speed is kept, so the body can
        // fall but not rise; hurtMarked makes the server send this velocity to the client.
        body.setDeltaMovement(0, Math.min(0, body.getDeltaMovement().y), 0);
        body.hurtMarked = true;
        return true;
    }

    public static boolean isHeld(LivingEntity body) {
        return HELD.containsKey(body.getUUID());
    }

    @SubscribeEvent
    public static void leftLevel(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity body)) return;
        Hold hold = HELD.get(body.getUUID());
        // A hold belonging to a different level than the one being left is not touched.
        if (hold == null || hold.level != level) return;
        HELD.remove(body.getUUID());
        release(body);
        breakLances(hold);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent.Post event) {
        if (HELD.isEmpty()) return;
        Iterator<Hold> it = HELD.values().iterator();
        while (it.hasNext()) {
            Hold h = it.next();
            if (h.level.getServer() != event.getServer()) continue;
            Entity e = h.level.getEntity(h.body);
            LivingEntity body = e instanceof LivingEntity living ? living : null;
            long now = h.level.getGameTime();
            // Ends a hold whose body can't be found in its level, has died, has reached the end
            // tick, or is riding something; release does nothing when the body is missing.
            if (body == null || !body.isAlive() || now >= h.until || body.isPassenger()) {
                release(body);
                // Only a hold that ends before its end tick sends the break payload.
                if (now < h.until) breakLances(h);
                it.remove();
                continue;
            }
            // Non-player bodies are pinned again every tick; players are held only by the zeroed
            // attributes.
            if (!(body instanceof Player)) body.setDeltaMovement(0, Math.min(0, body.getDeltaMovement().y), 0);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        HELD.clear();
    }

    private static void apply(@Nullable AttributeInstance attribute) {
        // The hasModifier check keeps a second root from adding the same id twice.
        if (attribute != null && !attribute.hasModifier(HOLD))
            attribute.addTransientModifier(new AttributeModifier(HOLD, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void release(@Nullable LivingEntity body) {
        if (body == null) return;
        AttributeInstance speed = body.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(HOLD);
        AttributeInstance jump = body.getAttribute(Attributes.JUMP_STRENGTH);
        if (jump != null) jump.removeModifier(HOLD);
    }

    private static void breakLances(Hold h) {
        List<DrakeSpikePayload.Spike> ids = h.lances.stream().map(DrakeSpikePayload.Spike::ofId).toList();
        DrakeSpikePayload.sendNear(h.level, h.at,
                new DrakeSpikePayload(h.owner, 1, h.level.getGameTime(), ids, Vec3.ZERO, 0));
    }

    @Nullable
    static Vec3 ground(ServerLevel level, Vec3 at) {
        // Probes the block just below the feet, then the one under it, and uses the first with a
        // collision shape. E.g. feet at y 65.5 over air at 65 and a full block at 64: top is 65,
        // the gap of 0.5 is within 0.6, so y 65 is returned; an unloaded cell or two empty cells
        // give null.
        BlockPos first = BlockPos.containing(at.x, at.y - 0.01, at.z);
        for (int dy = 0; dy >= -1; dy--) {
            BlockPos cell = first.offset(0, dy, 0);
            if (!level.hasChunkAt(cell)) return null;
            VoxelShape shape = level.getBlockState(cell).getCollisionShape(level, cell);
            if (!shape.isEmpty()) {
                double top = cell.getY() + shape.max(Direction.Axis.Y);
                return at.y - top <= 0.6 ? new Vec3(at.x, top, at.z) : null;
            }
        }
        return null;
    }
}
