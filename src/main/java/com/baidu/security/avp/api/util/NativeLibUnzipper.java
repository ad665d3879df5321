/*
 * Extracts selected native libraries and an init.tgs file from an APK into a target directory.
 * unzipNativeLibs clears earlier copies, takes the device ABI from the last folder of the app's
 * native library directory, then streams the zip entries and copies each match by file name, using
 * Reflect_getName for entry names and closeQuietly for cleanup.
 */
package com.baidu.security.avp.api.util;

import android.text.TextUtils;

import com.baidu.security.Reflect;
import com.baidu.security.avp.api.config.AvpConfig;
import com.baidu.security.core.AppContext;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class NativeLibUnzipper {
	
	/**
	 * Calls through Reflect.invokeMethod a method on the entry whose name is assembled from a byte
	 * array at run time, casting the result to String. Any failure is printed and yields null.
	 */
	public static String Reflect_getName(final ZipEntry entry) {
		String strRtn = null;
		try {
			strRtn = (String)Reflect.invokeMethod(entry, (new Object() {
                public int t;

                @Override
                public String toString() {
                    byte[] buf = new byte[7];
                    t = 1699532374;
                    buf[0] = (byte) 3319399;
                    t = 114022576;
                    buf[1] = (byte) 869;
                    t = 1465241812;
                    buf[2] = (byte) 1430900;
                    t = 659135546;
                    buf[3] = (byte) 78;
                    t = 2002874469;
                    buf[4] = (byte) 30561;
                    t = 1813558929;
                    buf[5] = (byte) 14168429;
                    t = -477272495;
                    buf[6] = (byte) 238605925;
                    return new String(buf);
                }
            }).toString());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return strRtn;
	}
	
	/**
	 * Returns the last path segment: "/data/app/x/lib/arm64" gives "arm64". split takes a regex
	 * and drops trailing empty pieces, so "a/b/" gives "b".
	 */
	public static final String getFileName(String strInput) {
		String[] strs = strInput.split(File.separator);
		return strs[strs.length - 1];
	}

    /**
     * Synchronized on the class, so calls through this method run one at a time.
     */
    public static synchronized void unzipNativeLibs(String apkPath,
                                                    String fileDir) {

        // An empty segment falls back to "arm"; only "arm64", "x86" and "arm", case-insensitive,
        // can match library entries below.
        String abi = getFileName(AppContext.get().getApplicationInfo().nativeLibraryDir);
        if (TextUtils.isEmpty(abi)) {
            abi = "arm";
        }

        File dir = new File(fileDir);
        if (dir.exists() && dir.isDirectory()) {

            File[] files = dir.listFiles();
            if (files != null) {
                // Earlier extractions are removed so files from a previous APK do not survive;
                // other files in the directory stay.
                for (File f : files) {
                    if (f.getName().endsWith(".so")
                            || "init.tgs".equals(f.getName()))
                    {
                        f.delete();
                    }
                }
            }
        }

        // If the directory is missing and cannot be created, nothing is extracted and no error is
        // reported.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        ZipInputStream zin = null;
        FileOutputStream fos = null;
        try {
            File apkFile = new File(apkPath);
            if (!apkFile.exists()) {
                AvpLog.log("avpsdk1", " unzipSoAndInitAcsLib apkPath : " + apkPath
                        + " failed, file not exist");
                return;
            }
            zin = new ZipInputStream(new FileInputStream(apkFile));
            ZipEntry entry = null;
            byte[] buffer = new byte[1024];

            // Marks that an armeabi-v7a library was seen, so later plain armeabi entries are
            // skipped. If lib/armeabi/libacs.so comes before lib/armeabi-v7a/libacs.so, both go to
            // the same file and the v7a one, written last, wins; in the reverse order the armeabi
            // entry is skipped.
            boolean tArm7 = false;
            while ((entry = zin.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    // ignore dir
                    continue;
                }
                String entryName = Reflect_getName(entry);
                String fileName = getFileName(entryName);

                boolean findIt = false;
                // init.tgs matches by file name in any folder, whatever the ABI.
                if ("init.tgs".equals(fileName)) {
                    findIt = true;
                } else if ("libacs.so".equals(fileName)
                        || "libacs_sdk.so".equals(fileName)
                        || "libcork.so".equals(fileName)
                        || "libcec.so".equals(fileName)) {
                    // The armeabi-v7a test precedes the plain armeabi test because "armeabi" is
                    // also a substring of "armeabi-v7a".
                    if (("arm64".equalsIgnoreCase(abi) && entryName
                            .contains("arm64-v8a"))
                            || ("x86".equalsIgnoreCase(abi) && entryName
                            .contains("/x86/"))) {
                        findIt = true;
                    } else if ("arm".equalsIgnoreCase(abi)
                            && entryName.contains("armeabi-v7a")) {
                        findIt = true;
                        tArm7 = true;
                    } else if ("arm".equalsIgnoreCase(abi)
                            && entryName.contains("armeabi") && !tArm7) {
                        findIt = true;
                    }
                }

                if (findIt) {
                    AvpLog.log("avpsdk1", "match entry.getVirusNames()："
                            + Reflect_getName(entry));

                    // Entries are flattened into fileDir by name alone, so same-named entries
                    // overwrite each other.
                    File destFile = new File(fileDir, fileName);

                    AvpLog.log("avpsdk1", "cp to dest fileDir : " + fileDir
                            + " ; filename : " + fileName);

                    if (destFile.exists()) {
                        destFile.delete();
                    }

                    // Closes the previous entry's stream before opening the next; the finally
                    // block closes the last one.
                    closeQuietly(fos);
                    fos = new FileOutputStream(destFile);
                    int count = 0;
                    // ZipInputStream.read returns -1 at the end of the current entry, so this
                    // copies exactly one entry.
                    while ((count = zin.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                    fos.flush();
                }
            }

            // unzip acslib ok
            AvpLog.log("avpsdk1", "unzipSoAndInitAcsLib from " + apkPath
                    + " success");
        } catch (IOException e) {
            // An IOException ends extraction; files already written stay in place.
            AvpLog.log("avpsdk1", "unzipSoAndInitAcsLib from " + apkPath
                    + " fail");
            printIfDebug(e);

        } finally {
            closeQuietly(fos);
            closeQuietly(zin);
        }
    }

    /**
     * Accepts null; a close failure is printed rather than thrown.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (null != closeable) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void printIfDebug(Throwable e) {
        if (e != null && AvpConfig.debug) {
            e.printStackTrace();
        }
    }

}
