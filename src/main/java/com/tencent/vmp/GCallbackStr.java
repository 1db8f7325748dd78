package com.tencent.vmp;

/**
 * The game's callback for the special effects level by name: HIGH, MIDDLE, LOW or DEFAULT.
 */
public interface GCallbackStr {
    void changeSpecialEffects(String level);
}
