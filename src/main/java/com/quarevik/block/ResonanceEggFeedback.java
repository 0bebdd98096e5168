/*
 * Server-side cues sent to nearby players. There are one-off cues for each crack stage and for
 * hatching, plus periodic taps and chick calls tied to the covered-tick count.
 */
package com.quarevik.block;

import com.quarevik.registry.ModParticles;
import com.quarevik.registry.ResonanceBirdSounds;
import com.quarevik.vfx.VfxParticleOptions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;

/** Звуки и частицы скорлупы для яйца резонансной птицы. */
public final class ResonanceEggFeedback {
   private ResonanceEggFeedback() {
   }

   public static void crack(ServerLevel level, BlockPos pos, int stage) {
      // Each stage is louder, higher pitched and throws more shards. Stage 3 gives volume 0.9,
      // pitch 1.19, and 8 shards at speed 0.05.
      level.playSound(null, pos, ResonanceBirdSounds.EGG_CRACK.get(), SoundSource.BLOCKS,
            0.6F + stage * 0.1F, 0.95F + stage * 0.08F);
      shell(level, pos, 2 + stage * 2, 0.02 + stage * 0.01);
   }

   public static void tick(ServerLevel level, BlockPos pos, int covered) {
      // From 800 on, fires at counts where count % 90 == 45 (855, 945, ...), with a two-in-three
      // chance each time.
      if (covered >= 800 && covered % 90 == 45 && level.random.nextInt(3) != 0) {
         level.playSound(null, pos, ResonanceBirdSounds.EGG_TAP.get(), SoundSource.BLOCKS,
               0.45F, 0.9F + level.random.nextFloat() * 0.3F);
         shell(level, pos, 1, 0.01);
      }
      // Fires at 1100, 1140 and 1180, since the count stops at 1200.
      if (covered >= 1_100 && covered % 40 == 20) {
         level.playSound(null, pos, ResonanceBirdSounds.CHICK.get(), SoundSource.NEUTRAL, 0.4F, 1.0F);
      }
   }

   public static void hatch(ServerLevel level, BlockPos pos) {
      level.playSound(null, pos, ResonanceBirdSounds.EGG_HATCH.get(), SoundSource.BLOCKS, 0.9F, 1.05F);
      level.playSound(null, pos, ResonanceBirdSounds.CHICK.get(), SoundSource.NEUTRAL, 0.7F, 1.0F);
      shell(level, pos, 18, 0.09);
   }

   private static void shell(ServerLevel level, BlockPos pos, int count, double speed) {
      // A burst of one fixed tint, 0.35 above the block base at its centre, spread 0.18
      // horizontally and 0.16 vertically.
      level.sendParticles(new VfxParticleOptions(ModParticles.VFX_SHARD.get(), 0xddcfae, 0.65F),
            pos.getX() + 0.5, pos.getY() + 0.35, pos.getZ() + 0.5, count, 0.18, 0.16, 0.18, speed);
   }
}
