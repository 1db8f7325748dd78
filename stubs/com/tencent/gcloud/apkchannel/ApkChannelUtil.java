// Replacement for GCloud's APK channel helper (not served by any registry): the channel is kept
// as the comment of the APK's zip end-of-central-directory record, in UTF-8.
package com.tencent.gcloud.apkchannel;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class ApkChannelUtil {
    private static final int EOCD_SIZE = 22;

    public static String readChannel(String apkPath) throws IOException {
        return new String(readComment(apkPath), StandardCharsets.UTF_8);
    }

    public static void updateChannel(String apkPath, String channel) throws IOException {
        writeComment(apkPath, channel.getBytes(StandardCharsets.UTF_8));
    }

    public static void writeOldCommentToNewFile(String oldApkPath, String newApkPath) throws IOException {
        writeComment(newApkPath, readComment(oldApkPath));
    }

    private static byte[] readComment(String apkPath) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(apkPath, "r")) {
            long eocd = findEndRecord(file);
            file.seek(eocd + 20);
            byte[] comment = new byte[Short.toUnsignedInt(Short.reverseBytes(file.readShort()))];
            file.readFully(comment);
            return comment;
        }
    }

    private static void writeComment(String apkPath, byte[] comment) throws IOException {
        if (comment.length > 0xFFFF) {
            throw new IOException("zip comment too long: " + comment.length);
        }
        try (RandomAccessFile file = new RandomAccessFile(apkPath, "rw")) {
            long eocd = findEndRecord(file);
            file.seek(eocd + 20);
            file.writeShort(Short.reverseBytes((short) comment.length));
            file.write(comment);
            file.setLength(eocd + EOCD_SIZE + comment.length);
        }
    }

    /** Offset of the end-of-central-directory record, searched backwards from the end. */
    private static long findEndRecord(RandomAccessFile file) throws IOException {
        long length = file.length();
        for (long pos = length - EOCD_SIZE; pos >= 0 && pos >= length - EOCD_SIZE - 0xFFFF; pos--) {
            file.seek(pos);
            if (Integer.reverseBytes(file.readInt()) == 0x06054b50) {
                file.seek(pos + 20);
                if (pos + EOCD_SIZE + Short.toUnsignedInt(Short.reverseBytes(file.readShort())) == length) {
                    return pos;
                }
            }
        }
        throw new IOException("no zip end record");
    }
}
