/*
 * Backs up files, runs commands, appends text to cache files and lists system APK paths, sharing
 * closeQuietly to release streams and Logger or logException for diagnostics. backupFile copies a
 * file into a .back folder on external storage under a timestamp-prefixed name, while execCommand
 * and getCpuInfo read a command's standard output. The I/O methods catch their failures and report
 * them through an empty, null or partial result rather than throwing.
 */
package com.baidu.security.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.baidu.security.config.SdkConfig;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class FileUtils {
    public static final String TAG = SdkConfig.sdkName;

    /**
     * Resolved once when the class loads; the trailing separator lets backupFile append a name
     * directly.
     */
    public static final String backupDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + ".back" + File.separator;

    public static final String getFileName(String path) {
        // split takes a regular expression and drops trailing empty strings, so
        // "/data/app/base.apk" gives "base.apk" and "/a/b/" gives "b".
        String[] paths = path.split(File.separator);
        return paths[paths.length - 1];
    }

    public static String backupFile(String sourceFile) {

        Logger.logInfo(TAG, "================= backupFile source path : " + sourceFile);

        String bakFilePath = "";

        String destFile = backupDir;
        if (!new File(destFile).exists()) {
            Logger.logInfo(TAG, "================= create back dir : " + destFile);
            new File(destFile).mkdirs();
        }

        // The millisecond prefix separates backups of one file taken at different times, e.g.
        // "/x/a.db" at time 12345 becomes backupDir + "12345a.db".
        destFile += System.currentTimeMillis() + getFileName(sourceFile);
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            fileInputStream = new FileInputStream(sourceFile);
            fileOutputStream = new FileOutputStream(destFile);

            int size = 0;
            byte[] buffer = new byte[1024];
            while ((size = fileInputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, size);
            }
            fileOutputStream.flush();
            // Set only after the whole copy succeeds, so any exception leaves the "" result,
            // though a partly written destination file may remain.
            bakFilePath = destFile;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fileInputStream);
            closeQuietly(fileOutputStream);
        }
        return bakFilePath;
    }

    /**
     * exec command and return its standard output
     */
    public static String execCommand(String command) {
        String rstStr = null;
        byte[] data = null;
        Process proc = null;
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            Runtime runtime = Runtime.getRuntime();
            // Runtime.exec splits the string on whitespace and runs it without a shell, so pipes,
            // redirects and quoting are not interpreted.
            proc = runtime.exec(command);
            in = proc.getInputStream();
            out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len = -1;
            // Only standard output is read, until the process closes it; error output is never
            // read.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            data = out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (proc != null) {
                proc.destroy();
            }
        }
        // data stays null after an IOException, giving a null result; the bytes are decoded with
        // the platform default charset.
        if (data != null) {
            rstStr = new String(data);
        }

        return rstStr;
    }

    public static void appendToCacheFile(Context context, String filename, String content) {
        FileWriter fileWriter = null;
        File file = new File(context.getCacheDir() + File.separator + filename);
        try {
            // Append mode creates the file if it is missing and adds content to the end as given,
            // with no separator.
            fileWriter = new FileWriter(file, true);
            fileWriter.write(content);
            fileWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fileWriter);
        }
    }

    /**
     * 获取系统应用路径列表
     */
    public static List<String> getSystemAppPaths(Context context) {
        List<String> sysApps = new ArrayList<String>();
        try {
            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> infos = packageManager.getInstalledPackages(0);
            for (PackageInfo info : infos) {
                ApplicationInfo appInfo = info.applicationInfo;
                // 只保留系统应用
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    sysApps.add(appInfo.sourceDir);
                }
            }
            Logger.logInfo(TAG, " getSystemAppsPaths system apps list size : " + sysApps.size()
                    + " ; infos size : " + infos.size() + " ; sysApps : " + sysApps.toString());
        } catch (Exception e) {
            // Paths added before the failure stay in the list, so the caller gets a possibly
            // partial list but never null.
            Logger.logVerbose(TAG, "getSystemAppsPaths throw Exception sysApps clear");

            // 异常不上抛
            logException(e);

        }
        return sysApps;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Close failures are printed and swallowed, so a finally block can still close a
                // second resource after the first fails.
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void logException(Throwable throwable) {
        // Stack traces are printed only when SdkConfig.debugEnabled is true; otherwise the
        // throwable is dropped.
        if (throwable != null && SdkConfig.debugEnabled) {
            throwable.printStackTrace();
        }
    }

    /*
     * get cpu info (system command:cat /proc/cpuinfo)
     */
    public static String getCpuInfo() {
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            process = runtime.exec("cat /proc/cpuinfo");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuffer cpuInfo = new StringBuffer();
            String line = "";

            // The matching below is case-sensitive, so a lowercase "processor" line is not kept.
            while ((line = bufferedReader.readLine()) != null) {
                // 过滤出Processor、Hardware和Revision的内容
                if (line.contains("Processor") || line.contains("Hardware") || line.contains("Revision")) {
                    // The value is the text after the last colon, trimmed; a line without a colon
                    // keeps the whole line.
                    String[] pair = line.split(":");
                    cpuInfo.append(pair[pair.length - 1].trim() + "/");
                }
            }
            if (cpuInfo.length() == 0) {
                return "";
            }
            // Drops the trailing slash: lines "Hardware : ABC" and "Revision : 0001" give
            // "ABC/0001".
            return cpuInfo.toString().substring(0, cpuInfo.length() - 1);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(bufferedReader);
            if (process != null) {
                process.destroy();
            }
        }
        return "";
    }
}
