/*
 * Singleton chain link for vivo devices: check asks VivoGameSDK whether the fixed version is
 * available and, if so, marks vivo as the active SDK type; otherwise it passes control to the
 * successor. Registering a VmpCallback or GCallback requires a successful querySdk first and
 * registers one VivoGameCallback, which later reads lastLevel, vmpCallback and gCallback from this
 * instance.
 */
package com.tencent.kgvmp.proxy;

import android.content.Context;

import com.tencent.kgvmp.VmpCallback;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.kgvmp.log.Logger;
import com.tencent.vmp.GCallback;
import com.vivo.vivogamesdk.VivoGameSDK;

import java.util.HashMap;

/**
 * vivo代理，实现功耗档位监听回调
 */
public class VivoProxy extends BaseProxy {
	static final String TAG = Constants.LOG_TAG;
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully constructed instance
	 * to other threads.
	 */
	private static volatile VivoProxy instance = null;
	private VivoGameSDK sdk = VivoGameSDK.getInstance();
	private String sdkVersion = "V1.0.0";
	private boolean sdkAvailable = false;
	private boolean registered = false;
	/**
	 * -1 lies outside mapLevel's 0 to 2 range, so the first reported level never counts as a
	 * repeat.
	 */
	int lastLevel = -1;
	VmpCallback vmpCallback = null;
	GCallback gCallback = null;

	// vivo档位转化，
	// 0对应0
	// 1,2对应1
	// 3对应2
	int mapLevel(int vendorLevel) {
		switch (vendorLevel) {
			case 0:
				return 0;
			case 1:
			case 2:
				return 1;
			case 3:
				return 2;
			default:
				// Any other vendor level, including negatives and values above 3, maps to 0.
				return 0;
		}
	}

	public static VivoProxy getInstance() {
		// The outer check skips locking once the instance exists; the inner check stops two
		// threads that both passed it from each creating one.
		if (instance == null) {
			synchronized (VivoProxy.class) {
				if (instance == null) {
					instance = new VivoProxy();
				}
			}
		}
		return instance;
	}

	private VivoProxy() {
	}

	//注册GameCallback
	private boolean registerGame() {
		boolean result = false;
		//温控档位回调
		VivoGameCallback callback = new VivoGameCallback(this);
		try {
			// An SDK exception counts as a failed registration, so registered stays false and a
			// later call can retry.
			result = sdk.registerGame(sdkVersion, callback);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
			Logger.debug(TAG, "registerGame: vivo register exception.");
		}
		return result;
	}

	@Override
	public ResultCode registerVmpCallback(Context context, VmpCallback callback) {
		// sdkAvailable is set only by querySdk, so calling this before check or querySdk always
		// fails.
		if (!sdkAvailable) {
			Logger.debug(TAG, "registerGame: vivo sdk is not available.");
			return ResultCode.VIVO_MOBILE_REGISTER_FAILED;
		}
		// Registration happens once per instance: after success, later calls return success
		// without storing the new callback, so a GCallback passed after a VmpCallback is ignored.
		if (registered) {
			Logger.debug(TAG, "registerGame: already registered.");
			return ResultCode.VMP_SUCCESS;
		} else {
			// The callback is stored before registerGame so it is already in place when the SDK
			// starts delivering levels.
			vmpCallback = callback;
			registered = registerGame();
			if (!registered) {
				Logger.debug(TAG, "registerGame: vivo failed.");
				return ResultCode.VIVO_MOBILE_REGISTER_FAILED;
			} else {
				Logger.debug(TAG, "registerGame: vivo VmpCallback set success.");
			}
		}
		return ResultCode.VMP_SUCCESS;
	}

	@Override
	public ResultCode registerGCallback(Context context, GCallback callback) {
		if (!sdkAvailable) {
			Logger.debug(TAG, "registerGame: vivo sdk is not available.");
			return ResultCode.VIVO_MOBILE_REGISTER_FAILED;
		}
		if (registered) {
			Logger.debug(TAG, "registerGame: already registered.");
			return ResultCode.VMP_SUCCESS;
		} else {
			// If an earlier VmpCallback registration failed, that callback is still set and
			// VivoGameCallback prefers it over this one.
			gCallback = callback;
			registered = registerGame();
			if (!registered) {
				Logger.debug(TAG, "registerGame: vivo failed.");
				return ResultCode.VIVO_MOBILE_REGISTER_FAILED;
			} else {
				Logger.debug(TAG, "registerGame: vivo GCallback set success.");
			}
		}
		return ResultCode.VMP_SUCCESS;
	}

	@Override
	public void onInfo(int key, String value) {
	}

	@Override
	public void onMessage(String message) {
	}

	@Override
	public void onMap(HashMap map) {
	}

	@Override
	public void forwardInfo(int key, String value) {
		onInfo(key, value);
	}

	@Override
	public void forwardMap(HashMap map) {
		onMap(map);
	}

	@Override
	public SdkType getType() {
		return SdkType.VIVO;
	}

	//查询SDK，可用则记录当前类型，否则检测下一个代理
	@Override
	public void check() {
		ResultCode result = querySdk();
		if (result == ResultCode.VMP_SUCCESS) {
			Logger.debug(TAG, " vivo sdk is available.");
			// Success sets the shared activeSdkType and ends the chain here; successors are not
			// checked.
			VmpManager.activeSdkType = getType();
			ReportConfig.setVendorSdkAvailable(true);
		} else {
			checkNext();
		}
	}

	@Override
	public ResultCode querySdk() {
		// If the SDK object was null at construction it is fetched once more before giving up.
		if (sdk == null) {
			Logger.debug(TAG, " vivo sdk object is null.");
			sdk = VivoGameSDK.getInstance();
			if (sdk == null) {
				Logger.debug(TAG, " vivo sdk object is still null.");
				return ResultCode.VIVO_CREATE_SDK_OBJECT_NULL;
			}
		}
		if (sdk.isAvailable(sdkVersion)) {
			sdkAvailable = true;
			return ResultCode.VMP_SUCCESS;
		} else {
			Logger.debug(TAG, "vivo sdk is not available.");
		}
		return ResultCode.VIVO_MOBILE_NOT_SUPPORT_SDK;
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public String getName() {
		return "ERROR";
	}
}
