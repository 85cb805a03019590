/*
 * Runs a screen that lists an audio playlist and drives a separately running playback service and
 * a download-cache service from it. onCreate builds the playlist directly from resource arrays or,
 * when the track list needs expanding, asks the playlist manager service to load or expand it and
 * takes the result in PlaylistManagerReceiver. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves, unbinds and unregisters them again. Service events
 * come back through AudioServiceReceiver, which updates the seek bar, times, title and play/pause
 * buttons, and through CacheSyncTask, which reconciles each row's cache record with the files on
 * disk and the service's current track. Row taps and context-menu entries become intents or calls
 * on the services, while the track-info, sound-setting and permission flows keep their in-progress
 * state in fields that survive recreation through the saved instance state.
 */
package com.wellemex.amritmaan;

import android.Manifest;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Activity behind the audio list screen; as the adapter's listener it receives row taps in
 * onItemClick and row context-menu requests in onCreateContextMenu, and as a click listener it
 * handles the transport buttons and the shuffle and repeat indicators in onClick.
 */
public class Audio370173 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Ids for the managed-dialog calls showDialog and removeDialog; the progress dialog is shown
     * while metadata is fetched, and the track-info dialog then shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the sound-setting flow once the user returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean alwaysEnabled = true;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown in the list; onServiceConnected may swap in the service's own instance
     * and PlaylistManagerReceiver the manager's result, so no other code should hold on to an
     * older value.
     */
    private Playlist playlist;

    /**
     * Bound playback service, set by audioConnection and set to null in onDestroy; many methods
     * test it for null because user actions and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between connect and disconnect; bindRequested is true from a
     * bindService call until onStop, so together they stop onStart and playTrack from binding
     * twice and tell onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Bound cache service; several context actions use it directly and otherwise fall back to
     * sending an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioCacheApi pendingTask;
    /**
     * Most recently started sync task; a new one starts on each cache connection and each playback
     * state change, and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the track list must be expanded by the playlist manager instead of built directly;
     * onRestart reloads and onStop saves the playlist only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is consumed
     * by whichever of onServiceConnected or refreshList first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0 once service and playlist are both ready; onCreate sets it false,
     * and onServiceConnected and refreshList act on it and clear it.
     */
    private boolean autoPlayPending;

    /**
     * Static, so all instances share one helper; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentHelper parentResolver = new AndromoActivity.ParentHelper();
    private boolean retainedInstance;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors replaces
     * this starting value and the one below.
     */
    private int inactiveTintColor = -536870913;
    /**
     * Tint for the transport buttons, time and title text, and the indicators in their on state.
     */
    private int tintColor = -536870913;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state and compared against the no_track string to decide whether new text may
     * overwrite the title.
     */
    private String statusText;

    /**
     * Row position and sound type (1 ringtone, 2 notification, 3 alarm) of a sound-setting request
     * that waits on a permission; both return to -1 once the request is done or refused.
     */
    private int pendingTrackPosition = -1;
    private int permissionRequestCode = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Visibility that the next blink tick applies to the current-time view; it is flipped after
     * each tick.
     */
    private boolean blinkVisible = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Local broadcasts stay inside the app's own process; the four receivers above are registered
     * on this manager in onStart and removed in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so runnables posted from task callbacks touch the dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * One toast reused by showToast, created on first use, so each new message replaces the text
     * of the same toast.
     */
    private Toast toast = null;

    /**
     * Refresh action item, or null when the menu has not been created yet or has no refresh entry;
     * startProgressWhenReady remembers a spinner start that was requested before the item existed.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    private int displayRotation = -1;
    /**
     * -1 until onCreate reads the theme accent; the share actions pass it to
     * ColorUtils.getDisplayName for their fallback text.
     */
    int accentColor = -1;

    /**
     * Gates for the ringtone, notification and alarm context entries; each one is checked again
     * when its entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;

    /**
     * shareEnabled gates the row Share entry, while shareMenuEnabled keeps or removes the Share
     * item of the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Raw toolbar color from onToolbarSwatchReady, also painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * State of the track-info dialog: whether it is open, its scroll offset and the text of each
     * section; all of it is written to the saved instance state so a recreated activity shows the
     * dialog with the same content.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up; onPrepareDialog reads it
     * to start the lookup, and it is saved so a recreated activity starts the lookup again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata lookup; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    BackgroundTask trackInfoTask;
    /**
     * URI of the last live stream whose status query failed; it is written from the Shoutcast
     * task's error callback. differsFromLastBad refuses to query the same URI again, so that
     * stream goes straight to the plain info dialog.
     */
    volatile String lastBadHtml;
    /**
     * View inflated for the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;

    // toggles the visibility of the current time while playback is paused
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            // With blinkVisible starting false, the first tick hides the current time and the
            // second shows it again, so the text blinks at the scheduler's rate until stopBlinking
            // makes it visible and stops the ticks.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    // ------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls stub must be inflated before the buttons are looked up,
        // and the saved state must be read before the playlist branch, because restoringTrackInfo
        // and playlistExpandable steer that branch.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio370173_activity_title);

        // put music controls below toolbar using a ViewStub
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID the inflated music controls keep the id from their own layout instead of
            // taking one from the stub, which is how onToolbarSwatchReady can find them by
            // R.id.music_controls.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // inflation failed
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them on every
        // state change; the other buttons only need their click listener.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);  // set to true to improve performance if content of adapter does not affect size of RecyclerView
        layoutManager = new LinearLayoutManager(this); // vertical orientation by default
        recyclerView.setLayoutManager(layoutManager);

        // accentColor is -1 only on a fresh instance, so the theme lookup runs once per instance.
        if (accentColor == -1) {
            accentColor = ColorUtils.getAccent(this);
        }

        // True when the activity returns with the track-info dialog open or a lookup pending; the
        // playlist load then passes a maximum age of 0 instead of 86400000.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, including the unusual
            // spelling of this one.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text right away so it does not sit blank while the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning nothing is to be played automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager service is already loading or expanding, no second request is sent;
        // its result broadcast reaches PlaylistManagerReceiver once onStart has registered it.
        if (!Audio370173_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the tracks' type and file arrays; when expansion is needed the saved
            // playlist file is loaded first, and a PLAYLIST_NOT_LOADED reply leads to a full
            // expansion.
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio370173_track_types, R.array.Audio370173_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; the value reaches the manager as its MAX_AGE_MILLISECS
                // extra.
                loadPlaylist(!restoringTrackInfo ? 86400000L : 0L);
            } else {
                // playlist does not need to be expanded, so just refresh right away
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same key and id as expandPlaylist uses, so a directly built playlist and a
                // manager-built one match each other and the service's copy.
                builder.key = "Audio370173/playlist_837399_702461_370173";
                Playlist.PlaylistBuilder tracksBuilder = builder.setTracks(this, R.array.Audio370173_track_files, R.array.Audio370173_track_titles, R.array.Audio370173_track_descriptions, R.array.Audio370173_track_types);
                tracksBuilder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The id is the activity's class name, and matches treats any playlist carrying
                // it as this screen's playlist, including the one held by the service.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                // Hands the new playlist to the adapter, restores the scroll position and may
                // start auto-play if the service is already bound.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // A fresh start recomputes the flags; after recreation the saved values are kept.
                needRefreshAction = playlistExpandable = Playlist.needsExpansion(this, R.array.Audio370173_track_types, R.array.Audio370173_track_files);
            }
            if (Audio370173_PlaylistManager.isExpanding(this)) {
                // Shows the refresh spinner for an expansion already under way; PLAYLIST_EXPANDED
                // or ERROR_EXPANDING stops it.
                startRefreshProgress();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));

        // displayRotation stays -1 when no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the tint from the toolbar theme instead of from a
        // toolbar swatch.
        applyThemeColors(-1);

    }


    // ------------------------------------------------------------------------

    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the playlist is missing, which is why callers such as the
        // prev and next handlers use audioService right after this check without their own null
        // test.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }


    // ------------------------------------------------------------------------

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible; pause appears only while the service reports
        // playing and its playlist matches this screen's, so playback of another screen's list
        // shows the play button here.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    // ------------------------------------------------------------------------

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    // ------------------------------------------------------------------------

    private void playTrack(int position) {
        // Moves the playlist's current index first, so even without a bound service a later press
        // of play starts from this row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item is taken from the adapter, so a position outside its rows ends the call after
        // the index change and nothing is sent to the service.
        AudioItem item = adapter != null ? ((AudioListAdapter) adapter).getItemAt(position) : null;

        if (item == null) {
            return;
        }

        if (audioService != null) {
            // The service receives this screen's playlist before the play intent, so TRACK_INDEX
            // is resolved against it.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            intent.putExtra("com.wellemex.amritmaan.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next updateControls take the new track's
            // title, since it replaces the title only when this view is null or the status is null
            // or no_track.
            trackTitleView = null;

            // A non-null service with serviceBound false occurs after onServiceDisconnected;
            // binding with the play intent reconnects, and onServiceConnected then refreshes the
            // controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }


    // ------------------------------------------------------------------------

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Invalid positions produce no menu. Each entry's group id names the action and its item
        // id carries the row position; onContextItemSelected dispatches on the group: 1 ringtone,
        // 2 notification, 3 alarm, 4 share, 6 track info, 11 download and play, 12 download, 13
        // cancel download, 14 play, 16 pause, 17 stop, 18 reset, 19 remove download.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info needs a real item, so a row without one gets only the generic header
                // and no info entry.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Devices without telephony get no ringtone entry; see hasPhoneService.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache and playback entries, each under the conditions its handler checks.
            CacheItem cacheItem = item != null && cacheService != null && cacheService.hasItem(item.uri) ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
            if (item != null && item.isDownloadable() && !item.source.isLive() && !cacheItem.cached) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // Pause and stop are offered only on the row the service is currently playing from
            // this playlist.
            boolean currentRow = isPlayingThisPlaylist() && playlist.isPlayingItem(position);
            if (currentRow) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Reset rewinds the playing row or clears saved progress through the cache service, so
            // it appears when either of those can act.
            if (currentRow || (audioService != null && cacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset);
            }
            if (cacheItem.cached) {
                menu.add(19, position, 0, R.string.audio_context_menu_remove_download);
            }
        }
    }


    // ------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        // Null views are ignored; the view id selects the control.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                    // Starts from the playlist's current index, or 0 without a playlist;
                    // setPlaylist runs first so that index refers to this screen's list.
                    intent.putExtra("com.wellemex.amritmaan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.wellemex.amritmaan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service whichever playlist it holds.
                    startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list it moves the track itself; otherwise only the
                // local current index moves and the list is redrawn, so the next play starts from
                // the new row. Without a playlist a toast reports the problem.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.previousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.nextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any stored mode other than SEQUENTIAL
                // counts as on and switches to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example two presses
                // starting from OFF leave ALL_TRACKS, each step with its own toast.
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
    }


    // ------------------------------------------------------------------------

    @Override
    protected void onStart() {
        // Binds to the two services and registers the four local receivers. onStop undoes each of
        // these, which is why every registration is guarded by its field being null.
        super.onStart();

        // Read into the field on every start so a changed preference takes effect when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before binding so a second onStart, or a playTrack before the
        // connection arrives, does not bind again; the intent carries the START action and player
        // type 0.
        if (!serviceBound && !bindRequested) {
            // BIND_AUTO_CREATE starts the service if it's not already running
            bindRequested = true;
            Intent intent = new Intent("com.wellemex.amritmaan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.wellemex.amritmaan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // Playback service events: state, now-playing text, position, track change and error,
            // handled in AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.wellemex.amritmaan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.wellemex.amritmaan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.wellemex.amritmaan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.wellemex.amritmaan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.wellemex.amritmaan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService, which setMediaSound starts.
            IntentFilter intentFilter = new IntentFilter("com.wellemex.amritmaan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.wellemex.amritmaan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Outcomes of the manager's load, save and expand requests, handled in
            // PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.wellemex.amritmaan.Audio370173.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.wellemex.amritmaan.Audio370173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.wellemex.amritmaan.Audio370173.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.wellemex.amritmaan.Audio370173.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.wellemex.amritmaan.Audio370173.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            // These action strings must match AudioCacheService's broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.wellemex.amritmaan.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.wellemex.amritmaan.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.wellemex.amritmaan.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.wellemex.amritmaan.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.wellemex.amritmaan.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.wellemex.amritmaan.AudioCache.broadcast.SAVED");
            intentFilter.addAction("com.wellemex.amritmaan.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.wellemex.amritmaan.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.wellemex.amritmaan.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Brings the controls in line with the service if it is already bound; otherwise
        // onServiceConnected repeats this once the bind completes.
        updateControls();
    }


    // ------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
    }


    // ------------------------------------------------------------------------

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved playlist file; the reply arrives as
        // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        Intent intent = new Intent("com.wellemex.amritmaan.Audio370173.PlaylistManager.action.LOAD", null, Audio370173.this, Audio370173_PlaylistManager.class);
        intent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.FILENAME", "Audio370173_playlist.json");
        // onCreate passes 86400000 (24 hours) or 0, and onRestart passes 86400000.
        intent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    // ------------------------------------------------------------------------

    private void updateControls() {
        // Looked up on each call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With this screen's playlist playing, the bar is enabled and filled from the service;
            // otherwise the bar, both times and the title reset to 0:00 and no_track, blinking
            // stops and the rows are redrawn.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so setProgress values from
                    // getPosition and seekTo values from a drag share one unit.
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown text only when no title view is cached
                    // or the status is null or no_track, so an error message set through
                    // setTrackTitle stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    String s;
                    // -1 from getPosition means no known position and shows as 0:00; the duration
                    // below is handled the same way.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        s = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);
                    int length = audioService.getDuration();
                    s = length != -1 ? TimeFormatter.format(length) : "0:00";
                    setTotalTimeText(s);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop; progressUpdater keeps reposting
                        // itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // set callbacks
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act; setProgress calls from this class also fire the
                        // listener, with fromUser false, and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The time label follows the thumb even when no seek is made because
                            // the service plays another list.
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Passes the service's real playing state so the pause button appears only while
                // sound is playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }


    // ------------------------------------------------------------------------

    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms while the service plays; once playback stops the chain ends
        // until updateControls starts a new one.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };



    // ------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are ignored, so these controls follow
            // only this screen's list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.wellemex.amritmaan.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.wellemex.amritmaan.extra.STATE");
                intent.getIntExtra("com.wellemex.amritmaan.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact name of an enum constant; a missing or unknown name
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the bar and
                    // time to zero before the track starts.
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
                        // A full refresh fills in duration and position and starts the progress
                        // loop.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // While paused the current time blinks until a later state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkScheduler != null) {
                            blinkScheduler.start();
                        }
                        break;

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
                        // The title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Each state change reruns the cache sync so the rows' PLAYING, STREAMING, PAUSED
                // or STOPPED marks follow the service.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio370173.this;
                cacheSyncTask.execute();
            } else if ("com.wellemex.amritmaan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.wellemex.amritmaan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.wellemex.amritmaan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.wellemex.amritmaan.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked while the service is
                // stopped and a title other than no_track is on screen.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.wellemex.amritmaan.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.wellemex.amritmaan.broadcast.ERROR".equals(action)) {
                // An error replaces the title text, and statusText then holds the message until a
                // new title arrives.
                String errorMessage = intent.getStringExtra("com.wellemex.amritmaan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    // ------------------------------------------------------------------------

    private ServiceConnection audioConnection = new ServiceConnection() {
        /**
         * called when connection is established to started AudioService (background MP3 playback service)
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose service yields the
            // AudioService. The code below checks audioService before using it.
            audioService = (AudioService) (((ServiceBinder) binder).service.get());
            // Set before updateControls so later playTrack calls skip the bind.
            serviceBound = true;

            updateControls();

            // Resumes blinking when the screen comes back to a paused track from this playlist.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkScheduler != null) {
                    blinkScheduler.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist with this screen's id, the
                // screen adopts the service's object for itself and the adapter, so both share one
                // current index and one set of modes; with no or an empty service playlist, the
                // service receives this screen's playlist instead.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        // switch to current playlist
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit auto-play track wins over a pending start of track 0; both flags are
                // cleared after use so a reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators show the modes stored in preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService keeps its last value here; only serviceBound changes, which makes the
            // next playTrack bind again.
            serviceBound = false;
        }
    };


    // ------------------------------------------------------------------------

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder here just as in audioConnection.
            cacheService = (AudioCacheService) (((ServiceBinder) binder).service.get());
            cacheServiceBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio370173_cache.dat");
            // A sync runs as soon as the cache service is available, so the rows show current
            // cache states without waiting for a playback event.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio370173.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A pending cache request is dropped together with the connection.
            pendingTask = null;
        }
    };


    // ------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from its background thread.
         */
        Audio370173 activity;

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean that is true when any cache record was changed.
            Boolean somethingChanged = (Boolean) result;
            // A cancelled task, or one whose activity has no list, leaves the list alone;
            // otherwise one redraw covers all changed rows.
            if (!isCancelled() && somethingChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without both a playlist and a cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Without available storage, fileFound is always false. Every cached record is
                // then cleared and every DOWNLOADED record is reset to NONE.
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                // Decides below whether QUEUED records are handed to the download queue again.
                boolean downloadAllowed = NetworkUtils.isAutoDownload();

                if (activity.audioService != null) {
                    // support playback of tracks
                    boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The playing row is found by matching each item against the service's current
                    // item.
                    AudioItem currentItem;
                    if (isPlayingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list the current item is a placeholder,
                        // and every check below that marks a row as playing also requires
                        // isPlayingThisPlaylist.
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled, for example from onStop.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
                                // A cached record whose file is gone is unpinned; a DOWNLOADED
                                // record that is not marked cached is pinned when its file exists
                                // and reset to NONE when it does not.
                                if (cacheItem.cached) {
                                    // A cached record counts only when it names a non-empty file
                                    // path that exists.
                                    boolean fileFound = storageAvailable && cacheItem.path != null && cacheItem.path.length() > 0 && new File(cacheItem.path).exists();
                                    if (!fileFound) {
                                        // the cached file is missing
                                        activity.cacheService.setPinned(uriString, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileFound = storageAvailable && cacheItem.path != null && cacheItem.path.length() > 0 && new File(cacheItem.path).exists();
                                    if (fileFound) {
                                        // cached file exists after all
                                        activity.cacheService.setPinned(uriString, true);
                                    } else {
                                        // DOWNLOADED set, but item not found in cache
                                        activity.cacheService.setItemState(uriString, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // operation is the status read at the top of this item, not
                                // re-read after the updates above.
                                CacheItem.Status operation = cacheItem.status;
                                // Queued downloads are queued again only when downloads are allowed.
                                // Live streams and items that are not cacheable are never queued.
                                if (downloadAllowed && operation == CacheItem.Status.QUEUED) {
                                    // resume queued caching operation
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((operation == CacheItem.Status.PLAYING || operation == CacheItem.Status.STREAMING) && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    // the item is no longer playing in the service
                                    activity.cacheService.setItemState(uriString, CacheItem.Status.STOPPED);
                                    // For example, a row still marked PLAYING after the service
                                    // moved on to the next track is set to STOPPED.
                                    changed = true;
                                }
                            }

                            // don't use else because we want to update the current item even if uri was not found above
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                // this item is currently playing
                                if (activity.audioService.isPlaying()) {
                                    // still playing
                                    activity.cacheService.setItemState(uriString, activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                    // The current row's state is rewritten and changed is set on
                                    // every sync while it plays or is paused, so the list is
                                    // redrawn each time.
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    // still paused
                                    activity.cacheService.setItemState(uriString, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // no audioService, so only check the cached files
                    int count = activity.playlist.size();
                    // Without the playback service only file presence is reconciled; PLAYING,
                    // STREAMING and PAUSED marks are left untouched.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (activity.cacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
                                if (cacheItem.cached) {
                                    boolean fileFound = storageAvailable && cacheItem.path != null && cacheItem.path.length() > 0 && new File(cacheItem.path).exists();
                                    if (!fileFound) {
                                        // the cached file is missing
                                        activity.cacheService.setPinned(uriString, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileFound = storageAvailable && cacheItem.path != null && cacheItem.path.length() > 0 && new File(cacheItem.path).exists();
                                    if (fileFound) {
                                        // cached file exists after all
                                        activity.cacheService.setPinned(uriString, true);
                                    } else {
                                        // DOWNLOADED set, but item not found in cache
                                        activity.cacheService.setItemState(uriString, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }
    }


    // ------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }


    // ------------------------------------------------------------------------

    @Override
    protected void onRestart() {
        super.onRestart();
        // A manager-built playlist is refreshed when the screen returns; a directly built one is
        // kept as is.
        if (playlistExpandable) {
            AdManager.resume();

            // The manager's stored status picks the step: after an expansion the list is expanded
            // again, after a save it is reloaded with a 24-hour maximum age, and any other status
            // does nothing.
            PlaylistStatus status = Audio370173_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }


    // ------------------------------------------------------------------------

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and current track each time the screen leaves the foreground.
        savePlaybackState();
        retainedInstance = false;
    }


    // ------------------------------------------------------------------------

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // A save is skipped while the manager is still saving or expanding.
            if (!Audio370173_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) interrupts the background thread; the loops check isCancelled, and the
        // framework calls onCancelled instead of onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or when a bind was requested. bindRequested is cleared as well, so the
        // next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unbound on every stop, matching the bind in every onStart.
        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These two views are looked up again by updateControls and setTrackTitle; the other
        // cached views keep their references.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner; a later onCreate or onRestart starts it again if work is
        // still running.
        stopRefreshProgress();

    }


    // --------------------------------------------------------------------------

    private void expandPlaylist() {
        // The request carries the resource ids of the track arrays, the playlist file name and
        // SAVE_AFTER_EXPANDING true; the outcome returns as PLAYLIST_EXPANDED or as an ERROR with
        // status ERROR_EXPANDING.
        Intent intent = new Intent("com.wellemex.amritmaan.Audio370173.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio370173_PlaylistManager.class);
        // A template with key, update mode, stored modes and this class's id is placed through the
        // static setLastPlaylist before the intent is sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio370173/playlist_837399_702461_370173";
        builder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio370173_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370173_track_files);
        intent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370173_track_titles);
        intent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370173_track_descriptions);
        intent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370173_track_types);
        intent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.FILENAME", "Audio370173_playlist.json");
        intent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh spinner, or defers it until the menu exists; PLAYLIST_EXPANDED and
        // ERROR_EXPANDING stop it.
        startRefreshProgress();
    }


    // ------------------------------------------------------------------------

    private void savePlaylist() {
        // The playlist to save goes through the static setLastPlaylist rather than the intent, so
        // it is set before startService.
        Intent intent = new Intent("com.wellemex.amritmaan.Audio370173.PlaylistManager.action.SAVE", null, this, Audio370173_PlaylistManager.class);
        intent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.FILENAME", "Audio370173_playlist.json");
        Audio370173_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }


    // ------------------------------------------------------------------------

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service while keeping the service's position. If
        // the service's playlist differs from the field but does not match the new one, the
        // service plays another screen's list and is left alone. At both call sites newPlaylist is
        // already the same object as the playlist field.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.initialize();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // find the track the service is playing in the new playlist
                    int index = currentPlaylist.getCurrentIndex();
                    // The service list's own index is reused when it still points at the service's
                    // current item; otherwise the item is looked up in the new list, first as an
                    // item and then by uri. For example, with the old index -1 and the current
                    // track found at 5, the new list's index becomes 5.
                    if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When neither lookup finds the track the index stays -1 and the new list's
                    // current index is left unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, which savePlaybackState
                // later stores.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // With no service playlist at all, the new playlist is handed over without any index
            // matching.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    // ------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        // Stops a running lookup so its callbacks do not post dialog work for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // Dropped last, after the lookup is cancelled.
        audioService = null;

        super.onDestroy();
    }


    // ------------------------------------------------------------------------

    private void startRefreshProgress() {
        // With the refresh item known, its action view is expanded at once; otherwise the flag
        // asks onCreateOptionsMenu to start it, and the flag survives recreation through the saved
        // state.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }


    // ------------------------------------------------------------------------

    private void stopRefreshProgress() {
        // Clears the deferred start as well, so a menu created later does not show a spinner for
        // finished work.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    // ------------------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set shuffle menu item(s)
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the sub-item that matches the stored shuffle mode; SEQUENTIAL checks Off and any
        // other mode checks On.
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                shuffleMenuItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        // set repeat menu item(s)
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks Off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                repeatMenuItem = repeatMenu.findItem(id);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    // ------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it on
                // every showing and onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or by cancel clears showingTrackInfo,
                                // so a later recreation does not restore it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // Indeterminate progress shown while metadata is fetched; onPrepareDialog starts the
            // actual lookup.
            case DIALOG_PROGRESS:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling aborts the lookup and forgets the pending item.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);  // delete dialog so a new one is created next time
                        }
                    }
                });
                return progress;
            }

            default:
                return super.onCreateDialog(id);
        }
    }


    // ------------------------------------------------------------------------

    private boolean differsFromLastBad(String uri) {
        // True only for a non-null uri that differs from the last failed one; a null uri yields
        // false and goes straight to the plain info dialog.
        if (uri != null && !uri.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }


    // ------------------------------------------------------------------------

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before each showing of a managed dialog, including the re-showing the framework
        // does after recreation.
        if (id == DIALOG_TRACK_INFO) {
            // With showingTrackInfo false the view keeps whatever it last showed.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText;
                View view;

                titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider line and text only when its string is non-empty and hides
                // all three otherwise.
                view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the new text has been laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_PROGRESS) {
            // Showing the progress dialog is what starts the lookup for pendingTrackInfoItem. When
            // no item is pending, the dialog is removed again with a toast.
            final AudioItem item = pendingTrackInfoItem;
            // A null item falls to the branch at the end, which removes the dialog and shows a
            // toast.
            if (item != null) {
                if (item.source.isLive()) {
                    // Live streams query the Shoutcast status page unless that URI failed before.
                    // Only an unreadable or non-status page is remembered in lastBadHtml, and the
                    // dialog still opens with empty stream details.
                    if (differsFromLastBad(item.uri)) {
                        // query the stream's Shoutcast status page
                        pendingTrackInfoItem = item;
                        // Both callbacks end in showTrackInfo, which clears the task and moves to
                        // the info dialog on the main thread.
                        OnlineInfoTask.Listener shoutcastListener = new OnlineInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onHtmlResult(String html, int code) {
                                // Codes -3 and -1 from the task record this URI in lastBadHtml;
                                // other failure codes leave it alone, so the URI is tried again
                                // next time.
                                if (code == -3 || code == -1) lastBadHtml = item.uri;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        OnlineInfoTask shoutcastTask = new OnlineInfoTask(shoutcastListener);
                        // Stored so cancelling the progress dialog can cancel the task.
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // read the track's own metadata
                    pendingTrackInfoItem = item;
                    // Both callbacks clear the task and pending item, then post the switch from
                    // progress to info dialog through handler.
                    TrackInfoListener trackListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        showLocalTrackInfo(item, album, artist, year);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(String errorMessage, final boolean critical) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        // On failure the dialog still opens, with the item's title
                                        // and description and empty album, artist and year.
                                        showLocalTrackInfo(item, "", "", "");
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        // this is a file in the assets directory
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String url = item.uri;
                            String folder = playlist.folder;
                            // For example folder "audio" with uri "a.mp3" gives "audio/a.mp3"; a
                            // null or empty folder uses the uri alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, and the catch below then falls back to the plain dialog.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                            assetInfoTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        showLocalTrackInfo(item, "", "", "");
                                    }
                                });
                            }
                        }
                    } else {
                        // this is a remote file
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackListener);
                        trackInfoTask = remoteInfoTask;
                        // Remote tracks are read from their uri by the task; results come through
                        // the same listener.
                        remoteInfoTask.execute(item.uri);
                    }

                }

            } else if (handler != null) {
                // remove dialog
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Without a pending item there is nothing to look up, so the progress
                        // dialog is removed and a toast explains it.
                        removeDialog(DIALOG_PROGRESS);
                        Toast.makeText(Audio370173.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }


    // ------------------------------------------------------------------------

    void showLocalTrackInfo(AudioItem item, String album, String artist, String year) {
        // Local tracks show no stream status; the scroll offset starts at 0 for a fresh dialog.
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        trackInfoAlbum = album;
        trackInfoArtist = artist;
        trackInfoYear = year;
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;

        showDialog(DIALOG_TRACK_INFO);
    }


    // ------------------------------------------------------------------------

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Runs on the task's callback thread, so only the fields are cleared here and the dialog
        // work is posted to handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcastText;
                    // != compares references, so the branch is skipped when the callers pass the
                    // object returned by ShoutcastInfo.empty() or null.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // For example item title "Station" with song title "Song" gives "Station",
                        // a blank line, then "Song"; an empty song title leaves the item title
                        // alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        // streamStatus 0 shows offline and any other value online; then current
                        // and unique listeners, peak, maximum and bitrate follow, one per line.
                        shoutcastText = new StringBuilder()
                                .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Streams get empty artist, album and year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }


    // ------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The Share item is shown in the toolbar with its icon, or removed entirely when share is
        // turned off.
        if (shareMenuEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);  // 0 means don't display the item by default, 2 means always display the item
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner start deferred by
        // startRefreshProgress happens now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            // Cleared so startRefreshProgress defers instead of touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);

    }


    // ------------------------------------------------------------------------

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when there is no TelephonyManager or the phone type is not NONE; only a
        // reported PHONE_TYPE_NONE, as on a device without telephony, gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    // ------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Saves the scroll position and current track before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share: {
                String nowPlayingText = "";
                // Share text comes from the service's current track when it has one: "listening
                // to" the title unless it is empty or no_track, plus the uri when the item wants
                // its url shown.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.shouldShowUrl()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no service track, the playlist's current item is described through
                    // getNowPlayingText.
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                // An empty text falls back to listening_to with the name from
                // ColorUtils.getDisplayName.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ColorUtils.getDisplayName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            }

            // the superclass still gets to handle the shuffle items
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the repeat items are passed to the superclass unhandled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            default:
                handled = false;
        }
        // Returns true for handled items and otherwise whatever the superclass returns.
        return handled ? handled : super.onOptionsItemSelected(item);
    }


    // ------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // The item id carries the row position set in onCreateContextMenu; -1 means no row.
        int position = item.getItemId();
        if (position != -1) {
            // The group id set in onCreateContextMenu selects the action.
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1:
                    // ringtone
                    if (ringtoneEnabled) {
                        // Writing system settings is checked first; without it the user is sent to
                        // the settings screen, and onActivityResult continues with the storage
                        // permission on return.
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    // notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    // alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    // share
                    if (shareEnabled) {
                        // A missing playlist or item shows a toast and starts no share.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ColorUtils.getDisplayName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                    break;

                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // The item is stored for onPrepareDialog, which starts the lookup when
                            // the progress dialog is shown.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case 11:
                    // download track and play it when done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Downloads are limited to downloadable, non-live items, the same test
                        // that decides whether the entry is offered.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Fresh request codes from IdGenerator keep PendingIntents for
                            // different downloads from being treated as the same one, since the
                            // system reuses a PendingIntent whose request code and intent match an
                            // existing one.
                            int downloadRequestCode = IdGenerator.nextId();
                            Playlist downloadPlaylist = playlist;
                            String downloadTrackTitle = audioItem.title;
                            Intent downloadServiceIntent = new Intent("com.wellemex.amritmaan.audio.action.PLAY", null, this, AudioService.class);
                            downloadServiceIntent.putExtra("com.wellemex.amritmaan.extra.TRACK_INDEX", position);
                            downloadServiceIntent.putExtra("com.wellemex.amritmaan.extra.PLAYER_TYPE", 0);
                            if (downloadPlaylist != null) {
                                // The PLAY intent carries the playlist id, the manager's action
                                // prefix, the track title and a pending intent that reloads the
                                // saved playlist file, so the service can fire it when the
                                // download completes even if this screen is gone.
                                downloadServiceIntent.putExtra("com.wellemex.amritmaan.extra.PLAYLIST_ID", downloadPlaylist.id);
                            }
                            downloadServiceIntent.putExtra("com.wellemex.amritmaan.extra.PLAYLIST_MANAGER_PREFIX", Audio370173_PlaylistManager.getActionPrefix());
                            if (downloadTrackTitle != null && !downloadTrackTitle.isEmpty()) {
                                downloadServiceIntent.putExtra("com.wellemex.amritmaan.extra.TITLE", downloadTrackTitle);
                            }
                            Intent loadPlaylistIntent = Audio370173_PlaylistManager.createLoadIntent(this, "Audio370173_playlist.json");
                            downloadServiceIntent.putExtra("com.wellemex.amritmaan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, downloadRequestCode, downloadServiceIntent, 0);
                            // A null PendingIntent shows the unable_to_start_audio_service toast.
                            if (pendingPlayIntent != null) {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the pending play intent
                                // starts AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.wellemex.amritmaan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.wellemex.amritmaan.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.wellemex.amritmaan.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.wellemex.amritmaan.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // cache track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // The bound service enqueues the download; otherwise a DOWNLOAD intent
                            // with AUTOPLAY false is sent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.wellemex.amritmaan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.wellemex.amritmaan.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.wellemex.amritmaan.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // do not cache track
                    if (playlist != null && cacheService != null) {
                        // Cancelling needs the bound cache service; without it the choice does
                        // nothing.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // play file
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // pause file
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayingItem(position)) {
                        // Acts only when the row is the one the service is playing from this list,
                        // the same test that offered the entry.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case 17:
                    // stop file
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayingItem(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case 18:
                    // rewind file
                    boolean updated = false;
                    // Needs a playback service. A playing row is rewound and its saved progress
                    // reset; any other row only has its saved progress reset, which needs the
                    // cache service. The list is redrawn when either happened.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayingItem(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                // Progress is keyed by getKey(position), not by the uri.
                                cacheService.updateProgress(playlist.getKey(position), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.updateProgress(playlist.getKey(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // The bound service deletes the cached file; otherwise a DELETE
                                // intent is sent to AudioCacheService.
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.wellemex.amritmaan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.wellemex.amritmaan.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }

        } else {
            handled = false;
        }
        // Returns true for handled entries and passes the rest, including positions of -1, to the
        // superclass.
        return handled ? handled : super.onContextItemSelected(item);
    }


    // ------------------------------------------------------------------------

    private void stopBlinking() {
        // Does nothing until the current-time view has been looked up; afterwards it stops the
        // ticks and leaves the time visible whatever the last tick did.
        if (blinkScheduler != null && currentTimeView != null) {
            blinkScheduler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    // ------------------------------------------------------------------------

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Stores the first fully visible row; NO_POSITION, as with an empty list, is stored as
            // 0.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            // getPreferences(MODE_PRIVATE) is this activity's own preferences file, separate from
            // getPrefs; refreshList reads listIndex back from it.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        // Player state and current index are stored only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    // ------------------------------------------------------------------------

    private void refreshList() {
        if (recyclerView == null) return;

        // The adapter is created once; later calls only hand it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio370173));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        // restore scroll position, if any
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row stored by savePlaybackState, or row 0 when nothing was
            // stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both playlist and service; otherwise the request stays for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so a track that is playing, or paused here, is not replaced.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }


    // ------------------------------------------------------------------------

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file, separate from the
        // activity's own getPreferences file.
        return getSharedPreferences("com.wellemex.amritmaan.AudioActivity", MODE_PRIVATE);
    }


    // ------------------------------------------------------------------------

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // The stored name defaults to SEQUENTIAL; valueOf throws on a name that is no enum
        // constant, so the fallback below runs only when no preferences object is returned.
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            shuffleMode = playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }


    // ------------------------------------------------------------------------

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            repeatMode = playlist != null ? playlist.repeatMode : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }


    // ------------------------------------------------------------------------

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTintColor;
                    break;
                // SHUFFLE keeps the current drawable and only applies the active tint.
                case SHUFFLE:
                    color = tintColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    // ------------------------------------------------------------------------

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            // OFF gets the plain icon with the inactive tint, ONE_TRACK the repeat-one icon and
            // ALL_TRACKS the plain icon, both with the active tint.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    // ------------------------------------------------------------------------

    private void setPlaylistMode(Playlist.ShuffleMode newMode, String rationale) {
        // The local playlist is reshuffled each time SHUFFLE is chosen.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newMode;
            // The service's list is reshuffled too unless isSameAs reports it the same as the
            // local one, so a shared list is not shuffled twice.
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !currentPlaylist.isSameAs(playlist) : true)) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes the mode synchronously, so getShuffleMode reads it right after.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (rationale != null && rationale.length() > 0) {
            showToast(rationale);
        }
    }


    // ------------------------------------------------------------------------

    private void setRepeatMode(Playlist.RepeatMode newMode, String rationale) {
        // The mode is pushed to the service whichever playlist it holds, then stored locally and
        // in preferences.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (rationale != null && rationale.length() > 0) {
            showToast(rationale);
        }
    }


    // ------------------------------------------------------------------------

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Empty or null messages show nothing; menu choices pass null and so show no toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    // ------------------------------------------------------------------------

    private void setTotalTimeText(String text) {
        // The view is looked up lazily and cached.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }


    // ------------------------------------------------------------------------

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated before the view check, so the text survives a missing view and is
        // saved in instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    // ------------------------------------------------------------------------

    private static String getAnalyticsEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    // ------------------------------------------------------------------------

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }


    // ------------------------------------------------------------------------

    private void requestStoragePermissionForSound(int type, int position) {
        // The sound type doubles as the permission request code, so onRequestPermissionsResult
        // knows which sound to set. pendingTrackPosition holds the list position of the chosen row.
        permissionRequestCode = type;
        pendingTrackPosition = position;
        // Without storage permission the system request, or a rationale dialog first, runs with
        // the sound type as request code; with permission the sound is set at once.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears when the system reports the user refused before; OK
            // then repeats the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio370173.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative or any other button abandons the request and resets
                                // both fields.
                                permissionRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });

            } else {
                // The request code is the sound type, 1 to 3, which onRequestPermissionsResult
                // maps back to a ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        } else {
            // already have permission, so set ringtone right away

            // similar code appears inside onRequestPermissionsResult method
            switch (type) {
                // Types 1, 2 and 3 map to ringtone, notification and alarm.
                case 1: {
                    setMediaSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setMediaSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setMediaSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;

            }
            // Both fields are reset once the sound has been handed on.
            permissionRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }


    // ------------------------------------------------------------------------

    private void requestWriteSettingsPermission(int type, int position) {
        permissionRequestCode = type;
        pendingTrackPosition = position;
        // OK opens the system screen for this package's write-settings permission; its result
        // returns to onActivityResult under REQUEST_WRITE_SETTINGS, with the type and position
        // kept in the fields.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.wellemex.amritmaan"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackPosition = -1;
            }
        });
    }


    // ------------------------------------------------------------------------

    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    // ------------------------------------------------------------------------

    private void setMediaSound(int position, int ringtoneTypeFlags) {
        // Checks run in this order, each ending with a toast: external storage mounted, playlist
        // present, valid row, not a live stream, and phone service for a ringtone.
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneTypeFlags)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Invalid positions, such as -1 after a reset, give a null item and the error toast.
        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.source.isLive()) {
            // cannot set ringtone from live stream
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneTypeFlags)), Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds can still be set without phone service.
        if (!hasPhoneService() && ringtoneTypeFlags == RingtoneManager.TYPE_RINGTONE) {
            // cannot set ringtone when phone service is not active
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service receives the item, the playlist's folder and the ringtone type, and reports
        // back through broadcasts received by SetRingtoneReceiver.
        Intent intent = new Intent(Audio370173.this, SetRingtoneService.class);
        intent.putExtra("com.wellemex.amritmaan.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.wellemex.amritmaan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.wellemex.amritmaan.SetRingtoneService.RINGTONE_TYPE", ringtoneTypeFlags);
        startService(intent);
    }


    // ------------------------------------------------------------------------

    private String getSoundTypeName(int type) {
        String s;
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return s;
    }


    // ------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types set in requestStoragePermissionForSound; other
        // codes go to the superclass.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, so set ringtone right away
                    setMediaSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);

                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, so set notification sound right away
                    setMediaSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, so set alarm sound right away
                    setMediaSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);

                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request ends here whether or not permission was granted.
        permissionRequestCode = -1;
        pendingTrackPosition = -1;
    }


    // ------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the flow continues only if writing is now allowed and
        // a request is still pending; otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackPosition != -1) {
                    // move on to request permission to write files so ringtone can be set
                    requestStoragePermissionForSound(permissionRequestCode, pendingTrackPosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }



    // ------------------------------------------------------------------------

    private String getNowPlayingText(AudioItem audioItem) {
        // Builds the share text from an item's title, artist, album, year and uri, then wraps it
        // in the listening_to string; a null item wraps an empty string.
        String nowPlayingText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example title "Song" with empty artist, album "A" and year "1999" gives
                // "Song (A, 1999)"; with artist "B" as well it gives "Song (B, A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = trackTitle + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlayingText += album;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = trackTitle;
                }
                // The uri is appended after a space when the item wants its url shown.
                if (audioItem.shouldShowUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += ' ';
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // Without a title the uri alone is used; if it is empty too, the text stays empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }


    // ------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wellemex.amritmaan.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.wellemex.amritmaan.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }


    // ------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wellemex.amritmaan.Audio370173.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is computed before the playlist field is replaced: true when the service
                // has no playlist or its playlist matches the old one.
                boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is read back from the manager's static slot.
                Playlist currentPlaylist = Audio370173_PlaylistManager.getLastPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    // apply the saved repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    // Modes from preferences override those stored in the playlist file.
                    playlist.shuffleMode = shuffleMode;

                    // Keeps the service's current track position in the new list before it is
                    // handed over.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back at once so the file carries the current modes.
                    savePlaylist();
                    // When sync holds the service gets the new list again, even if
                    // syncServicePlaylist returned early.
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkScheduler != null) {
                            blinkScheduler.start();
                        }
                    }
                }

            } else if ("com.wellemex.amritmaan.Audio370173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist not loaded, so expand it right away
                expandPlaylist();

            } else if ("com.wellemex.amritmaan.Audio370173.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion takes the same steps as loading except the save and the controls
                // refresh, and always stops the spinner, even when no playlist comes back.
                boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio370173_PlaylistManager.getLastPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    // apply the saved repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();

            } else if ("com.wellemex.amritmaan.Audio370173.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.wellemex.amritmaan.Audio370173.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.wellemex.amritmaan.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that is no enum constant; only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    // ------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio370173_activity_title);
    }


    // ------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    // ------------------------------------------------------------------------

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    // ------------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    // ------------------------------------------------------------------------

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    // ------------------------------------------------------------------------

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container as onCreate once the delayed load fires.
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
    }


    // ------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    // ------------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        // The pending lookup item is saved so a recreated activity can start the lookup again.
        if (pendingTrackInfoItem != null) {
            b.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        b.putString("LastBad7Html", lastBadHtml);
        b.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the dialog at save time; without an open dialog the
        // stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                b.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The remaining keys match what onCreate reads back.
        b.putString("TrackInfoTitle", trackInfoTitle);
        b.putString("TrackInfoAlbum", trackInfoAlbum);
        b.putString("TrackInfoArtist", trackInfoArtist);
        b.putString("TrackInfoYear", trackInfoYear);
        b.putString("TrackInfoShoutcast", trackInfoShoutcast);
        b.putString("TrackInfoDescription", trackInfoDescription);
        b.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        b.putBoolean("NeedRefreshAction", needRefreshAction);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);
        b.putString("StatusText", statusText);
    }


    // ------------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }


    // ------------------------------------------------------------------------

    @Override
    protected void onUserLeaveHint() {
    }


    // ------------------------------------------------------------------------

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    // ------------------------------------------------------------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is passing state across a configuration change; onPause resets
        // the flag.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with this activity.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int rawColor, int contrastedColor) {
        // -1 means no raw color; the contrasting color is applied in either case.
        if (rawColor != -1) {
            toolbarColor = rawColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contrastedColor);
    }


    // ------------------------------------------------------------------------

    private void applyThemeColors(int contrastedColor) {
        // -1 derives the tint from the toolbar theme's primary color; without a toolbar theme the
        // previous tint stays.
        if (contrastedColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttr(Audio370173.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                contrastedColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(Audio370173.this, toolbarTheme));
                tintColor = contrastedColor;
            }
        } else {
            tintColor = contrastedColor;
        }
        // The inactive tint equals the active one unless a toolbar theme supplies a secondary
        // color based on it.
        inactiveTintColor = tintColor;
        int toolbarTheme = ThemeUtils.getThemeAttr(Audio370173.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(Audio370173.this, toolbarTheme), tintColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        ImageView previousImageView = findViewById(R.id.prev);
        if (previousImageView != null) {
            previousImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator retint them once the service connects.
        ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
    }


    // ------------------------------------------------------------------------

}
