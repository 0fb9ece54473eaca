/*
 * Serves media bytes to Android's MediaDataSource API by passing reads and size queries to a
 * helper built from the hkl source. create() builds an instance and registers it in a static map
 * keyed by source.po(); close() removes that entry and releases both the source and the helper.
 * The size is fetched on the first successful getSize call and then reused.
 */
package media.source;

import android.content.Context;
import android.media.MediaDataSource;
import android.text.TextUtils;

import com.bykv.vk.openvk.nb.nb.feh.nb.nb.b_2;
import com.bykv.vk.openvk.nb.nb.nb.hkl.hkl;

import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;

public class ProxyMediaSource extends MediaDataSource {
    /**
     * Shared across threads; registering a second source with the same key replaces the earlier
     * instance in the map.
     */
    public static final ConcurrentHashMap<String, ProxyMediaSource> instances = new ConcurrentHashMap<>();
    private final Context context;
    private final hkl source;
    private final b_2 cache;

    // Integer.MIN_VALUE marks a size that has not been read yet
    private long size = Integer.MIN_VALUE;

    public ProxyMediaSource(Context context, hkl source) {
        this.context = context;
        this.source = source;
        // The helper is built from the same source, so reads and size queries go to that source's
        // data.
        this.cache = new com.bykv.vk.openvk.nb.nb.feh.nb.nb.a_2(source);
    }

    public static ProxyMediaSource create(Context context, hkl source) {
        ProxyMediaSource instance = new ProxyMediaSource(context, source);
        instances.put(source.po(), instance);
        return instance;
    }

    @Override
    public void close() throws IOException {
        source.gl();
        if (cache != null) cache.feh();
        instances.remove(source.po());
    }

    public hkl getSource() {
        return source;
    }

    @Override
    public long getSize() throws IOException {
        if (size == Integer.MIN_VALUE) {
            // Returning -1 here does not store a size, so a later call checks again and may fetch
            // the size then.
            if (context == null || TextUtils.isEmpty(source.gl())) {
                return -1L;
            }
            // Only this path replaces the sentinel; for example, a helper reporting 5000 makes
            // every later call return 5000 without asking the helper again.
            size = cache.hkl();
        }
        return size;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // Returns the helper's count directly, which MediaDataSource treats as the number of bytes
        // read into buffer starting at offset.
        int length = cache.a(position, buffer, offset, size);
        int bufferLength = buffer.length;
        return length;
    }
}
