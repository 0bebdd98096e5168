/*
 * Static particle helpers for the drake's ice that build their effects through FrostFx's chained
 * builders. chilled is meant to be called every tick and spawns by chance, while crumble, erupt
 * and shatter spawn one burst each. Each method returns at once when FrostFx.level() is null and
 * draws its randomness from FrostFx.random(). Burst sizes are computed from the formation's size
 * and then passed through FrostFx.count.
 */
package com.quarevik.client.frost;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Frost dressing of the drake's ice: cold seeping off a standing formation, and ice rising, shattering or crumbling. */
public final class FrostIce {
    private FrostIce() {
    }

    /**
     * One tick of cold off a standing formation of half extents {@code halfX}, {@code halfZ} and
     * {@code height} over {@code base}; the colder ({@code chill} 0..1), the more it sheds.
     */
    public static void chilled(Vec3 base, double halfX, double halfZ, double height, float chill) {
        // A chill of 0.01 or less sheds nothing at all.
        if (FrostFx.level() == null || chill <= 0.01F) return;
        RandomSource r = FrostFx.random();
        // The chance per tick is chill × 0.35 × FrostFx.share(); with chill 1 and a share of 1
        // that is 35%, and with chill 0.5 it is 17.5%.
        if (r.nextFloat() < chill * 0.35F * FrostFx.share()) {
            // vapour sliding down the face and settling on the ground
            Vec3 at = base.add((r.nextDouble() * 2 - 1) * halfX, height * (0.3 + 0.6 * r.nextDouble()),
                    (r.nextDouble() * 2 - 1) * halfZ);
            // Spawn heights run from 30% to 90% of the formation. The vapour size grows toward 1.1
            // + chill, so colder ice sheds larger puffs.
            FrostFx.puff(at).vel((r.nextDouble() - 0.5) * 0.02, -0.012, (r.nextDouble() - 0.5) * 0.02)
                    .drag(0.92f).gravity(-0.002f).size(0.3f, 1.1f + chill).life(30 + r.nextInt(16))
                    .tint(FrostFx.MIST).alpha(0.25f + 0.25f * chill).grounded().vapor();
        }
        // Glints have their own roll at chill × 0.15, with no share factor; chill 1 gives 15% per
        // tick.
        if (r.nextFloat() < chill * 0.15F) {
            Vec3 at = base.add((r.nextDouble() * 2 - 1) * halfX, height * r.nextDouble(),
                    (r.nextDouble() * 2 - 1) * halfZ);
            // Alpha falls with chill, so a barely chilled formation glints faintly.
            FrostFx.glow(at).crystal().size(0.12f + r.nextFloat() * 0.08f).life(10 + r.nextInt(10))
                    .tint(FrostFx.FROST).alpha(0.7f * chill).twinkle(0.7f).fade(0f, 32f);
        }
    }

    /** A formation falling in place: snow clumps and settling dust along {@code width}, up to {@code height}. */
    public static void crumble(Vec3 base, double width, double height) {
        if (FrostFx.level() == null) return;
        RandomSource r = FrostFx.random();
        // The same half width is used on x and z, so the clumps fill a square footprint.
        double half = width * 0.5;
        // The base count is truncated: a width of 3 gives 10 clumps before FrostFx.count.
        for (int i = 0; i < FrostFx.count((int) (4 + 2 * width)); i++) {
            Vec3 at = base.add((r.nextDouble() * 2 - 1) * half, height * r.nextDouble(), (r.nextDouble() * 2 - 1) * half);
            FrostFx.clump(at, new Vec3((r.nextDouble() - 0.5) * 0.08, 0.02, (r.nextDouble() - 0.5) * 0.08),
                    0.4f + r.nextFloat() * 0.4f);
        }
        for (int i = 0; i < FrostFx.count((int) (5 + 2 * width)); i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // The radius is half × a random fraction, so the dust lands inside a disc 0.2 above
            // the base.
            Vec3 at = base.add(Math.cos(a) * half * r.nextDouble(), 0.2, Math.sin(a) * half * r.nextDouble());
            // Each puff drifts outward along the same angle it was placed at.
            FrostFx.puff(at).vel(Math.cos(a) * 0.04, 0.02 + r.nextDouble() * 0.02, Math.sin(a) * 0.04)
                    .drag(0.88f).gravity(-0.003f).size(0.6f, (float) (1.4 + 0.3 * width)).life(32 + r.nextInt(16))
                    .tint(r.nextInt(3) == 0 ? FrostFx.SHADE : FrostFx.SNOW).alpha(0.5f).grounded();
        }
        // The decal radius runs from 0.6 × half to half + 0.6; a width of 3 gives 0.9 to 2.1.
        FrostFx.decal(FrostFx.ground(base, 2.0)).radius((float) half * 0.6f, (float) (half + 0.6))
                .grow(6).life(90).tint(FrostFx.FROSTBLUE).alpha(0.45f);
    }

