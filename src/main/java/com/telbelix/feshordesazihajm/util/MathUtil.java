package com.telbelix.feshordesazihajm.util;

import java.util.Random;

public final class MathUtil {

  private static final Random random = new Random();

  /**
   * Keeps f within f2..f3, e.g. clamp(5, 0, 3) gives 3. The lower bound is tested first.
   */
  public static float clamp(float f, float f2, float f3) {
    if (f < f2) {
      return f2;
    }
    if (f > f3) {
      return f3;
    }
    return f;
  }
}
