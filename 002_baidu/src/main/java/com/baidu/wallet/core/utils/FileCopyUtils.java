package com.baidu.wallet.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * File and stream copying.
 */
public class FileCopyUtils {

    private static final int BUFFER_SIZE = 4096;

    /** Copies a file; returns the number of bytes copied. */
    public static int copy(File in, File out) throws IOException {
        InputStream input = new FileInputStream(in);
        try {
            return copy(input, out);
        } finally {
            input.close();
        }
    }

    private static int copy(InputStream in, File out) throws IOException {
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream output = new FileOutputStream(out);
        try {
            int count = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                count += read;
            }
            output.flush();
            return count;
        } finally {
            output.close();
        }
    }

    /** Copies the stream into the file (the stream is closed); false on failure. */
    public static boolean copyToFile(InputStream in, File out) {
        try {
            copy(in, out);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /** Writes the text as UTF-8 into the file; false on failure. */
    public static boolean copyToFile(String text, File out) {
        try {
            return copyToFile(new java.io.ByteArrayInputStream(text.getBytes("UTF-8")), out);
        } catch (IOException e) {
            return false;
        }
    }

    /** Reads all of the reader into a string and closes it. */
    public static String copyToString(Reader in) throws IOException {
        try {
            StringBuilder out = new StringBuilder();
            char[] buffer = new char[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.append(buffer, 0, read);
            }
            return out.toString();
        } finally {
            in.close();
        }
    }
}
