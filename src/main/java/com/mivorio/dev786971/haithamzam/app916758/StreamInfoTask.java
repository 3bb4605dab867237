/*
 * Opens a remote URL with MediaMetadataRetriever in the background, reads its fields through
 * MetadataTask.readTrackInfo and hands the result to the callback on the UI thread unless the task
 * was cancelled. A RuntimeException while reading gives TrackInfo.empty() instead of null.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Task to load metadata from a remote file, given its URL.
 */
public final class StreamInfoTask extends AsyncTask<String, Void, TrackInfo> implements InfoTask {

    private MetadataCallback callback;

    public StreamInfoTask(MetadataCallback cb) {
        super();
        this.callback = cb;
    }

    @Override protected final TrackInfo doInBackground(String... url) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // An empty header map is sent with the request.
            mmr.setDataSource(url[0], new HashMap<String, String>());
            return MetadataTask.readTrackInfo(mmr);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                // release runs in finally, so the retriever is freed on both the success path and
                // the failure path.
                mmr.release();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return TrackInfo.empty();
    }

    @Override protected final void onCancelled() {
        // Dropping the callback releases its reference; onPostExecute checks both this and
        // isCancelled().
        callback = null;
    }

    @Override protected final void onPostExecute(TrackInfo result) {
        if (!isCancelled() && callback != null)
            callback.onTrackInfo(result);
    }
}
