// Stand-in for the vivo game SDK's callback type (a system service's client, not part of this
// project): the events the service sends to the game.
package com.vivo.vivogamesdk;

public interface GameEngineCallBack {
    void changeFpsRate(int fpsRate);

    void changeMuteEnabled(boolean muteEnabled);

    void changeSpecialEffects(int effectLevel);

    void notifySystemTemperature(int level);
}
