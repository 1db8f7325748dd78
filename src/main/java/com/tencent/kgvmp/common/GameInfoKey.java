package com.tencent.kgvmp.common;

public enum GameInfoKey {
    SCENE(4, "Scene"),
    FPS(5, "FPS");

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
}
