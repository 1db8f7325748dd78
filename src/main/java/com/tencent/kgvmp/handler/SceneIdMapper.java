package com.tencent.kgvmp.handler;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Maps the game's scene ids to the ids vendors know. The config's map wins; other ids go as they
 * are, and an id that is not a number, or maps to "-1", is not for vendors (-1).
 */
public class SceneIdMapper {
    private static final SceneIdMapper instance = new SceneIdMapper();

    private HashMap<String, String> sceneMap = new HashMap<>();

    public static SceneIdMapper getInstance() {
        return instance;
    }

    /**
     * Replaces the map with the config's {"gameId":"vendorId"} pairs; null clears it.
     */
    public synchronized void load(JSONObject json) {
        HashMap<String, String> map = new HashMap<>();
        if (json != null) {
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String id = it.next();
                map.put(id, json.optString(id));
            }
        }
        sceneMap = map;
    }

    public synchronized int mapSceneId(String sceneId) {
        String mapped = sceneMap.get(sceneId);
        if (mapped == null) {
            mapped = sceneId;
        }
        try {
            return Integer.parseInt(mapped.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
