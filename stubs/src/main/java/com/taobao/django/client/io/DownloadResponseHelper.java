// Stand-in for the maker's storage client: writes a downloaded body to a stream or a file.
package com.taobao.django.client.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Copies a download body (the entity stream of a download response) to its destination. Neither
 * method closes the input.
 */
public class DownloadResponseHelper {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Copies the input to the output until the input ends; the output is flushed, not closed.
     */
    public void writeSingleFile(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        output.flush();
    }

    /**
     * Writes the input into the file starting at byte offset (the file is created if missing),
     * as when resuming a download with a Range request. After each block the listener gets the
     * number of bytes written by this call; an exception it throws ends the write.
     */
    public void writeSingleFile(InputStream input, File file, long offset,
            TransferredListener listener) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            raf.seek(offset);
            byte[] buffer = new byte[BUFFER_SIZE];
            long written = 0;
            int n;
            while ((n = input.read(buffer)) != -1) {
                raf.write(buffer, 0, n);
                written += n;
                listener.onTransferred(written);
            }
        } finally {
            IOUtils.closeQuietly(raf);
        }
    }
}
