/*
 * Maps a store path and cache key to final and .temp files, measures whichever exists, and writes
 * chunks at an offset in a random-access file.
 */
package app.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {

    /**
     * If storePath names a regular file it is deleted so the directory can be made; the returned
     * cacheKey.temp file itself is not created.
     */
    public static File getTempFile(final String storePath, final String cacheKey) {
        File f = new File(storePath);
        if (f.isFile()) {
            f.delete();
        }
        if (!f.exists()) {
            f.mkdirs();
        }
        return new File(f, (cacheKey + ".temp"));
    }

    public static File getFile(final String storePath, final String cacheKey) {
        File f = new File(storePath);
        if (f.isFile()) {
            f.delete();
        }
        if (!f.exists()) {
            f.mkdirs();
        }
        return new File(f, cacheKey);
    }

    /**
     * Prefers the final file and falls back to the .temp one, giving 0 when neither exists; both
     * lookups create the store directory.
     */
    public static long getFileLength(final String storePath, final String cacheKey) {
        long length = 0;
        File file = getFile(storePath,cacheKey);
        if(file.exists()){
            length = file.length();
        }else {
            file = getTempFile(storePath,cacheKey);
            if(file.exists()){
                length = file.length();
            }
        }
        return length;
    }

    // Write errors are passed to the caller.
    public static void writeAt(RandomAccessFile outputStream, byte[] data, int onePreReadLen,
                                int readLen, String cacheKey) throws IOException {
        // Seeks to absolute position onePreReadLen and writes the first readLen bytes of data
        // there, overwriting existing bytes.
        long offset = onePreReadLen;
        try {
            outputStream.seek(offset);
            outputStream.write(data, 0, readLen);
        } catch (Throwable e) {
            throw e;
        }
    }

}
