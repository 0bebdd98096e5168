/*
 * Produces the client-visible side of the Sanctuary sequence: particles, sounds and network
 * payloads for the prelude and the rupture. It sends only to players within 112 blocks of the hall
 * centre, and draws crystal particles only where the world block still equals the rotated expected
 * crystal state. Both phases use a cached, evenly spaced sample of crystal cells that touch open
 * space.
 */
package com.quarevik.arena;

import com.quarevik.forge.network.Packets;
import com.quarevik.network.CrystalVfxPayload;
import com.quarevik.network.QuarryFracturePayload;
import com.quarevik.registry.ModParticles;
import com.quarevik.vfx.VfxParticleOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** Particle, audio and packet effects for the Sanctuary sequence. */
final class SanctuaryRuptureEffects {
    /**
     * Squared radius, so players are compared with `distanceToSqr` without a square root.
     */
    private static final double VIEW_RADIUS_SQUARED = 112.0 * 112.0;
    private static final int SURFACE_SAMPLES = 256;
    private static List<SanctuaryCrystalLedger.Cell> surface;

    private SanctuaryRuptureEffects() {
    }

    /**
     * Computed on first use from the ledger's cells and reused afterwards as an unmodifiable list.
     */
    private static List<SanctuaryCrystalLedger.Cell> surface() {
        if (surface != null) return surface;
        var occupied = new HashSet<BlockPos>();
        for (var cell : SanctuaryCrystalLedger.cells()) occupied.add(cell.offset());
        var exposed = new ArrayList<SanctuaryCrystalLedger.Cell>();
        for (var cell : SanctuaryCrystalLedger.cells()) {
            for (Direction direction : Direction.values()) {
                // A cell counts as exposed when any of its six neighbours is not another ledger
                // cell.
                if (!occupied.contains(cell.offset().relative(direction))) {
                    exposed.add(cell);
                    break;
                }
            }
        }
        var sampled = new ArrayList<SanctuaryCrystalLedger.Cell>();
        int count = Math.min(SURFACE_SAMPLES, exposed.size());
        // Picks evenly spaced indices; with 600 exposed cells, i = 1 gives 600 / 256 = 2 and i =
        // 255 gives 153000 / 256 = 597.
        for (int i = 0; i < count; i++) {
            sampled.add(exposed.get(i * exposed.size() / count));
        }
        return surface = List.copyOf(sampled);
    }

    /**
     * Driven once per prelude tick with the counter before it advances, so each effect fires on
     * multiples of its period.
     */
    static void prelude(ServerLevel level, RuinedTempleSavedData.TempleRecord record, BlockPos center) {
        int tick = record.preludeTicks();
        if (tick % 4 == 0) {
            particles(level, center, VfxParticleOptions.of(ModParticles.VFX_GLINT, 0x7FF3FF, 1.1F),
                    center.getX() + 0.5, center.getY() + 1.4, center.getZ() + 0.5, 8, 1.4, 1.3, 1.4, 0.0);
            var cells = surface();
            // Each 4-tick burst covers one eighth of the sampled cells; tick 12 gives 12 / 4 % 8 =
            // 3, so cells 3, 11, 19 and so on, and every cell gets a turn over 32 ticks.
            for (int i = tick / 4 % 8; i < cells.size(); i += 8) {
                var cell = cells.get(i);
                BlockPos pos = center.offset(cell.offset().rotate(record.rotation()));
                // Mined or altered crystal positions produce no particles.
                if (!level.getBlockState(pos).equals(cell.expected().rotate(record.rotation()))) continue;
                particles(level, center,
                        new BlockParticleOption(ParticleTypes.BLOCK, cell.expected().rotate(record.rotation())),
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 3, 0.3, 0.4, 0.3, 0.12);
            }
        }
        if (tick % 12 == 0) {
            // Pitch rises over the prelude: tick 0 gives 0.55 and tick 36 gives 0.55 + 0.288 =
            // 0.838.
            level.playSound(null, center, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE,
                    6.0F, 0.55F + tick * 0.008F);
        }
        if (tick % 6 == 0) {
            // Crack stage grows with the tick: ticks 0, 6, 12, 18, 24, 30, 36, 42 send stages 0,
            // 1, 2, 3, 4, 6, 7, 8.
            cracks(level, record, center, Math.min(9, tick / 5));
        }
    }

    /**
     * Called on each rupture tick, so these effects repeat until the crystal cursor is finished.
     */
    static void shatter(ServerLevel level, RuinedTempleSavedData.TempleRecord record, BlockPos center) {
        // Stage -1 is the rupture's crack payload value, unlike the 0 to 9 prelude stages.
        cracks(level, record, center, -1);
        Entity boss = record.bossUuid() == null ? null : level.getEntity(record.bossUuid());
        // The boss-linked visual is sent only when the boss entity is loaded.
        if (boss != null) {
            var payload = new CrystalVfxPayload(CrystalVfxPayload.VfxEvent.QUARRY_RUPTURE, boss.getId(),
                    center.getX() + 0.5, center.getY(), center.getZ() + 0.5);
            for (ServerPlayer player : level.players()) {
                if (player.distanceToSqr(center.getCenter()) <= VIEW_RADIUS_SQUARED) {
                    Packets.sendToPlayer(player, payload);
                }
            }
        }
        for (var cell : surface()) {
            BlockPos pos = center.offset(cell.offset().rotate(record.rotation()));
            BlockState state = cell.expected().rotate(record.rotation());
            // Crystals already broken by the ledger are skipped, so the bursts thin out as the
            // rupture progresses.
            if (!level.getBlockState(pos).equals(state)) continue;
            particles(level, center, new BlockParticleOption(ParticleTypes.BLOCK, state),
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 8, 0.35, 0.45, 0.35, 0.65);
        }
        particles(level, center, ParticleTypes.EXPLOSION, center.getX() + 0.5, center.getY() + 0.7,
                center.getZ() + 0.5, 4, 1.5, 0.2, 1.5, 0.0);
        particles(level, center, ParticleTypes.EXPLOSION, center.getX() + 0.5, center.getY() + 13,
                center.getZ() + 0.5, 8, 6.0, 7.0, 6.0, 0.0);
        particles(level, center, VfxParticleOptions.of(ModParticles.VFX_GLINT, 0xE8FFFF, 7.0F),
                center.getX() + 0.5, center.getY() + 8, center.getZ() + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
        level.playSound(null, center, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 7.0F, 0.65F);
        level.playSound(null, center, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 6.0F, 0.6F);
        level.playSound(null, center, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 6.0F, 0.65F);
        level.playSound(null, center.above(10), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 5.0F, 1.15F);
    }

    private static void cracks(ServerLevel level, RuinedTempleSavedData.TempleRecord record, BlockPos center, int stage) {
        var payload = new QuarryFracturePayload(center, record.rotation(), stage);
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(center.getCenter()) <= VIEW_RADIUS_SQUARED) {
                Packets.sendToPlayer(player, payload);
            }
        }
    }

    /**
     * Range is measured from the hall centre, not from the particle position, so effects high
     * above the hall reach the same players.
     */
    private static <T extends ParticleOptions> void particles(
            ServerLevel level, BlockPos center, T type, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(center.getCenter()) <= VIEW_RADIUS_SQUARED) {
                // The true flag forces delivery to players beyond the normal particle distance,
                // which the 112-block radius exceeds.
                level.sendParticles(player, type, true, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }
}
