/*
 * Checks Playlist on its own: lists built by PlaylistExpander, the play order that moveToNext and
 * moveToPrevious produce under each shuffle and repeat mode, and a save and load round trip
 * through PlaylistLoader. One test also opens the screen on a clean install and reads the row
 * titles.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Four tracks, a to d, titled A to D. The description and type arrays are empty.
     */
    private static Playlist list(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("key", "name");
        expander.addTracks(new String[] { "a.ogg", "b.ogg", "c.ogg", "d.ogg" }, new String[] { "A", "B", "C", "D" },
                new String[0], new String[0]);
        expander.shuffleMode = shuffle;
        expander.repeatMode = repeat;
        return expander.build();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void cleanInstallShowsTheResourceTracks() {
        // Resets the local broadcast manager and registers the service binds. No saved list
        // exists, so the screen shows the resource tracks, where the third, untitled one is named
        // "Track 3".
        new DeviceHost();
        final Audio485366 activity = Robolectric.buildActivity(Audio485366.class).setup().visible().get();
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        final ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        assertEquals(Arrays.asList("Chime", "Double Beep", "Track 3", "Hello"), titles);
    }

    @Test
    public void playOrderFollowsTheShuffleMode() {
        final Playlist sequential = list(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        final ArrayList<Integer> played = new ArrayList<>();
        // A freshly built list starts before its first track, so the first successful move lands
        // on index 0. With repeat off, the move after index 3 returns false and ends the loop.
        while (sequential.moveToNext(Playlist.AdvanceReason.END_OF_TRACK)) {
            played.add(sequential.getCurrentIndex());
        }
        assertEquals(Arrays.asList(0, 1, 2, 3), played);

        final Playlist shuffled = list(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // A shuffled list's order is a permutation of the four indexes. Setting it to 2, 0, 3, 1
        // shows that moves follow the order list.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(shuffled.order));
        shuffled.order = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        played.clear();
        while (shuffled.moveToNext(Playlist.AdvanceReason.END_OF_TRACK)) {
            played.add(shuffled.getCurrentIndex());
        }
        assertEquals(shuffled.order, played);
    }

    /**
     * With repeat off, both ends refuse to move and keep the index. Repeat-all wraps both ways.
     * Repeat-one stays on the track at its end, but a manual next still moves and wraps from 3 to
     * 0.
     */
    @Test
    public void movesAtBothEndsFollowTheRepeatMode() {
        final Playlist p = list(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        p.setCurrentIndex(3);
        assertFalse(p.moveToNext(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(3, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.moveToPrevious());
        assertEquals(3, p.getCurrentIndex());
        assertTrue(p.moveToNext(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(3);
        assertTrue(p.moveToNext(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(3, p.getCurrentIndex());
        assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(3, p.getCurrentIndex());
    }

    @Test
    public void saveAndLoadKeepTheList() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Playlist saved = list(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        // An artist on one item checks that fields beyond those the expander sets survive the
        // round trip.
        saved.items.get(1).artist = "Artist";
        final long before = System.currentTimeMillis();
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("t.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistLoader(saved).save(out);
        }
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "t.json");
        final Playlist loaded = new Playlist(loader, context);

        // dateLoaded must lie between the moment before saving and now.
        assertTrue(loader.dateLoaded >= before && loader.dateLoaded <= System.currentTimeMillis());
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.order, loaded.order);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.matches(saved));
        try {
            // A missing file must throw FileNotFoundException rather than return an empty loader.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
