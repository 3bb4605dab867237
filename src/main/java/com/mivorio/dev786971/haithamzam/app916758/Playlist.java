/*
 * Holds a list of audio tracks with its play order, current track and shuffle and repeat modes,
 * and moves through them. The order list maps positions of play to item indexes. moveToNext and
 * moveToPrevious find the current item's position in it, step, and map back, regenerating a
 * shuffled order whenever it no longer matches the item count. PlaylistExpander collects tracks
 * from parallel arrays and build() turns them into a list. PlaylistLoader writes a list as JSON
 * with the save time, and load() reads it back for the constructor that takes a loader.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of audio tracks with its play order, current track and shuffle and repeat modes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum SourceType { AUTOMATIC }

    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /**
     * Asset folder that holds the local tracks of every list.
     */
    static final String DEFAULT_FOLDER = "audio";

    public String key;
    public String id;
    public String name;
    public String category;
    public String description;
    public String artist;
    public String artwork;
    public String ownerClassName;
    public String folder = DEFAULT_FOLDER;
    public SourceType sourceType = SourceType.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistExpander.ExpandState expandMode = PlaylistExpander.ExpandState.FROM_RESOURCES;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> order = new ArrayList<>();
    public AudioService.PlayState playState = AudioService.PlayState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex keeps the value either -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Builds the list that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader must have run load() first; otherwise json is null.
        final JSONObject json = loader.json;
        // Saving puts null fields with JSONObject.put, which drops the key, so such fields come
        // back here as the null fallback.
        key = json.optString("key", null);
        id = json.optString("id", null);
        name = json.optString("name", null);
        category = json.optString("category", null);
        description = json.optString("description", null);
        artist = json.optString("artist", null);
        artwork = json.optString("artwork", null);
        ownerClassName = json.optString("ownerClassName", null);
        folder = json.optString("folder", DEFAULT_FOLDER);
        // valueOf throws IllegalArgumentException for a name that is not a constant of the enum.
        sourceType = SourceType.valueOf(json.optString("sourceType", sourceType.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        expandMode = PlaylistExpander.ExpandState.valueOf(json.optString("expandMode", expandMode.name()));
        final JSONArray jsonItems = json.optJSONArray("items");
        for (int i = 0; jsonItems != null && i < jsonItems.length(); i++) {
            final JSONObject o = jsonItems.optJSONObject(i);
            final AudioItem item = new AudioItem(o.optString("title", null), o.optString("url", null),
                    o.optString("description", null), o.optString("type", AudioItem.TYPE_FILE));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
        final JSONArray jsonOrder = json.optJSONArray("order");
        for (int i = 0; jsonOrder != null && i < jsonOrder.length(); i++) {
            order.add(jsonOrder.optInt(i));
        }
        // A missing or mismatched order falls back to item order, unshuffled, even in SHUFFLE
        // mode, since followsOrder only reshuffles when the sizes differ.
        if (order.size() != items.size()) {
            resetOrder();
        }
        // Runs after the items are read, because the index is checked against their count; an
        // out-of-range saved index becomes -1.
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isSelectable(int index) {
        return isValidIndex(index) && items.get(index).isPlayable();
    }

    public boolean isCurrent(int index) {
        // -1 never counts as current, even though currentIndex is -1 when nothing is selected.
        return index != -1 && index == currentIndex;
    }

    public String urlAt(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Whether moves follow the shuffled order, which is made anew when it does not fit the items.
     */
    private boolean followsOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Regenerating here means itemAt and positionOf can replace the order as a side effect,
        // for example after items were added without updating it.
        if (order == null || order.size() != size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Item index at a position of the play order: the item order when sequential, the shuffled
     * order otherwise.
     */
    private int itemAt(int position) {
        return followsOrder() ? order.get(position) : position;
    }

    private int positionOf(int index) {
        // Returns -1 when the index is missing from the order; moveToNext then goes to position 0,
        // and moveToPrevious wraps or stops as at the first position.
        return followsOrder() ? order.indexOf(index) : index;
    }

    /**
     * Moves to the track to play next. At the end of a track ONE_TRACK keeps the current one. At
     * the last track ALL_TRACKS, and ONE_TRACK when moved by hand, wrap to the first; OFF stays and
     * returns false, as there is no track to play next.
     */
    public boolean moveToNext(AdvanceReason reason) {
        final int size = size();
        if (size == 0) {
            return false;
        }
        // With no current track, the move starts from the first position of the play order
        // regardless of repeat mode.
        if (currentIndex == -1) {
            currentIndex = itemAt(0);
            return true;
        }
        // Only an end-of-track advance repeats the track; a manual move with ONE_TRACK steps
        // onward like ALL_TRACKS.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.END_OF_TRACK) {
            return true;
        }
        // Example with shuffled order [2, 0, 1] and current item 0: position 1, so the next item
        // is order[2] = 1. From item 1 (position 2), OFF returns false and the other modes wrap to
        // item 2.
        final int position = positionOf(currentIndex);
        if (position + 1 < size) {
            currentIndex = itemAt(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = itemAt(0);
        return true;
    }

    /**
     * Moves to the track before the current one by the same rules as a move by hand to the next.
     */
    public boolean moveToPrevious() {
        final int size = size();
        if (size == 0) {
            return false;
        }
        if (currentIndex == -1) {
            // With no current track, moving back starts from the last position of the play order.
            currentIndex = itemAt(size - 1);
            return true;
        }
        final int position = positionOf(currentIndex);
        if (position > 0) {
            currentIndex = itemAt(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = itemAt(size - 1);
        return true;
    }

    /**
     * Makes the play order a new random permutation of the items.
     */
    public void shuffle() {
        // Starts from 0..size-1 so the shuffle is always a permutation of every current item.
        resetOrder();
        Collections.shuffle(order);
    }

    private void resetOrder() {
        // Replaces the list object rather than clearing it, so a caller holding the previous list
        // keeps the old order.
        order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
    }

    public boolean matches(Playlist other) {
        // Identity is the key alone; two lists whose keys are both null match.
        return other != null && ObjectUtils.equal(key, other.key);
    }

    /**
     * Whether the calling screen has saved its playlist.
     */
    public static boolean hasSaved(Context context) {
        // The file name is built from the calling context's class simple name and looked up in the
        // app's private files directory.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    /**
     * Called before a list is handed to the playback service; the lists hold no state that needs
     * preparing.
     */
    public static void prepareSync() {
    }

    /**
     * Builds a playlist from arrays of track files, titles, descriptions and types.
     */
    public static class PlaylistExpander {

        public enum ExpandState { FROM_RESOURCES, PENDING, RUNNING, FINISHED }

        public String key;
        public String id;
        public String name;
        public String category;
        public String description;
        public String artist;
        public String artwork;
        public String ownerClassName;
        public ExpandState expandMode = ExpandState.FROM_RESOURCES;
        public SourceType source = SourceType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile ExpandState state = ExpandState.PENDING;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            // Names the list after the context's class.
            this.name = context.getClass().getSimpleName();
        }

        /**
         * An expander for the list with this id, which is also its key.
         */
        public PlaylistExpander(String id, String name) {
            this.key = id;
            this.id = id;
            this.name = name;
        }

        public void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // files sets the track count. Shorter titles, descriptions or types arrays are filled
            // with "" or TYPE_FILE, and cancel() stops the loop before the next track.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(i < titles.length ? titles[i] : "", files[i],
                        i < descriptions.length ? descriptions[i] : "",
                        i < types.length ? types[i] : AudioItem.TYPE_FILE));
            }
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            addTracks(files, titles, descriptions, types);
            // FINISHED is set even when a cancel cut the loop short.
            state = ExpandState.FINISHED;
            return this;
        }

        public Playlist build() {
            final Playlist p = new Playlist();
            // key and id fall back to each other, so a list given only one of them gets it in both
            // fields.
            p.key = key != null ? key : id;
            p.id = id != null ? id : key;
            p.name = name;
            p.category = category;
            p.description = description;
            p.artist = artist;
            p.artwork = artwork;
            p.ownerClassName = ownerClassName;
            p.expandMode = expandMode;
            p.sourceType = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // Copies the items so tracks added after build do not change the built list; folder
            // and current index keep their defaults.
            p.items = new ArrayList<>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            } else {
                p.resetOrder();
            }
            return p;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist as JSON, with the time of saving, and reads it back.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        public long dateLoaded;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public void save(DataOutputStream stream) throws IOException {
            final Playlist p = playlist;
            try {
                final JSONObject o = new JSONObject();
                // The save time is stored under "saved"; load() needs it, because getLong throws
                // when it is missing.
                o.put("saved", System.currentTimeMillis());
                o.put("key", p.key);
                o.put("id", p.id);
                o.put("name", p.name);
                o.put("category", p.category);
                o.put("description", p.description);
                o.put("artist", p.artist);
                o.put("artwork", p.artwork);
                o.put("ownerClassName", p.ownerClassName);
                o.put("folder", p.folder);
                o.put("sourceType", p.sourceType.name());
                o.put("shuffleMode", p.shuffleMode.name());
                o.put("repeatMode", p.repeatMode.name());
                o.put("expandMode", p.expandMode.name());
                o.put("currentIndex", p.currentIndex);
                final JSONArray jsonItems = new JSONArray();
                for (AudioItem item : p.items) {
                    jsonItems.put(new JSONObject().put("title", item.title).put("url", item.url)
                            .put("description", item.description).put("type", item.getType())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                o.put("items", jsonItems);
                // The order is written as it stands; on load, a size that differs from the items
                // is replaced by item order.
                o.put("order", new JSONArray(p.order));
                // Writes only the UTF-8 JSON text, with no length prefix, and leaves the stream
                // open for the caller.
                stream.write(o.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        /**
         * Reads the saved list from the app's files; dateLoaded becomes the time it was saved.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            final InputStream in = context.openFileInput(fileName);
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int n;
                // Reads the whole file into memory before parsing.
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                dateLoaded = json.getLong("saved");
                // Moves to FINISHED only if still RUNNING, so a state that another thread set
                // meanwhile, such as CANCELLED, is kept.
                if (state == LoadState.RUNNING) {
                    state = LoadState.FINISHED;
                }
            } catch (JSONException e) {
                // Bad JSON or a missing "saved" value marks the load FAILED and is rethrown as
                // IOException.
                state = LoadState.FAILED;
                throw new IOException(e.getMessage(), e);
            } finally {
                // The file stream is closed whether parsing succeeds or not.
                in.close();
            }
        }
    }
}
