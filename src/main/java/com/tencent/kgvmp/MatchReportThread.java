/*
 * Runs a background loop that reports an FPS value of zero to a PerformanceAdjuster every five
 * seconds while not paused. The flag starts true, so the first cycle blocks in wait() until wake()
 * clears it and notifies. pause() only sets the flag, and the loop notices it after its next
 * five-second sleep.
 */
package com.tencent.kgvmp;

import android.os.SystemClock;

import com.tencent.kgvmp.common.GameInfoKey;
import com.tencent.kgvmp.log.Logger;

class MatchReportThread implements Runnable {
  final PerformanceAdjuster adjuster;
  private volatile boolean paused;

  MatchReportThread(PerformanceAdjuster adjuster) {
    this.adjuster = adjuster;
    this.paused = true;
  }

  public void pause() {
    this.paused = true;
  }

  public synchronized void wake() {
    this.paused = false;
    notify();
  }

  @Override
  public void run() {
    try {
      Logger.debug(PerformanceAdjuster.logTag, "MatchReportThread: startReportThread");
      this.paused = true;
      while (true) {
        Logger.debug(PerformanceAdjuster.logTag, "MatchReportThread: cycle.");
        SystemClock.sleep(5000L);
        // While paused the thread parks until wake() clears the flag and notifies
        if (this.paused) {
          synchronized (this) {
            // Rechecked while holding the monitor so that a wake() landing between the first check
            // and wait() cannot be missed.
            if (this.paused) {
              Logger.debug(PerformanceAdjuster.logTag, "MatchReportThread: suspend success.");
              wait();
            }
          }
        }
        // Runs only while awake and sends FPS as a single zero value.
        this.adjuster.updateGameInfo(GameInfoKey.FPS.getKey(), new float[] { 0.0F });
      }
    } catch (Throwable e) {
      // Any Throwable, including an InterruptedException from wait(), ends the loop for good.
      Logger.debug(PerformanceAdjuster.logTag, "MatchReportThread run: exception.");
      this.paused = false;
    }
  }
}
