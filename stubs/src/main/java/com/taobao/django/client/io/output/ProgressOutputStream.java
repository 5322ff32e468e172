// Stand-in for the maker's storage client: an output stream that reports bytes written.
package com.taobao.django.client.io.output;

import com.taobao.django.client.io.TransferredListener;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes every write to the wrapped stream, then tells the listener the total number of bytes
 * written through this stream so far. An exception thrown by the listener ends the write.
 */
public class ProgressOutputStream extends FilterOutputStream {

    private final TransferredListener listener;
    private long transferred;

    public ProgressOutputStream(OutputStream out, TransferredListener listener) {
        super(out);
        this.listener = listener;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        transferred++;
        listener.onTransferred(transferred);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        transferred += len;
        listener.onTransferred(transferred);
    }
}
