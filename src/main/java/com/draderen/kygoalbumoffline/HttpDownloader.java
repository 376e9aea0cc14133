package com.draderen.kygoalbumoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file with an HTTP GET.
 */
final class HttpDownloader {

    interface ProgressListener {
        /**
         * How many bytes to read at a time.
         */
        int getBufferSize();

        /**
         * Told the bytes read so far; returning true stops the download.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Sends the Accept header when one is given. A reply that is not 2xx, or whose content type
     * is listed as unacceptable, throws an IOException, and so does a reply shorter than its
     * Content-Length. A download that the listener stops or that fails part way is removed.
     */
    static void downloadFile(final String uri, final File to, final String accept,
                             final Collection<String> unacceptableMimeTypes,
                             final ProgressListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request, so headers must be set before it.
            final int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "audio/MPEG; charset=x" becomes "audio/mpeg", so listed types must be lower
                // case.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            // -1 when the length is unknown; the listener then gets -1 and the length check is
            // skipped.
            final long totalBytes = connection.getContentLengthLong();
            listener.setTotalBytes(totalBytes);
            boolean stopped = false;
            boolean complete = false;
            // getBufferSize must be positive: a zero-length buffer reads 0 bytes each time and
            // never reaches end of stream, and a negative size throws.
            final byte[] buffer = new byte[listener.getBufferSize()];
            final InputStream in = connection.getInputStream();
            // The file is opened only after the reply passed the checks, so a refused reply leaves
            // an existing file untouched.
            final OutputStream out = new FileOutputStream(to);
            try {
                long progressBytes = 0;
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    stopped = listener.onProgress(progressBytes);
                }
                // A connection closed early ends the stream without an error.
                if (!stopped && totalBytes >= 0 && progressBytes != totalBytes) {
                    throw new IOException("Incomplete reply, " + progressBytes + " of " + totalBytes + " bytes: " + uri);
                }
                // Complete only when not stopped and the length matched or was unknown.
                complete = !stopped;
            } finally {
                // Closed before the delete so the file is released first.
                out.close();
                in.close();
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
