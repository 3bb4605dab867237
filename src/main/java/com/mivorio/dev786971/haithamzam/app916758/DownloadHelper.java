/*
 * Fetches a URL over HTTP and streams its body into a file, rejecting non-2xx responses and listed
 * content types before any byte is written. The Callback is told the content length, then asked
 * for the progress step, then gets onProgress calls during the copy and once at the end. A true
 * answer from onProgress stops the copy and deletes the file, and the connection is disconnected
 * on every exit, thrown or not.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP.
 */
final class DownloadHelper {

    interface Callback {
        /**
         * Bytes between two onProgress calls; asked after setTotalBytes.
         */
        int getProgressStep();

        /**
         * The Content-Length, or -1 when the server does not say.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download; the partial file is then deleted.
         */
        boolean onProgress(long progressBytes);
    }

    private DownloadHelper() {
    }

    static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // Request headers must be set here, before getResponseCode sends the request.
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            final int status = connection.getResponseCode();
            if (status < 200 || status > 299)
                throw new IOException("HTTP status " + status + " for " + uri);

            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Takes the media type before any parameters and lower-cases it, so "Text/HTML;
                // charset=UTF-8" becomes "text/html"; entries in the collection must be lower case
                // to match.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
            }

            callback.setTotalBytes(connection.getContentLengthLong());
            final int step = callback.getProgressStep();

            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                long written = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    written += count;
                    // Reports once at least step bytes have arrived since the last report: with a
                    // step of 65536 and full 8192-byte reads, that is every eighth read.
                    if (written - reported >= step) {
                        reported = written;
                        if (callback.onProgress(written)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                // A last report with the final count, even when it repeats the previous one; its
                // answer can still stop and delete the finished file.
                if (!stopped)
                    stopped = callback.onProgress(written);
            }
            // Runs after try-with-resources has closed the output stream.
            if (stopped)
                file.delete();
        } finally {
            connection.disconnect();
        }
    }
}
