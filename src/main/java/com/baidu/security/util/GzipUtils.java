/*
 * Gzip-compresses and decompresses data, either whole byte arrays in memory or from an InputStream
 * to an OutputStream. The byte-array forms wrap the arrays in memory streams and delegate to the
 * stream forms. An IOException is rethrown unchanged through sneakyThrow, so callers can receive a
 * checked IOException that no signature declares.
 */
package com.baidu.security.util;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public abstract class GzipUtils {

    public static byte[] compress(byte[] in) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(in);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        compress(byteArrayInputStream, byteArrayOutputStream);
        // The bytes are already complete here because the stream form has finished and closed the
        // gzip stream.
        byte[] bytes = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.flush();
            byteArrayOutputStream.close();
            byteArrayInputStream.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return bytes;
    }

    public static byte[] decompress(byte[] in) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(in);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        decompress(byteArrayInputStream, byteArrayOutputStream);
        byte[] bytes = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.flush();
            byteArrayOutputStream.close();
            byteArrayInputStream.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return bytes;
    }

    public static void compress(InputStream in, OutputStream out) {

        try {
            GZIPOutputStream gs = new GZIPOutputStream(out);
            byte[] buffer = new byte[2048];
            int n = 0;
            while ((n = in.read(buffer, 0, buffer.length)) != -1) {
                gs.write(buffer, 0, n);
            }
            // finish writes the gzip trailer, and close also closes out; the input stream is left
            // open for the caller.
            gs.flush();
            gs.finish();
            gs.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static void decompress(InputStream in, OutputStream out) {
        // Closing the gzip stream also closes in, while out stays open. Input that is not gzip
        // data fails with a ZipException, which is an IOException.
        try (GZIPInputStream gs = new GZIPInputStream(in)) {
            byte[] buffer = new byte[2048];
            int n = 0;
            while ((n = gs.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast is erased, so the original exception is thrown as is. The RuntimeException
        // return type only lets callers write throw sneakyThrow(e), so the compiler treats that
        // path as ending.
        throw (T) throwable;
    }

}
