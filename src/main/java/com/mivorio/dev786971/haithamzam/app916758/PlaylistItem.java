package com.mivorio.dev786971.haithamzam.app916758;

/**
 * Status of a SHOUTcast stream, as its status page reports it.
 */
public final class PlaylistItem {

    private static final PlaylistItem EMPTY = new PlaylistItem(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 when the stream is up, 0 when it is down. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    public PlaylistItem(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = (streamTitle != null) ? streamTitle : "";
    }

    /**
     * The song now playing; empty when none.
     */
    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * The shared instance meaning "no stream data".
     */
    public static PlaylistItem empty() {
        return EMPTY;
    }
}
