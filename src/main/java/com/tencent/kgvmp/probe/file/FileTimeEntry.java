package com.tencent.kgvmp.probe.file;

import java.io.File;

/** A file that sorts by modification time, oldest first. */
public class FileTimeEntry implements Comparable<FileTimeEntry> {
    public File file;
    private final long time;

    public FileTimeEntry(File file) {
        this.file = file;
        this.time = file.lastModified();
    }

    @Override
    public int compareTo(FileTimeEntry other) {
        return Long.compare(time, other.time);
    }
}
