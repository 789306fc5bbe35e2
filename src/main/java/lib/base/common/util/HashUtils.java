package lib.base.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests of bytes and files.
 */
public final class HashUtils {

    private HashUtils() {
    }

    public static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** The digest of a file's content, or null when it can't be read. */
    public static byte[] digest(String algorithm, File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                md.update(buffer, 0, n);
            }
            return md.digest();
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] digestFile(String algorithm, File file) {
        return digest(algorithm, file);
    }
}
