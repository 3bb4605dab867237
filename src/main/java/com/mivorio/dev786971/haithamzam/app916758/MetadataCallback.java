package com.mivorio.dev786971.haithamzam.app916758;

/**
 * Receives the metadata read by MetadataTask or StreamInfoTask.
 */
public interface MetadataCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
