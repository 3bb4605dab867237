/*
 * Holds per-URL cache state (status, downloaded flag, file path, progress) in insertion order and
 * serializes it to and from a data stream. Setters create the entry for an unknown URL, while
 * getters fall back to NONE, an empty item or an empty path without creating one. setStatus
 * reports each change to statusCallback outside the lock. write and read share one field order: an
 * int count, then for each entry the URL, status name, flag, file path and progress.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by URL. The methods are synchronized because the loader, saver, updater and the
 * activity's sync task use a map from worker threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fileName, String filePath, boolean isCache);
    }

    /**
     * A shared instance, so any setter called on it changes it for every holder.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public CacheCallbacks.CacheCallback statusCallback;
    public DeleteListener deleteListener;

    /**
     * Insertion order fixes the order in which write stores the entries.
     */
    private final Map<String, CacheItem> entries = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Callers must hold this map's lock; every caller is synchronized on it.
     */
    private CacheItem getOrCreate(String url) {
        CacheItem item = entries.get(url);
        if (item == null) {
            item = new CacheItem();
            entries.put(url, item);
        }
        return item;
    }

    public synchronized boolean hasEntry(String url) {
        return entries.containsKey(url);
    }

    /**
     * True when the entry is flagged as downloaded and has a file name.
     */
    public synchronized boolean isCached(String url) {
        CacheItem item = entries.get(url);
        // An entry with a status but an empty path does not count as cached.
        return item != null && item.flagged && item.fileName.length() > 0;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = entries.get(url);
        // Does not add an entry, so hasEntry stays false for the URL.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String url) {
        CacheItem item = entries.get(url);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setStatus(String url, CacheItem.CacheStatus status) {
        synchronized (this) {
            getOrCreate(url).status = status;
        }
        // Called after the lock is released, so the callback may call back into this map, and read
        // once into a local so a concurrent change of the field between the check and the call
        // does no harm.
        CacheCallbacks.CacheCallback callback = statusCallback;
        if (callback != null)
            callback.onCacheResult(url, status);
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        getOrCreate(url).flagged = downloaded;
    }

    public synchronized void setProgress(String url, int progress) {
        getOrCreate(url).progress = progress;
    }

    public synchronized String getFilePath(String url) {
        CacheItem item = entries.get(url);
        return item != null ? item.fileName : "";
    }

    public synchronized void setFileName(String url, String path) {
        getOrCreate(url).fileName = path;
    }

    /**
     * The cache folder inside the app's files directory.
     */
    public String getDirectory() {
        // Relies on the static NetworkChecker.context being set.
        return new File(NetworkChecker.context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A path in getDirectory() that no file and no entry uses yet, keeping the URL's extension,
     * e.g. ".../audio_cache/3.mp3".
     */
    public synchronized String createFileName(String url) {
        final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        final String suffix = extension.length() > 0 ? "." + extension : "";
        final File dir = new File(getDirectory());
        // E.g. with 2 entries and a URL ending in song.mp3 it tries 3.mp3, then 4.mp3 if that file
        // exists or an entry already holds it. Nothing is created, so the path counts as taken
        // only once setFileName stores it.
        int n = entries.size();
        File file;
        do {
            n++;
            file = new File(dir, n + suffix);
        } while (file.exists() || isFileNameUsed(file.getAbsolutePath()));
        return file.getAbsolutePath();
    }

    private boolean isFileNameUsed(String path) {
        for (CacheItem item : entries.values()) {
            if (path.equals(item.fileName))
                return true;
        }
        return false;
    }

    /**
     * Adds copies of the other map's entries whose URLs this map lacks.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Locks this map, then the other; URLs already here keep their entry.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
                if (!entries.containsKey(entry.getKey())) {
                    CacheItem source = entry.getValue();
                    CacheItem item = new CacheItem();
                    item.flagged = source.flagged;
                    item.status = source.status;
                    item.fileName = source.fileName;
                    item.progress = source.progress;
                    entries.put(entry.getKey(), item);
                }
            }
        }
    }

    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.flagged);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
    }

    /**
     * Adds the entries written by write. An unknown status name counts as a damaged file.
     */
    public synchronized void read(DataInputStream in) throws IOException {
        // Entries are added to those already present, and a URL that is read replaces an existing
        // one; a truncated stream ends in EOFException.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String url = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.flagged = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            entries.put(url, item);
        }
    }
}
