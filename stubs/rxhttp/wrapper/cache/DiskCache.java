// Stand-in for RxHttp's disk cache (rxhttp library, not served): one file per key with status, headers, receive time and body.
package rxhttp.wrapper.cache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.ByteString;

public class DiskCache implements InternalCache {
    private final File directory;
    private final long maxSize;

    public DiskCache(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    private File file(String key) {
        return new File(directory, ByteString.encodeUtf8(key).md5().hex());
    }

    @Override
    public synchronized Response get(Request request, String key) throws IOException {
        File f = file(key);
        if (!f.exists()) return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            int code = in.readInt();
            String message = in.readUTF();
            long received = in.readLong();
            int n = in.readInt();
            Headers.Builder headers = new Headers.Builder();
            for (int i = 0; i < n; i++) headers.add(in.readUTF(), in.readUTF());
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            Headers h = headers.build();
            String type = h.get("Content-Type");
            return new Response.Builder()
                    .request(request)
                    .protocol(Protocol.HTTP_1_1)
                    .code(code)
                    .message(message)
                    .headers(h)
                    .body(ResponseBody.create(body, type == null ? null : MediaType.parse(type)))
                    .sentRequestAtMillis(received)
                    .receivedResponseAtMillis(received)
                    .build();
        }
    }

    @Override
    public synchronized Response put(Response response, String key) throws IOException {
        ResponseBody body = response.body();
        byte[] bytes = body == null ? new byte[0] : body.bytes();
        // Here maxSize only caps the size of one body, and nothing evicts old entries as the
        // directory grows, unlike RxHttp's disk cache, which trims its total size to maxSize.
        if (bytes.length <= maxSize) {
            directory.mkdirs();
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file(key)))) {
                out.writeInt(response.code());
                out.writeUTF(response.message());
                out.writeLong(response.receivedResponseAtMillis());
                Headers h = response.headers();
                out.writeInt(h.size());
                for (int i = 0; i < h.size(); i++) {
                    out.writeUTF(h.name(i));
                    out.writeUTF(h.value(i));
                }
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        }
        MediaType type = body == null ? null : body.contentType();
        return response.newBuilder().body(ResponseBody.create(bytes, type)).build();
    }

    @Override
    public synchronized void remove(String key) {
        file(key).delete();
    }

    @Override
    public synchronized void removeAll() {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File f : files) f.delete();
    }
}
