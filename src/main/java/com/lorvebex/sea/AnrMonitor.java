/*
 * Turns an ANR trace file into a tombstone-style report for the current process and hands the
 * result to a registered callback. All settings live in public fields of the shared INSTANCE,
 * which must be filled in (pid, processName, logDir, appId, appVersion and the dump flags) before
 * reportAnr is called with that instance and a trace file path. reportAnr allows at most one
 * report per 15 seconds and picks out the part of the file that belongs to this pid and process.
 * It puts the buildTombstoneHeader text in front, writes that and optional diagnostics to a file
 * created by TombstoneManager, and then passes the file path to the callback.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.os.Build;
import android.os.FileObserver;
import android.text.TextUtils;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.WxgzHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AnrMonitor {
    /**
     * Shared instance; startTime below is taken when this object is built, so the header's start
     * time is when the class was initialized.
     */
    public static final AnrMonitor INSTANCE = new AnrMonitor();

    /**
     * Directory that tombstone files are created in; the name format adds the slash after it.
     */
    public String logDir;

    /**
     * Cast to WxgzHelper.CrashCallback in reportAnr and called with the file path and, in some
     * cases, the header text.
     */
    public ModuleMarker callback;

    public String appId;

    public String appVersion;

    /**
     * If any of the three counts is positive, reportAnr appends CrashUtil.getLogcat output and
     * passes all three counts to it.
     */
    public int openFdCount;

    public int mapCount;

    public int threadCount;

    public boolean dumpFds;

    public boolean dumpMemory;

    /**
     * When true, reportAnr also needs CrashUtil.checkProcessAnrState to return true before it
     * reads the file.
     */
    public boolean watchEnabled;

    public Context context;

    /**
     * Must equal the pid in a trace line of the form "----- pid N at ..." for that section to be
     * picked.
     */
    public int pid;

    /**
     * Must equal the text after "Cmd line:" on the line right after the matching pid line; it also
     * appears in the header and the file name.
     */
    public String processName;

    public final Date startTime = new Date();

    /**
     * Group 1 is the pid digits and group 2 is the timestamp text, which reportAnr parses with the
     * yyyy-MM-dd HH:mm:ss format.
     */
    public final Pattern pidLinePattern = Pattern.compile("^-----\\spid\\s(\\d+)\\sat\\s(.*)\\s-----$");

    /**
     * Group 1 is everything after "Cmd line:" and the whitespace that follows it.
     */
    public final Pattern cmdLinePattern = Pattern.compile("^Cmd\\sline:\\s+(.*)$");

    /**
     * Millisecond time of the last call that found trace content; the starting value of zero lets
     * the first call through.
     */
    public long lastReportTime = 0;

    public FileObserver anrObserver = null;

    /**
     * Reads the file line by line and keeps only the first section whose pid line has this pid and
     * a time within 15 seconds of now, and whose next line is this process's Cmd line. Any read or
     * parse error throws away everything collected.
     */
    public static void reportAnr(AnrMonitor monitor, String path) {
        String message;
        String content;
        Date date = new Date();
        // This one timestamp drives the throttle, the 15-second window around the trace time, the
        // header's crash time and the file name.
        long now = date.getTime();
        // skip when reported recently, or when watching and the process is not in ANR state
        if (now - monitor.lastReportTime < 15000L || (monitor.watchEnabled && !CrashUtil.checkProcessAnrState(monitor.context, 15000L))) {
            return;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        StringBuilder temp = new StringBuilder();
        BufferedReader fileReader = null;
        try {
            fileReader = new BufferedReader(new FileReader(path));
            boolean result = false;
            while (true) {
                String line = fileReader.readLine();
                if (line != null) {
                    // Once result is true, later pid lines are no longer matched; they are copied
                    // as body text unless an end line comes first.
                    if (!result && line.startsWith("----- pid ")) {
                        Matcher pidMatcher = monitor.pidLinePattern.matcher(line);
                        if (!pidMatcher.find() || pidMatcher.groupCount() != 2) {
                            continue;
                        }
                        String groupOne = pidMatcher.group(1);
                        String groupTwo = pidMatcher.group(2);
                        if (groupOne == null || groupTwo == null) {
                            continue;
                        }
                        if (monitor.pid != Integer.parseInt(groupOne)) {
                            continue;
                        }
                        // A timestamp that doesn't fit the format throws ParseException here, and
                        // so does a pid too large for parseInt; either one ends the whole read in
                        // the catch below with content set to null.
                        Date anrParsedDate = dateFormat.parse(groupTwo);
                        if (anrParsedDate == null) {
                            continue;
                        }
                        // The trace must be stamped within 15 seconds either side of now; for
                        // example, a trace 20 seconds old is skipped.
                        if (Math.abs(anrParsedDate.getTime() - now) > 15000L) {
                            continue;
                        }
                        // The Cmd line must come right after the pid line; this read uses that
                        // line up, so a line that fails the match is not checked again as a pid
                        // line.
                        line = fileReader.readLine();
                        if (line == null) {
                            continue;
                        }
                        Matcher cmdMatcher = monitor.cmdLinePattern.matcher(line);
                        if (!cmdMatcher.find() || cmdMatcher.groupCount() != 1) {
                            continue;
                        }
                        String group = cmdMatcher.group(1);
                        if (group == null) {
                            continue;
                        }
                        if (!group.equals(monitor.processName)) {
                            continue;
                        }
                        // The collected text starts with the Cmd line and a mode marker; the pid
                        // line itself is left out.
                        result = true;
                        temp.append(line);
                        temp.append('\n');
                        temp.append("Mode: Watching /data/anr/*\n");
                        continue;
                    } else if (!result) {
                        continue;
                    } else if (!line.startsWith("----- end ")) {
                        temp.append(line);
                        temp.append('\n');
                        continue;
                    }
                }
                break;
            }
            content = temp.toString();
        } catch (Exception e) {
            content = null;
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (Exception e) {
                }
            }
        }

        // Empty or null content (no matching section, or a read error) gives no report and leaves
        // lastReportTime unchanged, so the next call is not throttled.
        if (!TextUtils.isEmpty(content)) {
            // The throttle starts here, before the TombstoneManager check, so a call that stops at
            // that check still blocks the next 15 seconds.
            monitor.lastReportTime = date.getTime();
            if (!TombstoneManager.INSTANCE.isReady()) {
                return;
            }

            try {
                message = monitor.buildTombstoneHeader(date, content);
            } catch (Exception e) {
                ErrorLog.INSTANCE.getClass();
                message = null;
            }
            // The name stamp is milliseconds times 1000, zero-padded to 20 digits. With logDir
            // "/d", a time of 1234 ms, appVersion "v" and processName "p", the name is
            // "/d/tombstone_00000000000001234000_v__p.anr.xcrash".
            long fileTime = date.getTime() * 1000L;
            File logFile;
            try {
                String fileNameFormat = "%s/%s_%020d_%s__%s%s";
                logFile = TombstoneManager.INSTANCE.createLogFile(String.format(Locale.US, fileNameFormat, monitor.logDir, "tombstone", fileTime, monitor.appVersion, monitor.processName, ".anr.xcrash"));
            } catch (Exception e) {
                ErrorLog.INSTANCE.getClass();
                logFile = null;
            }
            if (logFile != null) {

                RandomAccessFile randomAccessFile = null;
                try {
                    // Mode "rws" writes both content and file metadata synchronously to storage.
                    randomAccessFile = new RandomAccessFile(logFile, "rws");
                    // If the header failed to build, message is null and the file starts straight
                    // with the diagnostics.
                    if (message != null) {
                        randomAccessFile.write(message.getBytes("UTF-8"));
                    }
                    // once the header is in the file it is no longer handed to the callback
                    message = null;
                    if (monitor.mapCount > 0 || monitor.openFdCount > 0 || monitor.threadCount > 0) {
                        randomAccessFile.write(CrashUtil.getLogcat(monitor.mapCount, monitor.openFdCount, monitor.threadCount).getBytes("UTF-8"));
                    }
                    if (monitor.dumpFds) {
                        randomAccessFile.write(CrashUtil.getFds().getBytes("UTF-8"));
                    }
                    if (monitor.dumpMemory) {
                        randomAccessFile.write(CrashUtil.getMemoryInfo().getBytes("UTF-8"));
                    }
                    // Extra info is appended last, and no flag controls it.
                    randomAccessFile.write(CrashUtil.getExtraInfo().getBytes("UTF-8"));
                } catch (Exception e) {
                    ErrorLog.INSTANCE.getClass();
                } finally {
                    if (randomAccessFile != null) {
                        try {
                            randomAccessFile.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // Callback failures are ignored. The callback gets a null path when no file was
            // created, and it gets the header text only if the code never got past writing the
            // header to the file.
            ModuleMarker moduleMarker = monitor.callback;
            if (moduleMarker != null) {
                try {
                    String absolutePath = logFile == null ? null : logFile.getAbsolutePath();
                    ((WxgzHelper.CrashCallback) moduleMarker).onCrash(absolutePath, message);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Builds the plain-text header: a banner, crash type anr, start and crash times with
     * milliseconds and zone offset, app id and version, the root flag, device build fields, and
     * pid with process name. The trace text follows, between a dashed line and a line of plus
     * signs. Anything thrown by CrashUtil reaches the caller, which catches it.
     */
    public final String buildTombstoneHeader(Date logTime, String anrTraces) {
        DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

        return new StringBuilder().append("*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***\n")
                .append("Tombstone maker: 'xCrash 2.4.9'\n")
                .append("Crash type: '").append("anr").append("'\n")
                .append("Start time: '")
                .append(timeFormat.format(this.startTime)).append("'\n")
                .append("Crash time: '")
                .append(timeFormat.format(logTime)).append("'\n")
                .append("App ID: '")
                .append(this.appId).append("'\n")
                .append("App version: '")
                .append(this.appVersion).append("'\n")
                .append("Rooted: '")
                .append((CrashUtil.isRoot() ? "Yes" : "No")).append("'\n")
                .append("API level: '")
                .append(Build.VERSION.SDK_INT).append("'\n")
                .append("OS version: '")
                .append(Build.VERSION.RELEASE).append("'\n")
                .append("ABI list: '")
                .append(CrashUtil.getAbiList()).append("'\n")
                .append("Manufacturer: '")
                .append(Build.MANUFACTURER).append("'\n")
                .append("Brand: '")
                .append(Build.BRAND).append("'\n")
                .append("Model: '")
                .append(Build.MODEL).append("'\n")
                .append("Build fingerprint: '")
                .append(Build.FINGERPRINT).append("'\n")
                .append("pid: ").append(this.pid)
                .append("  >>> ").append(this.processName).append(" <<<\n\n")
                .append("--- --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---").append("\n")
                .append(anrTraces).append("\n").append("+++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++").append("\n\n").toString();
    }



}
