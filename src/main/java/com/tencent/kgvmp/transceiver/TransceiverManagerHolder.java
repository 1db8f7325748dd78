/*
 * Holds the single TransceiverManager, created on first class initialization.
 */
package com.tencent.kgvmp.transceiver;

class TransceiverManagerHolder {
    static final TransceiverManager INSTANCE = new TransceiverManager();
}
