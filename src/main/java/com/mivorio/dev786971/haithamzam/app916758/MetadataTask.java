package com.mivorio.dev786971.haithamzam.app916758;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Task to load metadata from a file
 */
public final class MetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements InfoTask {

    private MetadataCallback callback;

    public MetadataTask(MetadataCallback cb) {
        super();
        this.callback = cb;
    }

    @Override protected final TrackInfo doInBackground(AssetFileDescriptor... descriptor) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        // Only the first descriptor is read. A null descriptor yields empty info.
        if (descriptor[0] != null) {
            try {
                mmr.setDataSource(descriptor[0].getFileDescriptor(), descriptor[0].getStartOffset(), descriptor[0].getLength());
                return readTrackInfo(mmr);

            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            } finally {
                // Runs on both the return path and the exception path, so the retriever is always
                // released.
                try {
                    mmr.release();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // If and only if we could not retrieve the metadata.
        return TrackInfo.empty();
    }

    /**
     * Builds a TrackInfo from a retriever whose data source is set. The album artist stands in
     * for a missing artist.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever mmr) {
        return new TrackInfo.Builder()
                .setTitle(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                .setArtist((mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null)
                        ? mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                        : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                .setAlbum(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                .setYear(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                .setDuration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                .setGenre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                .build();
    }

    @Override protected final void onCancelled() {
        // Dropping the callback ensures cancelled tasks never deliver a result.
        callback = null;
    }

    /**
     * Delivers the extracted metadata to the callback unless the task was cancelled.
     *
     * @param result The extracted metadata
     **/
    @Override protected final void onPostExecute(TrackInfo result) {
        if (!isCancelled() && callback != null)
            callback.onTrackInfo(result);
    }
}
