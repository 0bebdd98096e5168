// Stand-in for Minecraft's ProjectileUtil: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** The nearest entity in {@code box} whose bounds the segment crosses, within {@code maxDistanceSqr}. */
    @Nullable
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box,
            Predicate<Entity> filter, double maxDistanceSqr) {
        Entity found = null;
        Vec3 foundAt = null;
        double best = maxDistanceSqr;
        // Vanilla widens each box by the entity's pick radius and skips the shooter's own vehicle
        // unless rider interaction is allowed; this stub does neither, and on equal distances the
        // later entity wins.
        for (Entity entity : shooter.level().getEntities(shooter, box, filter)) {
            AABB bounds = entity.getBoundingBox();
            Optional<Vec3> clip = bounds.clip(start, end);
            Vec3 at = bounds.contains(start) ? start : clip.orElse(null);
            if (at == null) continue;
            double distance = start.distanceToSqr(at);
            if (distance <= best) {
                found = entity;
                foundAt = at;
                best = distance;
            }
        }
        return found == null ? null : new EntityHitResult(found, foundAt);
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 start, Vec3 end, AABB box,
            Predicate<Entity> filter) {
        Entity found = null;
        double best = Double.MAX_VALUE;
        for (Entity entity : level.getEntities(projectile, box, filter)) {
            Optional<Vec3> clip = entity.getBoundingBox().inflate(0.3).clip(start, end);
            if (clip.isPresent()) {
                double distance = start.distanceToSqr(clip.get());
                if (distance < best) {
                    found = entity;
                    best = distance;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found, found.position());
    }
}
