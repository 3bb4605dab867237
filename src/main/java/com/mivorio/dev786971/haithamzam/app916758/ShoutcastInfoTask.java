/*
 * Runs as an AsyncTask. doInBackground derives the status page URL from the stream URL, fetches it
 * with a browser user agent and timeouts, and hands the body to PlaylistParser.parseStatus. The
 * UI-thread callbacks then report either the parsed item or an error code to the listener. url and
 * errorCode are written in the background and read in onPostExecute or onCancelled, so they carry
 * the result between the two threads.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Task to read a SHOUTcast stream's status page ("7.html" at the stream's host and port), given
 * the stream's URL.
 */
public final class ShoutcastInfoTask extends AsyncTask<String, Void, PlaylistItem> implements InfoTask {

    /**
     * Used for both the connect timeout and each read, so a silent server fails after 10 seconds.
     */
    private static final int TIMEOUT_MS = 10000;

    private final PlaylistParser.PlaylistListener listener;
    /** The stream URL, handed back with an error. */
    private String url;
    /** Set by doInBackground when it returns null. */
    private int errorCode;

    public ShoutcastInfoTask(PlaylistParser.PlaylistListener listener) {
        super();
        this.listener = listener;
    }

    /**
     * Only the first argument is read.
     */
    @Override protected final PlaylistItem doInBackground(String... streamUrl) {
        url = streamUrl[0];
        try {
            final URL stream = new URL(url);
            final URL statusUrl = new URL("http", stream.getHost(),
                    stream.getPort() != -1 ? stream.getPort() : 80, "/7.html");
            final HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            try {
                // SHOUTcast servers give the HTML page only to browsers.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                final int status = connection.getResponseCode();
                // A non-2xx status becomes an IOException, so it ends as ERROR_FETCH like any
                // other network failure.
                if (status < 200 || status >= 300) {
                    throw new IOException("HTTP " + status + " for " + statusUrl);
                }
                final InputStream in = connection.getInputStream();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
                // The body is decoded as UTF-8 whatever charset the server declares.
                final PlaylistItem item = PlaylistParser.parseStatus(out.toString("UTF-8"));
                // A page the parser cannot use gives a null item, which onPostExecute reports with
                // ERROR_NO_DATA.
                if (item == null) {
                    errorCode = PlaylistParser.ERROR_NO_DATA;
                }
                return item;
            } finally {
                connection.disconnect();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            errorCode = PlaylistParser.ERROR_FETCH;
            return null;
        }
    }

    @Override protected final void onCancelled() {
        // After cancel, AsyncTask calls this instead of onPostExecute, so the listener gets one of
        // the two callbacks.
        listener.onError(url, PlaylistParser.ERROR_CANCELLED);
    }

    @Override protected final void onPostExecute(PlaylistItem item) {
        if (item != null) {
            listener.onPlaylistItem(item);
        } else {
            listener.onError(url, errorCode);
        }
    }
}
