// Stand-in for the UE4 engine's game activity (the engine is not part of this project): only the
// member the SDK looks up. A run or test sets the current activity.
package com.epicgames.ue4;

import android.app.Activity;

public class GameActivity {
    public static Activity current;

    public static Activity Get() {
        return current;
    }
}
