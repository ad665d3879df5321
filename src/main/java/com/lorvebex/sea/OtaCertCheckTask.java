/*
 * Background task that inspects otacerts.zip under /system/etc/security and, when the check flags
 * it, sends an encrypted base report with type 99. doBackground runs the check with the SDK
 * context, onSuccess sends only non-empty results, and onError ignores failures.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.text.TextUtils;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.WxgzHelper;
import org.xutils.common.task.AbsTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public final class OtaCertCheckTask extends AbsTask<String> {


    @Override
    public String doBackground() {
        try {
            Context context = WxgzHelper.getInstance().getContext();
            if (context == null) {
                return null;
            }
            return getOTACheckIllegalData(context);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }
    @Override
    public void onError(Throwable throwable, boolean b) {
    }
    @Override
    public void onSuccess(String result) {
        if (!TextUtils.isEmpty(result)) {
            ReportManager.Holder.INSTANCE.sendReport(99, result);
        }
    }

    /**
     * Two checks decide the result. One compares an MD5 of the entry "testkey.x509.pem" inside the
     * zip with a single fixed digest. The other looks up an MD5 of the whole zip file in
     * ScanConstants.knownHashes. A report is built when the file digest is not in the list or the
     * entry digest matches; otherwise null is returned.
     */
    private String getOTACheckIllegalData(Context context) throws Exception {

        String result = null;

        // Same file as prefix + "otacerts.zip" below; it is read a second time for the whole-file
        // digest.
        String filePath = "/system/etc/security/otacerts.zip";
        String		prefix				= "/system/etc/security/";		// directory to check the files are in
        String[]	knownHashes		= ScanConstants.knownHashes;


        ZipFile zipFile = new ZipFile(prefix + "otacerts.zip");
        String zipHash = "";
        MessageDigest zipDigest = null;
        BufferedInputStream bis = new BufferedInputStream(
                new FileInputStream(prefix + "otacerts.zip"));
        ZipInputStream zis = new ZipInputStream(bis);
        // Entries are listed through the stream, but each entry's bytes are read through zipFile.
        ZipEntry entry = zis.getNextEntry();
        while (entry != null) {
            if (!entry.isDirectory() && entry.getName().equals("testkey.x509.pem")) {
                InputStream in = zipFile.getInputStream(entry);
                try {
                    byte[] buffer = new byte[1024];
                    zipDigest = MessageDigest.getInstance("MD5");
                    int len = 0;
                    while ((len = in.read(buffer, 0, 1024)) != -1) {
                        zipDigest.update(buffer, 0, len);
                    }
                    in.close();

                    // Stops at the first matching entry. With no such entry, zipDigest stays null
                    // and zipHash stays "", so ifTestKey is false.
                    break;
                } catch (Exception exc) {
                    exc.printStackTrace();
                    in.close();
                }
            }
            entry = zis.getNextEntry();
        }
        zis.closeEntry();
        zis.close();
        zipFile.close();
        if (zipDigest != null) {
            zipHash = ScanConstants.toHex(zipDigest.digest());
        }


        boolean ifTestKey = zipHash.equals("4033dafc873dc7271e205b83cc9b4b17");

        String fileHash = null;
        File fp = new File(filePath);

        if (fp.isFile()) {
            int len = 0;
            byte[] buffer = new byte[1024];
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
                FileInputStream in = new FileInputStream(fp);
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }
                in.close();
                byte[] digestBytes = digest.digest();
                fileHash = ScanConstants.toHex(digestBytes);

            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        boolean check = false;
        // Digests are compared as exact strings, so the letter case from toHex must match that in
        // knownHashes.
        for (String knownHash : knownHashes) {

            if (fileHash.equals(knownHash)) {
                check = true;
                break;
            }

        }
        // Either condition alone triggers the report. The payload is only the base device info
        // with the app key, DES-encrypted and Base64-encoded.
        if (!check || ifTestKey) {
            BaseReport baseReport = new BaseReport();
            SafeUtils.fillBaseInfo(context, baseReport, null);
            String jsonData = SafeUtils.buildBaseJson(baseReport, WxgzHelper.getInstance().getAppkey());
            result = jsonData != null ? SafeUtils.encryptDesBase64(jsonData) : null;
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
