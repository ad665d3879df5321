/*
 * Stand-in for Baidu's native APK vulnerability checker (a JNI library that cannot be had). It runs no native
 * code: it reads the APK in Java and looks for the two flaws the engine reports:
 *   - MasterKey: two zip entries with the same name (read from the local headers), answered as
 *     "masterkey#<entry name>";
 *   - FakeID: a signature block (META-INF/*.RSA, *.DSA, *.EC) whose certificates do not hold together: a
 *     certificate names as issuer the subject of another certificate in the block but its signature does not
 *     verify with that certificate's key, or, in a block of several certificates, one is linked to none of the
 *     others; answered as "fakeid#<subject of that certificate>".
 * Otherwise, and for a file that cannot be read, the answer is "".
 */
package com.baidu.droidsploit;

import com.baidu.security.acs.AcsNative;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class VulnDroidNative {
    /** True when the checker cannot run; the Java checker always can. */
    public static boolean nativeUnavailable = false;

    /** The native checker loads its library from libPath; the Java checker needs none. */
    public VulnDroidNative(String libPath) {
    }

    /** "masterkey#&lt;entry&gt;", "fakeid#&lt;subject&gt;" or "". */
    public String vulnScanApk(String apkPath) {
        if (apkPath == null) {
            return "";
        }
        File file = new File(apkPath);
        if (!file.isFile()) {
            return "";
        }
        String duplicate = firstDuplicate(localHeaderNames(file));
        if (duplicate != null) {
            return "masterkey#" + duplicate;
        }
        String subject = brokenChainSubject(file);
        if (subject != null) {
            return "fakeid#" + subject;
        }
        return "";
    }

    // ---- MasterKey ----

    private static String firstDuplicate(List<String> names) {
        Set<String> seen = new HashSet<>();
        for (String name : names) {
            if (!seen.add(name)) {
                return name;
            }
        }
        return null;
    }

    /** Entry names in the order of the local headers, as far as they can be read. */
    private static List<String> localHeaderNames(File file) {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                names.add(entry.getName());
            }
        } catch (IOException | IllegalArgumentException e) {
            // keep the names read before the damage
        }
        return names;
    }

    // ---- FakeID ----

    /** Subject of the first certificate that breaks its block's chain; null when every block holds together. */
    private static String brokenChainSubject(File file) {
        List<byte[]> blocks;
        try {
            blocks = AcsNative.signatureBlocks(file);
        } catch (IOException e) {
            return null;
        }
        for (byte[] block : blocks) {
            if (block == null) {
                continue;
            }
            List<X509Certificate> certs = new ArrayList<>();
            try {
                for (Certificate cert : CertificateFactory.getInstance("X.509")
                        .generateCertificates(new ByteArrayInputStream(block))) {
                    if (cert instanceof X509Certificate) {
                        certs.add((X509Certificate) cert);
                    }
                }
            } catch (GeneralSecurityException e) {
                continue;
            }
            String subject = brokenChainSubject(certs);
            if (subject != null) {
                return subject;
            }
        }
        return null;
    }

    private static String brokenChainSubject(List<X509Certificate> certs) {
        for (int i = 0; i < certs.size(); i++) {
            X509Certificate cert = certs.get(i);
            boolean selfIssued = cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal());
            boolean issuerPresent = false;
            boolean issuerVerifies = false;
            boolean issuesAnother = false;
            // the next certificate first: a chain is usually stored leaf first
            for (int k = 1; k < certs.size(); k++) {
                X509Certificate other = certs.get((i + k) % certs.size());
                if (other.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
                    issuesAnother = true;
                }
                if (!selfIssued && !issuerVerifies
                        && other.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                    issuerPresent = true;
                    issuerVerifies = verifies(cert, other);
                }
            }
            if (issuerPresent && !issuerVerifies) {
                return cert.getSubjectX500Principal().getName();
            }
            if (certs.size() > 1 && !issuerPresent && !issuesAnother) {
                return cert.getSubjectX500Principal().getName();
            }
        }
        return null;
    }

    private static boolean verifies(X509Certificate cert, X509Certificate issuer) {
        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }
}
