/*
 * Stand-in for Baidu's native APK vulnerability checker (a JNI library that cannot be had). It runs no native
 * code: it reads the APK in Java and looks for the two flaws the engine reports:
 *   - MasterKey: two zip entries with the same name (read from the central directory and from the local
 *     headers), answered as "masterkey#<entry name>";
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
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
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

    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int EOCD_SIZE = 22;
    private static final int CENTRAL_HEADER_SIZE = 46;
    private static final int MAX_CENTRAL_DIRECTORY = 64 << 20;

    private final String libPath;

    public VulnDroidNative(String libPath) {
        this.libPath = libPath;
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
        String duplicate = firstDuplicate(centralDirectoryNames(file));
        if (duplicate == null) {
            duplicate = firstDuplicate(localHeaderNames(file));
        }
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
        if (names == null) {
            return null;
        }
        Set<String> seen = new HashSet<>();
        for (String name : names) {
            if (!seen.add(name)) {
                return name;
            }
        }
        return null;
    }

    /** Entry names as the central directory lists them; null when it cannot be read (not a zip, zip64). */
    private static List<String> centralDirectoryNames(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long length = raf.length();
            if (length < EOCD_SIZE) {
                return null;
            }
            int tailSize = (int) Math.min(length, EOCD_SIZE + 0xffff);
            byte[] tail = new byte[tailSize];
            raf.seek(length - tailSize);
            raf.readFully(tail);
            int eocd = -1;
            for (int i = tailSize - EOCD_SIZE; i >= 0; i--) {
                if (le32(tail, i) == EOCD_SIGNATURE && i + EOCD_SIZE + le16(tail, i + 20) <= tailSize) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) {
                return null;
            }
            int count = le16(tail, eocd + 10);
            long size = le32(tail, eocd + 12) & 0xffffffffL;
            long offset = le32(tail, eocd + 16) & 0xffffffffL;
            if (count == 0xffff || offset == 0xffffffffL || size > MAX_CENTRAL_DIRECTORY || offset + size > length) {
                return null;
            }
            byte[] cd = new byte[(int) size];
            raf.seek(offset);
            raf.readFully(cd);
            List<String> names = new ArrayList<>(count);
            int p = 0;
            for (int n = 0; n < count; n++) {
                if (p + CENTRAL_HEADER_SIZE > cd.length || le32(cd, p) != CENTRAL_SIGNATURE) {
                    return null;
                }
                int nameLength = le16(cd, p + 28);
                int extraLength = le16(cd, p + 30);
                int commentLength = le16(cd, p + 32);
                if (p + CENTRAL_HEADER_SIZE + nameLength > cd.length) {
                    return null;
                }
                names.add(new String(cd, p + CENTRAL_HEADER_SIZE, nameLength, StandardCharsets.UTF_8));
                p += CENTRAL_HEADER_SIZE + nameLength + extraLength + commentLength;
            }
            return names;
        } catch (IOException e) {
            return null;
        }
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

    private static int le16(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
    }

    private static int le32(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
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

    @Override
    public String toString() {
        return "VulnDroidNative{" + libPath + "}";
    }
}
