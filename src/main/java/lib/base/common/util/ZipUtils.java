package lib.base.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip files.
 */
public final class ZipUtils {

    private ZipUtils() {
    }

    /** Unpacks the zip into the directory; false when it can't be read. */
    public static boolean unzip(String zipPath, File destDir) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    FileUtils.copy(in, out);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
