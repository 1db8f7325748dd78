/*
 * Turns the integer special-effects levels of GCallback into the string form expected by the
 * wrapped GCallbackStr.
 */
package com.tencent.kgvmp;

import com.tencent.vmp.GCallback;
import com.tencent.vmp.GCallbackStr;

class SpecialEffectsMapper implements GCallback {
  final PerformanceAdjuster adjuster;
  final GCallbackStr strCallback;

  SpecialEffectsMapper(PerformanceAdjuster adjuster, GCallbackStr strCallback) {
    this.adjuster = adjuster;
    this.strCallback = strCallback;
  }

  @Override
  public void changeSpecialEffects(int level) {
    // The mapping is inverse: 0 gives HIGH, 1 gives MIDDLE and 2 gives LOW, while any other value,
    // such as -1 or 3, gives DEFAULT.
    if (level == 2) {
      this.strCallback.changeSpecialEffects("LOW");
    } else if (level == 1) {
      this.strCallback.changeSpecialEffects("MIDDLE");
    } else if (level == 0) {
      this.strCallback.changeSpecialEffects("HIGH");
    } else {
      this.strCallback.changeSpecialEffects("DEFAULT");
    }
  }
}
