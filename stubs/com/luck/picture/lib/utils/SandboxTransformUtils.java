// Stand-in for PictureSelector v3 (com.luck.picture.lib), not served here: hands on to the system picker and a plain file copy.
package com.luck.picture.lib.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies a picked file (a content Uri or a path) into the app's own picture folder. */
public final class SandboxTransformUtils {
    static final String SANDBOX_DIR = "Sandbox";

    public static String copyPathToSandbox(Context context, String url, String mineType) {
        File dir = new File(context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null) : context.getFilesDir(), SANDBOX_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        String ext = mineType != null && mineType.startsWith("image/") ? "." + mineType.substring(6) : ".jpg";
        File target = new File(dir, System.currentTimeMillis() + ext);
        try (InputStream in = open(context, url); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return target.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    static InputStream open(Context context, String url) throws IOException {
        if (url.startsWith("content://") || url.startsWith("file://")) {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(url));
            if (in == null) {
                throw new IOException("no stream for " + url);
            }
            return in;
        }
        return new java.io.FileInputStream(url);
    }

    private SandboxTransformUtils() {
    }
}
