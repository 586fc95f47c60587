package com.telbelix.feshordesazihajm.util;

import java.util.Random;

public final class MathUtil {

  private static final Random random = new Random();

  /**
   * Keeps value within min..max, e.g. clamp(5, 0, 3) gives 3. The lower bound is tested first.
   */
  public static float clamp(float value, float min, float max) {
    if (value < min) {
      return min;
    }
    if (value > max) {
      return max;
    }
    return value;
  }
}
