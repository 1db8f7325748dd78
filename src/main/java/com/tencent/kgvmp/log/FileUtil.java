/*
 * File helpers over plain paths: existence and delete checks that answer false for null, the app's
 * files dir, and whole-file UTF-8 read and write that report failure as null or false.
 */
package com.tencent.kgvmp.log;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtil {
    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean deleteFileAtPath(String path) {
        return path != null && new File(path).delete();
    }

    /**
     * Returns the file's text as UTF-8, or null when it cannot be read.
     */
    public static String readFile(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks until end of stream, so the whole file is held in memory
            // at once.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the file with the text, creating its folder; returns whether it was written.
     */
    public static boolean writeFile(String path, String content) {
        File file = new File(path);
        File dir = file.getParentFile();
        // Creates missing parent folders first; if that fails, opening the stream fails and false
        // is returned.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // FileOutputStream without append truncates an existing file before the write.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
