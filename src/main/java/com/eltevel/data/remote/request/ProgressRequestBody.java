/*
 * Wraps a request body to report upload progress: writeTo streams the wrapped body through a
 * counting sink and tells the listener, after each chunk, the bytes written so far and the total.
 */
package com.eltevel.data.remote.request;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * 带上传进度回调的请求体，内容与长度都取自被包装的请求体
 */
public class ProgressRequestBody extends RequestBody {

    public interface ProgressListener {
        void onProgress(long bytesWritten, long contentLength);
    }

    private final RequestBody delegate;
    private final ProgressListener listener;

    public ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The total comes from the wrapped body and is -1 when its length is unknown.
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long written = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // Counting after super.write means progress reflects bytes passed on; e.g. chunks
                // of 400, 400 and 200 bytes report 400, 800 and 1000 against 1000.
                written += byteCount;
                if (listener != null) {
                    listener.onProgress(written, total);
                }
            }
        });
        delegate.writeTo(counting);
        // The flush pushes the last buffered bytes through the counting sink, so the final
        // progress call reaches the total.
        counting.flush();
    }
}
