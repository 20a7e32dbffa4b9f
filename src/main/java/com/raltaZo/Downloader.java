/*
 * Opens the URI and throws IOException for HTTP status 400 or above or for a listed MIME type.
 * Otherwise it copies the body to the target file. The listener gets the content length, a
 * progress call whenever getBufferSize more bytes have arrived, and a final call at end of stream.
 * A true reply stops the copy and deletes the target, and HTTP connections are disconnected in
 * every case.
 */
package com.raltaZo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Copies what a URI holds to a file, reporting its progress to a listener, which may stop it.
 */
public final class Downloader {

    public interface DownloadListener {
        /** How many bytes to copy between two progress reports. */
        int getBufferSize();

        void setTotalBytes(long bytes);

        /** Returns true to stop the copy. */
        boolean onProgress(long bytes);
    }

    private Downloader() {
    }

    public static void download(String fromUri, File target, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        try {
            if (connection instanceof HttpURLConnection) {
                int status = ((HttpURLConnection) connection).getResponseCode();
                if (status >= 400) throw new IOException("HTTP " + status + ": " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters are dropped before matching, so "text/html; charset=UTF-8" is checked
                // as "text/html".
                String mimeType = type.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) throw new IOException("Unacceptable type " + mimeType + ": " + fromUri);
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // For example, with getBufferSize 65536 and full 8192-byte reads, reports come
                    // at 65536, 131072 and so on; a size of 0 or less reports after every read.
                    if (bytes - reported >= listener.getBufferSize()) {
                        reported = bytes;
                        stopped = listener.onProgress(bytes);
                        if (stopped) break;
                    }
                }
                // This last report also covers a tail below the threshold, or a body of zero
                // bytes.
                if (!stopped) stopped = listener.onProgress(bytes);
            }
            // A stopped copy leaves no part of the file behind.
            if (stopped) target.delete();
        } finally {
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
        }
    }
}
