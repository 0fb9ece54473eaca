// Stand-in for Luban (top.zibin.luban, PictureSelector fork), not served here: a plain image copy.
package top.zibin.luban;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Copies each image into the cache folder; the copy stands for the compressed file. */
public final class Luban {
    private final Context context;
    private final List<Uri> sources = new ArrayList<>();
    private OnNewCompressListener listener;

    private Luban(Context context) {
        this.context = context;
    }

    public static Luban with(Context context) {
        return new Luban(context);
    }

    public Luban load(List<Uri> list) {
        sources.addAll(list);
        return this;
    }

    /**
     * This stub ignores the size argument, unlike Luban, where images at or under that many
     * kilobytes skip compression.
     */
    public Luban ignoreBy(int size) {
        return this;
    }

    public Luban setCompressListener(OnNewCompressListener listener) {
        this.listener = listener;
        return this;
    }

    public void launch() {
        File dir = new File(context.getCacheDir(), "luban_disk_cache");
        dir.mkdirs();
        for (Uri uri : sources) {
            String source = uri.toString();
            if (listener != null) {
                listener.onStart();
            }
            File target = new File(dir, System.currentTimeMillis() + "_" + sources.indexOf(uri) + ".jpg");
            try (InputStream in = open(uri); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } catch (IOException e) {
                if (listener != null) {
                    listener.onError(source, e);
                }
                continue;
            }
            if (listener != null) {
                listener.onSuccess(source, target);
            }
        }
    }

    private InputStream open(Uri uri) throws IOException {
        if ("content".equals(uri.getScheme())) {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("no stream for " + uri);
            }
            return in;
        }
        return new FileInputStream(uri.getPath());
    }
}
