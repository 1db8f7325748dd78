package com.tencent.kgvmp.f.net;

import java.io.File;

public class FileUtil {
    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean delete(String path) {
        return path != null && new File(path).delete();
    }
}
