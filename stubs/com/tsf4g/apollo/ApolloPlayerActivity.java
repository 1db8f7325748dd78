// Stand-in for the Apollo/Unity player activity (the engine is not part of this project): a plain
// Activity that makes itself Unity's current activity. Methods the game activity overrides keep
// Activity's own visibility.
package com.tsf4g.apollo;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class ApolloPlayerActivity extends Activity {
    protected boolean enableRequestPermission = true;

    public void setEnableRequestPermission(boolean enable) {
        enableRequestPermission = enable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
