/*
 * Drives a singleton transceiver session from game scene updates. init() sets up
 * TransceiverManager and a handler thread, scene changes post messages to that handler, and
 * startTransceiver() runs pending tasks on a worker thread. Entering the main UI scene, or
 * receiving the state "start", posts message 1002 at once. Leaving it, or "stop", clears the
 * running flag and posts 1001 three seconds later. The scene, callback and init entry points do
 * nothing unless ReportConfig enables the transceiver.
 */
package com.tencent.kgvmp;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.common.GameInfoKey;
import com.tencent.kgvmp.common.SceneId;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.log.Logger;
import com.tencent.kgvmp.transceiver.TransceiverManager;
import com.tencent.kgvmp.log.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class TransceiverController {
  // Volatile: cleared on the handler thread and read by the worker thread.
  volatile boolean transceiving = false;
  private String lastSceneId = SceneId.NO_SET.getId();
  private HandlerThread handlerThread;
  private Handler handler;
  private Thread transceiverThread;
  /**
   * Created lazily by double-checked locking in getInstance. It is volatile so other threads see a
   * fully built instance.
   */
  private static volatile TransceiverController instance = null;

  private TransceiverController() {}

  public static TransceiverController getInstance() {
    if (instance == null) {
      synchronized(TransceiverController.class) {
        if (instance == null) {
          instance = new TransceiverController();
        }
      }
    }
    return instance;
  }

  // Starts transceiving on entering the main UI and stops on leaving it
  private void onSceneChanged(String sceneId) {
    Logger.info(Constants.LOG_TAG, "sceneID: " + sceneId + ", lastSceneID: " + this.lastSceneId);
    // Only a transition into MAIN_UI starts transceiving. If the last scene was MAIN_UI and
    // MAIN_UI arrives again, both branches are false and nothing is scheduled.
    if ((sceneId.equals(SceneId.MAIN_UI.getId()) && !this.lastSceneId.equals(SceneId.MAIN_UI.getId())) || sceneId.equals("start")) {
      this.scheduleTransceive();
    } else if ((!sceneId.equals(SceneId.MAIN_UI.getId()) && this.lastSceneId.equals(SceneId.MAIN_UI.getId())) || sceneId.equals("stop")) {
      this.scheduleDelayedStop();
    }
  }

  /**
   * A live worker only causes 1002 to be re-posted a second later. Pending tasks start a new
   * worker and return. Otherwise the task list is rebuilt, and 1002 is re-posted only if the
   * rebuild succeeds.
   */
  final void startTransceiver() {
    if (TransceiverManager.getInstance().isInitialized()) {
      try {
        if (this.transceiverThread != null && this.transceiverThread.isAlive()) {
          if (this.handler == null) {
            return;
          }
        } else {
          if (TransceiverManager.getInstance().countUnexecutedTasks() > 0) {
            // Set before the thread starts so that the worker's loop condition holds on its first
            // check.
            this.transceiving = true;
            this.transceiverThread = new Thread(new TransceiverWorker(this), "tgpa_transceiver");
            this.transceiverThread.start();
            return;
          }

          if (!TransceiverManager.getInstance().rebuildTaskList() || this.handler == null) {
            return;
          }
        }

        this.handler.sendEmptyMessageDelayed(1002, 1000L);
      } catch (Exception e) {
      }
    }
  }

  private void scheduleTransceive() {
    if (this.handler != null) {
      // Cancels a pending delayed stop and any queued start, so exactly one immediate 1002
      // remains.
      this.handler.removeMessages(1001);
      this.handler.removeMessages(1002);
      this.handler.sendEmptyMessage(1002);
    }
  }

  final void forceStopThread() {
    try {
      if (this.transceiverThread != null && this.transceiverThread.isAlive()) {
        Logger.error(Constants.LOG_TAG, "forceStop thread!!!!!!");
        this.transceiverThread.interrupt();
      }
    } catch (Exception e) {
    }
  }

  private void scheduleDelayedStop() {
    // Cleared at once so the worker exits between tasks, while the 1001 message waits three
    // seconds.
    this.transceiving = false;
    if (this.handler != null) {
      this.handler.removeMessages(1002);
      this.handler.sendEmptyMessageDelayed(1001, 3000L);
    }
  }

  public void onSceneUpdate(int key, String sceneId) {
    if (ReportConfig.isTransceiverEnabled() && key == GameInfoKey.SCENE.getKey()) {
      this.onSceneChanged(sceneId);
      // Stored after onSceneChanged so that the comparison there sees the previous scene.
      this.lastSceneId = sceneId;
    }
  }

  public void setCallback(VmpCallback callback) {
    if (ReportConfig.isTransceiverEnabled() && ReportConfig.isTransceiverCallbackEnabled()) {
      TransceiverManager.getInstance().registerCallback(callback);
    }
  }

  public void onModuleState(String moduleName, String state) {
    if (ReportConfig.isTransceiverEnabled() && moduleName.equals("Transceiver")) {
      this.onSceneChanged(state);
    }
  }

  public void onSceneMap(HashMap sceneMap) {
    if (ReportConfig.isTransceiverEnabled()) {
      Iterator iterator = sceneMap.entrySet().iterator();
      Map.Entry entry;
      // Only the first scene entry is handled
      do {
        if (!iterator.hasNext()) {
          return;
        }

        entry = (Map.Entry) iterator.next();
      } while (Integer.parseInt((String) entry.getKey()) != GameInfoKey.SCENE.getKey());

      this.onSceneChanged((String) entry.getValue());
      this.lastSceneId = (String) entry.getValue();
    }
  }

  public void init(Context context) {
    if (ReportConfig.isTransceiverEnabled()) {
      // An empty transceiver config leaves the manager, handler thread and handler uncreated.
      if (StringUtil.isEmpty(ReportConfig.getTransceiverConfig())) {
        return;
      }

      try {
        // If the manager is already initialised, no handler is created and the scheduling calls
        // here are skipped.
        if (!TransceiverManager.getInstance().isInitialized()) {
          TransceiverManager.getInstance().init(context.getApplicationContext());
          TransceiverManager.getInstance().startSession(ReportConfig.getOpenId());
          this.handlerThread = new HandlerThread("tgpa_transceiverHandler");
          this.handlerThread.start();
          this.handler = new TransceiverHandler(this, this.handlerThread.getLooper());
        }
      } catch (Exception e) {
        Logger.error(Constants.LOG_TAG, "transceiver init exception!!!");
      }
    }
  }
}
