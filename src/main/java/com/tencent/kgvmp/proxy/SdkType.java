/*
 * Identifies each SDK backend, each paired with a lowercase string used in log output.
 */
package com.tencent.kgvmp.proxy;

public enum SdkType {
    UNKOWN("unknown"),
    SOCKET("socket"),
    KOGSOCKET("kogsocket"),
    TGPABINDER("tgpabinder"),
    KOGHUAWEI("koghuawei"),
    HUAWEI("huawei"),
    SAMSUNG2("samsung2"),
    VIVO("vivo"),
    VIVO2("vivo2"),
    XIAOMI("xiaomi"),
    OPPO("oppo");

    private String value;

    private SdkType(String value) {
        this.value = value;
    }

    /**
     * values() already returns a new array, so the clone is a second copy that callers may change
     * freely.
     */
    public static SdkType[] cloneValues() {
        return SdkType.values().clone();
    }

    public String getValue() {
        return value;
    }
}
