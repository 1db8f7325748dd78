package com.tencent.vmp;

/**
 * The game's callback for the special effects level the SDK asks for (0 high, 1 middle, 2 low).
 */
public interface GCallback {
    void changeSpecialEffects(int level);
}
