/*
 * Shows a list of audio tracks and controls their playback through a bound audio service, while a
 * second bound cache service tracks downloads of those tracks. onStart binds both services and
 * registers three local broadcast receivers; onStop saves, cancels the cache sync, unbinds and
 * unregisters. The list is built from string-array resources or handed over by a playlist manager
 * service that loads, expands and saves it and answers with broadcasts. The seek bar, title, play
 * and pause buttons and mode indicators follow the service's broadcasts. Shuffle and repeat
 * choices are kept in shared preferences and copied onto both the local and the service playlist.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev786971.haithamzam.app916758.PodcastPreferences.PlayerType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio485366 extends MivorioActivity implements View.OnClickListener,
   PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
   /**
    * Static, so every instance of this screen shares it. Only isParentReachable queries it.
    */
   private static MivorioActivity.Reachability reachability = new MivorioActivity.Reachability();
   private static boolean initialized = true;
   /**
    * Stays -1 until onCreate finds this class in the activity_000_classes array. Share texts use
    * it to fetch the screen's display name from ActivityNames.
    */
   int activityIndex = -1;
   final Handler handler = new Handler();
   protected RecyclerView recycler;
   protected LinearLayoutManager layoutManager;
   /**
    * Track info dialog state. onSaveInstanceState saves these fields and onCreate restores them,
    * so after a rotation onPrepareDialog can refill the dialog without fetching again.
    * trackInfoScrollY is the scroll offset that onPrepareDialog reapplies.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   boolean showingTrackInfo;
   AudioItem trackInfoItem;
   /**
    * Background task fetching info for the progress dialog. It is cancelled when that dialog is
    * cancelled or the activity is destroyed, and cleared by showTrackInfo once results are shown.
    */
   InfoTask pendingInfoTask;
   /**
    * A live stream whose URL equals this value skips the stream info fetch and shows the item's
    * own info. Volatile makes a write from one thread visible to reads on another. It is saved and
    * restored with the instance state.
    */
   volatile String lastBadHtml;
   private int toolbarColor;
   /**
    * Both colors are overwritten by applyColorTheme at the end of onCreate and again when the
    * toolbar swatch is ready. Play, pause, time and title use the accent color; shuffle and repeat
    * use the inactive color.
    */
   private int accentColor = 0xDFFFFFFF;
   private int inactiveColor = 0xDFFFFFFF;
   private int lastRotation = -1;
   /**
    * When true, onCreateOptionsMenu keeps the refresh item; otherwise it removes it. It is set
    * when a saved playlist exists.
    */
   private boolean needRefreshAction;
   /**
    * Records that a refresh animation was asked for before the refresh menu item existed.
    * onCreateOptionsMenu starts the animation once the item is there. The flag is also saved
    * across rotation.
    */
   private boolean refreshInProgress;
   /**
    * True when a saved playlist file exists, which makes the playlist manager own the list. onStop
    * then saves it, and onRestart reloads or re-expands it.
    */
   private boolean playlistExpandable;
   private boolean activityPaused;
   /**
    * Requests playback of track 0 once both the playlist and the service are ready. In this class
    * the flag is only ever set to false.
    */
   private boolean autoPlayPending;
   /**
    * Track index from the launching intent's AutoPlayTrack extra. onServiceConnected or
    * refreshPlaylistView plays it once both the playlist and the service are present, then resets
    * it to -1 so it plays only once.
    */
   private int autoPlayIndex = -1;
   /**
    * Reference to the audio service, taken from the binder on connect. A disconnect does not clear
    * it; onDestroy does.
    */
   private AudioService audioService;
   private boolean serviceBound = false;
   /**
    * Set as soon as a bind is issued, so onStart and playTrack do not bind twice while the
    * connection is pending. onStop clears it together with serviceBound after unbinding.
    */
   private boolean serviceBindRequested = false;
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   /**
    * The class only ever reads these switches, so each stays true. Each one gates its own context
    * menu entry and the handling of that entry.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * The refresh action view, or null before the menu is created or when the menu removed the
    * refresh item. The animation methods test this for null.
    */
   private MenuItem refreshItem;
   private CacheCallbacks cacheLoader;
   private Playlist playlist;
   private SeekBar seekBar;
   private TextView currentTimeText;
   private TextView totalTimeText;
   private TextView titleText;

   /**
    * Whether the next blink step shows the current time text.
    */
   private boolean timeBlinkOn = false;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * An instance of the {@link Blinker} class used to blink the time when paused.
    */
   private Blinker blinker = new Blinker(new Runnable() {
      /**
       * Toggles the visibility of the current time text.
       */
      @Override public void run() {
         if (currentTimeText != null) {
            currentTimeText.setVisibility(
               timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
            // timeBlinkOn starts false, so the first run hides the current time and the next one
            // shows it again.
            timeBlinkOn = !timeBlinkOn;
         }
      }
   });
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * The last text passed to setTrackTitle. It is kept even when the title view is missing and
    * saved across rotation. Comparing it with the no_track string tells whether a real title is
    * showing.
    */
   private String statusText;
   private LocalBroadcastManager broadcastManager;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * At most one cache sync runs at a time. The field is cleared only in onStop, so one sync pass
    * runs per start of the screen.
    */
   private CacheSyncTask syncTask;
   /**
    * A single Toast is reused by showToast, so quick mode changes replace the text on screen
    * instead of queueing several toasts.
    */
   private Toast toast = null;
   /**
    * The inflated content of dialog 2. onSaveInstanceState reads the live scroll position from it.
    */
   private View trackInfoView;
   /**
    * The context menu group (1 ringtone, 2 notification sound, 3 alarm) and the track index
    * waiting on a permission or a settings screen. -1 in either means nothing is pending.
    */
   private int pendingType = -1;
   private int pendingItemIndex = -1;
   /**
    * Polls the service position once a second while it plays and mirrors it on the seek bar and
    * the current time text. A position of -1 shows 0:00.
    */
   private Runnable progressUpdater = new Runnable() {
      public void run() {
         if (audioService != null && seekBar != null) {
            final int pos = audioService.getPosition();
            if (pos != -1) {
               seekBar.setProgress(pos);
               setCurrentTimeText(TimeFormatter.format(pos));
            } else {
               seekBar.setProgress(pos);
               setCurrentTimeText("0:00");
            }
            // It reschedules itself only while playing, so a pause ends the chain. updatePlayerUi
            // or startTimer start it again.
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Runs after bindService succeeds. Playlist reconciliation and pending auto-play happen here
    * because they need the live service.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName name, IBinder iBinder) {
         // get() on the binder's reference can give null. The null checks below allow for that.
         final ServiceBinder binder = (ServiceBinder)iBinder;
         audioService = (AudioService)binder.serviceRef.get();

         serviceBound = true;
         // Refreshes the controls before the playlists are reconciled. A paused session of this
         // screen's list then starts the blinking time.
         updatePlayerUi();
         if (audioService != null && isPlayingPlaylist() &&
            audioService.getState() == AudioService.PlayState.Paused) {
            startBlinking();
         }
         // Reconciles the lists. If the service holds no list or an empty one, it receives this
         // screen's list. If the service's list matches ours, this screen adopts the service's
         // instance so both share one object and the rows show the service's state.
         if (playlist != null && audioService != null) {
            Playlist current = audioService.getPlaylist();
            if (current == null || current.size() == 0) {
               // No playlist assigned to audioService so assign our playlist.
               audioService.setPlaylist(playlist);
               audioService.index = 0;
               audioService.setAutoPlay(false);
            } else if (playlist.matches(current)) {
               // Use the service's playlist instead of our own.
               playlist = current;
               audioService.index = 0;
               audioService.setAutoPlay(false);
               // The adapter is pointed at the shared instance as well, so its rows and the
               // service's list stay the same object.
               final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(current);
               }
            }
            // An explicit index from the intent takes priority over the generic pending flag.
            // Either one is consumed here so it does not play again from refreshPlaylistView.
            if (autoPlayIndex >= 0) {
               playTrack(autoPlayIndex);
               autoPlayIndex = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
         updateIndicators();
      }

      // Only clears the bound flag. serviceBindRequested stays set, so onStart does not bind again
      // until onStop has unbound.
      @Override public void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      // On connect, the cache service is switched to the default cache file, the file named after
      // this screen is merged in, and the cache sync starts.
      @Override public void onServiceConnected(ComponentName name, IBinder iBinder) {
         final ServiceBinder binder = (ServiceBinder)iBinder;
         audioCacheService = (AudioCacheService)binder.serviceRef.get();

         cacheBound = true;
         final AudioCacheService cacheService = audioCacheService;
         // Make sure to switch back to our default if we bind to a new instance.
         if ("audio_cache.dat".length() > 0) {
            // With a map already loaded under another, non-empty name, that file is saved and its
            // map dropped from the static registry before the switch. With no name, or with no map
            // loaded, the service switches directly. The boolean passed to switchToFile differs
            // between these cases.
            if (cacheService.cacheMap != null) {
               if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
                  if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                     cacheService.switchToFile("audio_cache.dat", true);
                  } else {
                     cacheService.saveCache(cacheService.currentFileName);
                     AudioCacheService.putCacheMap(cacheService.currentFileName, null);
                     cacheService.switchToFile("audio_cache.dat", false);
                  }
               }
            } else {
               cacheService.switchToFile("audio_cache.dat", false);
            }
         }
         // Have our cache file merged into the loaded one.
         if ("Audio485366_cache.dat".length() > 0
            && AudioCacheService.getCacheMap("Audio485366_cache.dat") == null
            && !"Audio485366_cache.dat".equals(cacheService.currentFileName)) {
            // The merge runs in a separate loader service started from the cache service. It is
            // started only when this screen's file is neither loaded already nor the current file,
            // and the extras ask the loader to merge and then delete it.
            final Intent intent = new Intent(cacheService, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILENAME", "Audio485366_cache.dat");
            intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.MERGE_AND_DELETE", true);
            cacheService.startService(intent);
         }
         // Called both here and in refreshPlaylistView, because the sync needs both the cache
         // service and a playlist. Whichever arrives second starts it.
         startCacheSync();
      }

      // Clears the cache loader reference along with the bound flag. audioCacheService itself is
      // cleared in onStop.
      @Override public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         cacheLoader = null;
      }
   };

   /**
    * The timer is the progress updater: stopping removes its pending run and starting posts it
    * again.
    */
   static void stopTimer(final Audio485366 activity) {
      if (activity.seekBar != null) {
         activity.seekBar.removeCallbacks(activity.progressUpdater);
      }
   }

   /**
    * post queues the updater for the next pass of the UI loop rather than running it at once.
    */
   static void startTimer(final Audio485366 activity) {
      if (activity.seekBar != null) {
         activity.seekBar.post(activity.progressUpdater);
      }
   }

   /**
    * Resets the scroll, so the info dialog opens at the top, as showTrackInfo does.
    */
   static void updateTrackInfoDialog(final Audio485366 activity) {
      activity.trackInfoScrollY = 0;
   }

   /**
    * Entry point for callbacks that hold this activity. showTrackInfo does its UI work in a
    * runnable posted to the activity's handler.
    */
   static void handlePlaylistItem(final Audio485366 activity, final AudioItem item,
      final PlaylistItem playlistItem) {
      activity.showTrackInfo(item, playlistItem);
   }

   /**
    * Starts the cache sync once the cache service is connected and a playlist is there.
    */
   private void startCacheSync() {
      if (audioCacheService != null && playlist != null && syncTask == null) {
         syncTask = new CacheSyncTask();
         syncTask.execute();
      }
   }

   /**
    * Gives "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * A named preferences file holding the repeat and shuffle modes. It is separate from
    * getPreferences, which holds the list position and playback state.
    */
   private SharedPreferences getAudioPreferences() {
      return getSharedPreferences(
         "com.mivorio.dev786971.exampleuser.app916758.AudioActivity", Context.MODE_PRIVATE);
   }

   @Override protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override protected boolean isDetailActivity() {
      return false;
   }

   @Override protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio485366_activity_title);
   }

   @Override public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override protected boolean getHandleCustomWindowColor() {
      // Do not handle custom window color.
      return false;
   }

   /**
    * Reachability is looked up through the shared static instance under the key "material".
    */
   @Override protected boolean isParentReachable() {
      return reachability.isReachable(this, "material");
   }

   @Override protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Builds the controls, finds this screen's index, restores track info and refresh state, then
    * gets a playlist. The playlist is either requested from the manager or built from resources,
    * unless the manager is already busy. The theme colors are applied last.
    */
   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio485366_activity_title);

      final ViewStub stub =
         findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the inflated layout root's own id rather than giving it a new one.
         stub.setInflatedId(View.NO_ID);
         final View controls = stub.inflate();
         if (controls == null) {
            // Not supporting music controls so hide the area.
            stub.setVisibility(View.GONE);
         }
      }
      // The fields are filled only if the layout has these buttons. Layouts without music controls
      // leave them null, and the checks keep those layouts working.
      if (playButton == null) {
         playButton = findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      final ImageButton prevButton = findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      final ImageButton nextButton = findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }
      // The recycler is used without a null check here and in later methods, so the layout must
      // contain it.
      recycler = findViewById(R.id.recycler);
      recycler.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recycler.setLayoutManager(layoutManager);
      boolean trackInfoPending = false;

      // Finds this class in the class-name array by prefixing each entry with the package name and
      // a dot. For example, entries A and Audio485366 in this package give index 1. With no match
      // the index stays -1.
      if (activityIndex == -1) {
         final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
         final String currentClassName = getClass().getName();
         final String packageName = getPackageName() + ".";

         for (int i = 0, stopIndex = classNames.length; i < stopIndex; ++i) {
            if (currentClassName.equals(packageName + classNames[i])) {
               activityIndex = i;
               break;
            }
         }
      }

      // Records whether the info dialog was open before the restart. That decides the maximum age
      // passed to loadPlaylist below.
      final boolean alreadyShowingTrackInfo;
      if (savedInstanceState != null) {
         alreadyShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = alreadyShowingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // Info is pending when the dialog was visible or when a fetch had started, which is when
         // an item was saved under GettingTrackInfo.
         trackInfoPending = alreadyShowingTrackInfo || trackInfoItem != null;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         // Defaults to 0 because onSaveInstanceState writes the scroll only while the dialog is
         // visible.
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         // The refresh state is restored before the options menu exists. onCreateOptionsMenu then
         // acts on it.
         refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         alreadyShowingTrackInfo = false;
      }
      final Intent intent = getIntent();
      if (intent != null) {
         // An intent without the extra gives -1, which means no auto-play.
         autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;

      // If the manager is not loading, a saved playlist is requested from it, or the list is built
      // straight from the four resource arrays. If it is loading, its broadcast will deliver the
      // list, so only the flags and the refresh animation are set up.
      if (!Audio485366_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.hasSaved(this);
         if (playlistExpandable) {
            needRefreshAction = true;
            // A restored instance that was showing or fetching track info passes a maximum age of
            // 0 ms. Otherwise the limit is one day. trackInfoPending already includes
            // alreadyShowingTrackInfo, so the test equals trackInfoPending alone.
            loadPlaylist(alreadyShowingTrackInfo || trackInfoPending ? 0L : DateUtils.DAY_IN_MILLIS);
         } else {
            // The expander builds the playlist from parallel arrays of files, titles, descriptions
            // and types, and stamps it with a fixed key and this class's name. These later serve
            // to match it against the service's list.
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Audio485366/playlist_916758_786971_485366";
            expander.expandMode = Playlist.PlaylistExpander.ExpandState.FROM_RESOURCES;

            final Resources res = getResources();
            expander.addTracks(res.getStringArray(R.array.Audio485366_track_files),
               res.getStringArray(R.array.Audio485366_track_titles),
               res.getStringArray(R.array.Audio485366_track_descriptions),
               res.getStringArray(R.array.Audio485366_track_types));

            expander.source = Playlist.SourceType.AUTOMATIC;
            // The current preference modes are taken in at build time, so a fresh list starts in
            // the user's last shuffle and repeat state.
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.ownerClassName = getClass().getName();
            playlist = expander.build();

            refreshPlaylistView();
         }
      } else {
         // After a rotation the saved flags are kept. Only a fresh start recomputes them from the
         // saved playlist file.
         if (savedInstanceState == null) {
            // No saved instance. Is there a saved playlist?
            playlistExpandable = Playlist.hasSaved(this);
            needRefreshAction = playlistExpandable;
         }
         if (Audio485366_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }
      // Volume keys on this screen adjust the music stream instead of the ringer.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      final LinearLayout adLayout =
         findViewById(R.id.contentAdLayout);
      AdManager.loadInto(this, adLayout);

      // Remember the current display rotation.
      final Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
         getDefaultDisplay();

      // The rotation is stored here; no other method in this class reads it.
      if (disp != null) {
         lastRotation = disp.getRotation();
      }
      // -1 means no custom toolbar color is known yet, so applyColorTheme takes the color from the
      // toolbar theme.
      applyColorTheme(-1);
   }

   /**
    * Shows share as an action. The refresh item stays only when a saved playlist is managed. A
    * refresh started before the menu existed is animated now that the item is present.
    */
   @Override public boolean onCreateOptionsMenu(Menu menu) {
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareMenuEnabled) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         // Sharing is disabled, so remove the share item.
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         // Catches a refresh requested while refreshItem was still null, such as the expansion
         // running in onCreate or one restored after rotation.
         if (refreshInProgress) {
            startRefreshAnimation();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * A negative position, such as a row with no adapter position, is ignored.
    */
   @Override public void onItemClick(int position) {
      if (position < 0) {
         return;
      }
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Each entry's group id names the action and its item id is the row position.
    * onContextItemSelected decodes both. The track info entry appears only for rows that have an
    * item.
    */
   @Override public void onItemContextMenu(final ContextMenu menu, final int position) {
      if (playlist == null || !playlist.isValidIndex(position)) return;

      final AudioItem item = playlist.getItem(position);
      if (item != null) {
         menu.setHeaderTitle(item.title);
         menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Only allow setting as ringtone if the device supports phone calls.
      if (ringtoneEnabled && hasPhoneService()) {
         // Setting a ringtone is offered only when the device reports a phone type or has no
         // telephony manager.
         menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
         menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
         menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
         menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
   }

   @Override public void onClick(View view) {
      if (view == null) {
         return;
      }
      final int id = view.getId();
      // Play hands this screen's list to the service and starts it at the list's current index, or
      // at 0 without a list. The player type extra is fixed at 0.
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.index = 0;
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev786971.exampleuser.app916758.extra.TRACK_INDEX",
               playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev786971.exampleuser.app916758.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
         }
      } else if (id == R.id.pause) {
         if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      } else if (id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      } else if (id == R.id.prev) {
         // While the service plays this list, previous and next go to the service. Otherwise they
         // only move the local selection and redraw the rows. With no list at all, a toast is
         // shown.
         if (isPlayingPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
         }
         if (playlist != null) {
            playlist.moveToPrevious();
            final RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.next) {
         if (isPlayingPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
         }
         if (playlist != null) {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            final RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.indicator_shuffle) {
         // Shuffle toggles between the two modes. Repeat cycles OFF, then ONE_TRACK, then
         // ALL_TRACKS, then OFF again, and each change shows a toast with the new state.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         switch (getRepeatMode()) {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   /**
    * Decodes the row position from the item id and the action from the group id set in
    * onItemContextMenu. Cases that break instead of returning fall through to the analytics calls.
    */
   @Override public boolean onContextItemSelected(MenuItem item) {
      final int index = item.getItemId();

      // An item id of -1 carries no row, so the menu item goes to the superclass.
      if (index != -1) {
         Intent intent;
         switch (item.getGroupId()) {
            // Groups 1 to 3 need system settings write access first. When it is already granted
            // they go on to the storage permission step. Otherwise the user is sent to the
            // settings screen, and onActivityResult with code 50 resumes.
            case 1:
               if (ringtoneEnabled) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(1, index);
                  } else {
                     requestWriteSettingsPermission(1, index);
                  }
               }
               return true;
            case 2:
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(2, index);
                  } else {
                     requestWriteSettingsPermission(2, index);
                  }
               }
               return true;
            case 3:
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(3, index);
                  } else {
                     requestWriteSettingsPermission(3, index);
                  }
               }
               return true;
            // Shares a text description of the selected track. When describeItem gives an empty
            // string, the listening_to text with this screen's name is used instead.
            case 4:
               if (shareEnabled) {
                  intent = null;
                  if (playlist != null) {
                     final AudioItem soundItem = playlist.getItem(index);
                     if (soundItem != null) {
                        String extraText = describeItem(soundItem);
                        if (extraText.length() == 0) {
                           extraText = getString(R.string.listening_to,
                              ActivityNames.getName(this, activityIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, extraText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               return true;
            // Stores the item and opens progress dialog 3. Its onPrepareDialog starts the matching
            // info fetch.
            case 6:
               if (playlist != null) {
                  AudioItem infoItem = playlist.getItem(index);
                  if (infoItem != null) {
                     infoItem.streamInfo.isLive();
                     trackInfoItem = infoItem;
                     showDialog(3);
                  }
               }
               return true;
            // Downloads the track, then plays it through playPendingIntent. Live streams and items
            // that are not playable are skipped.
            case 11:
               if (playlist != null) {
                  final AudioItem downloadItem = playlist.getItem(index);
                  if (downloadItem != null && downloadItem.isPlayable() &&
                     !downloadItem.streamInfo.isLive()) {
                     // A fresh request code keeps each download's play PendingIntent apart from
                     // earlier ones. With flags 0, a PendingIntent with the same request code and
                     // a matching intent would be reused.
                     final int requestCode = IdGenerator.next();
                     final Playlist currentPlaylist = playlist;
                     final String currentTitle = downloadItem.title;
                     final Intent playIntent = new Intent("com.mivorio.dev786971.haithamzam.app916758.soundboard.action.PLAY",
                        null, this, SoundboardService.class);
                     playIntent.putExtra("com.mivorio.dev786971.exampleuser.app916758.extra.TRACK_INDEX", index);
                     playIntent.putExtra("com.mivorio.dev786971.exampleuser.app916758.extra.PLAYER_TYPE", 0);
                     if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev786971.exampleuser.app916758.extra.PLAYLIST_ID", currentPlaylist.id);
                     }
                     playIntent.putExtra("com.mivorio.dev786971.exampleuser.app916758.extra.PLAYLIST_MANAGER_PREFIX", Audio485366_PlaylistManager.getExtraPrefix());
                     if (currentTitle != null && !currentTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev786971.exampleuser.app916758.extra.TITLE", currentTitle);
                     }
                     // The player also gets a PendingIntent that asks the playlist manager to load
                     // the saved playlist file. It can then rebuild the list by its id when the
                     // download finishes.
                     final Intent playlistLoader =
                        Audio485366_PlaylistManager.createLoadIntent(this, "Audio485366_playlist.json");
                     final PendingIntent playlistIntent =
                        PendingIntent.getService(this, IdGenerator.next(), playlistLoader, 0);
                     playIntent.putExtra("com.mivorio.dev786971.exampleuser.app916758.extra" +
                        ".PLAYLIST_LOAD_INTENT", playlistIntent);
                     final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                     // A bound cache service takes the download and the play intent directly.
                     // Otherwise the same request is sent to it as a started-service intent with
                     // auto-play on. Both paths break to the analytics calls.
                     if (playPendingIntent != null) {
                        if (audioCacheService != null) {
                           audioCacheService.startDownload(downloadItem.url, false, true, playPendingIntent);
                        } else {
                           Intent downloadIntent =
                              new Intent("com.mivorio.dev100000.sampleapp.app100000.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FROM_URI", downloadItem.url);
                           downloadIntent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.AUTOPLAY_INTENT", playPendingIntent);
                           startService(downloadIntent);
                        }
                        break;
                     }
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }
               }
               return true;
            // Group 12 downloads a playable, non-live track without auto-play, by a direct call or
            // through a started-service intent.
            case 12:
               if (playlist != null) {
                  final AudioItem downloadItem = playlist.getItem(index);
                  if (downloadItem != null && downloadItem.isPlayable() &&
                     !downloadItem.streamInfo.isLive()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(downloadItem.url);
                     } else {
                        Intent downloadIntent =
                           new Intent("com.mivorio.dev100000.sampleapp.app100000.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FROM_URI", downloadItem.url);
                        downloadIntent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                     }
                     return true;
                  }
               }
               return true;
            // Group 13 needs the bound cache service, because the download status is read from its
            // cache map. Only queued or running downloads get a cancel intent, which carries the
            // URL, the current time and the cache file name.
            case 13:
               if (playlist != null && audioCacheService != null) {
                  final AudioItem cancelItem = playlist.getItem(index);
                  if (cancelItem != null) {
                     final AudioCacheService service = audioCacheService;
                     final String url = cancelItem.url;
                     if (service.cacheMap != null && url != null && url.length() > 0) {
                        final CacheItem.CacheStatus status = service.cacheMap.getStatus(url);
                        // Only queued or running downloads can be cancelled.
                        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                           final Intent cancelIntent = new Intent("com.mivorio.dev100000.sampleapp.app100000.FileDownloader.action.CANCEL",
                              null, service.getApplicationContext(), FileDownloader.class);
                           cancelIntent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FROM_URI", url);
                           cancelIntent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.TIMESTAMP",
                              System.currentTimeMillis());
                           cancelIntent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.AUDIO_CACHE_FILENAME",
                              service.currentFileName);
                           service.startService(cancelIntent);
                           return true;
                        }
                     }
                  }
               }
               return true;
            // Groups 14 and 15 both play the selected row.
            case 14:
            case 15:
               playTrack(index);
               break;
            // Groups 16 to 18 act on the service only when it holds this screen's list and the row
            // is selectable. Each one resets the service index and turns auto-play off before
            // sending its command.
            case 16:
               if (audioService != null && playlist != null) {
                  boolean selectedItemIsCurrent =
                     playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(index);
                  if (selectedItemIsCurrent) {
                     audioService.index = 0;
                     audioService.setAutoPlay(false);
                     intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                     return true;
                  }
               }
               return true;
            case 17:
               if (audioService != null && playlist != null) {
                  boolean selectedItemIsCurrent =
                     playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(index);
                  if (selectedItemIsCurrent) {
                     audioService.index = 0;
                     audioService.setAutoPlay(false);
                     intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);
                     return true;
                  }
               }
               return true;
            // Restarting the current track seeks the service to 0. Whether or not the row is
            // current, its cached progress is reset to 0 when the cache service is bound, and the
            // rows are redrawn.
            case 18:
               if (audioService != null && playlist != null) {
                  boolean selectedItemIsCurrent =
                     playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(index);
                  boolean needUpdate = false;
                  if (selectedItemIsCurrent) {
                     audioService.index = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.urlAt(index), 0);
                     }
                     needUpdate = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.urlAt(index), 0);
                     needUpdate = true;
                  }
                  if (needUpdate) {
                     final RecyclerView.Adapter adapter = recycler.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                     }
                  }
               }
               return true;
            // Deletes the cached file for the row, by a direct call when the cache service is
            // bound or through a started-service intent otherwise.
            case 19:
               if (playlist != null) {
                  final AudioItem delItem = playlist.getItem(index);
                  if (delItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.delete(delItem.url);
                     } else {
                        intent = new Intent("com.mivorio.dev100000.sampleapp.app100000.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FROM_URI", delItem.url);
                        startService(intent);
                     }
                     return true;
                  }
               }
               return true;
            default:
               return super.onContextItemSelected(item);
         }
         // Reached only through break, from a successful group 11 download or from groups 14 and
         // 15.
         getEventName();
         getActivityTitleForAnalytics();
      } else {
         return super.onContextItemSelected(item);
      }
      return true;
   }

   /**
    * Items that set consumed to false are also passed to the superclass. The method returns false
    * only when neither this class nor the superclass handled the item.
    */
   @Override public boolean onOptionsItemSelected(MenuItem item) {
      boolean consumed = true;
      Intent intent;

      switch (item.getItemId()) {
         case R.id.share: {
            // The share text is built from the service's title and link URL when it has a track.
            // Otherwise it comes from the list's current item. Failing both, it names this screen.
            String playbackState = "";
            if (audioService != null && audioService.hasTrack()) {
               final String title = audioService.getTitle();
               // A title equal to the no_track text is treated as no title.
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  playbackState = getString(R.string.listening_to, title);
               }
               final AudioItem trackItem = audioService.getCurrentItem();
               if (trackItem != null && trackItem.hasLink()) {
                  if (playbackState.length() > 0) playbackState += " ";
                  playbackState += trackItem.url;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               playbackState = describeItem(playlist.getCurrentItem());
            }
            if (playbackState.length() == 0) {
               playbackState = getString(R.string.listening_to,
                  ActivityNames.getName(this, activityIndex));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, playbackState);
            startActivity(intent);
            break;
         }
         // The shuffle and repeat choices apply the mode and then still let the superclass see the
         // item. The repeat items do this only when no playlist is present.
         case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            consumed = false;
            break;
         }
         case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumed = false;
            break;
         }
         case R.id.repeat_mode_off: {
            if (this.playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
               consumed = false;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (this.playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
               consumed = false;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (this.playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
               consumed = false;
            }
            break;
         }
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track,
               Toast.LENGTH_LONG).show();
            break;
         }
         case R.id.stop: {
            if (audioService != null) {
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         }
         // The list position and play state are saved first, so the rebuilt list can scroll back
         // to where the user was.
         case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
         default:
            consumed = false;
            break;
      }
      if (!consumed) {
         if (!super.onOptionsItemSelected(item)) {
            return false;
         }
      }
      return true;
   }

   /**
    * Checks the submenu entry that matches each stored mode before the menu is shown. An unknown
    * repeat mode shows as off.
    */
   @Override public boolean onPrepareOptionsMenu(Menu menu) {
      final MenuItem item = menu.findItem(R.id.shuffle_mode);

      if (item != null) {
         final SubMenu shuffleMenu = item.getSubMenu();

         if (shuffleMenu != null) {
            final MenuItem checkItem = shuffleMenu.findItem(getShuffleMode() ==
               Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

            if (checkItem != null) {
               checkItem.setChecked(true);
            }
         }
      }
      final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

      if (repeatItem != null) {
         final SubMenu repeatMenu = repeatItem.getSubMenu();

         if (repeatMenu != null) {
            int resId;
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
               case OFF:
                  resId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  resId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  resId = R.id.repeat_mode_all;
                  break;
               default:
                  resId = R.id.repeat_mode_off;
                  break;
            }
            final MenuItem checkItem = repeatMenu.findItem(resId);

            if (checkItem != null) {
               checkItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
   }

   /**
    * Saving here means the position survives even if the activity is later killed without onStop.
    */
   @Override protected void onPause() {
      super.onPause();

      savePlaybackState();
      activityPaused = false;
   }

   @Override protected void onRestoreInstanceState(final Bundle state) {
      super.onRestoreInstanceState(state);
   }

   @Override protected void onResume() {
      super.onResume();
   }

   /**
    * Stores the first fully visible row, the list's play state and its current index in this
    * activity's private preferences. refreshPlaylistView reads listIndex back to scroll the list.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         // NO_POSITION, when no row is fully visible, is stored as 0.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) {
            index = 0;
         }
         final SharedPreferences sp = getPreferences(MODE_PRIVATE);
         if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
               edit.putInt("listIndex", index);
               if (playlist != null) {
                  edit.putString("playerState", playlist.playState.name());
                  edit.putInt("currentTrack", playlist.getCurrentIndex());
               }
               // commit writes synchronously, so the values are on disk before the activity goes
               // on pausing.
               edit.commit();
            }
         }
      }
   }

   /**
    * Expands the refresh action view when the item exists. Otherwise it only sets
    * refreshInProgress, which onCreateOptionsMenu checks.
    */
   private void startRefreshAnimation() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         refreshInProgress = false;
      } else {
         refreshInProgress = true;
      }
   }

   /**
    * Always clears the flag, so a refresh that finishes before the menu exists does not start
    * animating later.
    */
   private void stopRefreshAnimation() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      refreshInProgress = false;
   }

   /**
    * Request codes 1 to 3 are the pending type, because the permission requests pass the type as
    * their code. Each code maps to its ringtone type, and the held item index is used.
    */
   @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // The pending request is cleared whatever the result, including codes handed to the
      // superclass.
      pendingType = -1;
      pendingItemIndex = -1;
   }

   @Override public void onBackPressed() {
      super.onBackPressed();
   }

   @Override protected void onRestart() {
      super.onRestart();
      // Only a list backed by the manager is refreshed. An expanded list is expanded again, and a
      // saved one is reloaded if it is at most one day old.
      if (playlistExpandable) {
         // Ads resume only for a list the manager owns. The manager's saved status then decides
         // between expanding again and reloading a file that is at most a day old.
         AdManager.resume();
         final PlaylistStatus status = Audio485366_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   /**
    * Reads the player type, binds the audio and cache services if needed, registers each receiver
    * once, and refreshes the controls.
    */
   @Override protected void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      // Both flags are checked, so a bind that is still pending is not repeated.
      if (!serviceBound && !serviceBindRequested) {
         serviceBindRequested = true;
         // The binding intent names SoundboardService with a START action and player type 0. The
         // connection callback then receives its binder.
         final Intent startIntent =
            new Intent("com.mivorio.dev786971.exampleuser.app916758.audio.action.START", null, this, SoundboardService.class);
         startIntent.putExtra("com.mivorio.dev786971.exampleuser.app916758.extra.PLAYER_TYPE", 0);
         bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         bindService(new Intent("com.mivorio.dev100000.sampleapp.app100000.AudioCache.action.START", null, this,
            AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
      }
      IntentFilter filter;
      // A receiver is created and registered only when its field is null. onStop unregisters it
      // and clears the field, so each start registers exactly one.
      if (audioServiceReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev786971.exampleuser.app916758.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev786971.exampleuser.app916758.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev786971.exampleuser.app916758.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev786971.exampleuser.app916758.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev786971.exampleuser.app916758.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (setRingtoneReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev786971.exampleuser.app916758.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev786971.exampleuser.app916758.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }
      if (playlistManagerReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev786971.exampleuser.app916758.Audio485366.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev786971.exampleuser.app916758.Audio485366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev786971.exampleuser.app916758.Audio485366.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev786971.exampleuser.app916758.Audio485366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev786971.exampleuser.app916758.Audio485366.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }
      // Runs even before the service connects, so the controls start disabled and show 0:00 until
      // onServiceConnected refreshes them.
      updatePlayerUi();
   }

   /**
    * Tears down in the reverse of onStart. A managed list is saved unless the manager is already
    * saving it, then the sync is cancelled, the services are unbound and the receivers
    * unregistered.
    */
   @Override protected void onStop() {
      super.onStop();
      if (playlistExpandable && !Audio485366_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }
      // Cancelling the sync and clearing its field lets the next start run a new pass.
      if (syncTask != null) {
         syncTask.cancel(true);
         syncTask = null;
      }
      // A bind still pending, or one whose service disconnected, is unbound too.
      if (serviceBound || serviceBindRequested) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }
      if (cacheBound) {
         unbindService(cacheServiceConnection);
         cacheBound = false;
         audioCacheService = null;
      }
      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      // The cached title view and seek bar are dropped, so updatePlayerUi and setTrackTitle look
      // them up again.
      titleText = null;
      seekBar = null;
      stopRefreshAnimation();
   }

   /**
    * Cancels the info fetch so its callback finds no pending task, and drops the service
    * reference.
    */
   @Override protected void onDestroy() {
      if (pendingInfoTask != null) {
         pendingInfoTask.cancel(true /* mayInterruptIfRunning */);
         pendingInfoTask = null;
      }
      trackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Code 50 comes back from the system write settings screen. If access is now granted, the held
    * request goes on to the storage permission step; otherwise it is dropped.
    */
   @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case 50:
            // Did the user grant our request to write to system settings?
            if (canWriteSettings()) {
               if (pendingType != -1 && pendingItemIndex != -1) {
                  setRingtoneWithPermission(pendingType, pendingItemIndex);
               }
            } else {
               pendingType = -1;
               pendingItemIndex = -1;
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Saves the track info dialog state, the refresh flags and the status text. onCreate reads them
    * back under the same keys.
    */
   @Override public void onSaveInstanceState(Bundle state) {
      super.onSaveInstanceState(state);
      // Only a non-null item is written. On restore a missing key reads as null, which means no
      // fetch was running.
      if (trackInfoItem != null) {
         state.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      state.putString("LastBad7Html", lastBadHtml);
      state.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll is read from the live dialog view only while the dialog is visible. Otherwise
      // the key is left out and restores as 0.
      if (showingTrackInfo && trackInfoView != null) {
         // Record the scroll position of the scrollview.
         final View v = trackInfoView.findViewById(R.id.scrollview);
         if (v != null) {
            trackInfoScrollY = v.getScrollY();
            state.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      state.putString("TrackInfoTitle", trackInfoTitle);
      state.putString("TrackInfoAlbum", trackInfoAlbum);
      state.putString("TrackInfoArtist", trackInfoArtist);
      state.putString("TrackInfoYear", trackInfoYear);
      state.putString("TrackInfoShoutcast", trackInfoShoutcast);
      state.putString("TrackInfoDescription", trackInfoDescription);

      state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
      state.putBoolean("NeedRefreshAction", needRefreshAction);
      state.putBoolean("PlaylistIsExpandable", playlistExpandable);
      state.putString("StatusText", statusText);
   }

   @Override public Object onRetainCustomNonConfigurationInstance() {
      activityPaused = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override protected void onUserLeaveHint() {
   }

   /**
    * Asks the playlist manager to load the saved JSON file if it is no older than maxAgeMillis.
    * PlaylistManagerReceiver handles the loaded and not-loaded broadcasts, and falls back to
    * expandPlaylist on the latter.
    */
   private void loadPlaylist(final long maxAgeMillis) {
      final Intent intent = new Intent("com.mivorio.dev786971.exampleuser.app916758.Audio485366.PlaylistManager.action.LOAD",
         null, this, Audio485366_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev786971.exampleuser.app916758.PlaylistManager.extra.FILENAME",
         "Audio485366_playlist.json");
      intent.putExtra("com.mivorio.dev786971.exampleuser.app916758.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * The intent carries only the file name. The playlist itself is handed over through the
    * manager's static setCurrentPlaylist before the service starts.
    */
   private void savePlaylist() {
      final Intent intent = new Intent("com.mivorio.dev786971.exampleuser.app916758.Audio485366.PlaylistManager.action.SAVE",
         null, this, Audio485366_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev786971.exampleuser.app916758.PlaylistManager.extra.FILENAME",
         "Audio485366_playlist.json");
      Audio485366_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Seeds the manager with an empty list that has this screen's key, owner and modes. It then
    * passes the resource ids of the four track arrays, so the manager can fill the list, save it
    * and broadcast PLAYLIST_EXPANDED.
    */
   private void expandPlaylist() {
      final Intent intent = new Intent("com.mivorio.dev786971.exampleuser.app916758.Audio485366.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Audio485366_PlaylistManager.class);
      final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.key = "Audio485366/playlist_916758_786971_485366";
      expander.source = Playlist.SourceType.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();
      Audio485366_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev786971.exampleuser.app916758.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio485366_track_files);
      intent.putExtra("com.mivorio.dev786971.exampleuser.app916758.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio485366_track_titles);
      intent.putExtra("com.mivorio.dev786971.exampleuser.app916758.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio485366_track_descriptions);
      intent.putExtra("com.mivorio.dev786971.exampleuser.app916758.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio485366_track_types);
      intent.putExtra("com.mivorio.dev786971.exampleuser.app916758.PlaylistManager.extra.FILENAME",
         "Audio485366_playlist.json");
      intent.putExtra("com.mivorio.dev786971.exampleuser.app916758.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // The animation stops when the expanded or error broadcast arrives.
      startRefreshAnimation();
   }

   /**
    * Attaches the playlist to the adapter, starts the cache sync, scrolls to the saved row, and
    * then handles pending auto-play once the service is known.
    */
   private void refreshPlaylistView() {
      if (recycler == null) {
         return;
      }
      // The adapter is created once. Later calls only swap its playlist, so the rows' click and
      // context listeners stay in place.
      if (recycler.getAdapter() == null) {
         recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist));
      } else {
         final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      startCacheSync();
      final SharedPreferences sp = getPreferences(MODE_PRIVATE);
      if (sp != null) {
         // Restores the row saved by savePlaybackState, or row 0 when nothing was saved.
         final int listIndex = sp.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
      if (playlist != null && audioService != null) {
         if (autoPlayIndex >= 0) {
            final boolean sameList = playlist.matches(audioService.getPlaylist());
            // Plays only when the service is stopped, or paused on a different list. For example,
            // index 3 with the service paused on another list plays track 3. With the service
            // paused on this list, or playing anything, nothing starts, but the index is still
            // cleared.
            if (audioService.isStopped() || audioService.isPaused() && !sameList) {
               playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
         } else {
            // Without a pending request this returns early and leaves the flag untouched.
            if (!autoPlayPending) {
               return;
            }
            final boolean sameList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !sameList) {
               playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }

   /**
    * Hands the given playlist to the audio service, keeping the currently playing track selected.
    */
   private void syncServicePlaylist(final Playlist newPlaylist) {
      // With no list in the service, the new list is handed over as is. Otherwise, if the
      // service's list differs from this screen's, the new list must match the service's list, and
      // it then takes the service's current item as its selection and the service's play state.
      if (audioService != null && newPlaylist != null) {
         final Playlist current = audioService.getPlaylist();
         if (current != null) {
            Playlist.prepareSync();
            final Playlist own = playlist;
            boolean same = true;
            // Lists are the same when they are one object or when every compared field is equal. A
            // null list of this screen fails instanceof, so it never counts as the same.
            if (own != current) {
               if (own instanceof Playlist) {
                  if (!ObjectUtils.equal(current.key, own.key) || !ObjectUtils.equal(current.id, own.id)
                     || !ObjectUtils.equal(current.ownerClassName, own.ownerClassName) || !ObjectUtils.equal(current.folder, own.folder)
                     || !ObjectUtils.equal(current.shuffleMode, own.shuffleMode) || !ObjectUtils.equal(current.sourceType, own.sourceType)
                     || !ObjectUtils.equal(current.repeatMode, own.repeatMode) || !ObjectUtils.equal(current.expandMode, own.expandMode)
                     || !ObjectUtils.equal(current.items, own.items) || !ObjectUtils.equal(current.order, own.order)) {
                     same = false;
                  }
               } else {
                  same = false;
               }
            }
            if (!same) {
               // When the service's list differs from ours and does not match the new one, the
               // service keeps its own list and nothing is handed over.
               if (!current.matches(newPlaylist)) {
                  return;
               }
               int index = current.getCurrentIndex();
               // The service list's own index is kept when it points at the item the service is
               // playing. Otherwise the playing item is looked up in the new list, first by
               // equality and then by case-insensitive URL. For example, a playing URL A.mp3 finds
               // a.mp3 at row 4.
               if (index == -1 || !AudioItem.isSameItem(current.getItem(index), audioService.getCurrentItem())) {
                  final AudioItem playing = audioService.getCurrentItem();
                  index = -1;
                  if (playing != null) {
                     if (newPlaylist.items != null) {
                        final int size = newPlaylist.items.size();
                        for (int i = 0; i < size; i++) {
                           if (playing.equals(newPlaylist.items.get(i))) {
                              index = i;
                              break;
                           }
                        }
                     }
                     if (index == -1) {
                        final String url = playing.url;
                        if (newPlaylist.items != null && url != null) {
                           final int size = newPlaylist.items.size();
                           for (int i = 0; i < size; i++) {
                              if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                 index = i;
                                 break;
                              }
                           }
                        }
                     }
                  }
               }
               // An index that was not found (-1) leaves the new list's current index as it was.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // Copies the service's play state, so the rows show whether the track is playing or
            // paused.
            newPlaylist.playState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.index = 0;
      }
   }

   private void updateIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * Reads the mode from this screen's preferences and defaults to OFF. Without preferences it
    * falls back to the playlist's mode, then the service's, then OFF.
    */
   private Playlist.RepeatMode getRepeatMode() {
      final SharedPreferences sp = getAudioPreferences();
      Playlist.RepeatMode mode;
      if (sp != null) {
         mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } else {
         mode = null;
      }
      if (mode == null) {
         if (playlist != null) {
            return playlist.repeatMode;
         }
         if (audioService != null) {
            return audioService.getRepeatMode();
         }
         mode = Playlist.RepeatMode.OFF;
      }
      return mode;
   }

   /**
    * Same order as getRepeatMode: the stored preference first, defaulting to SEQUENTIAL, then the
    * playlist, the service and SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      final SharedPreferences sp = getAudioPreferences();
      Playlist.ShuffleMode mode;
      if (sp != null) {
         mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      } else {
         mode = null;
      }
      if (mode == null) {
         if (playlist != null) {
            return playlist.shuffleMode;
         }
         if (audioService != null) {
            return audioService.getShuffleMode();
         }
         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   /**
    * Sequential tints the shuffle icon with the inactive color and shuffle with the accent color.
    * Any other value sets the default icon with the inactive tint and returns early.
    */
   private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
      final ImageButton button = findViewById(R.id.indicator_shuffle);
      if (button != null) {
         final int color;
         switch (mode) {
            case SEQUENTIAL:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor;
               break;
            case SHUFFLE:
               color = accentColor;
               break;
            default:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to the local list, shuffling it when turned on, and then to the service's
    * list. The mode is stored in preferences, the indicator updated and the optional message
    * shown.
    */
   private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // Reuse our shuffle order when it fits the service's playlist.
            boolean copied = false;
            // The service reuses our shuffle order when its list is empty or has as many items as
            // our order has entries. For example, 10 entries fit 10 items; with 12 items the
            // service list shuffles itself.
            if (playlist != null && playlist.order != null && (servicePlaylist.items == null
               || servicePlaylist.items.size() == 0 || playlist.order.size() == servicePlaylist.items.size())) {
               servicePlaylist.order = new ArrayList<>(playlist.order);
               copied = true;
            }
            if (!copied) {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(mode);
      final SharedPreferences sp = getAudioPreferences();
      if (sp != null) {
         final SharedPreferences.Editor edit = sp.edit();
         if (edit != null) {
            edit.putString("PLAYLIST_MODE", mode.name());
            edit.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Off shows the plain icon in the inactive color, one-track shows the repeat-one icon and
    * all-tracks shows the plain icon. Both of these use the accent color. Other values get the
    * plain icon with the inactive tint.
    */
   private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
      final ImageView view = findViewById(R.id.indicator_repeat);
      if (view != null) {
         final int color;
         switch (mode) {
            case OFF:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveColor;
               break;
            case ONE_TRACK:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = accentColor;
               break;
            case ALL_TRACKS:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               color = accentColor;
               break;
            default:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The service is told first, then the local list, then the indicator and the preference. The
    * change therefore applies even when one of the lists is missing.
    */
   private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      final SharedPreferences sp = getAudioPreferences();
      if (sp != null) {
         final SharedPreferences.Editor edit = sp.edit();
         if (edit != null) {
            edit.putString("REPEAT_MODE", mode.name());
            edit.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * An empty or null message shows nothing. The single toast is created lazily with empty text
    * and reused afterwards.
    */
   private void showToast(final String message) {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Both buttons report to the same click listener, which tells them apart by the which argument.
    * Back or an outside touch goes to the cancel listener instead.
    */
   private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
      final DialogInterface.OnCancelListener cancelListener) {
      final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message).setPositiveButton(android.R.string.ok, listener);
      // Add a cancel button that reports to the same click listener.
      builder.setNegativeButton(android.R.string.cancel, listener);
      builder.setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Stores the request as pending, then checks the storage permission. A missing permission leads
    * to a rationale dialog or a direct request, with the type as request code, answered in
    * onRequestPermissionsResult. A granted permission sets the sound at once and clears the
    * pending request.
    */
   private void setRingtoneWithPermission(final int type, final int itemIndex) {
      pendingType = type;
      pendingItemIndex = itemIndex;
      final int ringtoneType;
      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user first; the permission is requested
            // if the user accepts it.
            final DialogInterface.OnClickListener listener =
               new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           // The request code is the stored pending type, which matches the type
                           // passed to this method while the dialog is open.
                           ActivityCompat.requestPermissions(Audio485366.this,
                              new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                              pendingType);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           pendingType = -1;
                           pendingItemIndex = -1;
                           break;
                     }
                  }
               };
            final DialogInterface.OnCancelListener cancelListener =
               new DialogInterface.OnCancelListener() {
                  @Override public void onCancel(final DialogInterface dialog) {
                     pendingType = -1;
                     pendingItemIndex = -1;
                  }
               };
            showPermissionDialog(getString(R.string.file_save_permission_request),
               listener, cancelListener);
         } else {
            ActivityCompat.requestPermissions(this,
               new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
         }
      } else {
         // Permission has already been granted.
         switch (type) {
            // Group 1 maps to ringtone, 2 to notification and 3 to alarm. Other values start
            // nothing, but the pending request is still cleared.
            case 1:
               ringtoneType = RingtoneManager.TYPE_RINGTONE;
               startSetRingtoneService(itemIndex, ringtoneType);
               break;
            case 2:
               ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
               startSetRingtoneService(itemIndex, ringtoneType);
               break;
            case 3:
               ringtoneType = RingtoneManager.TYPE_ALARM;
               startSetRingtoneService(itemIndex, ringtoneType);
               break;
            default:
               break;
         }
         pendingType = -1;
         pendingItemIndex = -1;
      }
   }

   /**
    * Asks the user, through a dialog, to allow writing system settings. Accepting opens the system
    * screen for this package with request code 50. Declining or cancelling drops the pending
    * request.
    */
   private void requestWriteSettingsPermission(final int type, final int itemIndex) {
      pendingType = type;
      pendingItemIndex = itemIndex;
      final DialogInterface.OnClickListener listener =
         new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     // Have the user grant our request to write to system settings.
                     final Intent intent =
                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The package URI opens the settings page for this app rather than the
                     // general list.
                     intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                     startActivityForResult(intent, 50);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingType = -1;
                     pendingItemIndex = -1;
                     break;
               }
            }
         };
      final DialogInterface.OnCancelListener cancelListener =
         new DialogInterface.OnCancelListener() {
            @Override public void onCancel(final DialogInterface dialog) {
               pendingType = -1;
               pendingItemIndex = -1;
            }
         };
      showPermissionDialog(getString(R.string.write_settings_permission_request),
         listener, cancelListener);
   }

   /**
    * Checks, in order, mounted storage, a playlist, a valid row, a non-live stream and a phone for
    * the ringtone type. Each failure shows a toast; on success the item, the list's folder and the
    * type go to the set-ringtone service.
    */
   private void startSetRingtoneService(final int index, final int type) {
      if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
            Toast.LENGTH_LONG).show();
         return;
      }
      if (playlist == null) {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
      if (item == null) {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }
      if (item.streamInfo.isLive()) {
         Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
            Toast.LENGTH_LONG).show();
         return;
      }
      if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         return;
      }
      final Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.mivorio.dev786971.exampleuser.app916758.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.mivorio.dev786971.exampleuser.app916758.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.mivorio.dev786971.exampleuser.app916758.SetRingtoneService.RINGTONE_TYPE", type);
      startService(intent);
   }

   /**
    * Maps the alarm, ringtone and notification types to their display names. Any other value
    * throws IllegalArgumentException.
    */
   private String getRingtoneTypeName(final int type) {
      final int resId;
      if (type != RingtoneManager.TYPE_ALARM) {
         switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
               resId = R.string.ringtone;
               break;
            case RingtoneManager.TYPE_NOTIFICATION:
               resId = R.string.notification_sound;
               break;
            default:
               throw new IllegalArgumentException("Invalid type: " + type);
         }
      } else {
         resId = R.string.alarm_sound;
      }
      return getString(resId);
   }

   /**
    * Before API level 23 no runtime write settings permission exists, so access counts as granted.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * A missing telephony manager counts as having phone service, so only a reported
    * PHONE_TYPE_NONE blocks ringtones.
    */
   private boolean hasPhoneService() {
      final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * True only when the service holds a list that matches this screen's list, so controls and
    * broadcasts apply only to this screen's session.
    */
   private boolean isPlayingPlaylist() {
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }

   /**
    * Selects the row, then sends a play command only if the adapter's list has an item at that row
    * and the service is known. Without a bound service it binds with the same intent, and
    * onServiceConnected refreshes the controls.
    */
   private void playTrack(final int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
      final AudioItem selectedItem = adapter != null
         ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
      if (selectedItem != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.index = 0;
         audioService.setAutoPlay(false);
         final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev786971.exampleuser.app916758.extra.TRACK_INDEX", index);
         startService(intent);
         // Clearing the cached title view makes updatePlayerUi fetch the new track's title.
         titleText = null;
         if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            return;
         }
         updatePlayerUi();
      }
   }

   /**
    * The pause button shows only while playing and while the service holds this list. Otherwise
    * the play button shows.
    */
   private void updatePlayPauseButtons(final boolean playing) {
      final boolean showPause = playing && isPlayingPlaylist();
      if (playButton == null) {
         playButton = findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
      }
      if (pauseButton == null) {
         pauseButton = findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * The time and title setters look their views up lazily and skip the update when the layout
    * lacks the view.
    */
   private void setTotalTimeText(final String text) {
      if (totalTimeText == null) {
         totalTimeText = findViewById(R.id.time_total);
      }
      if (totalTimeText != null) {
         totalTimeText.setText(text);
      }
   }

   private void setCurrentTimeText(final String text) {
      if (currentTimeText == null) {
         currentTimeText = findViewById(R.id.time_current);
      }
      if (currentTimeText != null) {
         currentTimeText.setText(text);
      }
   }

   /**
    * statusText is updated even when the view is missing, so the text survives rotation and later
    * comparisons.
    */
   private void setTrackTitle(final String text) {
      statusText = text;
      if (titleText == null) {
         titleText = findViewById(R.id.track_title);
      }
      if (titleText != null) {
         titleText.setText(text);
      }
   }

   /**
    * The running flag keeps repeated calls from queueing the blink task more than once.
    */
   private void startBlinking() {
      if (blinker != null) {
         if (!blinker.running) {
            blinker.handler.postDelayed(blinker.task, blinker.delay);
            blinker.running = true;
         }
      }
   }

   /**
    * Does nothing until the current time view has been found. Otherwise it cancels the task and
    * leaves the time visible.
    */
   private void stopBlinking() {
      if (blinker != null && currentTimeText != null) {
         blinker.handler.removeCallbacks(blinker.task);
         blinker.running = false;
         currentTimeText.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Looks the seek bar up again on each call, because onStop clears it. While the service plays
    * this list the bar shows duration and position; otherwise all controls are reset to a stopped,
    * untitled state.
    */
   private void updatePlayerUi() {
      seekBar = findViewById(R.id.seekbar);
      if (seekBar == null) {
         return;
      }
      if (audioService != null && isPlayingPlaylist()) {
         seekBar.setEnabled(true);
         if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when no title view is cached or no real title is showing.
            // A title set by an error or now-playing broadcast is then left alone.
            if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
               setTrackTitle(audioService.getTitle());
            }
            final int pos = audioService.getPosition();
            final String posText;
            if (pos != -1) {
               seekBar.setProgress(pos);
               posText = TimeFormatter.format(pos);
            } else {
               seekBar.setProgress(0);
               posText = "0:00";
            }
            setCurrentTimeText(posText);
            final int duration = audioService.getDuration();
            setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
            // The progress updater is scheduled only while playing. Paused or stopped sessions
            // show a fixed position.
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000L);
            }
         } else {
            seekBar.setProgress(0);
         }
         // Only user drags seek the service. Programmatic progress updates from the updater do not
         // feed back into it.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
               if (fromUser && audioService != null) {
                  if (isPlayingPlaylist()) {
                     audioService.seekTo(progress);
                  }
                  setCurrentTimeText(TimeFormatter.format(progress));
               }
            }

            @Override public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override public void onStopTrackingTouch(SeekBar bar) {
            }
         });
         updatePlayPauseButtons(audioService.isPlaying());
         return;
      }
      // The reset also stops blinking and redraws the rows, so no row is left marked as playing.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      final RecyclerView.Adapter adapter = recycler.getAdapter();
      if (adapter != null) {
         adapter.notifyDataSetChanged();
      }
   }

   /**
    * A file counts only while the cache service is bound and the path is non-empty and exists on
    * disk.
    */
   private boolean cacheFileExists(final String fileName) {
      return audioCacheService != null && fileName != null && fileName.length() > 0
         && new File(fileName).exists();
   }

   /**
    * -1 means no swatch color. Otherwise the controls bar gets the toolbar color, and the adjusted
    * value, which may itself be -1, becomes the accent.
    */
   @Override protected void onToolbarSwatchReady(final int rgb, final int adjusted) {
      if (rgb != -1) {
         toolbarColor = rgb;
         final LinearLayout controls = findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }
      applyColorTheme(adjusted);
   }

   /**
    * Sets the accent from the given color, or from the toolbar theme when it is -1. The inactive
    * color is derived from the accent through the theme and the controls are tinted.
    */
   private void applyColorTheme(final int rgb) {
      if (rgb == -1) {
         // Not handled by custom color, so use our theme selected color if applicable.
         final int themeResId = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);

         if (themeResId != 0) {
            final int themeColor = ThemeUtils.getThemeColor(ThemeUtils.getTheme(this, themeResId));
            accentColor = themeColor;
         }
      } else {
         accentColor = rgb;
      }
      // Without a toolbar theme the inactive color equals the accent.
      inactiveColor = accentColor;
      final int themeResId = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
         inactiveColor = ThemeUtils.adjustColor(ThemeUtils.getTheme(this, themeResId), accentColor);
      }

      final ImageView play = findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView pause = findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView trackTitle = findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(accentColor);
      }
      final TextView currentTime = findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(accentColor);
      }
      final ImageView prev = findViewById(R.id.prev);
      if (prev != null) {
         prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView next = findViewById(R.id.next);
      if (next != null) {
         next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView shuffle = findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView repeat = findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView totalTime = findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(accentColor);
      }
   }

   /**
    * Dialog 2 shows the track info and dialog 3 is the progress dialog shown while fetching it.
    * Both are created once and refilled each time in onPrepareDialog.
    */
   @Override protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
         case 2:
            trackInfoView = LayoutInflater.from(this).
               inflate(R.layout.audio_track_info, null);
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            // Set the alert dialog title.
            builder.setTitle(R.string.track_info_dialog_title);
            // Closing the dialog by OK or by cancelling clears showingTrackInfo, so it is not
            // reopened after a rotation.
            dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
               new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialog, int which) {
                     showingTrackInfo = false;
                  }
               }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override public void onCancel(final DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               }).create();
            break;
         case 3:
            final ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Set the cancel listener.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override public void onCancel(final DialogInterface dialog) {
                  // Cancelling stops the fetch and removes the dialog, so the next request creates
                  // it again and starts a new fetch in onPrepareDialog.
                  if (pendingInfoTask != null) {
                     pendingInfoTask.cancel(true /* mayInterruptIfRunning */);
                     pendingInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
            dialog = pd;
            break;
         default:
            dialog = super.onCreateDialog(id);
      }
      return dialog;
   }

   /**
    * For dialog 2, each section is filled or hidden from the stored fields. For dialog 3, the info
    * fetch for trackInfoItem is started.
    */
   @Override protected void onPrepareDialog(final int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               // A null or empty title shows the track_has_no_title text instead.
               String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                  trackInfoTitle : getString(R.string.track_has_no_title);
               titleText.setText(text);
            }
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            // The artist, album, year, stream and description sections follow one rule: the
            // heading, divider and text are shown together when the field is non-empty and hidden
            // together when it is empty.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) artistHeading.setVisibility(View.GONE);
               if (artistLine != null) artistLine.setVisibility(View.GONE);
               if (artistText != null) artistText.setVisibility(View.GONE);
            }
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
               if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) albumHeading.setVisibility(View.GONE);
               if (albumLine != null) albumLine.setVisibility(View.GONE);
               if (albumText != null) albumText.setVisibility(View.GONE);
            }
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
               if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) yearHeading.setVisibility(View.GONE);
               if (yearLine != null) yearLine.setVisibility(View.GONE);
               if (yearText != null) yearText.setVisibility(View.GONE);
            }
            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
               if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
               if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
               if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
               if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // Scroll back to where we were when the screen was rotated if needed.
                  final ScrollView scrollView =
                     trackInfoView.findViewById(R.id.scrollview);
                  // The scroll is posted so it runs after the dialog has laid out its content;
                  // scrolling earlier would have no height to move through.
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
               if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
               if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
         }
      } else if (id == 3) {
         // A live stream is sent to the stream info task unless its URL equals lastBadHtml. A
         // local item reads its metadata from the bundled asset, and anything else goes through a
         // stream info task.
         final AudioItem item = trackInfoItem;
         if (item != null) {
            if (item.streamInfo.isLive()) {
               if (differsFromLastHtml(item.url)) {
                  trackInfoItem = item;
                  final Audio485366PlaylistListener callback = new Audio485366PlaylistListener(this, item);
                  final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                  pendingInfoTask = shoutcastTask;
                  shoutcastTask.execute(item.url);
                  return;
               }
               // A matching URL skips the fetch and shows the item's own details with an empty
               // stream.
               showTrackInfo(item, PlaylistItem.empty());
               return;
            }
            trackInfoItem = item;
            final Audio485366MetadataCallback callback = new Audio485366MetadataCallback(this, item);
            // Local items are opened from the app's assets. The task receives the file descriptor,
            // not a URL.
            if (item.isLocal()) {
               final MetadataTask metadataTask = new MetadataTask(callback);
               pendingInfoTask = metadataTask;
               try {
                  String url = item.url;
                  // The asset path is prefixed with a non-empty folder, so folder "audio" and URL
                  // "a.mp3" open "audio/a.mp3". A dialog restored before the list has loaded uses
                  // the default folder.
                  final String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
                  if (folder != null && !"".equals(folder)) {
                     url = folder + "/" + url;
                  }
                  final AssetFileDescriptor afd = getAssets().openFd(url);
                  metadataTask.execute(afd);
               } catch (IOException ioe) {
                  ioe.printStackTrace();
                  pendingInfoTask = null;
                  trackInfoItem = null;
                  // Unable to open the asset, so show what the item itself knows.
                  if (handler != null) {
                     handler.post(new Runnable() {
                        @Override public void run() {
                           showTrackInfo(item, PlaylistItem.empty());
                        }
                     });
                  }
               }
               return;
            }
            // Non-local, non-live items have their info fetched from the URL on a background task.
            final StreamInfoTask streamTask = new StreamInfoTask(callback);
            pendingInfoTask = streamTask;
            streamTask.execute(item.url);
         } else {
            // No item to retrieve info for.
            // Posted so the dialog is removed after onPrepareDialog has returned.
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override public void run() {
                     removeDialog(3);
                  }
               });
            }
         }
      }
   }

   /**
    * A null URL counts as not differing, so a live item without a URL shows its own details.
    */
   private boolean differsFromLastHtml(final String url) {
      return (url != null && !url.equals(lastBadHtml));
   }

   /**
    * Clears the pending fetch, then on the handler removes the progress dialog, fills the info
    * fields and shows dialog 2. Artist, album and year are set empty, so those sections stay
    * hidden.
    */
   void showTrackInfo(final AudioItem item, final PlaylistItem stream) {
      pendingInfoTask = null;
      trackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override public void run() {
               removeDialog(3);
               final String title, shoutcast;
               // The shared empty item means no stream info, which leaves only the item's title
               // and no stream section.
               if (stream != null && stream != PlaylistItem.empty()) {
                  final String newline = System.getProperty("line.separator");
                  // A stream title is added after a blank line. For example, Song with stream
                  // title Live gives Song, an empty line, then Live.
                  if (stream.getStreamTitle().length() > 0) {
                     title = item.title + newline + newline + stream.getStreamTitle();
                  } else {
                     title = item.title;
                  }
                  // The stream section is five lines: online or offline, current and unique
                  // listeners, peak, maximum and bitrate. Any non-zero online value counts as
                  // online.
                  shoutcast =
                     getString(stream.online != 0 ? R.string.metadata_status_online : R.string.
                        metadata_status_offline) + newline +
                     getString(R.string.metadata_current_listeners, stream.currentListeners,
                        stream.uniqueListeners) + newline +
                     getString(R.string.metadata_peak_listeners, stream.peakListeners) + newline +
                     getString(R.string.metadata_max_listeners, stream.maxListeners) + newline +
                     getString(R.string.metadata_bitrate, stream.bitrate);
               } else {
                  title = item.title;
                  shoutcast = "";
               }
               trackInfoTitle = title; // may be null
               trackInfoShoutcast = shoutcast;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               // Dialog 2 is created on first use, and onPrepareDialog fills it from the fields
               // just set.
               showDialog(2);
               differsFromLastHtml(item.url);
            }
         });
      }
   }

   /**
    * Builds "Title (artist, album, year)" from the parts present, then appends the link URL. For
    * example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". With no title, the
    * URL alone is used. The result is wrapped in the listening_to text, or empty when there is
    * nothing to describe, so callers fall back to the screen's name.
    */
   private String describeItem(AudioItem item) {
      String itemText = "";
      if (item != null) {
         String titleText = item.title;
         if (titleText == null || titleText.length() == 0) {
            String url = item.url;
            if (url != null && url.length() > 0) {
               itemText = item.url;
            }
         } else {
            String details = titleText;
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;

            // For example, title Song with only album B and year 2001 gives Song (B, 2001), and a
            // year alone gives Song (2001).
            if (hasArtist || hasAlbum || hasYear) {
               details = titleText + " (";
               if (hasArtist) {
                  details += artist;
                  if (hasAlbum) {
                     details += ", " + album;
                  }
                  if (hasYear) {
                     details += ", " + year;
                  }
               } else {
                  if (hasAlbum) {
                     details += album;
                     if (hasYear) {
                        details += ", " + year;
                     }
                  } else {
                     if (hasYear) {
                        details += year;
                     }
                  }
               }
               details += ")";
            }
            itemText = details;
            // The URL is appended only for items that report a link.
            if (item.hasLink()) {
               final String url = item.url;
               if (itemText.length() > 0) itemText += " ";
               itemText += url;
            }
         }
      }
      return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
   }

   /**
    * Handler for caching events.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Mirrors playback broadcasts on the controls. Broadcasts are ignored while the service holds a
    * different list.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();

         if (!isPlayingPlaylist()) {
            return;
         }
         if ("com.mivorio.dev786971.exampleuser.app916758.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.mivorio.dev786971.exampleuser.app916758.extra.STATE");
            intent.getIntExtra("com.mivorio.dev786971.exampleuser.app916758.extra.PLAYER_TYPE", 0);
            // The state arrives as the name of a PlayState constant and is turned back into the
            // enum.
            AudioService.PlayState state = AudioService.PlayState.valueOf(stateString);

            switch (state) {
               // Preparing shows the new title, the pause button and a zeroed time with no
               // blinking.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getTitle());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               case Playing:
                  updatePlayerUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               // Stopped resets the bar and time. A real title is blanked, but a missing or
               // no_track title is kept.
               case Stopped:
                  if (seekBar == null) {
                     seekBar = findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if (statusText == null || statusText.equals(
                     getString(R.string.no_track))) {
                     // No title exists yet, so leave it as is.
                  } else {
                     setTrackTitle("");
                  }
                  break;
               // Pausing starts the blinking time that the Playing and Stopped cases stop.
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               default:
                  break;
            }
            // The rows are redrawn after each state change so the current row shows the new state.
            final RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev786971.exampleuser.app916758.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates are skipped when onStop has cleared the seek bar.
            if (seekBar != null) {
               final int position = intent.getIntExtra("com.mivorio.dev786971.exampleuser.app916758.extra.SEEK_POSITION", 0);

               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         } else if ("com.mivorio.dev786971.exampleuser.app916758.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // An empty now-playing text shows no_track. While the service is stopped, a real title
            // already showing is blanked instead.
            String text = intent.getStringExtra("com.mivorio.dev786971.exampleuser.app916758.extra.NOW_PLAYING_TEXT");

            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else {
               if (audioService != null &&
                  audioService.getState() == AudioService.PlayState.Stopped) {
                  if (statusText == null || statusText.equals(
                     getString(R.string.no_track))) {
                     // No title exists yet, so leave it as is.
                  } else {
                     text = "";
                  }
               }
            }
            setTrackTitle(text);
         } else if (!"com.mivorio.dev786971.exampleuser.app916758.broadcast.TRACK_CHANGED".equals(action)
            && "com.mivorio.dev786971.exampleuser.app916758.broadcast.ERROR".equals(action)) {
            // Error messages replace the title. TRACK_CHANGED matches none of these tests, so it
            // changes nothing here.
            String text = intent.getStringExtra("com.mivorio.dev786971.exampleuser.app916758.extra.ERROR_MESSAGE");

            if (text != null) {
               setTrackTitle(text);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if (!"com.mivorio.dev786971.exampleuser.app916758.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev786971.exampleuser.app916758.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handler for when playlists get loaded or need expanding.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();

         // Whether the service's list matches is decided before the local list is replaced. The
         // loaded list then takes the stored modes, is synced to the service, shown, saved and
         // handed to the service again if it matched.
         if ("com.mivorio.dev786971.exampleuser.app916758.Audio485366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean playlistMatchesService =
               audioService != null &&
                  (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().matches(playlist));
            // The preference modes win over whatever the loaded file held.
            final Playlist.RepeatMode repeatModePref = getRepeatMode();
            final Playlist.ShuffleMode shuffleModePref = getShuffleMode();
            final Playlist loadedList = Audio485366_PlaylistManager.getCurrentPlaylist();

            if (loadedList != null) {
               // Replace our old copy with the new one.
               playlist = loadedList;
               // Make sure the loaded playlist has correct repeat mode.
               playlist.repeatMode = repeatModePref;
               // Make sure the loaded playlist has correct shuffle mode.
               playlist.shuffleMode = shuffleModePref;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateIndicators();
               // Writes the list back to its file so the stored copy carries the current modes.
               savePlaylist();
               if (playlistMatchesService) {
                  // Playlist is the same, but may have been expanded, so update this.
                  audioService.setPlaylist(playlist);
                  audioService.index = 0;
               }
               updatePlayerUi();
               if (audioService != null && isPlayingPlaylist() &&
                  audioService.getState() == AudioService.PlayState.Paused) {
                  startBlinking();
               }
            }
         } else if ("com.mivorio.dev786971.exampleuser.app916758.Audio485366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Falls back to rebuilding the list from resources when no saved file could be loaded.
            expandPlaylist();
         } else if ("com.mivorio.dev786971.exampleuser.app916758.Audio485366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Handled like a load, but without savePlaylist, since expandPlaylist asked the
            // manager to save after expanding. The refresh animation stops whether or not a list
            // arrived.
            boolean playlistMatchesService =
               audioService != null &&
                  (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().matches(playlist));
            final Playlist.RepeatMode repeatModePref = getRepeatMode();
            final Playlist.ShuffleMode shuffleModePref = getShuffleMode();
            final Playlist expandedList = Audio485366_PlaylistManager.getCurrentPlaylist();

            if (expandedList != null) {
               // Replace our old copy with the new one.
               playlist = expandedList;
               // Make sure the loaded playlist has correct repeat mode.
               playlist.repeatMode = repeatModePref;
               // Make sure the loaded playlist has correct shuffle mode.
               playlist.shuffleMode = shuffleModePref;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateIndicators();
               if (playlistMatchesService) {
                  // Playlist is the same, but may have been expanded, so update this.
                  audioService.setPlaylist(playlist);
                  audioService.index = 0;
               }
            }
            stopRefreshAnimation();
         } else if (!"com.mivorio.dev786971.exampleuser.app916758.Audio485366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.mivorio.dev786971.exampleuser.app916758.Audio485366.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only an expansion error stops the refresh animation. Save and load errors change
            // nothing here.
            String type =
               intent.getStringExtra("com.mivorio.dev786971.exampleuser.app916758.PlaylistManager.extra.STATUS");
            if (type != null) {
               switch (PlaylistStatus.valueOf(type)) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Walks the playlist in the background, reconciling cache entries with files on storage and
    * with the service's playback. It returns whether any entry changed, and onPostExecute then
    * redraws the rows.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

      @Override protected Boolean doInBackground(final Void... v) {
         boolean changed = false;
         if (playlist != null && audioCacheService != null) {
            final String externalStorageState = Environment.getExternalStorageState();
            // A read-only mount counts as mounted, since only file existence is checked.
            final boolean storageMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
               Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);

            final boolean canDownload = NetworkChecker.isConnected();
            // With a service known, the pass also starts queued downloads and tracks playback
            // status. Without one, it only reconciles the downloaded flags.
            if (audioService != null) {
               final AudioItem item;
               final boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
               if (isPlayingPlaylist) {
                  item = audioService.getCurrentItem();
               } else {
                  // Playlist is not playing so force it to not match by using an empty item.
                  item = AudioItem.empty();
               }
               // The loop checks isCancelled on each row, so onStop's cancel ends the pass early.
               final int size = playlist.size();
               for (int i = 0; i < size && !isCancelled(); ++i) {
                  final AudioItem listItem = playlist.getItem(i);
                  if (listItem != null) {
                     final String url = listItem.url;
                     final boolean isSameTrack;
                     // Rows are compared to the playing item by normalized URL, ignoring case. A
                     // missing URL never matches.
                     if (item != null && listItem.url != null && item.url != null) {
                        isSameTrack = AudioItem.normalizeUrl(listItem.url)
                           .equalsIgnoreCase(AudioItem.normalizeUrl(item.url));
                     } else {
                        isSameTrack = false;
                     }
                     if (audioCacheService.hasEntry(url)) {
                        final CacheItem cacheItem = audioCacheService.getCacheItem(url);

                        // A flag marks a downloaded file confirmed on storage. A flagged entry
                        // whose file is gone loses the flag. A downloaded, unflagged entry gains
                        // it when the file exists and is reset to NONE when it does not.
                        if (cacheItem.flagged) {
                           // Remove the flag if the cached file is gone.
                           if (!(storageMounted && cacheFileExists(cacheItem.fileName))) {
                              audioCacheService.setFlagged(url, false);
                              changed = true;
                           }
                        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                           if (storageMounted && cacheFileExists(cacheItem.fileName)) {
                              audioCacheService.setFlagged(url, true);
                           } else {
                              audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                           }
                           changed = true;
                        }

                        // If it is queued, start the download if connected to a network.
                        final CacheItem.CacheStatus status = cacheItem.status;
                        // Queued entries start downloading only with a network and only for
                        // playable, non-live tracks.
                        if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                           if (listItem.isPlayable() && !listItem.streamInfo.isLive()) {
                              audioCacheService.download(listItem.url);
                           }
                        } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                           && (!isPlayingPlaylist || !isSameTrack)) {
                           // A PLAYING or STREAMING entry that is not the current track of this
                           // list is set to STOPPED.
                           audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track's entry follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused. A stopped service leaves the entry as it is.
                     if (isPlayingPlaylist && isSameTrack) {
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                           } else {
                              audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                           }
                           changed = true;
                        } else if (audioService.isPaused()) {
                           audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               final int size = playlist.size();
               for (int i = 0; i < size && !isCancelled(); ++i) {
                  final AudioItem listItem = playlist.getItem(i);
                  if (listItem != null) {
                     final String url = listItem.url;
                     if (audioCacheService.hasEntry(url)) {
                        final CacheItem cacheItem = audioCacheService.getCacheItem(url);

                        if (cacheItem.flagged) {
                           if (!(storageMounted && cacheFileExists(cacheItem.fileName))) {
                              audioCacheService.setFlagged(url, false);
                              changed = true;
                           }
                        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                           if (storageMounted && cacheFileExists(cacheItem.fileName)) {
                              audioCacheService.setFlagged(url, true);
                           } else {
                              audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
         }
         return changed;
      }

      /**
       * Redraws only for a pass that changed something and was not cancelled.
       */
      @Override protected void onPostExecute(final Boolean result) {
         if (!isCancelled()) {
            if (result && recycler != null) {
               final RecyclerView.Adapter adapter = recycler.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      @Override protected void onCancelled() {
      }
   }
}
