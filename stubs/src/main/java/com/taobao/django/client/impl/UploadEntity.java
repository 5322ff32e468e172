// Stand-in for the maker's storage client: an upload body that reports the bytes sent.
package com.taobao.django.client.impl;

import com.taobao.django.client.io.TransferredListener;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Raw request body: a byte range of a file (sent with its length), or a stream of unknown length
 * (sent chunked). After each block written the listener, when there is one, gets the number of
 * bytes sent so far; an exception it throws stops the request.
 */
class UploadEntity extends AbstractHttpEntity {

    private static final int BUFFER_SIZE = 8192;

    private final File file;
    private final long offset;
    private final long length;
    private final InputStream stream;
    private final TransferredListener listener;

    private UploadEntity(File file, long offset, long length, InputStream stream,
            TransferredListener listener) {
        this.file = file;
        this.offset = offset;
        this.length = length;
        this.stream = stream;
        this.listener = listener;
        setContentType("application/octet-stream");
        setChunked(stream != null);
    }

    /**
     * length bytes of the file from offset.
     */
    static UploadEntity ofFile(File file, long offset, long length, TransferredListener listener) {
        return new UploadEntity(file, offset, length, null, listener);
    }

    /**
     * Everything left in the stream, which is not closed here.
     */
    static UploadEntity ofStream(InputStream stream, TransferredListener listener) {
        return new UploadEntity(null, 0, -1, stream, listener);
    }

    @Override
    public boolean isRepeatable() {
        return file != null;
    }

    @Override
    public long getContentLength() {
        return length;
    }

    @Override
    public boolean isStreaming() {
        return stream != null;
    }

    /**
     * Not used by the client, which only writes the body.
     */
    @Override
    public InputStream getContent() {
        throw new UnsupportedOperationException("upload body can only be written");
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        if (file == null) {
            copy(stream, out, Long.MAX_VALUE);
            return;
        }
        FileInputStream in = new FileInputStream(file);
        try {
            in.getChannel().position(offset);
            copy(in, out, length);
        } finally {
            in.close();
        }
    }

    private void copy(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long sent = 0;
        while (sent < limit) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, limit - sent));
            if (n == -1) {
                break;
            }
            out.write(buffer, 0, n);
            sent += n;
            if (listener != null) {
                listener.onTransferred(sent);
            }
        }
        out.flush();
    }
}
