/*
 * Every call, this samples nearby living and item entities and compares each one with its previous
 * sample, keyed by UUID, to find horizontal speed, landings and take-offs. It turns these into
 * tremors using the tremor and sense policies. Tremors the bird feels are added to the trail and
 * also returned. last is replaced by only the entities seen on this call, so an entity that leaves
 * the box and comes back has no earlier sample and makes no tremor on its first sighting. Speeds
 * are divided by INTERVAL, so sample is expected to run every INTERVAL ticks; record adds tremors
 * that come from elsewhere.
 */
package com.quarevik.entity;

import com.quarevik.QuareVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

final class ResonanceFootSense {
    /** Ticks between two samples; speeds are measured over this span. */
    static final int INTERVAL = 5;

    static final TagKey<Block> SOFT_GROUND = TagKey.create(Registries.BLOCK, QuareVik.id("resonance_soft_ground"));

    static final double MARK_EAR = 3.0;

    private final ResonanceBirdEntity bird;
    private final ResonanceTremorTrail trail = new ResonanceTremorTrail();
    /**
     * The previous call's samples, replaced as a whole at the end of each sample call.
     */
    private Map<UUID, Sample> last = new HashMap<>();

    /**
     * source is null for item entities that carry no player.
     */
    record Felt(@Nullable LivingEntity source, Vec3 at, double reach, ResonanceTremorTrail.Point point) {}

    private record Sample(Vec3 position, boolean onGround, double fallDistance, double surface) {}

    ResonanceFootSense(ResonanceBirdEntity bird) {
        this.bird = bird;
    }

    ResonanceTremorTrail trail() {
        return this.trail;
    }

    List<Felt> sample(boolean asleep, boolean stomping) {
        List<Felt> felt = new ArrayList<>();
        Map<UUID, Sample> seen = new HashMap<>();
        long now = this.bird.level().getGameTime();
        double stomp = 16;
        // With stomp at 16, reach is 20, so the search spans 20 blocks on each side horizontally
        // and 6 vertically.
        double reach = Math.max(20, stomp);
        for (Entity entity : this.bird.level().getEntities(this.bird,
                this.bird.getBoundingBox().inflate(reach, 6, reach),
                found -> found.isAlive() && !found.isSpectator() && !found.isPassenger()
                        && (found instanceof LivingEntity || found instanceof ItemEntity))) {
            Sample before = this.last.get(entity.getUUID());
            Sample now_ = new Sample(entity.position(), entity.onGround(), entity.fallDistance,
                    surface(entity, false));
            seen.put(entity.getUUID(), now_);
            // A first sighting only stores a baseline.
            if (before == null) continue;
            // For example, moving 0.5 blocks across the span gives a speed of 0.1 per tick.
            double speed = now_.position().subtract(before.position()).horizontalDistance() / INTERVAL;
            boolean landed = !before.onGround() && now_.onGround();
            // A take-off: left the ground while rising.
            boolean leaping = before.onGround() && !now_.onGround()
                    && now_.position().y > before.position().y + 0.01
                    && entity.getDeltaMovement().y > 0;
            boolean moved = speed >= 0.02;
            double distance = entity.position().distanceTo(this.bird.position());
            LivingEntity step = entity instanceof LivingEntity stepping ? stepping : null;
            // A riding player is credited as the source; otherwise the body itself.
            LivingEntity tread = entity.getPassengers().stream()
                    .filter(passenger -> passenger instanceof Player && passenger.isAlive())
                    .map(LivingEntity.class::cast)
                    .findFirst()
                    .orElse(step);
            // Items count as unit weight.
            double wisp = step != null ? weight(step) : 1;
            // Living bodies use 1.3 when leaping, otherwise the policy's motion factor; items only
            // register when they land, at 0.3.
            double weight = step != null
                    ? leaping ? 1.3
                    : ResonanceTremorPolicy.motion(speed, entity.isSteppingCarefully(), entity.isSprinting(),
                            landed, before.fallDistance())
                    : landed ? 0.3 : 0;
            // A jump off solid footing reads the ground it left.
            double height = leaping && !entity.isInWater() && (step == null || !step.onClimbable())
                    ? before.surface() : now_.surface();
            double heard = ResonanceTremorPolicy.range(wisp, weight, height, asleep);
            // A stomp can reveal a rider or a living body standing on any surface that carries
            // sound, even out of hearing range.
            boolean stomped = stomping && height > 0 && tread != null
                    && ResonanceSensePolicy.stompReveals(distance, now_.onGround(), moved);
            // An awake bird also catches something moving on the ground near one of its armed echo
            // marks.
            boolean overheard = !asleep && tread != null && moved && now_.onGround()
                    && this.bird.echoMarksOverhear(entity.position());
            // && binds tighter than ||, so range is only checked when heard is above zero.
            if (heard > 0 && distance <= heard || stomped || overheard) {
                ResonanceTremorTrail.Point strike = new ResonanceTremorTrail.Point(entity.getX(), entity.getY(),
                        entity.getZ(), now, Math.max(heard, 1), tread != null ? tread.getId() : entity.getId());
                this.trail.add(strike);
                felt.add(new Felt(tread, entity.position(), heard, strike));
            }
        }
        this.last = seen;
        return felt;
    }

    ResonanceTremorTrail.Point record(Vec3 at, double reach, int source) {
        ResonanceTremorTrail.Point strike = new ResonanceTremorTrail.Point(at.x, at.y, at.z,
                this.bird.level().getGameTime(), Math.max(reach, 1), source);
        this.trail.add(strike);
        return strike;
    }

    /** Players count as unit mass; other bodies are weighed by their bounding box, armor and knockback resistance. */
    static double weight(LivingEntity body) {
        double mass = body instanceof Player ? 1 : ResonanceTremorPolicy.mass(body.getBbWidth(), body.getBbHeight());
        return ResonanceTremorPolicy.weight(mass, body.getArmorValue(),
                body.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
    }

    /** 0 in water, on climbables or off the ground; 0.5 on soft ground, 1 otherwise. */
    static double surface(Entity entity, boolean landed) {
        if (entity.isInWater() || entity instanceof LivingEntity creature && creature.onClimbable()) return 0;
        // landed lets a body that has just touched down count as grounded; sample passes false.
        if (!entity.onGround() && !landed) return 0;
        // Unloaded ground counts as no surface.
        if (!entity.level().hasChunkAt(entity.getOnPos())) return 0;
        return entity.level().getBlockState(entity.getOnPos()).is(SOFT_GROUND)
                ? 0.5 : 1.0;
    }
}
