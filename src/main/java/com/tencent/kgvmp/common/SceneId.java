package com.tencent.kgvmp.common;

public enum SceneId {
    NO_SET("-1"),
    MAIN_UI("1"),
    PLAYING("4");

    private final String id;

    SceneId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
