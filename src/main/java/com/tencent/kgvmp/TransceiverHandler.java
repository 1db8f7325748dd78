package com.tencent.kgvmp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Runs the controller's poll (1002) and forced stop (1001) on its handler thread. */
class TransceiverHandler extends Handler {
  private final TransceiverController controller;

  TransceiverHandler(TransceiverController controller, Looper looper) {
    super(looper);
    this.controller = controller;
  }

  @Override
  public void handleMessage(Message msg) {
    if (msg.what == 1002) {
      this.controller.startTransceiver();
    } else if (msg.what == 1001) {
      this.controller.forceStopThread();
    }
  }
}
