// Stand-in for the maker's storage client: a random id kept for the life of the installation.
package com.taobao.django.client.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * An id made once per installation: a random UUID written to the file {@value #FILE_NAME} in the
 * app's files directory and read back on later calls. It changes only when the app's data is
 * cleared.
 */
public class Installation {

    private static final String FILE_NAME = "INSTALLATION";

    private static String sId;

    public static synchronized String id(Context context) {
        if (sId == null) {
            File file = new File(context.getFilesDir(), FILE_NAME);
            try {
                if (!file.exists()) {
                    writeFile(file, UUID.randomUUID().toString());
                }
                sId = readFile(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sId;
    }

    private static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n == -1) {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, DjangoConstant.DEFAULT_CHARSET);
        } finally {
            in.close();
        }
    }

    private static void writeFile(File file, String id) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(id.getBytes(DjangoConstant.DEFAULT_CHARSET));
        } finally {
            out.close();
        }
    }
}
