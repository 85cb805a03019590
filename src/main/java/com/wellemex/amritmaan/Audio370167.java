/*
 * Shows one audio playlist as a scrolling list with a player bar, and keeps it in step with a
 * bound playback service and a bound download-cache service. The playlist is built straight from
 * resource arrays, or, when it needs expansion, comes from a playlist manager service that loads,
 * expands and saves it and reports back by local broadcast. Taps, options-menu choices and
 * context-menu choices become intents or calls to the playback, cache, playlist and ringtone
 * services. Four local broadcast receivers, registered in onStart and removed in onStop, feed
 * results back into the seek bar, buttons, title and rows. A background CacheSyncTask checks each
 * track's cache entry against the disk and the playback state, and the ringtone actions pass
 * through a write-settings step and a storage-permission step tracked by two pending fields.
 */
package com.wellemex.amritmaan;

import android.Manifest;
import android.app.AlarmManager;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Activity behind the playlist screen; it is its own click, row-click and row-context-menu
 * listener, so the buttons wired in onCreate and the adapter built in refreshPlaylistView all
 * route back into this class.
 */
public class Audio370167 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Legacy managed-dialog ids: DIALOG_GETTING_TRACKINFO is the progress dialog shown while track
     * details are fetched, and its onPrepareDialog starts the fetch; DIALOG_TRACKINFO is the
     * result dialog, filled in onPrepareDialog from the trackInfo fields.
     */
    public static final int DIALOG_TRACKINFO = 2;
    public static final int DIALOG_GETTING_TRACKINFO = 3;
    /**
     * File name handed to the playlist manager for LOAD, SAVE and EXPAND, so all three act on the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio370167_playlist.json";
    /**
     * Name of the shared-preferences file that holds the shuffle and repeat modes through
     * getPrefs; the list position and player state go to getPreferences instead, which is a
     * separate per-activity file.
     */
    private static final String USER_PREFS_FILENAME = "com.wellemex.amritmaan.AudioActivity";
    /**
     * CURRENT_TRACK, LIST_INDEX and PLAYER_STATE are written by savePlaybackState; most of the
     * other keys in this block are Bundle keys written in onSaveInstanceState and read back in
     * onCreate, while PLAYLIST_MODE and REPEAT_MODE live in the getPrefs file.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String LIST_INDEX = "listIndex";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYER_STATE = "playerState";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    /**
     * Delay in milliseconds between seek-bar refreshes; progressUpdater reposts itself with it, so
     * the bar moves about once per second while playing.
     */
    private static final int REFRESH_DELAY = 1000;
    /**
     * Cache data file the cache service is switched to on connection; the per-activity file
     * "Audio370167_cache.dat" is then passed to mergeAndDelete.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Key given to every PlaylistBuilder here, in onCreate and in expandPlaylist, so playlists
     * built by either path carry the same key.
     */
    private static final String PLAYLIST_KEY = "Audio370167/playlist_837399_702461_370167";

    /**
     * Request codes 1 to 3 serve both as runtime-permission request codes and as the selector that
     * onRequestPermissionsResult and requestRingtonePermission map to a RingtoneManager type; 50
     * marks the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_SDCARD_RINGTONE = 1;
    private static final int REQUEST_SDCARD_NOTIFICATION = 2;
    private static final int REQUEST_SDCARD_ALARM = 3;
    private static final int REQUEST_MODIFY_SYSTEM_SETTINGS = 50;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Context-menu group ids; onCreateContextMenu adds each entry with the track's playlist
     * position as its item id, and onContextItemSelected switches on the group and reads the
     * position back from the item id.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_PLAY_CACHED = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_ALT = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_REMOVE_DOWNLOAD = 19;

    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * about this activity.
     */
    private static AndromoActivity.ParentHelper sharedHelper = new AndromoActivity.ParentHelper();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is compared
     * with the no_track string to decide whether a new title may overwrite it, and it is saved in
     * the instance state.
     */
    private String statusText;
    /**
     * Set by playbackConnection once the service connects and set to null in onDestroy; nearly
     * every playback path checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; cachedFileExists and the context menu treat null as no
     * cache service.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Most recent CacheSyncTask; onStop cancels it, so a sync started while visible stops once the
     * activity is hidden.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACKINFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text: reset to 0 each time new info is shown, captured from
     * the live view in onSaveInstanceState, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled just before DIALOG_TRACKINFO is shown and saved in the
     * instance state, so a recreated activity shows the same details without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched: set by the track-info context action, read when the
     * progress dialog is prepared, and cleared once a result or failure arrives; it is saved as a
     * Parcelable so a fetch in progress is noticed after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for the progress dialog; cancelled when that dialog is cancelled and in
     * onDestroy.
     */
    BackgroundTask trackInfoTask;
    /**
     * Holds the URI of the last live stream whose info fetch reported code -3 or -1;
     * differsFromLastBad then skips the network fetch for that stream. Volatile because it is
     * written from a task callback and read on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the playlist manager instead of straight from
     * resources; it decides the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when needRefresh is false or the options menu is not yet
     * created.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner should run while the menu item is not yet available;
     * onCreateOptionsMenu starts it then. Also saved in the instance state.
     */
    private boolean refreshInProgress;
    /**
     * When false, onCreateOptionsMenu removes the refresh item altogether.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is open; the dialog's OK and cancel handlers clear it, and
     * it is saved in the instance state.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; when the service already holds a matching playlist,
     * onServiceConnected swaps in the service's instance so both refer to one object.
     */
    private Playlist playlist;
    private AudioCacheApi cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the accent has not been read yet; onCreate replaces it with the theme accent, which
     * the share text uses as a fallback.
     */
    int accentColor = -1;
    /**
     * Request code and track index carried between the write-settings dialog, the settings screen,
     * the permission dialog and the permission result; -1 in either means nothing is pending, and
     * every exit path resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Reassigned in onStart from the podcast preferences each time the activity becomes visible.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated mode toggles replace the text of the toast on
     * screen.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors, which onCreate calls and onToolbarSwatchReady calls again;
     * the shuffle and repeat icons read these two colours.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceStarting is set as soon as bindService is requested and serviceBound once the
     * connection arrives; onStop unbinds when either is true, and onStart binds only when both are
     * false.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate both the context-menu entries and their handlers; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on each blink tick to alternate the current-time text between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posts run on the thread that created it; task callbacks use it
     * to reach the dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none; it is used once
     * the service connects or the playlist view is refreshed, then reset to -1 so it plays only
     * once.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection, takes the service object from the binder, refreshes the controls, starts the
     * blink if this playlist is paused, reconciles the two playlists, and runs any pending
     * auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose service reference yields the
            // AudioService; if get() returns null, audioService stays null and the sync below is
            // skipped.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updatePlayerControls();
            isSeekLogEnabled();
            // Blinking starts only when the service's playlist matches this activity's and
            // playback is paused, so a paused track from another screen does not blink here.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Make sure the playlist managed by the service is in sync with this playlist
            if (playlist != null && audioService != null) {
                // A service playlist that is null or empty is replaced by ours; a non-empty one is
                // adopted only when it matches ours, otherwise both are left as they are.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Check if our current playlist matches the service's playlist
                    if (playlist.matches(servicePlaylist)) {
                        // Use the service's playlist instance to keep everything in sync
                        playlist = servicePlaylist;

                        // startIndex 0 and setAutoStart(false) are set on every hand-over path, so
                        // a playlist change alone never starts playback.
                        audioService.startIndex = 0;
                        // Playback only starts from an explicit play intent.
                        audioService.setAutoStart(false);
                        isCacheLogEnabled();

                        // The adapter is pointed at the service's instance so the rows show the
                        // same current track and state as the service.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service doesn't have a usable playlist, send it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                isCacheLogEnabled();

                // If we have a pending autoplay request, do it now
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0); // Play first track as default
                    autoPlayPending = false;
                }
            }
            // Initialize UI based on current playlist mode
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection, points the cache service at the shared cache file, merges in the per-activity
     * cache file, and starts a CacheSyncTask to reconcile row states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // switchFile is called before mergeAndDelete, so the merge runs with CACHE_FILENAME
            // already selected.
            cacheService.switchFile(CACHE_FILENAME);
            cacheService.mergeAndDelete("Audio370167_cache.dat");
            // A new task is needed for each connection because an AsyncTask runs only once;
            // activity must be set before execute since doInBackground reads it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio370167.this;
            cacheTask.execute();
            isCacheLogEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flags are cleared; cacheService keeps its last value.
            cacheBound = false;
            cacheBinding = null;
            isCacheLogEnabled();
        }
    };

    // Blinks the current time while playback is paused
    private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the text if blinkVisible is true, hides it otherwise, then flips the
            // flag; starting from false, the first tick hides it, the second shows it, and so on.
            // Nothing happens until the current-time view has been looked up.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Stops silently until the service is bound; the seek bar must also be known, since it
            // is needed for postDelayed.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the bar is still set to
                    // that value, but the text shows "0:00" instead of a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts only while playing, so the loop ends by itself on pause or stop and
                    // is restarted by updatePlayerControls.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, REFRESH_DELAY);
                    }
                    return;
                }
                isSeekLogEnabled();
            }
        }
    };

    private static boolean isStateLogEnabled() {
        return true;
    }

    private static boolean isSeekLogEnabled() {
        return false;
    }

    private static boolean isTextLogEnabled() {
        return true;
    }

    private static boolean isCacheLogEnabled() {
        return false;
    }

    /**
     * Milliseconds to display text through TimeFormatter; used for both the seek bar and the
     * broadcast position.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Gives "audio_event", since "Audio" is lower-cased before the suffix.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a track: title, then any of artist, album and year in parentheses,
     * then the URI when shouldShowUrl says so; without a title it falls back to the URI alone. The
     * result goes into the listening_to string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                result = title;
                // Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)";
                // title "Song" with only album "B" gives "Song (B)"; with no extras there are no
                // parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                // The title is non-empty in this branch, so a space always separates it from the
                // URI.
                if (audioItem.shouldShowUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            } else {
                // Without a title the URI is used whether or not shouldShowUrl is set, and an
                // empty URI leaves the label text empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Second step of the ringtone flow: records the request, then either sets the sound at once
     * when storage permission is already granted, or asks for it (after a rationale dialog when
     * the system says to show one). A granted request comes back through
     * onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The same listener serves OK and Cancel; only OK leads to the
                                // system prompt, using the stored request code, and any other
                                // button drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio370167.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes outside 1 to 3 set nothing, but the pending values are still cleared below.
            switch (requestCode) {
                case REQUEST_SDCARD_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SDCARD_NOTIFICATION:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SDCARD_ALARM:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing a maximum age in
     * milliseconds; onCreate passes a day normally and 0 when the track-info dialog is open or
     * pending, while onRestart passes a day. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.wellemex.amritmaan.Audio370167.PlaylistManager.action.LOAD", null,
                this, Audio370167_PlaylistManager.class);
        loadIntent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the trackInfo fields for a live stream: the title, plus the stream's song title when
     * present, and a block of stream statistics; artist, album and year are cleared and the
     * description comes from the item.
     */
    private void fillShoutcastInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String info;
        // The comparison with ShoutcastInfo.empty() uses !=, so it tests identity with the object
        // empty() returns, not field equality.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Tune" give "Radio", a blank line, then "Tune";
            // an empty song title leaves just "Radio".
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + shoutcastInfo.getSongTitle()
                    : item.title;
            // Any non-zero streamStatus counts as online.
            int statusId = shoutcastInfo.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline;
            info = new StringBuilder()
                    .append(getString(statusId)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            shoutcastInfo.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            shoutcastInfo.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            shoutcastInfo.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a track-info fetch: clears the task and pending item at once, then posts the dialog
     * swap to the handler so the dialog calls run on the activity's thread even when the listener
     * was called from elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so onCreateDialog builds
                    // a fresh one and onPrepareDialog starts a new fetch next time.
                    removeDialog(DIALOG_GETTING_TRACKINFO);
                    fillShoutcastInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the shuffle drawable in the secondary colour; SHUFFLE keeps whatever
     * drawable is set and switches to the primary colour; any other value resets both and returns
     * early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = secondaryColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * icon, stores the mode, and shows the message if it is non-empty; the options menu passes
     * null, so no toast appears there.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicesPlaylist = null;
        if (audioService != null) {
            servicesPlaylist = audioService.getPlaylist();
        }
        // The service copy gets the same mode, but it is shuffled here only when
        // isSameAs(playlist) is false or there is no activity playlist; otherwise it is left to
        // the shuffle applied just above.
        if (servicesPlaylist != null) {
            servicesPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicesPlaylist.isSameAs(playlist)) {
                        servicesPlaylist.shuffle();
                    }
                } else {
                    servicesPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so getShuffleMode and onPrepareOptionsMenu see the
                // new value right away.
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * OFF uses the plain repeat drawable in the secondary colour; ALL_TRACKS uses it in the
     * primary colour; ONE_TRACK uses the repeat-one drawable in the primary colour; any other
     * value resets to plain and secondary and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color = secondaryColor;
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setShuffleMode: service first, then the activity's playlist, icon, stored
     * preference and optional toast; nothing here starts or stops playback.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing by back goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows pause while playing and play otherwise, but only this playlist's playback counts, so a
     * track playing from another playlist still shows play here. Views are looked up on first use.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs a bound cache service and a non-empty path, then checks that the file really exists;
     * CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * False for a null URI and for the URI last recorded as bad; true otherwise, which lets the
     * live-stream fetch go ahead.
     */
    private boolean differsFromLastBad(String urlString) {
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone flow when the app may not change system settings: records the
     * request, then on OK opens the system screen for this package. The return lands in
     * onActivityResult with REQUEST_MODIFY_SYSTEM_SETTINGS, which continues with the stored
     * values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:com.wellemex.amritmaan"));
                                startActivityForResult(intent, REQUEST_MODIFY_SYSTEM_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    // Makes the service use the given playlist, keeping the service's current track when possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Skipped when the service is not bound or there is no new playlist; with a null service
        // playlist the new one is handed over without any index work.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                // When the service's playlist is not equal to the activity's current playlist, the
                // new playlist is handed over only if it matches the service's, so an unrelated
                // playlist is never pushed into the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it points at the item the service is
                    // playing; otherwise that item is searched for in the new playlist, first by
                    // item and then by URI. Example: the service plays item X at index 3 but its
                    // playlist says 5, and X sits at 4 in the new list, so 4 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new playlist so rows and the saved
                // state reflect what is really playing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast is created once and re-shown
     * with the new text.
     */
    private void showToast(String toastString) {
        if (toastString != null) {
            if (toastString.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastString);
                    toast.show();
                }
            }
        }
    }

    /**
     * Sets primaryColor from the given title swatch, or from the toolbar theme when it is -1
     * (leaving primaryColor unchanged if there is no such theme); secondaryColor is the theme's
     * secondary colour, or primaryColor when there is no theme. Transport buttons, title and times
     * take the primary colour, and the shuffle and repeat indicators the secondary.
     */
    private void applyThemeColors(int titleSwatch) {
        // Apply color filters to the player controls
        if (titleSwatch == -1) {
            int themeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                titleSwatch = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
                primaryColor = titleSwatch;
            }
        } else {
            primaryColor = titleSwatch;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), primaryColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Sends a track to SetRingtoneService as ringtone, notification or alarm sound. Each failed
     * precondition gets its own long toast: no external storage, no playlist, invalid index, a
     * live stream, or a ringtone request on a device without a phone.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    Intent intent;
                    if (item.source.isLive()) {
                        String ringtoneTypeName = getRingtoneTypeLabel(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
                                Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.wellemex.amritmaan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.wellemex.amritmaan.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.wellemex.amritmaan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Starts a track through the service: sets the playlist's current index, hands the playlist
     * over, and sends the play action with TRACK_INDEX. Nothing is sent when the adapter has no
     * item at that index or the service is not bound, but the current index has already changed by
     * then.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItemAt(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                intent.putExtra("com.wellemex.amritmaan.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes updatePlayerControls treat the title as unset and take
                // the service's title for the new track.
                titleView = null;
                // Binding again when not yet connected lets onServiceConnected refresh the
                // controls; when already bound they are refreshed right away.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; any type other than alarm, ringtone and
     * notification throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    /**
     * statusText is updated even if the view cannot be found, so the title survives until the view
     * exists and is saved across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager: the current
     * playlist is replaced by a shell carrying the key, stored modes and class-name id, then
     * EXPAND is sent with the four array ids, the file name and a save-after-expanding flag. The
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent expansionIntent = new Intent("com.wellemex.amritmaan.Audio370167.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio370167_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_KEY;
        builder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The shell is set before startService, so the manager's current playlist is already
        // replaced when it handles the intent.
        Audio370167_PlaylistManager.setCurrentPlaylist(builder.build());

        expansionIntent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio370167_track_files);
        expansionIntent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio370167_track_titles);
        expansionIntent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio370167_track_descriptions);
        expansionIntent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio370167_track_types);

        expansionIntent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        expansionIntent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expansionIntent);

        startRefreshSpinner();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards, scrolls to the saved first row (0 when none was saved), and then handles any
     * pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio370167));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If we have a pending autoplay request, do it now
        if (playlist != null && audioService != null) {
            // A pending auto-play starts only when the service is stopped, or when it is paused on
            // a different playlist. A playlist paused on this screen is not restarted.
            if (autoPlayTrack >= 0) {
                // playingCurrent tells whether the service's playlist matches ours; a stopped
                // service, or a service paused on another playlist, gets the requested track.
                boolean playingCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrent) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrent) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was pending, so the flag reset below is skipped.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(USER_PREFS_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; valueOf throws IllegalArgumentException for
     * an unknown stored name. The fallbacks to the playlist and the service apply only when no
     * preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeString = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0), and, when there is a playlist,
     * its player state name and current index, in the per-activity preferences that
     * refreshPlaylistView reads back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate used throughout: true only when the service is bound and our playlist matches the
     * service's playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 no special grant is needed to write system settings, so the settings step
     * is skipped.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none, so
     * wifi-only devices are refused a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show the spinner; before the options menu exists
     * it only sets refreshInProgress so onCreateOptionsMenu can start it.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Start the spinner once the menu item exists
            refreshInProgress = true;
        }
    }

    /**
     * Zeroes the bar and the current-time text; used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * refreshInProgress is cleared even without a menu item, so a later onCreateOptionsMenu does
     * not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Rebuilds the player bar from the service: with our playlist active, it sets the bar range
     * and position, the times, the title when unset and the seek listener, and restarts the
     * progress loop while playing; otherwise it disables the bar, zeroes times, shows no_track,
     * stops the blink and refreshes rows.
     */
    private void updatePlayerControls() {
        // Looked up fresh each call because onStop clears seekBar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when there is none yet, the
                    // view is not cached, or it still reads no_track, so a newer status or error
                    // text is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    String time = "0:00";
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);
                    // The duration goes through the same -1 check as the position; -1 shows
                    // "0:00".
                    position = audioService.getDuration();
                    if (position != -1) {
                        time = TimeFormatter.format(position);
                    } else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, REFRESH_DELAY);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set from code here or in progressUpdater
                        // also fires this callback with fromUser false.
                        if (!fromUser || audioService == null) {
                            return;
                        }
                        // change time indicator
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(formatTime(progress));
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the playlist by handing it to the manager as its current playlist and sending SAVE
     * with the same file name; setCurrentPlaylist comes before startService so the manager sees
     * this playlist.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.wellemex.amritmaan.Audio370167.PlaylistManager.action.SAVE", null, this,
                Audio370167_PlaylistManager.class);
        intent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio370167_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Runs only once the current-time view is known; it forces the view visible so stopping
     * mid-blink cannot leave the time hidden.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the stored modes, not the playlist's fields, since the preferences are what
     * setShuffleMode and setRepeatMode write.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to data, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu for a valid position; every entry carries the position as its item id.
     * The entries offered match the conditions their handlers in onContextItemSelected check
     * again.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            // A null item still gets a menu with a generic header, but without a track-info entry.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Cache and playback entries, each under the conditions its handler checks.
            CacheItem cacheItem = audioItem != null && cacheService != null && cacheService.hasItem(audioItem.uri) ? cacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
            // Download entries are offered only for downloadable, non-live tracks that are not yet
            // cached.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive() && !cacheItem.cached) {
                menu.add(GROUP_PLAY_CACHED, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
            if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
            // Pause and stop appear only for the row that isPlayingItem reports within our
            // playlist while that playlist is the service's.
            boolean current = isCurrentPlaylistPlaying() && playlist.isPlayingItem(position);
            if (current) {
                menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            // Reset needs either that playing row, where it seeks to 0, or both services bound,
            // where it clears the stored progress.
            if (current || audioService != null && cacheService != null) {
                menu.add(GROUP_RESET, position, 0, R.string.audio_context_menu_reset);
            }
            if (cacheItem.cached) {
                menu.add(GROUP_REMOVE_DOWNLOAD, position, 0, R.string.audio_context_menu_remove_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio370167_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper whether the parent activity can be reached, passing
        // "material".
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen: if writing is now allowed and a request is
     * pending, the flow continues to the storage-permission step with the stored code and track;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_MODIFY_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player-bar clicks. Play, pause and stop go to the service as intents; previous and next go
     * to the service only while our playlist is the service's, and otherwise just move the
     * playlist cursor and redraw rows. Shuffle toggles between two modes and repeat cycles through
     * three.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service and starts at its current index, or 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                    intent.putExtra("com.wellemex.amritmaan.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.wellemex.amritmaan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.previousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click turns it to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles a row context action; the item id is the playlist position. Known groups return
     * true, while unknown groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int group = item.getGroupId();
            Intent intent = null;
            switch (group) {
                // Only records the item and shows the progress dialog; the fetch itself starts
                // when the dialog is prepared.
                case GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                    break;
                }

                // Ringtone, notification and alarm share one flow: the write-settings grant first
                // if it is missing, then the storage permission, then setRingtoneFromItem.
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SDCARD_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SDCARD_RINGTONE, itemId);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SDCARD_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SDCARD_NOTIFICATION, itemId);
                        }
                    }
                    break;

                case GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SDCARD_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SDCARD_ALARM, itemId);
                        }
                    }
                    break;

                case GROUP_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // A label of zero length falls back to listening_to with the
                                // display name of the accent colour.
                                String subject = buildTrackLabel(audioItem);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, ColorUtils.getDisplayName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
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

                // Downloads the track and plays it when the download finishes: a PLAY intent for
                // AudioService carrying the index, player type, playlist id, manager action
                // prefix, title, and a PendingIntent to reload the saved playlist, is wrapped in a
                // PendingIntent given to the cache service.
                case GROUP_PLAY_CACHED: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Fresh request codes from IdGenerator keep the load and play
                            // PendingIntents distinct, since PendingIntents with equal intents and
                            // equal request codes resolve to the same one.
                            int requestCode = IdGenerator.nextId();
                            Playlist localPlaylist = playlist;
                            String label = audioItem.title;
                            intent = new Intent("com.wellemex.amritmaan.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("com.wellemex.amritmaan.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.wellemex.amritmaan.extra.PLAYER_TYPE", 0);
                            if (localPlaylist != null) {
                                intent.putExtra("com.wellemex.amritmaan.extra.PLAYLIST_ID", localPlaylist.id);
                            }
                            intent.putExtra("com.wellemex.amritmaan.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio370167_PlaylistManager.getActionPrefix());
                            if (label != null && !label.isEmpty()) {
                                intent.putExtra("com.wellemex.amritmaan.extra.TITLE", label);
                            }
                            Intent loadIntent =
                                    Audio370167_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.wellemex.amritmaan.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // When bound, the cache service is called directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent
                                // starts it.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.wellemex.amritmaan.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.wellemex.amritmaan.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.wellemex.amritmaan.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.wellemex.amritmaan.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                // Returns early after starting the download; if no PendingIntent
                                // was made, an error toast is shown and the switch falls to the
                                // generic true return.
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Live streams and items that are not downloadable are never queued for
                        // download. Without a bound service, the DOWNLOAD intent starts
                        // AudioCacheService with AUTOPLAY false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.wellemex.amritmaan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.wellemex.amritmaan.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.wellemex.amritmaan.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case GROUP_CANCEL_DOWNLOAD: {
                    // Cancelling needs a bound cache service; without one the choice does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case GROUP_PLAY:
                case GROUP_PLAY_ALT: {
                    playTrackAt(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case GROUP_PAUSE: {
                    // Pause and stop are checked again because the playing track may have changed
                    // between opening the menu and choosing the entry.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayingItem(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case GROUP_STOP: {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayingItem(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Reset sets progress back to zero: for the track playing in our playlist it also
                // seeks the player to 0; for any other track it only clears the stored progress in
                // the cache. Rows are redrawn only when something changed.
                case GROUP_RESET: {
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayingItem(itemId)) {
                            // The current track is set back to its beginning
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getKey(itemId), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.updateProgress(playlist.getKey(itemId), 0);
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
                }

                case GROUP_REMOVE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // When bound, the cache service deletes directly; otherwise a DELETE
                            // intent starts it with the URI.
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                intent = new Intent("com.wellemex.amritmaan.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.wellemex.amritmaan.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen: inflates the player bar, wires button listeners and the list, restores
     * state, reads any auto-play request, and gets the playlist. If the playlist manager is busy
     * the activity waits for its broadcast; if the playlist needs expansion it asks for a load;
     * otherwise it builds the playlist from resources and shows it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio370167_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden and the null checks on each control
            // below skip it.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorUtils.getAccent(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Restore internal state
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // A pending item also counts as track info in progress, which changes the maximum age
            // used for the load below.
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACKINFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore UI
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        // If we were started from a broadcast intent we may have been told to auto play a track.
        Intent intent = getIntent();
        if (intent != null) {
            // A value of -1 means no auto-play request in the intent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is loading or expanding, starting another load would overlap it, so
        // this branch only records state and waits for the broadcast.
        if (!Audio370167_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Audio370167_track_types,
                    R.array.Audio370167_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a fresh start asks for a file at most AlarmManager.INTERVAL_DAY old;
                // with the track-info dialog open or pending, 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? AlarmManager.INTERVAL_DAY : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = PLAYLIST_KEY;
                Playlist.PlaylistBuilder tracksBuilder = builder.setTracks(this, R.array.Audio370167_track_files,
                        R.array.Audio370167_track_titles,
                        R.array.Audio370167_track_descriptions,
                        R.array.Audio370167_track_types);
                tracksBuilder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only on a fresh start; a restored activity already has these flags from the bundle.
            if (savedInstanceState == null) {
                // The playlist manager is running now, note this so we can refresh later.
                needRefresh = playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audio370167_track_types,
                        R.array.Audio370167_track_files);
            }
            // The spinner is shown only for an expansion, not for a plain load.
            if (Audio370167_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so the theme colours are used until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog clears showingTrackInfo on OK or cancel;
     * cancelling the progress dialog cancels the running fetch, clears the pending item and
     * removes the dialog, but only when a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACKINFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_GETTING_TRACKINFO: {
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                });
                return pdialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu: share is always shown as an action with an icon when enabled, and
     * the refresh item is kept only when needRefresh is set. A spinner requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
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
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            // The item is kept in refreshMenuItem so startRefreshSpinner and stopRefreshSpinner
            // can act on it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch so its callback finds no task and item, and drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu: refresh saves the list position and then re-expands the playlist; the repeat
     * entries need a playlist; share builds text from the service's track or from the playlist's
     * current item; the shuffle entries set the mode but still pass to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.share: {
                String title = "";
                // Example: with "Tune" playing and a URL shown, the text is listening_to with
                // "Tune", a space, then the URI; a service title of no_track adds no prefix.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShowUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                } else {
                    // With no service track, the playlist's current item supplies the label
                    // through buildTrackLabel.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        title = buildTrackLabel(audioItem);
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ColorUtils.getDisplayName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the superclass also sees the shuffle selection after the
                // mode is set.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default: {
                handled = false;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves after super.onPause so the list position and current track are stored each time
        // the activity leaves the foreground.
        savePlaybackState();
        retaining = false;
    }

    /**
     * For the info dialog, shows the title (or track_has_no_title) and each of artist, album,
     * year, stream statistics and description with its heading and divider only when its text is
     * non-empty. For the progress dialog, starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACKINFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView childView;
                    View headingView;
                    View lineView;
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }

                    // Update artist text view
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    childView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (childView != null) {
                            childView.setText(trackInfoArtist);
                            childView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (childView != null) {
                            childView.setVisibility(View.GONE);
                        }
                    }

                    // Update album text view
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    childView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (childView != null) {
                            childView.setText(trackInfoAlbum);
                            childView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (childView != null) {
                            childView.setVisibility(View.GONE);
                        }
                    }

                    // Update year text view
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    childView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (childView != null) {
                            childView.setText(trackInfoYear);
                            childView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (childView != null) {
                            childView.setVisibility(View.GONE);
                        }
                    }

                    // Update shoutcast text view
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    childView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (childView != null) {
                            childView.setText(trackInfoShoutcast);
                            childView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (childView != null) {
                            childView.setVisibility(View.GONE);
                        }
                    }

                    // Update description text view
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    childView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (childView != null) {
                            childView.setText(trackInfoDescription);
                            childView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll offset is applied after the new text
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (childView != null) {
                            childView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACKINFO: {
                // Read into a final local so the listeners below report on this item even if
                // pendingItem changes.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // A stream recorded as bad skips the network and shows empty statistics
                        // right away.
                        if (differsFromLastBad(audioItem.uri)) {
                            pendingItem = audioItem;
                            OnlineInfoTask.Listener shoutcastListener = new OnlineInfoTask.Listener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    // Both results go through showTrackInfo, which clears the task
                                    // and item and posts the dialog swap.
                                    showTrackInfo(audioItem, info);
                                }

                                @Override
                                public void onHtmlResult(String html, int code) {
                                    // Only codes -3 and -1 mark the stream as bad; empty info is
                                    // shown either way.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            };
                            OnlineInfoTask onlineTask = new OnlineInfoTask(shoutcastListener);
                            trackInfoTask = onlineTask;
                            onlineTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        return;
                    }
                    pendingItem = audioItem;
                    // Used for assets and remote files; success posts the dialog with the read
                    // tags, failure posts it with the item's own details.
                    TrackInfoListener taskListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist,
                                                final String year) {
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // Posted to the handler so the dialog calls run on the activity's
                                // thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACKINFO);
                                        // An empty or null tag title falls back to the item's
                                        // title; album, artist and year are shown as given.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACKINFO);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(String message, boolean critical) {
                            // A failed read still opens the info dialog, with the item title and
                            // description and empty artist, album and year.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACKINFO);
                                        fillShoutcastInfo(audioItem, ShoutcastInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACKINFO);
                                    }
                                });
                            }
                        }
                    };
                    // Bundled assets are read from the playlist folder inside the app's assets.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist.folder;
                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACKINFO);
                                        fillShoutcastInfo(audioItem, ShoutcastInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACKINFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other track is read from its URI by a remote task.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(taskListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // Without a pending item there is nothing to fetch, so the dialog is removed and
                // an error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACKINFO);
                            Toast.makeText(Audio370167.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens, so they follow changes made from the player bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Third step of the ringtone flow: a grant for code 1 to 3 sets the sound for the stored
     * track, while a denial or an empty result (a cancelled request) does nothing. The pending
     * values are cleared after any result, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SDCARD_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SDCARD_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SDCARD_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed: an EXPANDED status
     * re-runs the expansion, SAVED reloads the file if it is younger than a day, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio370167_PlaylistManager.getStatusFrom(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity hands over state for a configuration change; onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state: the pending item only when a fetch is running, and the
     * scroll offset only while the info dialog is open, so otherwise it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACKINFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS, refreshInProgress);
        outState.putBoolean(NEED_REFRESH, needRefresh);
        outState.putBoolean(IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the playback service once per start cycle with the START action, binds the cache
     * service, registers the four local receivers if missing, and refreshes the player bar; onStop
     * undoes each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // The serviceStarting guard stops a second bind while the first connection is still
        // pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.wellemex.amritmaan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.wellemex.amritmaan.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start to match the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error;
            // AudioServiceReceiver handles each.
            IntentFilter filter = new IntentFilter("com.wellemex.amritmaan.broadcast.STATE_CHANGED");
            filter.addAction("com.wellemex.amritmaan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.wellemex.amritmaan.broadcast.POSITION_CHANGED");
            filter.addAction("com.wellemex.amritmaan.broadcast.TRACK_CHANGED");
            filter.addAction("com.wellemex.amritmaan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register for intents from the ringtone service
        if (ringtoneReceiver == null) {
            // Result broadcasts from SetRingtoneService, handled by SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.wellemex.amritmaan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.wellemex.amritmaan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Register for intents due to actions by the playlist manager
            IntentFilter filterEx = new IntentFilter(
                    "com.wellemex.amritmaan.Audio370167.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterEx.addAction("com.wellemex.amritmaan.Audio370167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterEx.addAction("com.wellemex.amritmaan.Audio370167.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterEx.addAction("com.wellemex.amritmaan.Audio370167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterEx.addAction("com.wellemex.amritmaan.Audio370167.PlaylistManager.broadcast.ERROR");
            filterEx.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filterEx);
            }
        }

        if (cacheReceiver == null) {
            // Cache service broadcasts for downloads and cache-file changes.
            IntentFilter filter = new IntentFilter("com.wellemex.amritmaan.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.wellemex.amritmaan.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.wellemex.amritmaan.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.wellemex.amritmaan.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.wellemex.amritmaan.AudioCache.broadcast.DELETED");
            filter.addAction("com.wellemex.amritmaan.AudioCache.broadcast.SAVED");
            filter.addAction("com.wellemex.amritmaan.AudioCache.broadcast.LOADED");
            filter.addAction("com.wellemex.amritmaan.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.wellemex.amritmaan.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Refreshed here because the seek bar and title were cleared in onStop and the service may
        // have changed state meanwhile.
        updatePlayerControls();
    }

    /**
     * An expandable playlist is saved only when the manager is not already saving or expanding it.
     * Both bindings and all four receivers are released here. Cached views are dropped
     * because onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The manager is left to save when it is already saving or expanding, so two writers do
        // not overlap.
        if (playlistExpandable) {
            if (!Audio370167_PlaylistManager.isSavingOrExpanding(this)) {
                // Save playlist state if it's not being managed by the playlist manager.
                savePlaylistFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the service, also when its connection has not come yet or was lost
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // Unbound on every stop, matching the unconditional bind in onStart.
        unbindService(cacheConnection);

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * swatch -1 means no toolbar colour, so the controls keep their background; the title swatch
     * is always passed to applyThemeColors, which handles -1 itself.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int titleSwatch) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.wellemex.amritmaan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.wellemex.amritmaan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager outcomes: a loaded or expanded playlist replaces ours, takes the
     * stored modes, is synced into the service and redrawn; a missing saved file triggers
     * expansion from resources; an ERROR_EXPANDING error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingCurrent;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            if ("com.wellemex.amritmaan.Audio370167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the old playlist before it is replaced: true when the service
                // has no playlist or its playlist matches ours.
                playingCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager's current playlist is adopted only when non-null; otherwise the
                // broadcast changes nothing.
                newPlaylist = Audio370167_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // A loaded playlist is written straight back to the file; the expanded branch
                    // does not save here.
                    savePlaylistFile();
                    // When the service was on the old playlist, it now gets the new instance,
                    // replacing what syncServicePlaylist passed on.
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isStateLogEnabled();
                    updatePlayerControls();
                    isSeekLogEnabled();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    isCacheLogEnabled();
                }
            } else if ("com.wellemex.amritmaan.Audio370167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.wellemex.amritmaan.Audio370167.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                playingCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio370167_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheLogEnabled();
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if (!"com.wellemex.amritmaan.Audio370167.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.wellemex.amritmaan.Audio370167.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.wellemex.amritmaan.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheLogEnabled();
        }
    }

    /**
     * Applies playback broadcasts to the player bar, but only while our playlist is the service's,
     * so broadcasts about another screen's playlist leave this bar alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are only handled while this activity's playlist is the one playing
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.wellemex.amritmaan.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.wellemex.amritmaan.extra.STATE");
                intent.getIntExtra("com.wellemex.amritmaan.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button and the new title with a zeroed bar before
                    // playback starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        // On stop the title is blanked unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        isStateLogEnabled();
                        // Playing triggers a full rebuild, which also restarts the progress loop.
                        updatePlayerControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }
                // update the adapter to indicate which item is playing as necessary
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio370167.this;
                cacheTask.execute();
            } else if ("com.wellemex.amritmaan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position from the service in milliseconds, 0 when the extra is missing.
                    int position = intent.getIntExtra("com.wellemex.amritmaan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                isSeekLogEnabled();
            } else if ("com.wellemex.amritmaan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTextLogEnabled();
                String text = intent.getStringExtra("com.wellemex.amritmaan.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked while the service is
                // stopped and the title already shows something other than no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.wellemex.amritmaan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.wellemex.amritmaan.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.wellemex.amritmaan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings each track's cache entry into line with the disk and the player:
     * pins or unpins entries by whether their file exists, re-queues queued downloads when
     * auto-download is on, and records which track is playing, paused or stopped. It returns
     * whether any entry changed, and onPostExecute redraws rows only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio370167 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;
            // Without a cache service there is nothing to reconcile, and the result stays false.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean autoDownload = NetworkUtils.isAutoDownload();
                if (activity.audioService != null) {
                    // When our playlist is not the service's, AudioItem.empty() is compared
                    // against each row instead of the service's current item.
                    boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrent ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    dirty = false;
                    // Checks isCancelled each pass so onStop's cancel ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // A pinned item stays pinned only while storage is available
                                // and its cached file still exists on disk. Otherwise it is
                                // unpinned.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.path))) {
                                        activity.cacheService.setPinned(key, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setPinned(key, true);
                                    } else {
                                        activity.cacheService.setItemState(key, CacheItem.Status.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                // Queued items are re-enqueued only when auto-download is on. Live
                                // streams and items that are not downloadable are never downloaded.
                                if (autoDownload && state == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING
                                        || state == CacheItem.Status.STREAMING)
                                        && (!playingCurrent || !currentTrack)) {
                                    activity.cacheService.setItemState(key, CacheItem.Status.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; in any other state it is left
                            // unchanged and not counted as a change.
                            if (playingCurrent && currentTrack) {
                                CacheItem.Status newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.Status.STREAMING;
                                    } else {
                                        newState = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setItemState(key, newState);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // With no playback service only pinning is checked: a cached entry whose file
                    // is still present is skipped; otherwise it is unpinned, or a DOWNLOADED entry
                    // is pinned or reset. Example: a cached entry whose file was deleted is
                    // unpinned and marks the pass as changed.
                    int count = activity.playlist.size();
                    dirty = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(key, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setPinned(key, true);
                                    } else {
                                        activity.cacheService.setItemState(key, CacheItem.Status.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object booleanObject) {
            Boolean result = (Boolean) booleanObject;
            // A cancelled task does not redraw, since the activity may already be stopped; an
            // unchanged result skips the redraw.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
