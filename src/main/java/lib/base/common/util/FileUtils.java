package lib.base.common.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copies, directories and version files.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** Copies the rest of the stream; returns the number of bytes copied. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    /** The path under external storage, or null when that is not mounted. */
    public static File getExternalDir(Context context, String path) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    public static void deleteRecursively(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!file.delete() && file.exists()) {
            throw new IOException("cannot delete " + file);
        }
    }

    /** The version in the file's ".sig" companion, -1 when it is missing or unreadable. */
    public static int readVersion(String path, boolean unused) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path + ".sig"))) {
            return Integer.parseInt(reader.readLine().trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** Copies the asset to the file, through a temporary file; false on failure. */
    public static boolean installDatabase(Context context, String asset, File file, boolean unused) {
        File tmp = new File(file.getPath() + ".tmp");
        try (InputStream in = context.getAssets().open(asset);
             OutputStream out = new FileOutputStream(tmp)) {
            copy(in, out);
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        return tmp.renameTo(file);
    }
}
