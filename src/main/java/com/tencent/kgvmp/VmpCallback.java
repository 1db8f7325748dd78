package com.tencent.kgvmp;

public interface VmpCallback {
    void notifySystemInfo(String info);
}
