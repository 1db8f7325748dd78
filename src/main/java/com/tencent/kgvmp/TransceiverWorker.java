package com.tencent.kgvmp;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.log.Logger;

class TransceiverWorker implements Runnable {
  final TransceiverController transceiver;

  TransceiverWorker(TransceiverController transceiver) {
    this.transceiver = transceiver;
  }

  @Override
  public void run() {
    // The flag is checked between tasks, so a stop takes effect only after the current task
    // finishes.
    while (this.transceiver.transceiving && com.tencent.kgvmp.transceiver.TransceiverManager.getInstance().countUnexecutedTasks() > 0) {
      com.tencent.kgvmp.transceiver.TransceiverManager.getInstance().executeNextTask();
    }

    Logger.info(Constants.LOG_TAG, "transceiver done");
  }
}
