package com.tencent.kgvmp.f.base;

import com.tencent.kgvmp.f.status.ErrorCode;
import com.tencent.kgvmp.f.status.ProbeConfig;
import com.tencent.kgvmp.f.status.TaskStatus;

import java.util.HashMap;

public abstract class Task {
    public String logTag = ProbeConfig.sdkTag;
    public int status = TaskStatus.TODO.getCode();
    public long taskId = 0;
    public String taskName = "";
    public String taskType = "";
    public HashMap params = null;
    public HashMap reportData = null;
    public int runCount = 0;
    public int errorCode = ErrorCode.SUCCESS.getCode();

    public Task() {
    }

    public abstract void execute();

    public abstract void report();
}
