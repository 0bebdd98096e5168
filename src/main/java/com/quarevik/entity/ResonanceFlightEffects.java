/*
 * Spawns server-side particles and sounds for a projectile: trail streaks one movement segment,
 * and bounce marks a surface hit with flashes, a six-ray burst and impact sounds.
 */
package com.quarevik.entity;

import com.quarevik.registry.ModParticles;
import com.quarevik.registry.ResonanceBirdSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class ResonanceFlightEffects {
    public static void trail(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        // Segments under 0.01 or over 12 blocks draw nothing, so a near-zero delta is never
        // normalized.
        if (length < 0.01 || length > 12) return;
        Vec3 direction = delta.normalize();
        // One particle per 0.3 blocks, clamped to 1..16: a 3-block segment gives 10 particles, and
        // anything past 4.8 blocks caps at 16.
        int count = Math.min(16, Math.max(1, (int) Math.ceil(length / 0.3)));
        for (int i = 0; i < count; i++) {
            Vec3 point = from.lerp(to, (i + 0.5) / count);
            level.sendParticles(ModParticles.RESONANCE_STREAK.get(), point.x, point.y, point.z,
                    0, direction.x, direction.y, direction.z, 1);
        }
    }
    public static void bounce(ServerLevel level, Vec3 point, Vec3 normal, Vec3 direction, int ordinal) {
        level.sendParticles(ModParticles.RESONANCE_DEFLECT.get(), point.x, point.y, point.z, 0,
                normal.x, normal.y, normal.z, 1);
        level.sendParticles(ModParticles.RESONANCE_FLASH.get(), point.x, point.y, point.z, 0,
                normal.x, normal.y, normal.z, 1);
        // The up axis is replaced by x when the normal is near vertical, so the cross product
        // never degenerates.
        Vec3 tangent = normal.cross(Math.abs(normal.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
        Vec3 tangentB = normal.cross(tangent).normalize();
        for (int i = 0; i < 6; i++) {
            double angle = i * Math.PI / 3;
            Vec3 ray = tangent.scale(Math.cos(angle)).add(tangentB.scale(Math.sin(angle)));
            // Rays sit 60 degrees apart, 0.25 out from the hit and 0.035 off the surface.
            Vec3 origin = point.add(ray.scale(0.25)).add(normal.scale(0.035));
            level.sendParticles(ModParticles.RESONANCE_STREAK.get(), origin.x, origin.y, origin.z,
                    0, ray.x, ray.y, ray.z, 1);
        }
        // Pitch is 0.95 at ordinal 0 and caps at 1.47 from ordinal 4.
        float pitch = 0.95F + Math.min(ordinal, 4) * 0.13F;
        level.playSound(null, point.x, point.y, point.z, SoundEvents.AMETHYST_BLOCK_HIT,
                SoundSource.HOSTILE, 0.65F, pitch);
        level.playSound(null, point.x, point.y, point.z, ResonanceBirdSounds.IMPACT.get(),
                SoundSource.HOSTILE, 0.45F, pitch);
    }

    private ResonanceFlightEffects() {
    }
}
