/*
 * Packs a list of files into one flat zip archive, streaming each file through a single reused 8
 * KB buffer.
 */
package com.tordevio.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

    /**
     * Writes the files into one zip archive, each under its own name; the archive's folder is
     * made when missing.
     */
    public static void zipFiles(List<File> files, File zipFile) throws IOException {
        zipFile.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            byte[] buffer = new byte[8192];
            for (File file : files) {
                // Entries use only the file name, so two files with the same name from different
                // folders make putNextEntry throw ZipException on the duplicate.
                out.putNextEntry(new ZipEntry(file.getName()));
                // Each input is closed before its entry is closed. On an IOException the outer
                // stream is closed and the partly written archive stays on disk.
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
        }
    }
}
