/*
 * Supplies crash reports with extra text fetched from native code through nativeGetLog, and
 * supplies no extra binary data.
 */
package com.tencent.hlfish;

import com.tencent.mm.opensdk.utils.Log;
import com.tsf4g.apollo.report.ICrashListener;

public class GameCrashNotifyHandler implements ICrashListener {

	@Override
	public String OnCrashExtMessageNotify() {
		Log.i("HLFish", "HLFish OnCrashExtMessageNotify");
		return nativeGetLog();
	}

	@Override
	public byte[] OnCrashExtDataNotify() {
		return null;
	}
	
	static native String  nativeGetLog();

}
