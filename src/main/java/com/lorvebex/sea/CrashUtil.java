/*
 * Gathers process diagnostics as text for an ANR record: whether the system lists this process as
 * not responding, recent logcat lines, open file descriptors, memory figures, thread names, root
 * status and supported ABIs. Each string getter starts with a header line and ends with a blank
 * line, so the blocks can be concatenated. File reads go through readFile, which keeps whatever it
 * read before a failure.
 */
package com.lorvebex.sea;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

/**
 * ANR 记录用到的进程信息：ANR 状态、logcat、文件描述符、内存、线程、root、ABI
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CrashUtil {

    /** 在 timeoutMs 内等待本进程出现在 ActivityManager 的“无响应”列表中 */
    public static boolean checkProcessAnrState(Context context, long timeoutMs) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Polls every 500 ms. With timeoutMs 1200 it queries at 0, 500 and 1000 ms, so three times
        // at most. A timeoutMs of zero or less returns false without querying.
        for (long waited = 0; waited < timeoutMs; waited += 500) {
            List<ActivityManager.ProcessErrorStateInfo> errors = am.getProcessesInErrorState();
            // The null test covers the case where no process is listed in an error state.
            for (int i = 0; errors != null && i < errors.size(); i++) {
                ActivityManager.ProcessErrorStateInfo info = errors.get(i);
                if (info.pid == Process.myPid() && info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                    return true;
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** main、system、events 三个缓冲区的最近几行 logcat */
    public static String getLogcat(int mainLines, int systemLines, int eventsLines) {
        StringBuilder sb = new StringBuilder("logcat:\n");
        int pid = Process.myPid();
        SafeUtils.appendLogcatTail(pid, sb, "main", mainLines, 'D');
        SafeUtils.appendLogcatTail(pid, sb, "system", systemLines, 'W');
        SafeUtils.appendLogcatTail(pid, sb, "events", eventsLines, 'I');
        return sb.append('\n').toString();
    }

    public static String getFds() {
        StringBuilder sb = new StringBuilder("open files:\n");
        File[] fds = new File("/proc/self/fd").listFiles();
        for (int i = 0; fds != null && i < fds.length; i++) {
            String target;
            try {
                // getCanonicalPath resolves the fd link to its target. A failure prints ? so that
                // one unreadable entry does not abort the listing.
                target = fds[i].getCanonicalPath();
            } catch (Exception e) {
                target = "?";
            }
            sb.append("    fd ").append(fds[i].getName()).append(": ").append(target).append('\n');
        }
        return sb.append('\n').toString();
    }

    public static String getMemoryInfo() {
        return "memory info:\n" + readFile("/proc/meminfo") + "\nprocess status:\n" + readFile("/proc/self/status") + '\n';
    }

    /** 本进程的线程名 */
    public static String getExtraInfo() {
        StringBuilder sb = new StringBuilder("threads:\n");
        File[] tasks = new File("/proc/self/task").listFiles();
        for (int i = 0; tasks != null && i < tasks.length; i++) {
            // Each line is the task id, which is the directory name, followed by the thread name
            // from its comm file, with the trailing newline trimmed.
            sb.append("    ").append(tasks[i].getName()).append(' ')
                    .append(readFile(tasks[i].getPath() + "/comm").trim()).append('\n');
        }
        return sb.append('\n').toString();
    }

    public static boolean isRoot() {
        return DeviceInfo.isRooted();
    }

    public static String getAbiList() {
        return TextUtils.join(",", Build.SUPPORTED_ABIS);
    }

    /**
     * Every line read is newline-terminated. A missing or unreadable file returns what was read so
     * far, possibly an empty string.
     */
    private static String readFile(String path) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            for (String line; (line = reader.readLine()) != null; ) {
                sb.append(line).append('\n');
            }
        } catch (Exception ignored) {
        }
        return sb.toString();
    }
}
