/*
 * Receives vivo SDK callbacks for a VivoProxy and reads and writes that proxy's lastLevel and
 * callback fields. Only the temperature callback does work: it maps the vendor level, drops
 * repeats, records and optionally reports the level, then notifies the game.
 */
package com.tencent.kgvmp.proxy;

import com.tencent.kgvmp.common.FrequencyKey;
import com.tencent.kgvmp.common.VendorKey;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportSender;
import com.tencent.kgvmp.log.Logger;
import com.vivo.vivogamesdk.GameEngineCallBack;

import java.util.HashMap;

/**
 * vivo的回调实现，当前提供档位变化的回调
 */
class VivoGameCallback implements GameEngineCallBack {
	final VivoProxy owner;

	VivoGameCallback(VivoProxy owner) {
		this.owner = owner;
	}

	//帧率变化，仅记录日志
	@Override
	public void changeFpsRate(int fpsRate) {
		Logger.debug(VivoProxy.TAG, "changeFpsRate: " + fpsRate);
	}

	//静音开关变化，仅记录日志
	@Override
	public void changeMuteEnabled(boolean muteEnabled) {
		Logger.debug(VivoProxy.TAG, "changeMuteEnabled: " + muteEnabled);
	}

	//特效变化，仅记录日志
	@Override
	public void changeSpecialEffects(int effectLevel) {
		Logger.debug(VivoProxy.TAG, "changeSpecialEffects: " + effectLevel);
	}

	//VIVO温控回调
	@Override
	public void notifySystemTemperature(int vendorLevel) {
		try {
			Logger.debug(VivoProxy.TAG, "vivo:callback: last level: " + owner.lastLevel + " , current level: " + vendorLevel);
			int level = owner.mapLevel(vendorLevel);
			//相同档位不回调
			if (owner.lastLevel == level) {
				Logger.debug(VivoProxy.TAG, "vivo:callback: the same to last.");
				return;
			}
			// The level is recorded before the availability check, so it is stored even when no
			// game callback is made.
			ReportConfig.setFrequencyLevel(String.valueOf(level));
			if (ReportConfig.isReportEnabled()) {
				HashMap map = new HashMap();
				map.put(VendorKey.VENDOR_LEVEL.getKey(), String.valueOf(vendorLevel));
				map.put(FrequencyKey.FREQUENCY_SIGNAL.getKey(), "2");
				map.put(FrequencyKey.FREQUENCY_LEVEL.getKey(), String.valueOf(level));
				ReportSender.reportFrequency(map);
			}
			if (ReportConfig.isVendorSdkAvailable()) {
				//优先回调vmpCallback，否则回调gCallback
				if (owner.vmpCallback != null) {
					// lastLevel changes only when a callback is present, so levels seen with no
					// callback registered are never treated as repeats later.
					owner.lastLevel = level;
					// Level 0 updates lastLevel but sends nothing; for level 2 the text sent is
					// {"<signal key>":"2","<level key>":"2"}.
					if (level > 0) {
						String info = "{\"" + FrequencyKey.FREQUENCY_SIGNAL.getKey() + "\":\"" + "2" + "\",";
						info += "\"" + FrequencyKey.FREQUENCY_LEVEL.getKey() + "\":\"" + level + "\"}";
						owner.vmpCallback.notifySystemInfo(info);
					}
				} else if (owner.gCallback != null) {
					owner.lastLevel = level;
					// gCallback receives the mapped level through changeSpecialEffects, including
					// 0.
					owner.gCallback.changeSpecialEffects(level);
				}
			}
		} catch (Exception e) {
			// Exceptions are logged and swallowed so none propagates back into the vendor SDK.
			Logger.debug(VivoProxy.TAG, "vivo:callback: exception.");
		}
	}
}
