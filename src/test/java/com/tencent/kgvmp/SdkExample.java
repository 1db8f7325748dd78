/*
 * Runs the game's side of the performance SDK once under Robolectric and prints what it sees. A
 * vendor service is marked present and a local config server is opened for the SDK. Then come
 * init, a string callback, game info, a vendor CPU level and four data queries, in that order. Two
 * real sleeps give the SDK's threads time to act before later steps read their results.
 */
package com.tencent.kgvmp;

import android.content.Context;

import com.oppo.oiface.OifaceManager;
import com.tencent.kgvmp.common.GameInfoKey;
import com.tencent.vmp.GCallbackStr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.sdk.ConfigServer;

/**
 * The README's example: the game's part of the performance SDK under Robolectric.
 * mvn -q test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void run() throws Exception {
        OifaceManager.setPresent(true);     // the device has a vendor service: OPPO's oiface stand-in
        try (ConfigServer server = new ConfigServer().pointSdkHere()) {
            Context context = RuntimeEnvironment.getApplication();
            PerformanceAdjuster sdk = new PerformanceAdjuster();
            sdk.init(context, "Unity");
            System.out.println("SDK " + sdk.getVersionName() + ", vendor: " + sdk.getSdkType());
            sdk.registerCallback(new GCallbackStr() {
                @Override
                public void changeSpecialEffects(String level) {
                    System.out.println("game: set special effects to " + level);
                }
            });
            Thread.sleep(300);                  // the SDK's handler thread starts
            sdk.updateGameInfo("OpenID", "player-1");
            sdk.updateGameInfo(GameInfoKey.SCENE.getKey(), "4");
            sdk.updateGameInfo("FPS", "58.5");
            // Sent after registerCallback, so any level this produces can reach the callback
            // above.
            OifaceManager.getInstance().deliver("{\"cpuLevel\":3}");   // the device runs hot
            for (String action : new String[] {"GetOptCfg", "CurrentRefreshRate", "CheckDevice", "UniqueID"}) {
                System.out.println("getDataFromTGPA(" + action + ") = " + sdk.getDataFromTGPA(action, null));
            }
            // Game info reaches the vendor service off the test thread, so this wait comes before
            // gameInfo is read.
            Thread.sleep(300);
            System.out.println("vendor service received: " + OifaceManager.getInstance().gameInfo);
        }
    }
}
