/*
 * Streams the content behind an Android content Uri as an OkHttp request body with the given media
 * type.
 */
package com.melnovio.common.overwrite;

import android.content.ContentResolver;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class UriRequestBody extends RequestBody {
    private final MediaType mediaType;
    private final ContentResolver contentResolver;
    private final Uri uri;

    public UriRequestBody(MediaType mediaType, ContentResolver contentResolver, Uri uri) {
        if (uri == null) {
            throw new NullPointerException("uri == null");
        }
        this.mediaType = mediaType;
        this.contentResolver = contentResolver;
        this.uri = uri;
    }

    @Override
    public long contentLength() throws IOException {
        // -1 tells OkHttp the length is unknown, so the body is sent with chunked transfer
        // encoding.
        return -1;
    }

    @Nullable
    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {
        // A new stream is opened on each call, so the body can be written again on a retry;
        // try-with-resources closes the stream even if writing fails.
        try (Source source = Okio.source(contentResolver.openInputStream(uri))) {
            sink.writeAll(source);
        }
    }
}
