package com.tencent.kgvmp.common;

/**
 * The game info keys the game sends as ints; the name is the key's name in reports.
 */
public enum GameInfoKey {
    MAIN_VERCODE(1, "MainVersion"),
    SUB_VERCODE(2, "SubVersion"),
    MODEL_LEVEL(3, "PicQuality"),
    SCENE(4, "Scene"),
    FPS(5, "FPS"),
    FPS_TARGET(6, "HighFrameMode"),
    HD_MODEL(7, "Resolution"),
    USERS_COUNT(8, "UserCount"),
    ROLE_STATUS(9, "RoleStatus"),
    STRATEGY_CHECK(10, "StrategyCheck"),
    COMMOND_ID(19, "CommandID");

    private final int key;
    private final String name;

    GameInfoKey(int key, String name) {
        this.key = key;
        this.name = name;
    }

    public int getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /**
     * The name of a known key, or the number itself.
     */
    public static String nameOf(int key) {
        for (GameInfoKey infoKey : values()) {
            if (infoKey.key == key) {
                return infoKey.name;
            }
        }
        return String.valueOf(key);
    }
}