    /** Ice breaking out of the ground at {@code at}: a rising sheet, a frost ring, sparks and glints. */
    public static void erupt(Vec3 at, double size, double height) {
        if (FrostFx.level() == null) return;
        RandomSource r = FrostFx.random();
        // Every part of the eruption is anchored to this ground point rather than to at.
        Vec3 ground = FrostFx.ground(at, 1.5);
        // With height 2 and size 1, the sheet sits 0.9 up, has size 2.6 and lives 14 ticks.
        FrostFx.flip(FrostSheet.ICE_RISE, ground.add(0, height * 0.45, 0)).upright()
                .size((float) Math.max(1.2, height * 1.1 + size * 0.4)).life(12 + (int) (2 * size)).fadeFrom(1f);
        FrostFx.ring(ground.add(0, 0.05, 0)).radius((float) (1.2 + size)).width(0.6f + (float) size * 0.2f)
                .life(14).tint(FrostFx.FROST).alpha(0.6f).glow();
        // Size 1 gives a base of 10 sparks.
        for (int i = 0; i < FrostFx.count((int) (6 + 4 * size)); i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Spread grows with the square root of size, so size 4 only doubles it.
            double s = (0.08 + r.nextDouble() * 0.14) * Math.sqrt(size);
            FrostFx.spark(ground.add(0, 0.2, 0), new Vec3(Math.cos(a) * s, 0.25 + r.nextDouble() * 0.3, Math.sin(a) * s))
                    .gravity(-0.045f).drag(0.93f).life(10 + r.nextInt(10))
                    .tint(r.nextBoolean() ? FrostFx.FROST : FrostFx.ICE).width(0.05f).stretch(2f);
        }
        for (int i = 0; i < FrostFx.count((int) (3 + 2 * size)); i++) {
            FrostFx.puff(ground.add((r.nextDouble() - 0.5) * size, 0.2, (r.nextDouble() - 0.5) * size))
                    .vel((r.nextDouble() - 0.5) * 0.08, 0.04 + r.nextDouble() * 0.05, (r.nextDouble() - 0.5) * 0.08)
                    .drag(0.87f).gravity(-0.004f).size(0.5f, (float) (1.3 + 0.5 * size)).life(26 + r.nextInt(12))
                    .tint(FrostFx.SNOW).alpha(0.55f).grounded();
        }
        for (int i = 0; i < FrostFx.count(3); i++) {
            FrostFx.glow(ground.add((r.nextDouble() - 0.5) * size, height * r.nextDouble(), (r.nextDouble() - 0.5) * size))
                    .crystal().size(0.16f).life(12 + r.nextInt(8)).tint(FrostFx.FROST).alpha(0.9f).twinkle(0.6f);
        }
    }

    /**
     * Ice shattering at {@code at}: an ice burst and shards thrown along {@code push} within {@code spread},
     * or all around when {@code radial}.
     */
    public static void shatter(Vec3 at, Vec3 push, double spread, boolean radial) {
        if (FrostFx.level() == null) return;
        RandomSource r = FrostFx.random();
        // A missing or near-zero push becomes ZERO instead of being normalised.
        Vec3 dir = push == null || push.lengthSqr() < 1.0e-6 ? Vec3.ZERO : push.normalize();
        FrostFx.flip(FrostSheet.ICE_BURST, at).billboard(r.nextFloat() * 6.28f)
                .size((float) (1.4 + 1.2 * spread)).life(10 + (int) (3 * spread)).fadeFrom(1f)
                .vel(dir.scale(0.04));
        // Spread 1 gives a base of 18 shards.
        for (int i = 0; i < FrostFx.count((int) (10 + 8 * spread)); i++) {
            double a = r.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0.4 + r.nextDouble() * 0.8, Math.sin(a));
            // When not radial, the random ring direction is shrunk and dir is added, so shards
            // lean toward the push. With a ZERO dir they stay spread all around.
            if (!radial) out = out.scale(0.45).add(dir);
            double s = (0.12 + r.nextDouble() * 0.2) * spread;
            // Since y is at least 0.4, out never has zero length, and the speed is set by s alone.
            FrostFx.spark(at, out.normalize().scale(s)).gravity(-0.04f).drag(0.93f).life(10 + r.nextInt(12))
                    .tint(r.nextBoolean() ? FrostFx.FROST : FrostFx.ICE).width(0.05f + r.nextFloat() * 0.03f)
                    .stretch(2.2f);
        }
        for (int i = 0; i < FrostFx.count((int) (2 + 3 * spread)); i++) {
            Vec3 v = new Vec3((r.nextDouble() - 0.5) * 0.2, 0.12 + r.nextDouble() * 0.12, (r.nextDouble() - 0.5) * 0.2);
            // Clumps drift toward the push only when the shatter is not radial.
            FrostFx.clump(at, radial ? v : v.add(dir.scale(0.15)), 0.3f + r.nextFloat() * 0.3f);
        }
        // The count truncates: a spread below 0.25 asks FrostFx.count for zero mist puffs.
        for (int i = 0; i < FrostFx.count((int) (4 * spread)); i++) {
            FrostFx.puff(at.add(r.nextGaussian() * 0.3, r.nextGaussian() * 0.3, r.nextGaussian() * 0.3))
                    .vel(dir.scale(0.05).add(r.nextGaussian() * 0.03, 0.015, r.nextGaussian() * 0.03))
                    .drag(0.88f).gravity(-0.002f).size(0.4f, (float) (1.2 + 0.5 * spread)).life(24 + r.nextInt(12))
                    .tint(FrostFx.MIST).alpha(0.4f).vapor();
        }
        // The glints scatter around at with Gaussian offsets.
        for (int i = 0; i < FrostFx.count(3); i++) {
            FrostFx.glow(at.add(r.nextGaussian() * 0.5, r.nextGaussian() * 0.4, r.nextGaussian() * 0.5))
                    .crystal().size(0.18f).life(10 + r.nextInt(8)).tint(FrostFx.FROST).alpha(0.9f).twinkle(0.6f);
        }
    }
}
