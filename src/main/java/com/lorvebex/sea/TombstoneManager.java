/*
 * Shared singleton for the log directory and its files. isReady checks that logDir is set and is a
 * directory, creating it if needed. createLogFile makes sure a file exists at a path.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.File;
import java.io.IOException;

/**
 * tombstone（ANR 记录）文件所在目录与文件的创建
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class TombstoneManager {
    public static final TombstoneManager INSTANCE = new TombstoneManager();
    /**
     * volatile so a value set on one thread is seen by isReady on another. null means not
     * configured.
     */
    public volatile String logDir;

    public boolean isReady() {
        if (logDir == null) {
            return false;
        }
        File dir = new File(logDir);
        return dir.isDirectory() || dir.mkdirs();
    }

    public File createLogFile(String path) throws IOException {
        File file = new File(path);
        // An existing file is returned as it is, without truncation.
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("cannot create " + path);
        }
        return file;
    }
}
