package com.tencent.kgvmp;

import android.os.SystemClock;

import com.tencent.kgvmp.common.GameInfoKey;
import com.tencent.kgvmp.log.Logger;

class MatchReportThread implements Runnable {
  final PerformanceAdjuster adjuster;
  private volatile boolean running;

  MatchReportThread(PerformanceAdjuster adjuster) {
    this.adjuster = adjuster;
    this.running = true;
  }

  public void resume() {
    this.running = true;
  }

  public synchronized void suspend() {
    this.running = false;
    notify();
  }

  @Override
  public void run() {
    try {
      Logger.debug(PerformanceAdjuster.logTag, "MatchReportThread: startReportThread");
      this.running = true;
      while (true) {
        Logger.debug(PerformanceAdjuster.logTag, "MatchReportThread: cycle.");
        // Every cycle sleeps first, so no FPS update goes out sooner than five seconds after start
        // or wake-up.
        SystemClock.sleep(5000L);
        // While the flag is set the thread parks until suspend() clears it and notifies
        if (this.running) {
          synchronized (this) {
            if (this.running) {
              Logger.debug(PerformanceAdjuster.logTag, "MatchReportThread: suspend success.");
              wait();
            }
          }
        }
        // Runs only while the flag is clear and sends FPS as a single zero value.
        this.adjuster.updateGameInfo(GameInfoKey.FPS.getKey(), new float[] { 0.0F });
      }
    } catch (Throwable e) {
      Logger.debug(PerformanceAdjuster.logTag, "MatchReportThread run: exception.");
      this.running = false;
    }
  }
}
