package com.tencent.kgvmp.transceiver.cloud;

import java.util.HashMap;

/** One task of the cloud's reply: its name, id and string parameters. */
public class CloudTaskMessage {
    public String name = "";
    public long taskId = 0;
    public HashMap<String, String> content = new HashMap<String, String>();
}
