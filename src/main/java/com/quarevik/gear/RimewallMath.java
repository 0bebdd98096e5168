package com.quarevik.gear;

/**
 * Plane geometry of the Rimewall: facings, the wall's ground line, launch direction and slide
 * distance.
 */
public final class RimewallMath {

  private RimewallMath() {}

  // <editor-fold desc="Facing and launch geometry">

  /** Horizontal facing unit vector {x, z} for a yaw (0° = +Z). */
  public static double[] facing(double yawDegrees) {
    double a = Math.toRadians(yawDegrees);
    return new double[]{-Math.sin(a), Math.cos(a)};
  }

  /** The rampart's yaw for a player's yaw: the player's yaw mirrored and wrapped. */
  public static float rampartYaw(float playerYaw) {
    return wrap(-playerYaw);
  }

  /** The wall's ground line {x, z} for a rampart yaw. */
  public static double[] line(double rampartYaw) {
    double a = Math.toRadians(rampartYaw);
    return new double[]{Math.cos(a), -Math.sin(a)};
  }

  /**
   * The launch direction {x, z}: the wall's normal, signed by the player's horizontal look when
   * it points clearly to one side of the wall, otherwise by which side of the wall the player
   * stands on.
   */
  public static double[] launch(double rampartYaw,
                                double lookX, double lookZ, double fromWallX, double fromWallZ) {
    double[] l = line(rampartYaw);
    double nx = -l[1], nz = l[0];
    double look = Math.hypot(lookX, lookZ);
    double d = look < 1.0E-6 ? 0 : (lookX * nx + lookZ * nz) / look;
    double s = fromWallX * nx + fromWallZ * nz;
    double sign = Math.abs(d) >= 0.25
        ? Math.signum(d)
        : (Math.abs(s) < 1.0E-6
            ? (d >= 0 ? 1 : -1)
            : Math.signum(s));
    return new double[]{nx * sign, nz * sign};
  }

  /** Wraps an angle into [-180, 180). */
  public static float wrap(float degrees) {
    float d = degrees % 360.0f;
    if (d >= 180.0f) d -= 360.0f;
    if (d < -180.0f) d += 360.0f;
    return d;
  }

  /** Distance covered: speed·k + speed·k² + … until the speed drops below {@code stop}, at most 400 steps. */
  public static double reach(double speed, double keep, double stop) {
    double travelled = 0.0;
    double v = speed;
    for (int i = 0; i < 400; i++) {
      v *= keep;
      if (v < stop) break;
      travelled += v;
    }
    return travelled;
  }

  // </editor-fold>
}
