/*
 * Shows one audio playlist as a list with a player bar and context menus, and keeps it in step
 * with a playback service and a download cache service, which it binds in onStart and releases in
 * onStop. Clicks and menu choices either change local state or send action intents to the playback
 * service. Local state here means the playlist index and the shuffle and repeat modes, which are
 * kept in SharedPreferences. Local broadcasts from the player, the playlist manager, the cache and
 * the ringtone service come back into inner receivers that redraw the controls. In onCreate the
 * playlist is either built straight from resource arrays or requested from the playlist manager,
 * which returns it through a static getter after a broadcast. Setting a track as a sound runs
 * through a write-settings step and a storage-permission step, and track info is fetched by
 * background tasks behind a progress dialog.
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
import android.support.v4.content.ContextCompat;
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
 * Activity that shows one playlist in a RecyclerView and drives playback through the bound
 * AudioService. Control clicks become intents to that service, and its local broadcasts come back
 * through AudioServiceReceiver. The playlist is either built straight from resource arrays or
 * loaded and expanded by Audio370210_PlaylistManager, and AudioCacheService tracks downloads. The
 * activity's list and the service's list count as the same only when matches says so, and most UI
 * updates are skipped otherwise. That lets another playlist keep playing while this one is on
 * screen.
 */
public class Audio370210 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Stays -1 until onCreate resolves the accent color. The value then goes to the app name lookup
     * for share text.
     */
    int accentColor = -1;
    /**
     * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, matching the
     * context menu group ids. It is -1 when nothing is pending, and every outcome of the
     * permission flow resets it together with pendingTrackPosition.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the item that should become the sound once permissions are granted.
     * onRequestPermissionsResult and onActivityResult read it, so it must be set before any
     * request is made.
     */
    private int pendingTrackPosition = -1;
    /**
     * Reassigned from PodcastPreferences.getPlayerType every time onStart runs.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and then reused by showToast, so quick repeated mode changes
     * replace the text on screen instead of queuing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next buttons, the time labels and the indicators in
     * their active state. applyToolbarColors overwrites this default.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyToolbarColors first
     * sets it equal to activeColor and then replaces it with the theme's secondary color when a
     * toolbar theme exists.
     */
    private int inactiveColor = 0xdfffffff;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * The four receivers are created and registered in onStart only while their field is null, and
     * onStop unregisters each one and sets the field back to null. Each registration is therefore
     * paired with exactly one unregistration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Latest cache reconciliation task. A new one starts when the cache service connects and on
     * each player STATE_CHANGED broadcast, and onStop cancels whichever one is current.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy. Binding is
     * asynchronous, so nearly every user of this field checks it for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound is set once the connection callback arrives. bindPending is set as soon as
     * bindService is called, so onStop unbinds even when the connection never completed, and
     * onStart does not bind a second time while a bind is outstanding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * These flags gate the ringtone, notification, alarm and share context menu entries and their
     * handlers, and shareMenuEnabled decides whether the toolbar share action stays in the options
     * menu. All start out true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved on rotation and reapplied after
     * layout in onPrepareDialog, and it is reset to 0 whenever new info is about to be shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays. An empty or null value hides that
     * section's heading, divider and text. They survive rotation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Visibility the blinker applies on its next tick. It flips after each tick, so the
     * current-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Main-looper handler created with the activity. Track info results post their dialog changes
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a Parcelable,
     * so after a rotation onPrepareDialog(3) starts the fetch again for the same item.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared whenever a result arrives.
     */
    BackgroundTask infoTask;
    /**
     * URI of the last live stream whose info lookup ended with code -3 or -1. That stream is not
     * queried again, and its dialog opens with empty stream info. The value is kept across
     * rotation.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.needsExpansion says the track arrays must be expanded. The playlist then
     * comes from the manager and its JSON file, is saved in onStop and is reloaded or re-expanded
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoPlayTrack is pending, the first service connection or adapter refresh
     * plays track 0 and clears the flag. onCreate starts it as false.
     */
    private boolean playOnStart;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It exists only when needRefreshAction kept it in the menu; otherwise it
     * is null and startRefreshProgress falls back to progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the spinner once the refresh item is found. It is also saved across rotation.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Toolbar background color from the swatch callback, also painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * True while dialog 2 should be on screen. The OK button and cancel clear it, and
     * onPrepareDialog fills the views only while it is true. After a rotation it also makes
     * onCreate request the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. Several places
     * compare it with the no_track string to decide whether the title may be overwritten or
     * cleared.
     */
    private String statusText;

    /**
     * The activity's playlist. It can be replaced by the service's own object when the two match,
     * or by the manager's loaded or expanded result, so references to the old object may go stale
     * after those events.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is played
     * once, on service connection or adapter refresh, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Cache service taken from its binder. Menu and download code fall back to startService
     * intents aimed at AudioCacheService while this is null.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi currentCache;
    private boolean cacheBound;

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared static helper with the fixed key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean enabled = true;

    /**
     * View references found lazily with findViewById. onStop clears titleView and seekBar so they
     * are looked up again after the activity restarts.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView currentTimeView, totalTimeView, titleView;
    private SeekBar seekBar;

    /**
     * The runnable is the blink tick. startBlinking runs it while playback is paused and
     * stopBlinking ends it and forces the label visible again. It does nothing until the
     * current-time view has been found.
     */
    private BlinkScheduler blinker = new BlinkScheduler(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Progress loop: each run copies the service position into the seek bar and time label, then
     * reposts itself one second later only while the service is still playing. Pausing or stopping
     * therefore ends the loop without any explicit removal. refreshPlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none, so the label shows "0:00"
                    // instead of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Runs when the playback service connects and decides which playlist both sides use. It adopts
     * the service's object when the two match, hands ours over when the service has none, and
     * leaves a different playing playlist untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binderBase) {
            // The binder exposes the service object through its service field's get(); a null
            // result is tolerated by the checks below.
            audioService = (AudioService) ((ServiceBinder) binderBase).service.get();
            serviceBound = true;
            // The UI is refreshed before the playlist reconciliation below, using whatever
            // playlist the service held at connect time.
            refreshPlayerUi();
            if (audioService != null) {
                // make the current time blink if this playlist is paused
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // Worked case: the service holds a non-empty playlist that matches ours, so the
            // activity switches to the service's object and the adapter shows that same instance.
            // A non-empty playlist that does not match is left alone, so that other playlist keeps
            // playing.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        // the playlist matches, use the version held by AudioService
                        playlist = audioServicePlaylist;
                        // The service is reset the same way here as everywhere a playlist is
                        // handed to it or adopted from it: startIndex 0 and auto-start off.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A pending AutoPlayTrack index wins over playOnStart. Both are cleared here, so
                // the autoplay runs only once even if refreshAdapter later sees a connected
                // service.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnStart = false;
                }
                else if (playOnStart) {
                    playTrack(0);
                    playOnStart = false;
                }
            }
            // Indicators are redrawn from the saved modes, which may differ from those of a
            // playlist just adopted from the service.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache connection. On connect it selects the cache file and starts a reconciliation pass,
     * because CacheSyncTask does nothing without a cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binderBase) {
            cacheService = (AudioCacheService) ((ServiceBinder) binderBase).service.get();
            cacheBound = true;
            // The shared file name is selected first and only then is the per-activity file handed
            // to mergeAndDelete, so the merge runs against the file already selected.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio370210_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity through this field, so it must be set before execute().
            cacheSyncTask.activity = Audio370210.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // On disconnect the flag and currentCache are cleared; cacheService itself keeps its
            // last reference.
            currentCache = null;
        }
    };

    /**
     * Builds share text for one item. With title "Song", artist "Band" and year "1999" on a
     * remote item, the detail becomes "Song (Band, 1999)" followed by a space and the item URL.
     * Without a title only the URL is used, and artist, album and year are ignored. The detail is
     * empty when the item is null or has neither title nor URL, and it is still passed to the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String detailText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                detailText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthetical joins the non-empty parts with ", " in artist, album, year
                // order. Artist and year only gives "(Band, 1999)", and album alone gives
                // "(Album)".
                if (hasArtist || hasAlbum || hasYear) {
                    detailText += " (";
                    if (hasArtist) {
                        detailText += artist;
                        if (hasAlbum) {
                            detailText += ", " + album;
                        }
                        if (hasYear) {
                            detailText +=  ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        detailText += album;
                        if (hasYear) {
                            detailText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        detailText += year;
                    }
                    detailText += ")";
                }
                // The URL is appended only when the item says it should be shown, separated by a
                // space when text already precedes it.
                if (item.shouldShowUrl()) {
                    if (detailText.length() > 0) {
                        detailText += " ";
                    }
                    detailText += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    detailText = item.uri;
                }
            }
        }
        // The detail text is placed into the listening_to format string even when it is empty.
        return getString(R.string.listening_to, detailText);
    }

    /**
     * Stores the sound type and position, then checks storage write permission. If it is granted,
     * the sound is applied right away and the pending fields are reset. Otherwise a rationale
     * dialog or a direct request is shown, using the sound type as request code so
     * onRequestPermissionsResult can pick the right ringtone type.
     */
    private void setSoundWithPermission(int soundType, int position) {

        this.permissionRequestCode = soundType;
        this.pendingTrackPosition = position;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored sound type (1, 2 or 3),
                                        // which onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio370210.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    // Any answer other than OK drops the pending request, so a
                                    // later result cannot apply a stale position.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );
            }
            else {
                // No rationale needed, so the system prompt is requested straight away, again with
                // the sound type as request code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else {
            // Permission already held: group ids 1, 2 and 3 map to the ringtone, notification and
            // alarm types. Any other value does nothing.
            switch (soundType) {

                case 1:

                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:

                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:

                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The pending fields are cleared after a direct apply, just as the permission
            // callbacks clear them.
            permissionRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a click on a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
     * acceptable age of the file. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and PlaylistManagerReceiver answers the latter by expanding.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.wellemex.amritmaan.Audio370210.PlaylistManager.action.LOAD", null, this, Audio370210_PlaylistManager.class);
        intent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.FILENAME", "Audio370210_playlist.json");
        intent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    // fills in the track info fields for a live stream
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // With real stream info the title gets two line separators and the current song title
        // appended, for example "Radio" then a blank line then "Song". The stream section lists
        // online status, listener counts, peak, maximum and bitrate, one per line.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Live streams have no tag data, so artist, album and year are cleared and their dialog
        // sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a live-stream lookup. The task and pending item are cleared at once, and the dialog
     * swap is posted to the handler, which closes progress dialog 3 before showing info dialog 2.
     */
    private void showStreamInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so the next showDialog(3) builds a fresh
                    // progress dialog through onCreateDialog.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text can still be saved and
        // restored on rotation.
        statusText = text;
        if (titleView == null) {
            // The view is looked up lazily because playTrack and onStop set titleView to null to
            // force a fresh lookup.
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint, and SHUFFLE keeps the current icon
     * with the active tint. Any other value resets the icon, applies the inactive tint and returns
     * early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // update indicator icon
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, redraws the
     * indicator, saves the mode under PLAYLIST_MODE for loadShuffleMode, and toasts the optional
     * text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
    {
        Playlist adapterPlaylist = playlist;
        if (adapterPlaylist != null) {
            adapterPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                adapterPlaylist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same object as the activity, that object was already
                // shuffled above. It is shuffled only once in that case, and separately when the
                // two objects differ.
                if (adapterPlaylist == null || !audioServicePlaylist.isSameAs(adapterPlaylist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // save new mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a loadShuffleMode call straight afterwards reads
                // the new value.
                editor.commit();
            }
        }

        // toast confirmation
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ALL_TRACKS the plain icon with the
     * active tint, and ONE_TRACK the repeat-one icon with the active tint. Any other value resets
     * to the inactive look and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // update indicator icon
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter before the activity's playlist field is set
     * directly. The mode is then saved under REPEAT_MODE, which loadRepeatMode and the options
     * menu read.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        Playlist adapterPlaylist = playlist;
        if (adapterPlaylist != null) {
            adapterPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // save new mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // toast confirmation
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on the button id. The cancel
     * listener covers back presses and taps outside the dialog, which fire no button callback.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmedListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmedListener)
                .setNegativeButton(android.R.string.cancel, confirmedListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when the service is playing this activity's playlist.
        // While another playlist plays, the play button stays visible here. Exactly one of the two
        // buttons is visible after this runs.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the path is empty. Otherwise it checks that the
     * file exists on disk. CacheSyncTask calls this from its
     * worker thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    private boolean isNotLastBadUrl(String url) {
        // False for a null URL and for the URI remembered in lastBadHtml; any other URL returns
        // true.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The index is set on the activity's playlist first, and nothing more happens when the adapter
     * has no item there. Otherwise the playlist goes to the service and a play intent carries the
     * position. Without a connected service only the local index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItemAt(position);
        }
        // An out-of-range position still changes the playlist's current index above, but it sends
        // nothing to the service.
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.wellemex.amritmaan.extra.TRACK_INDEX", position);
            startService(playIntent);

            // force the title view to be looked up again
            titleView = null;

            // bind to service if not already bound
            if (!serviceBound) {
                bindPending = true;
                // The play intent doubles as the bind intent when no binding is in place; with an
                // existing binding the UI is refreshed at once instead.
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The playlist metadata is placed with the manager through its static setCurrentPlaylist before the
     * service starts. The intent carries the ids of the four track resource arrays and asks for
     * the result to be saved to the JSON file. The result arrives as PLAYLIST_EXPANDED, or as an
     * ERROR broadcast with ERROR_EXPANDING; both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.wellemex.amritmaan.Audio370210.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio370210_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same key and id as the non-expandable build in onCreate, so both paths describe the
        // same playlist.
        builder.key = "Audio370210/playlist_837399_702461_370210";
        builder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.id = getClass().getName();
        Audio370210_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370210_track_files);
        intent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370210_track_titles);
        intent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370210_track_descriptions);
        intent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370210_track_types);
        intent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.FILENAME", "Audio370210_playlist.json");
        intent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps in the current playlist. It
     * then restores the scroll row saved by savePosition and handles any pending autoplay.
     */
    private void refreshAdapter() {
        if (null == recyclerView) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio370210));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The row index comes from this activity's own preferences, not from the shared file
            // used by getPrefs.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. Example: the service is paused on this same playlist, so nothing
                // restarts and the pending index is simply dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending request the method returns before playOnStart is touched.
                if (!playOnStart) {
                    return;
                }
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            }
            playOnStart = false;
        }
    }

    /**
     * A fixed preference file name not tied to this class. It holds the shuffle and repeat modes,
     * unlike getPreferences, which keeps the list position per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.wellemex.amritmaan.AudioActivity", Context.MODE_PRIVATE);
    }

    // the saved preference is used first; the current Playlist or AudioService are only used as a fallback
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key falls back to OFF's name. Enum.valueOf throws IllegalArgumentException
            // for any stored name that is not a RepeatMode constant.
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        // The fallback chain runs only when getPrefs returned null: first the activity's playlist,
        // then the service, then OFF.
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
     * Shuffle counterpart of loadRepeatMode. It reads PLAYLIST_MODE with SEQUENTIAL as the
     * default, and falls back to the playlist, then the service, then SEQUENTIAL only when no
     * preferences object is available.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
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

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, and 0 replaces NO_POSITION, for example when
            // no row is fully visible. The player state and current track index are saved
            // alongside when a playlist exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever either side is missing. Otherwise matches decides, not object identity.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        Playlist audioServicePlaylist = audioService.getPlaylist();
        return playlist.matches(audioServicePlaylist);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime write-settings permission, so the check passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Counts a device as having a phone unless the telephony service reports PHONE_TYPE_NONE. A
     * missing TelephonyManager also counts as having one. The ringtone menu entry and setRingtone
     * depend on this.
     */
    private boolean isPhoneAvailable() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (TelephonyManager.PHONE_TYPE_NONE == telephonyManager.getPhoneType()) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * With the refresh item present, its action view is expanded as the spinner and no deferred
     * request is kept. Without it, progressWhenReady asks onCreateOptionsMenu to start the spinner
     * later.
     */
    private void startRefreshProgress() {
        boolean progress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progress = false;
        }
        progressWhenReady = progress;
    }

    /**
     * Resets the seek bar and time label to zero, finding the seek bar first if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh spinner if shown and drops any deferred spinner request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Re-reads the seek bar and takes one of two paths. When this playlist is the service's, the
     * controls reflect the service's track, duration and position and the seek listener is
     * installed. In every other case the controls are disabled and reset to the no_track state.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is copied only when the view has not been looked up or
                    // shows nothing useful, so a title that came from a broadcast is not replaced.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int currentPosition = audioService.getPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" instead of a formatted time.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user act. The service is asked to seek only when it is
                        // playing this playlist, but the label follows the thumb in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The adapter is notified so every row is rebound after the player state was reset.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager receives the playlist through its static setter before the SAVE intent starts,
     * in the same way that expandPlaylist hands over its builder result.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.wellemex.amritmaan.Audio370210.PlaylistManager.action.SAVE", null, this,
                Audio370210_PlaylistManager.class);
        intent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.FILENAME", "Audio370210_playlist.json");
        Audio370210_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the label visible, so it never stays hidden mid-blink. Both steps
        // are skipped until the time view has been found.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from the saved preferences rather than from any playlist object.
     */
    private void updateIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    // hands a newly loaded playlist to AudioService, keeping the current track if it is still in the playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.initialize();
                // When the service already holds a playlist equal to ours, the index search is
                // skipped. Otherwise a service playlist that does not match the new one ends the
                // method, so an unrelated playlist keeps playing.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when its item there is the same
                    // track as the service's current item. Otherwise the new playlist is searched
                    // for that item, then for its URI. Example: the current track moved from row 3
                    // to row 5, so indexOf finds 5.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist inherits the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // This line is reached when the service had no playlist at all or the new one matched,
            // and the service then takes the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void applyToolbarColors(int color) {
        // -1 means no color was supplied, so the active color is the primary color of the toolbar
        // theme, and stays unchanged when no theme attribute exists. The inactive color is then
        // derived from the active one.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        }
        else {
            activeColor = color;
        }
        // Without a toolbar theme, active and inactive colors stay equal, so the indicators look
        // the same whether the mode is on or off.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio370210_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // controls callbacks

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the playlist to the service and asks it to play the playlist's current
            // index, or 0 when there is no playlist. Unlike playTrack, it neither binds nor
            // refreshes the UI itself.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.wellemex.amritmaan.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.wellemex.amritmaan.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // While this playlist is the service's, previous and next go to the service.
                // Otherwise only the local index moves and the list is redrawn, so the highlighted
                // row changes without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.previousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // change shuffle mode
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The toggle starts from the saved mode, not the playlist field, so it stays
                // consistent with the indicator and the options menu.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // change repeat mode
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step
                // with its own confirmation toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is kept as an always-shown action with the share icon, or removed when
        // sharing is off.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // synchronize the menu with the current shuffle and repeat modes,
        // which can be changed via the indicators
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry that matches the saved mode, so choices made with the indicator
        // buttons show up here too. An unknown repeat mode checks the off entry.
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int id;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Share text comes from the first source that has something. Example: the service
            // plays "Song" and its item shows a URL, giving the listening_to text for "Song"
            // followed by a space and the URL. Otherwise the playlist's current item is formatted
            // by buildNowPlayingText, and finally the app's display name is used.
            case R.id.share:
            {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShowUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    String appName = ColorUtils.getDisplayName(this, accentColor);
                    text = getString(R.string.listening_to, appName);
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);

                handled = true;
                break;
            }

            case R.id.refresh:
                // The scroll position is saved first, so refreshAdapter can restore it when the
                // expanded playlist arrives.
                savePosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // For the shuffle entries handled stays false, so after the mode change the item is
            // also passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // The repeat entries act only with a playlist; without one, handled stays false and
            // the item goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }
        // Items not handled here go to the superclass, and its result decides the return value.
        if (!handled) {
            boolean result = super.onOptionsItemSelected(item);
            if (result) {
                return true;
            }
        }
        else {
            return true;
        }
        return false;
    }

    private void showToast(String text) {
        // Empty or null text shows nothing. Otherwise the single shared Toast gets the new text
        // and is shown again.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // context menu
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action and the item id carries the row position, which
        // onContextItemSelected decodes. The groups are 1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 info, 11 download and play, 12 download, 13 cancel, 14 play, 16 pause, 17 stop,
        // 18 reset and 19 remove download.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a phone, so it is hidden on devices
            // without telephony.
            if (ringtoneEnabled && isPhoneAvailable()) {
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
            // Cache and playback entries, each under the conditions its handler checks.
            CacheItem cacheItem = item != null && cacheService != null && cacheService.hasItem(item.uri) ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
            // Download entries appear only for downloadable, non-live items that are not cached
            // yet. Without a bound cache service CacheItem.empty() is used here, so they follow
            // only from the item itself.
            if (item != null && item.isDownloadable() && !item.source.isLive() && !cacheItem.cached) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // Pause and stop are offered only for the row the service is currently playing from
            // this playlist.
            boolean sameTrack = isPlayingThisPlaylist() && playlist.isPlayingItem(position);
            if (sameTrack) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Reset is offered for the playing row, or for any row once both services are bound,
            // because the handler can then clear the saved progress.
            if (sameTrack || (audioService != null && cacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset);
            }
            if (cacheItem.cached) {
                menu.add(19, position, 0, R.string.audio_context_menu_remove_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position. An id of -1 is not one of these entries and goes
        // straight to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            case 1:

                // Sound entries first need the system write-settings permission. When it is
                // missing the settings screen is requested, and onActivityResult continues with
                // the storage permission step.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:

                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:

                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:

                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                String appName = ColorUtils.getDisplayName(this, accentColor);
                                text = getString(R.string.listening_to, appName);
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;

            // Info stores the item and shows progress dialog 3. onPrepareDialog(3) then starts the
            // matching fetch task for it.
            case 6:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 14:

                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:

                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:

                // Pause and stop re-check that this playlist is the service's and that the row is
                // the playing one, since playback may have moved on after the menu opened.
                if (audioService != null && playlist != null) {
                    boolean sameTrack = false;
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (playlist.matches(audioServicePlaylist)) {
                        if (playlist.isPlayingItem(position)) {
                            sameTrack = true;
                        }
                    }
                    if (sameTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:

                if (audioService != null && playlist != null) {
                    boolean sameTrack = false;
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (playlist.matches(audioServicePlaylist)) {
                        if (playlist.isPlayingItem(position)) {
                            sameTrack = true;
                        }
                    }
                    if (sameTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18:

                // Reset rewinds the service when the row is playing. In every case with a bound
                // cache service it sets the saved progress for the row's key to 0, and the list is
                // redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean sameTrack = false;
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (playlist.matches(audioServicePlaylist)) {
                        if (playlist.isPlayingItem(position)) {
                            sameTrack = true;
                        }
                    }
                    boolean refresh = false;
                    if (sameTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // rewind the current track
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getKey(position), 0);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getKey(position), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 11:

                // Download and play builds the intent that starts playback of this row once the
                // download finishes. It carries the playlist id, the manager's action prefix, the
                // title and a pending intent that loads the saved JSON playlist.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.source.isLive()) {
                            // Two separate ids from IdGenerator give each PendingIntent its own
                            // request code, so a new one does not reuse or overwrite an earlier
                            // one with an equal intent.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.wellemex.amritmaan.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.wellemex.amritmaan.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.wellemex.amritmaan.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.wellemex.amritmaan.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.wellemex.amritmaan.extra.PLAYLIST_MANAGER_PREFIX", Audio370210_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.wellemex.amritmaan.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent = Audio370210_PlaylistManager.createLoadIntent(this, "Audio370210_playlist.json");
                            playIntent.putExtra("com.wellemex.amritmaan.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));

                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // Without a PendingIntent there is nothing to fire when the download
                            // finishes, so the user is told and the download is not started.
                            if (pendingPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }

                            // download the audio, autoplay when finished
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.wellemex.amritmaan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.wellemex.amritmaan.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.wellemex.amritmaan.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.wellemex.amritmaan.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            case 12:

                // Plain download. It enqueues through the bound service, or sends a DOWNLOAD
                // intent with autoplay off when unbound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.source.isLive()) {
                            // download the audio
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.wellemex.amritmaan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.wellemex.amritmaan.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.wellemex.amritmaan.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            case 13:

                // Cancelling needs the bound service; there is no intent fallback here.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 19:

                // Removing a download deletes through the bound service, or sends a DELETE intent
                // with the URI when unbound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // delete the audio
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.wellemex.amritmaan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.wellemex.amritmaan.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group listed above counts as handled, even when its own checks stopped it from
        // doing anything.
        return true;
    }

    /**
     * Stores the pending sound and asks the user to confirm. OK opens the system write-settings
     * screen for this package with request code 50, and any other answer clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int soundType, int position) {
        this.permissionRequestCode = soundType;
        this.pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:

                                Intent requestSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                requestSettingsIntent.setData(Uri.parse("package:com.wellemex.amritmaan"));
                                startActivityForResult(requestSettingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                permissionRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;

                            default:

                                permissionRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {

            // Back from the write-settings screen with request code 50. If the permission is now
            // granted and a request is still pending, the flow continues with the storage
            // permission step. Otherwise the pending request is dropped.
            case 50:

                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackPosition != -1) {
                        setSoundWithPermission(permissionRequestCode, pendingTrackPosition);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    pendingTrackPosition = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types used by setSoundWithPermission. A grant applies
        // the matching ringtone type to the pending position, and whatever the result, the pending
        // fields are cleared at the end.
        switch (requestCode) {

            case 1:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Sends the item to SetRingtoneService only when external storage is mounted, the position
     * holds an item and the item is not a live stream. A ringtone additionally needs a phone. Each
     * failed check ends in a toast instead.
     */
    private void setRingtone(int position, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!audioItem.source.isLive()) {
                        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.wellemex.amritmaan.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The playlist folder goes along with the item so the service can resolve
                        // relative asset paths, in the same way that onPrepareDialog joins folder
                        // and URI.
                        ringtoneIntent.putExtra("com.wellemex.amritmaan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.wellemex.amritmaan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist , Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Only ringtone, notification and
     * alarm are accepted, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeTitleResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeTitleResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeTitleResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeTitleResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeTitleResId);
    }

    // dialogs

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view; its OK button and its cancel both clear
        // showingTrackInfo. Dialog 3 is an indeterminate progress dialog shown while info is
        // fetched.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the fetch task and removes the
                    // dialog. The cleanup runs only while a task is set.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return progressDialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled each time it is shown. Each section appears only when its text is
        // non-empty, and the title falls back to the track_has_no_title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is restored only when a description is shown, posted
                        // so that it runs after the dialog's layout has given the text its height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch that fits the item: OnlineInfoTask for live streams not
            // marked bad, AssetInfoTask for bundled assets and RemoteInfoTask for any other URI.
            // Each result path closes dialog 3 and shows dialog 2.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNotLastBadUrl(item.uri)) {
                        this.pendingItem = item;
                        OnlineInfoTask shoutcastTask = new OnlineInfoTask(new OnlineInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showStreamInfo(item, info);
                            }

                            @Override
                            public void onHtmlResult(String html, int code) {
                                // Only error codes -3 and -1 mark the stream as bad.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = item.uri;
                                }
                                showStreamInfo(item, ShoutcastInfo.empty());
                            }
                        });
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream remembered as bad skips the network lookup and opens the dialog
                    // with empty stream info.
                    showStreamInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoListener tagListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(String title, String album, String artist, String year) {
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        // An empty or missing tag title falls back to the playlist title. Album,
                        // artist and year are shown exactly as the tags gave them.
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }

                    @Override
                    public void onError(String message, boolean critical) {
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        fillTrackInfo(item, null);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    infoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist.folder;
                        // The asset path is the playlist folder joined to the URI with "/". Folder
                        // "tracks" and URI "a.mp3" give "tracks/a.mp3", and a null or empty folder
                        // leaves just "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // and an error toast is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio370210.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    // activity life cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: inflate the control bar, wire the click listeners, prepare the list and
        // restore saved state. The playlist path is then chosen, before ads, rotation and colors.
        // Binding and receiver registration wait until onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio370210_activity_title);

        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            // The controls stub is replaced by the music_controls layout. The inflated view keeps
            // the stub's id, so findViewById(R.id.music_controls) finds it later.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // get controls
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

        // initialize recyclerView
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorUtils.getAccent(this);
        }

        boolean showingFromOrientationChange;
        if (savedInstanceState != null) {
            showingFromOrientationChange = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingFromOrientationChange;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running before the rotation is treated like a visible info dialog,
            // which forces a zero maximum age in loadPlaylist below.
            if (pendingItem != null) {
                showingFromOrientationChange = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingFromOrientationChange = false;
        }

        // get initial track to play
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is an optional track index to start once the service is connected; -1
            // when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnStart = false;
        // When the manager is already loading or expanding, no new request is sent and only the
        // refresh flags and spinner are restored; the result comes through
        // PlaylistManagerReceiver.
        if (!Audio370210_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio370210_track_types, R.array.Audio370210_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a zero maximum age forces a reload when track info is being restored
                loadPlaylist(!showingTrackInfo && !showingFromOrientationChange ? 86400000L : 0L);
            }
            else {
                // Non-expandable playlists are built right here from the four track arrays, with
                // the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio370210/playlist_837399_702461_370210";
                Playlist.PlaylistBuilder tracksBuilder = builder.setTracks(this,
                        R.array.Audio370210_track_files,
                        R.array.Audio370210_track_titles,
                        R.array.Audio370210_track_descriptions,
                        R.array.Audio370210_track_types
                );
                tracksBuilder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
                tracksBuilder.shuffleMode = loadShuffleMode();
                tracksBuilder.repeatMode = loadRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // On a fresh start the flags are computed. After a rotation they were already restored
            // from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.needsExpansion(this, R.array.Audio370210_track_types, R.array.Audio370210_track_files);
            }
            if (Audio370210_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors derive the colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The playback service is bound with a START intent unless a binding is already in place
        // or pending. The cache service is bound on every start because onStop always unbinds it.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.wellemex.amritmaan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.wellemex.amritmaan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // Set up an intent filter to process broadcast intents sent by the AudioService
            IntentFilter filter = new IntentFilter("com.wellemex.amritmaan.broadcast.STATE_CHANGED");
            filter.addAction("com.wellemex.amritmaan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.wellemex.amritmaan.broadcast.POSITION_CHANGED");
            filter.addAction("com.wellemex.amritmaan.broadcast.TRACK_CHANGED");
            filter.addAction("com.wellemex.amritmaan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Set up an intent filter to process broadcast intents sent by the SetRingtoneService
            IntentFilter filter = new IntentFilter("com.wellemex.amritmaan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.wellemex.amritmaan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Set up an intent filter to process broadcast intents sent by the PlaylistManager
            IntentFilter filter = new IntentFilter("com.wellemex.amritmaan.Audio370210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.wellemex.amritmaan.Audio370210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.wellemex.amritmaan.Audio370210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.wellemex.amritmaan.Audio370210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.wellemex.amritmaan.Audio370210.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            // Set up an intent filter to process broadcast intents sent by the AudioCacheService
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
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // The controls are refreshed at once, before the service connects, so they start in the
        // disabled no_track state unless a connection already exists.
        refreshPlayerUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the saved value is whatever was stored last.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause, so refreshAdapter can restore it on return.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to its JSON file unless the manager is already saving
        // or expanding.
        if (playlistExpandable && !Audio370210_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that never connected, so a second bindService in onStart
        // cannot leave an extra binding.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        unbindService(cacheConnection);
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // View references are dropped so they are found again after restart, and the refresh
        // spinner is stopped.
        titleView = null;

        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so its callbacks do not reach a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When an expandable playlist returns to the screen, the manager's status file decides the
        // next step. EXPANDED runs the expansion again, and SAVED reloads the JSON file with a
        // maximum age of 86400000 ms, which is 24 hours.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio370210_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch color, so the music controls keep their background.
        // The foreground color is applied either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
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
     * Handles the manager's answers. LOADED and EXPANDED adopt the manager's playlist with the
     * saved modes, NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.wellemex.amritmaan.Audio370210.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // The service gets the new playlist directly only when it is connected and holds
                // no playlist or a matching one. Otherwise another playlist's playback is left
                // alone.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager publishes its result through a static getter; a null result leaves
                // the current playlist in place.
                Playlist loadedPlaylist = Audio370210_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();
                    // The freshly loaded playlist is written back through the manager after its
                    // modes were updated.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.wellemex.amritmaan.Audio370210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.wellemex.amritmaan.Audio370210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same service rule as for LOADED. The refresh spinner stops even when no expanded
                // playlist came back.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio370210_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if (!"com.wellemex.amritmaan.Audio370210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.wellemex.amritmaan.Audio370210.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name, and PlaylistStatus.valueOf throws for any
                // other text. Only ERROR_EXPANDING changes the UI here.
                String status = intent.getStringExtra("com.wellemex.amritmaan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the AudioCache broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Player broadcasts are applied only while the service plays this activity's playlist.
     * Broadcasts about any other playlist are dropped at the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.wellemex.amritmaan.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.wellemex.amritmaan.extra.STATE");
                intent.getIntExtra("com.wellemex.amritmaan.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name, because valueOf throws otherwise.
                // Preparing and Playing show pause, Paused shows play and starts blinking, and
                // Stopped resets progress and shows play.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared, unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Each state change starts a new cache sync, so row statuses such as playing,
                // paused or streaming follow the player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio370210.this;
                cacheSyncTask.execute();
                return;
            }
            if ("com.wellemex.amritmaan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and label jump to the broadcast position; nothing changes while
                    // the seek bar is not found.
                    int position = intent.getIntExtra("com.wellemex.amritmaan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.wellemex.amritmaan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.wellemex.amritmaan.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text that arrives while the
                // service is stopped clears the title instead, unless it already shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.wellemex.amritmaan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.wellemex.amritmaan.broadcast.ERROR".equals(action)) {
                // Errors replace the track title with the error message when one is present.
                String message = intent.getStringExtra("com.wellemex.amritmaan.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // brings the cache state of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute(); every field access in doInBackground goes through this reference.
         */
        Audio370210 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isAutoDownload();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // item for the comparison below.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every iteration, so the cancel in onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached entry whose storage is unavailable or whose file is
                                    // missing is unpinned. Example: a file deleted outside the app
                                    // makes this item unpinned and the list is redrawn.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.cacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A DOWNLOADED entry that is not cached becomes pinned when
                                    // its file exists; otherwise its state goes back to NONE.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.cacheService.setPinned(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.Status newStatus;
                                // The current item's status comes from the player: STREAMING or
                                // PLAYING while playing, and PAUSED when paused. In any other
                                // state its status is left as is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setItemState(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(url, false);
                                }
                                else {
                                    // Without a player only DOWNLOADED entries that are not cached
                                    // need a check; every other uncached entry is skipped.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.cacheService.setPinned(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a run that was not cancelled and changed at least one
            // entry.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
