/*
 * Extracts zip archives into a directory, listing entries with a ZipInputStream and copying each
 * entry's bytes from a ZipFile opened on the same archive. Each entry's resolved path must stay
 * inside the target, or an IOException stops extraction and leaves the entries already written in
 * place.
 */
package kd.bos.ops.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * jar zip util
 */
public class ZipUtils {
    public static final String SUFFIX = ".zip";

    private static final Logger LOGGER = LoggerFactory.getLogger(ZipUtils.class);

    /**
     * Extracts next to the archive: /tmp/x/a.zip goes into /tmp/x.
     */
    public static void unZip(String zipPath) throws Exception {
        File zip = new File(zipPath);
        unZip(zip, zip.getAbsoluteFile().getParent());
    }

    public static void unZip(File zip, String des) throws Exception {
        try (ZipFile zipFile = new ZipFile(zip);
             FileInputStream fis = new FileInputStream(zip);
             ZipInputStream zis = new ZipInputStream(fis)) {
            ZipEntry entry;
            // Canonicalised once, so each entry's canonical path, with .. and links resolved, can
            // be compared against it.
            String desCanonical = new File(des).getCanonicalPath();
            while ((entry = zis.getNextEntry()) != null) {
                File desFile = new File(des + File.separator + entry.getName());
                checkInsideDir(desFile, desCanonical, entry.getName());
                // A failure to create a directory is only logged, and extraction goes on.
                if (entry.isDirectory()) {
                    if (!desFile.exists()) {
                        if (!desFile.mkdir()) {
                            LOGGER.error("Unable to create dir: " + desFile);
                        }
                    }
                    continue;
                }

                File parent = desFile.getParentFile();
                // Every missing parent level is created, since zips need not hold directory
                // entries for nested paths.
                if (!parent.exists()) {
                    if (!parent.mkdirs()) {
                        LOGGER.error("Unable to create dir: " + parent);
                    }
                }

                // A file already at the destination is overwritten.
                try (InputStream is = zipFile.getInputStream(entry);
                     FileOutputStream fos = new FileOutputStream(desFile)){
                    FileUtils.copy(is, fos);
                }
            }
        }
    }

    /**
     * The trailing separator on the prefix stops a sibling such as /out2/x from passing as inside
     * /out; the target directory itself is accepted.
     */
    private static void checkInsideDir(File file, String dirCanonical, String entryName) throws IOException {
        String fileCanonical = file.getCanonicalPath();
        String prefix = dirCanonical.endsWith(File.separator) ? dirCanonical : dirCanonical + File.separator;
        if (!fileCanonical.equals(dirCanonical) && !fileCanonical.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + entryName);
        }
    }
}
