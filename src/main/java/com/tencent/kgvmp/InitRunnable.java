package com.tencent.kgvmp;

import android.content.Context;

import com.tencent.kgvmp.report.TdmReporter;

/**
 * The SDK's init steps, run on the "tgpa_init" thread that PerformanceAdjuster.init waits for.
 */
class InitRunnable implements Runnable {
    final PerformanceAdjuster adjuster;
    final Context context;

    InitRunnable(PerformanceAdjuster adjuster, Context context) {
        this.adjuster = adjuster;
        this.context = context;
    }

    @Override
    public void run() {
        // TDM first, so the reports of the steps below reach it.
        TdmReporter.checkTdm();
        adjuster.initCore(context);
        adjuster.reportDeviceId();
        adjuster.checkFpsStrategy();
        adjuster.runDeviceCheck(context);
        adjuster.startReportThread();
        adjuster.runOptimization(context);
        TransceiverController.getInstance().init(context);
    }
}
