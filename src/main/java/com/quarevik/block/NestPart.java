/*
 * The nine cells of a 3x3 horizontal grid around a heart block, each carrying its x/z offset. It
 * converts a part's position to the heart and back, and finds the part for an offset. The
 * lowercase name serves as the serialized value.
 */
package com.quarevik.block;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;

public enum NestPart implements StringRepresentable {
   NW(-1, -1),
   N(0, -1),
   NE(1, -1),
   W(-1, 0),
   CENTER(0, 0),
   E(1, 0),
   SW(-1, 1),
   S(0, 1),
   SE(1, 1);

   public final int dx;
   public final int dz;

   NestPart(int dx, int dz) {
      this.dx = dx;
      this.dz = dz;
   }

   public BlockPos heartFrom(BlockPos pos) {
      // Example: NE at (11, 64, 4) gives the heart at (10, 64, 5).
      return pos.offset(-this.dx, 0, -this.dz);
   }

   public BlockPos from(BlockPos heart) {
      return heart.offset(this.dx, 0, this.dz);
   }

   @Nullable
   public static NestPart at(int dx, int dz) {
      for (NestPart part : values()) {
         if (part.dx == dx && part.dz == dz) {
            return part;
         }
      }
      return null;
   }

   @Override
public String getSerializedName() {
      // Gives names such as "nw" and "center".
      return this.name().toLowerCase(Locale.ROOT);
   }

}
