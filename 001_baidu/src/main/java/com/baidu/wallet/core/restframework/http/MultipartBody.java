/*
 * Builds a multipart/form-data body from ordered text parameters and at most one file part, then
 * streams it through writeTo. Callers fill it with addParam, addExtra and addFilePart and then
 * call writeTo once. The boundary from getBoundary must be the one named in the request's
 * Content-Type, because every part is delimited by it. When writeTo was told not to close the file
 * stream, release closes it. Text parts always come before the file part, and a closing boundary
 * always ends the output.
 */
package com.baidu.wallet.core.restframework.http;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A multipart/form-data body: text parameters and one file part.
 */
public class MultipartBody {

    private static final String CRLF = "\r\n";

    /**
     * Fixed for each instance; every delimiter written by writeTo uses this value, so it must not
     * occur inside any part's content.
     */
    private final String boundary = "----WalletBoundary" + Long.toHexString(System.currentTimeMillis());

    /**
     * LinkedHashMap keeps the parts in the order they were added; adding a name again replaces its
     * value but keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    private String fieldName;

    private String fileName;

    private String contentType;

    private InputStream stream;

    private boolean closeAfterWrite;

    public void addParam(String name, String value) {
        // A null value becomes empty, so the part is still written, with an empty body.
        params.put(name, value == null ? "" : value);
    }

    /**
     * A second call replaces the earlier file part, because only one is kept; an empty or null
     * content type falls back to application/octet-stream.
     */
    public void addFilePart(String fieldName, String fileName, InputStream in, String contentType,
            boolean closeAfterWrite) {
        this.fieldName = fieldName;
        this.fileName = fileName;
        this.stream = in;
        this.contentType = TextUtils.isEmpty(contentType) ? "application/octet-stream" : contentType;
        this.closeAfterWrite = closeAfterWrite;
    }

    /** Adds the extra text as a part named "extra" when not empty. */
    public void addExtra(String extra) {
        if (!TextUtils.isEmpty(extra)) {
            addParam("extra", extra);
        }
    }

    public String getBoundary() {
        return boundary;
    }

    /** The file part's stream. */
    public InputStream getStream() {
        return stream;
    }

    /**
     * Each text part is written as a boundary line, a Content-Disposition header, a blank line and
     * the value, all encoded as UTF-8. The file part follows, and its bytes are copied in
     * 4096-byte chunks until read reports no more data. The closing "--boundary--" line comes
     * last.
     */
    public void writeTo(OutputStream out) throws IOException {
        for (Map.Entry<String, String> e : params.entrySet()) {
            write(out, "--" + boundary + CRLF
                    + "Content-Disposition: form-data; name=\"" + e.getKey() + "\"" + CRLF + CRLF
                    + e.getValue() + CRLF);
        }
        // With no addFilePart call, or a null stream, the body holds only the text parts and the
        // closing boundary.
        if (stream != null) {
            write(out, "--" + boundary + CRLF
                    + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + CRLF
                    + "Content-Type: " + contentType + CRLF + CRLF);
            byte[] buf = new byte[4096];
            int n;
            while ((n = stream.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // When closeAfterWrite is false the stream stays open here, and release is what closes
            // it.
            if (closeAfterWrite) {
                stream.close();
            }
            // This CRLF ends the file content before the closing delimiter.
            write(out, CRLF);
        }
        write(out, "--" + boundary + "--" + CRLF);
        out.flush();
    }

    /** Closes the file part's stream. */
    public void release() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }
}
