package com.mivorio.dev786971.haithamzam.app916758;

import java.util.Locale;

/**
 * Parses the status page of a SHOUTcast server (the "7.html" at the stream's host and port).
 * Its body is "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public final class PlaylistParser {

    /** The status page could not be fetched. */
    public static final int ERROR_FETCH = -1;
    /** The fetch was cancelled. */
    public static final int ERROR_CANCELLED = -2;
    /** The page has no status data. */
    public static final int ERROR_NO_DATA = -3;

    public interface PlaylistListener {
        void onPlaylistItem(PlaylistItem item);

        void onError(String playlistURL, int errorCode);
    }

    private PlaylistParser() {
    }

    /**
     * Reads the status from a 7.html page.
     *
     * @return the stream's status, or null when the page holds no status data
     */
    static PlaylistItem parseStatus(String html) {
        String body = html;
        final String lower = html.toLowerCase(Locale.US);
        final int start = lower.indexOf("<body");
        if (start >= 0) {
            final int end = lower.indexOf("</body>", start);
            body = html.substring(html.indexOf('>', start) + 1, end >= 0 ? end : html.length());
        }
        // The song title may itself hold commas, so everything after the sixth comma is the title.
        final String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new PlaylistItem(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
