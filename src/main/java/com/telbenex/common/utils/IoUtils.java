/*
 * Static file and HTTP helpers that copy a stream into a file, compare a file's MD5 against an
 * expected hex string, and read a URL's body as text. Each one catches its own exceptions and
 * reports failure only through its result: -1, null, or, for the copy, nothing at all. Callers
 * must therefore check the return value or the file itself.
 */
package com.telbenex.common.utils;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public final class IoUtils {

    private IoUtils() {
    }

    /** Copies the stream into the file at path; the caller closes the stream. */
    public static void saveStream(String path, InputStream is) {
        OutputStream os = null;
        try {
            // Opening the file replaces whatever it held before; an error partway through leaves
            // only the bytes written up to that point.
            os = new FileOutputStream(path);
            byte[] buffer = new byte[8192];
            // read returns -1 only at end of stream, and len can be less than the buffer size, so
            // only that many bytes are written each pass.
            for (int len; (len = is.read(buffer)) != -1; ) {
                os.write(buffer, 0, len);
            }
        } catch (IOException e) {
            // nothing saved
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /** 0 when the file's MD5 is md5, 1 when it differs, -1 when the file can't be read. */
    public static int verifyFile(String path, String md5) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream is = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            for (int len; (len = is.read(buffer)) != -1; ) {
                digest.update(buffer, 0, len);
            }
            is.close();
            // Signum 1 makes BigInteger treat the digest as positive, and %032x pads with leading
            // zeros, so a digest whose first byte is zero still gives 32 hex digits; the
            // comparison ignores case.
            return String.format("%032x", new BigInteger(1, digest.digest())).equalsIgnoreCase(md5) ? 0 : 1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** The body served at url, or null. */
    public static String fetchString(String url) {
        try {
            // The body is returned whatever the status code is; any network or read error gives
            // null.
            return EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(url)).getEntity());
        } catch (Exception e) {
            return null;
        }
    }
}
