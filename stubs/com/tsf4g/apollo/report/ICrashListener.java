// Stand-in for Apollo's crash-report listener interface: the two callbacks the game implements.
package com.tsf4g.apollo.report;

public interface ICrashListener {
    String OnCrashExtMessageNotify();

    byte[] OnCrashExtDataNotify();
}
