// Stand-in for PictureSelector v3 (com.luck.picture.lib), not served here: hands on to the system picker and a plain file copy.
package com.luck.picture.lib.manager;

import android.content.Context;

import java.io.File;

public final class PictureCacheManager {
    /** Deletes the copies the picker made in the app's picture folder. */
    public static void deleteCacheDirFile(Context context, int type) {
        File base = context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null) : context.getFilesDir();
        File[] files = new File(base, "Sandbox").listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private PictureCacheManager() {
    }
}
