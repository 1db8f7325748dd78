/*
 * Base link of a chain of vendor proxies: each link's check tries its own SDK and, if that is
 * unusable, calls checkNext to hand control to the successor set with setSuccessor. The base
 * methods report failure or do nothing, so a subclass overrides only the hooks its vendor
 * supports.
 */
package com.tencent.kgvmp.proxy;

import android.content.Context;

import com.tencent.kgvmp.VmpCallback;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.kgvmp.log.Logger;
import com.tencent.vmp.GCallback;

import java.util.HashMap;

/**
 * 代理基类，也对应责任链基类
 */
public class BaseProxy implements Successor {
	private static final String TAG = Constants.LOG_TAG;
	/**
	 * Null marks the end of the chain; checkNext then does nothing.
	 */
	private Successor successor;

	public Successor getSuccessor() {
		return successor;
	}

	//注册VMP回调
	public ResultCode registerVmpCallback(Context context, VmpCallback callback) {
		return ResultCode.VMP_FAILED;
	}

	//注册G回调
	public ResultCode registerGCallback(Context context, GCallback callback) {
		return ResultCode.VMP_FAILED;
	}

	//信息回调
	public void onInfo(int key, String value) {
	}

	public void setSuccessor(Successor successor) {
		this.successor = successor;
	}

	//消息回调
	public void onMessage(String message) {
	}

	//MAP回调
	public void onMap(HashMap map) {
	}

	//检测下一个代理
	public void checkNext() {
		if (successor != null) {
			Logger.debug(TAG, "start to check next successor, class: " + successor.getClass().getSimpleName());
			// The next link may call its own checkNext, so detection walks down the chain until
			// some link succeeds or the chain ends.
			successor.check();
		}
	}

	//转发信息
	public void forwardInfo(int key, String value) {
	}

	//转发MAP
	public void forwardMap(HashMap map) {
	}

	//获取代理类型
	public SdkType getType() {
		return SdkType.UNKOWN;
	}

	@Override
	public void check() {
		Logger.debug(TAG, "first proxy is base, type is unkown, check next.");
		// The base has no SDK of its own, so it always defers straight to the successor.
		checkNext();
	}

	//查询代理SDK
	public ResultCode querySdk() {
		return ResultCode.VMP_FAILED;
	}

	//SDK是否支持
	public boolean isSupported() {
		return false;
	}

	//获取代理名称
	public String getName() {
		return "ERROR";
	}

	//获取代理SDK版本
	public String getSdkVersion() {
		return "ERROR";
	}
}
