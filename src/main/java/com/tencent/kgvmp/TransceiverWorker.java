/*
 * Runs on the tgpa_transceiver thread and executes TransceiverManager tasks one by one until none
 * remain or the controller clears transceiving. Because the flag is read once per task, a stop
 * takes effect only between tasks.
 */
package com.tencent.kgvmp;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.transceiver.TransceiverManager;

class TransceiverWorker implements Runnable {
  final TransceiverController transceiver;

  TransceiverWorker(TransceiverController transceiver) {
    this.transceiver = transceiver;
  }

  @Override
  public void run() {
    while (this.transceiver.transceiving && TransceiverManager.getInstance().countUnexecutedTasks() > 0) {
      TransceiverManager.getInstance().executeNextTask();
    }

    Logger.info(Constants.LOG_TAG, "transceiver done");
  }
}
