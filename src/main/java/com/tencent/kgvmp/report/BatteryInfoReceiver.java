/*
 * Turns each battery broadcast that carries a temperature into a level for reports and stores it
 * in ReportConfig.
 */
package com.tencent.kgvmp.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Keeps the battery temperature level for reports: "0" below 35 °C, "1" below 40, "2" below 45,
 * "3" from 45.
 */
public class BatteryInfoReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra is in tenths of a degree Celsius, so 372 means 37.2 °C and gives level 1. A
        // missing extra reads as -1 and is ignored, as is any reading below zero.
        int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        if (temperature < 0) {
            return;
        }
        int level;
        if (temperature < 350) {
            level = 0;
        } else if (temperature < 400) {
            level = 1;
        } else if (temperature < 450) {
            level = 2;
        } else {
            level = 3;
        }
        ReportConfig.setTempLevel(String.valueOf(level));
    }
}
