/*
 * Unpacks a zip archive into a new directory under the SDK's private directory and returns the
 * extracted files in archive order. Each entry's canonical path must stay inside that directory.
 * Any error deletes what was written, and an empty result removes the new directory. Callers
 * therefore get either the full list of extracted files or an empty list.
 */
package com.baidu.security.util;

import android.content.Context;

import com.baidu.security.engine.scan.config.EngineConfig;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 病毒库压缩包解压
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public final class ArchiveUtils {

    private ArchiveUtils() {
    }

    /**
     * 将zip包解压到sdk目录下的新子目录中（不覆盖正在使用的病毒库）
     *
     * @return 按包内顺序排列的解压文件，失败时为空列表
     */
    public static List<File> extract(Context context, File archive) {
        if (context == null || archive == null || !archive.isFile()) {
            return Collections.emptyList();
        }
        File sdkDir = context.getDir(EngineConfig.avpSdkDirName, Context.MODE_PRIVATE);
        // The directory name comes from the current millisecond time, so each call writes beside
        // earlier extractions rather than into them.
        File outDir = new File(sdkDir, "lib_" + System.currentTimeMillis());
        List<File> files = new ArrayList<File>();
        ZipInputStream zis = null;
        try {
            // mkdirs returning false is accepted only when the directory already exists.
            if (!outDir.mkdirs() && !outDir.isDirectory()) {
                return Collections.emptyList();
            }
            // The trailing separator makes the prefix check exact, so a sibling such as "lib_1x"
            // does not pass as lying inside "lib_1".
            String rootPath = outDir.getCanonicalPath() + File.separator;
            zis = new ZipInputStream(new FileInputStream(archive));
            byte[] buf = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File target = new File(outDir, entry.getName());
                // 防止路径穿越（如 "../"）
                if (!target.getCanonicalPath().startsWith(rootPath)) {
                    throw new IOException("entry outside target dir: " + entry.getName());
                }
                // Directory entries are created but never added to the result list.
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                // A file's parents are created here when the archive lists no directory entry for
                // them, or lists it later.
                if (parent != null && !parent.isDirectory()) {
                    parent.mkdirs();
                }
                OutputStream os = null;
                try {
                    os = new BufferedOutputStream(new FileOutputStream(target));
                    int len;
                    // read returns -1 at the end of the current entry, not the whole archive, so
                    // this loop copies exactly one entry.
                    while ((len = zis.read(buf)) != -1) {
                        os.write(buf, 0, len);
                    }
                    os.flush();
                } finally {
                    FileUtils.closeQuietly(os);
                }
                // A file is listed only after it has been written completely.
                files.add(target);
                zis.closeEntry();
            }
        } catch (Exception e) {
            e.printStackTrace();
            for (File f : files) {
                f.delete();
            }
            files.clear();
        } finally {
            FileUtils.closeQuietly(zis);
        }
        // An archive with no file entries also ends here, so the new directory and any
        // subdirectories created are removed.
        if (files.isEmpty()) {
            deleteDir(outDir);
            return Collections.emptyList();
        }
        return files;
    }

    /**
     * Deletes children before their parent, because File.delete removes only empty directories.
     */
    private static void deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child);
                } else {
                    child.delete();
                }
            }
        }
        dir.delete();
    }
}
