/*
 * Drives the playlist screen's player controls against the SoundboardService that DeviceHost
 * creates and binds, then checks both the service state and what the screen shows. Each test
 * starts from setUp, which builds a fresh DeviceHost, takes its cached service and opens the
 * screen. User actions go through click, menu and tapRow, and each of them then calls device.run
 * so that started service intents are delivered and the main looper idles before anything is
 * asserted. Time passes only through advance, so the emulated player's position, end-of-track
 * events and timed screen updates move only when a test asks for it.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

/**
 * The player controls of the playlist screen with the playback service behind them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlaybackTest {

    /**
     * Rebuilt for each test in setUp, so no service or broadcast receiver is carried over from an
     * earlier test.
     */
    private DeviceHost device;
    /**
     * This is the same instance the screen binds to, because DeviceHost.service caches the one it
     * created for its constructor's bind answers.
     */
    private SoundboardService service;
    /**
     * Replaced by start() whenever the screen is rebuilt. The untitled-track test replaces
     * activity through device.open and leaves controller on the setUp screen.
     */
    private ActivityController<Audio485366> controller;
    private Audio485366 activity;

    @Before
    public void setUp() {
        // This must come before service(): the constructor resets the local broadcast manager and
        // registers the bind answers, and it creates the service that the next line reads back
        // from the cache.
        device = new DeviceHost();
        service = device.service(SoundboardService.class);
        start();
    }

    /**
     * Builds, sets up and shows a new screen, then delivers the service intents it started while
     * launching, so a test begins from a settled state.
     */
    private void start() {
        controller = Robolectric.buildActivity(Audio485366.class).setup().visible();
        activity = controller.get();
        device.run();
    }

    /**
     * Moves the paused main looper's clock forward and runs every post that falls due. The 3000 ms
     * tracks therefore end only after an advance of at least TRACK_MILLIS.
     */
    private static void advance(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        device.run();
    }

    /**
     * The RoboMenuItem carries only the id, so this reaches onOptionsItemSelected without an
     * inflated menu.
     */
    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        device.run();
    }

    /**
     * getChildAt indexes the rows that are attached now, so it matches the adapter position only
     * while the list starts at its first row.
     */
    private View row(int position) {
        advance(20); // a frame, so the list lays out its rows again
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void tapRow(int position) {
        row(position).performClick();
        device.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Asserts isPlaying first, so a title check cannot pass while the service is paused or
     * stopped.
     */
    private String playing() {
        assertTrue(service.isPlaying());
        return service.getTitle();
    }

    /**
     * Returns 0 when the marker is hidden. Otherwise it returns the marker's drawable resource:
     * the play outline for the playing row, the pause outline when paused, and the stop icon after
     * Stop.
     */
    private int markerRes(int position) {
        final ImageView marker = row(position).findViewById(R.id.play_marker);
        return marker.getVisibility() == View.VISIBLE ? shadowOf(marker.getDrawable()).getCreatedFromResId() : 0;
    }

    /**
     * Row 1 is "Double Beep" in the resource list, whose order is Chime, Double Beep, Track 3,
     * Hello. Only the tapped row gets a marker.
     */
    @Test
    public void tappingARowPlaysItsTrack() {
        tapRow(1);
        assertEquals("Double Beep", playing());
        assertEquals("Double Beep", text(R.id.track_title));
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, markerRes(1));
        assertEquals(0, markerRes(0));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    /**
     * Play with nothing selected starts the first row. After a pause, play resumes from where the
     * pause left off, and play while playing starts the track again.
     */
    @Test
    public void playPausesResumesAndRestarts() {
        click(R.id.play);
        assertEquals("Chime", playing());
        advance(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, markerRes(0));
        // While paused, the elapsed time hides and shows in turn: it is hidden 600 ms after the
        // pause and visible again 1100 ms after it.
        advance(600);
        assertFalse(shown(R.id.time_current));
        advance(500);
        assertTrue(shown(R.id.time_current));
        advance(500);
        click(R.id.play);
        assertEquals("Chime", playing());
        assertTrue(service.getPosition() >= 1000);
        assertTrue(shown(R.id.time_current));
        assertTrue(shown(R.id.pause));

        // Resumed at 1 s, so only a seek brings the emulated player back to 0.
        advance(500);
        // A play press while the track is already playing starts it over, so the position drops
        // below 100 ms.
        click(R.id.play);
        assertEquals("Chime", playing());
        assertTrue(service.getPosition() < 100);
    }

    /**
     * As long as the service plays the screen's own list, next and prev change the service's
     * track.
     */
    @Test
    public void nextAndPrevMoveTheServiceTrackOrOnlyTheSelection() {
        tapRow(0);
        click(R.id.next);
        assertEquals("Double Beep", playing());
        assertEquals("Double Beep", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Chime", playing());

        // After the service is handed another playlist, next and prev move only the screen's
        // marker (row 0 to 2, then back to 1), and the service keeps playing Chime.
        final Playlist other = new Playlist();
        other.key = "other";
        service.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, markerRes(2));
        click(R.id.prev);
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, markerRes(1));
        assertEquals("Chime", playing());
    }

    /**
     * The seek bar's maximum comes from the 3000 ms duration that DeviceHost's media info reports.
     * A user drag to 2100 ms seeks the service and shows as 0:02.
     */
    @Test
    public void seekBarDragSeeksTheService() {
        tapRow(0);
        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(DeviceHost.TRACK_MILLIS, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2100, true);
        DeviceHost.idle();
        assertEquals(2100, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2100, seekBar.getProgress());
    }

    /**
     * Row 3 is Hello. After 1200 ms it shows 0:01. Stop clears the title, time and progress, but
     * the row keeps a stop marker.
     */
    @Test
    public void stopInTheMenuStopsAndResetsTheControls() {
        tapRow(3);
        advance(1200);
        assertEquals("0:01", text(R.id.time_current));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertEquals(R.drawable.ic_stop_black_24dp, markerRes(3));
    }

    /**
     * With repeat off, the end of row 2 plays Hello. Hello is the last row, so its end stops
     * playback. With repeat-all, the last row wraps to Chime. With repeat-single, Chime starts
     * again from under 1000 ms.
     */
    @Test
    public void endOfTrackPlaysNextByRepeatMode() {
        tapRow(2);
        advance(DeviceHost.TRACK_MILLIS + 100);
        assertEquals("Hello", playing());
        assertEquals("Hello", text(R.id.track_title));
        advance(DeviceHost.TRACK_MILLIS);
        assertTrue(service.isStopped());

        menu(R.id.repeat_mode_all);
        tapRow(3);
        advance(DeviceHost.TRACK_MILLIS + 100);
        assertEquals("Chime", playing());

        menu(R.id.repeat_mode_single);
        advance(DeviceHost.TRACK_MILLIS + 100);
        assertEquals("Chime", playing());
        assertTrue(service.getPosition() < 1000);
    }

    @Test
    public void headphonesUnpluggedPause() {
        tapRow(0);
        // Sent as a global broadcast; device.run idles the looper so that the service's receiver
        // handles it.
        device.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        device.run();
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
    }

    /**
     * A transient loss followed by a gain resumes playback. A gain after the user's own pause does
     * not resume it.
     */
    @Test
    public void focusLossPausesAndGainResumesOnlyThatPause() {
        tapRow(0);
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        DeviceHost.idle();
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        DeviceHost.idle();
        assertEquals("Chime", playing());
        assertTrue(shown(R.id.pause));

        click(R.id.pause);
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        DeviceHost.idle();
        assertTrue(service.isPaused());

        // After a lasting loss the next play asks for focus again.
        click(R.id.play);
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        DeviceHost.idle();
        assertTrue(service.isPaused());
        // This is the request held before playing again; the final assertion checks that play made
        // a new one.
        final ShadowAudioManager audio = shadowOf(device.app.getSystemService(AudioManager.class));
        final ShadowAudioManager.AudioFocusRequest held = audio.getLastAudioFocusRequest();
        click(R.id.play);
        assertEquals("Chime", playing());
        assertNotSame(held, audio.getLastAudioFocusRequest());
    }

    @Test
    public void untitledTrackIsNamedInTheControlsAsInItsRow() throws IOException {
        // device.open writes a saved two-item list with empty titles and opens a new screen;
        // activity now points to that screen.
        activity = device.open(new AudioItem("", "chime.ogg", "", AudioItem.TYPE_FILE),
                new AudioItem("", "beep.ogg", "", AudioItem.TYPE_FILE)).get();
        // An untitled item is named "Track" plus its position plus one, so row 1 becomes "Track
        // 2".
        tapRow(1);
        assertEquals("Track 2", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
        assertEquals("Track 2", text(R.id.track_title));
    }

    /**
     * The repeat indicator moves OFF to ONE_TRACK and ALL_TRACKS to OFF. Each mode must survive
     * the screen being destroyed and rebuilt.
     */
    @Test
    public void shuffleAndRepeatModesAreKeptShownAndHandedToTheService() {
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());

        // The rebuilt screen still shows repeat-one, and its next shuffle click turns shuffle off.
        // Both show that the modes were kept.
        controller.pause().stop().destroy();
        start();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        controller.pause().stop().destroy();
        start();
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    /**
     * Reads which drawable resource the repeat indicator was created from.
     */
    private int repeatIcon() {
        return shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playerErrorStopsAndShowsTheError() {
        tapRow(1);
        // Raises the emulated player's error listener. The service must stop, name the failed
        // track in the title, and still play another row afterwards.
        shadowOf(service.player.mediaPlayer).invokeErrorListener(1, 0);
        DeviceHost.idle();
        assertTrue(service.isStopped());
        assertEquals(activity.getString(R.string.unable_to_play_track, "Double Beep"), text(R.id.track_title));
        assertTrue(shown(R.id.play));
        tapRow(0);
        assertEquals("Chime", playing());
    }
}
