/*
 * Easing curves for a pact finale animation, all driven by one age value: five marks carved four
 * units apart, then a seal at age 24.
 */
package com.quarevik.client.trial;

public final class PactFinale {
  public static final int MARKS = 5;
  public static final int BEAT_SPACING = 4;
  public static final int SEAL_AT = 24;
  public static final int SEAL_TICKS = 6;

  public static float carve(float age, int mark) {
    // Mark 2 starts at age 8 and is fully carved at 11.
    return Math.clamp((age - mark * BEAT_SPACING) / 3.0F, 0, 1);
  }

  public static float seal(float age) {
    float t = Math.clamp((age - SEAL_AT) / SEAL_TICKS, 0, 1);
    // Cubic ease-out, so at t = 0.5 the result is 0.875.
    return 1 - (1 - t) * (1 - t) * (1 - t);
  }

  public static float impact(float age) {
    // Peaks at 1 at age 24 and falls to 0 nine units to either side.
    return Math.max(0, 1 - Math.abs(age - SEAL_AT) / 9.0F);
  }

  public static boolean strikeBeat(int age) {
    return age >= 0 && age < MARKS * BEAT_SPACING && age % BEAT_SPACING == 0;
  }

  private PactFinale() {}
}
