package com.tencent.kgvmp.onesdk;

/**
 * Holds the AES key and IV of the SDK's predownload files (.vmppd and the channels' .pdinfo).
 */
public class TGPAPlugin {
    private static final TGPAPlugin instance = new TGPAPlugin();

    public static TGPAPlugin getInstance() {
        return instance;
    }

    /**
     * 16 characters: AES-128.
     */
    public String getKey() {
        return "kgvmpPdInfoKey16";
    }

    /**
     * 16 characters: one AES block.
     */
    public String getIVParameter() {
        return "kgvmpPdInfoIv016";
    }
}
