// Stand-in for the maker's storage client: MD5 digests as lower-case hex text.
package com.taobao.django.client.util;

import com.taobao.django.client.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of text, files, file chunks and streams, always as 32 lower-case hex digits. The storage
 * server reports chunk digests in the same form, and callers compare them with equals.
 */
public class MD5Utils {

    private static final int BUFFER_SIZE = 8192;

    /**
     * MD5 of the UTF-8 bytes of the text.
     */
    public static String getMD5String(String text) {
        MessageDigest digest = newDigest();
        digest.update(text.getBytes(DjangoConstant.DEFAULT_CHARSET));
        return toHex(digest.digest());
    }

    public static String getFileMD5String(File file) throws IOException {
        return getInputStreamMD5String(new FileInputStream(file));
    }

    /**
     * MD5 of one chunk of the file: bytes [(sequence - 1) * chunkSize, sequence * chunkSize),
     * cut at the end of the file.
     *
     * @param sequence 1-based chunk number
     */
    public static String getFileChunkMD5String(File file, int sequence, long chunkSize)
            throws IOException {
        MessageDigest digest = newDigest();
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            long start = (sequence - 1) * chunkSize;
            long remain = Math.min(chunkSize, raf.length() - start);
            raf.seek(start);
            byte[] buffer = new byte[BUFFER_SIZE];
            while (remain > 0) {
                int n = raf.read(buffer, 0, (int) Math.min(buffer.length, remain));
                if (n == -1) {
                    break;
                }
                digest.update(buffer, 0, n);
                remain -= n;
            }
        } finally {
            IOUtils.closeQuietly(raf);
        }
        return toHex(digest.digest());
    }

    /**
     * MD5 of everything left in the stream, which is then closed. A null stream (e.g. a contact
     * without photo) gives null.
     */
    public static String getInputStreamMD5String(InputStream input) throws IOException {
        if (input == null) {
            return null;
        }
        MessageDigest digest = newDigest();
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = input.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        } finally {
            IOUtils.closeQuietly(input);
        }
        return toHex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // every Java and Android runtime provides MD5
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
