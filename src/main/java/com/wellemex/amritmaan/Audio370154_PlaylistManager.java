/*
 * Runs playlist load, expand, save and cancel requests one at a time on a background worker
 * thread. Each outcome is reported two ways: as a local broadcast, and as a status name stored in
 * shared preferences that static methods can read. A load reads a stored playlist, rejects it if
 * it is older than a maximum age, and makes it the static current playlist. An expand rebuilds the
 * current playlist with tracks taken from four string-array resources, replaces it, and can then
 * save it. A cancel is caught in onStartCommand before it is queued, and it sets flags that
 * running work checks after each stage.
 */
package com.wellemex.amritmaan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onHandleIntent runs on the worker thread, while onStartCommand and onDestroy run on the main
 * thread, so the fields they share (status, loader, expander, cancelled) are volatile.
 */
public class Audio370154_PlaylistManager extends IntentService {
    /**
     * The actions and broadcasts all start with the getActionPrefix() string, but the extras use a
     * shorter prefix without Audio370154, so a prefix match on actions never catches an extra key.
     */
    public static final String ACTION_LOAD = "com.wellemex.amritmaan.Audio370154.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.wellemex.amritmaan.Audio370154.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.wellemex.amritmaan.Audio370154.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.wellemex.amritmaan.Audio370154.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.wellemex.amritmaan.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.wellemex.amritmaan.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.wellemex.amritmaan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.wellemex.amritmaan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.wellemex.amritmaan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.wellemex.amritmaan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.wellemex.amritmaan.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.wellemex.amritmaan.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.wellemex.amritmaan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.wellemex.amritmaan.Audio370154.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.wellemex.amritmaan.Audio370154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.wellemex.amritmaan.Audio370154.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.wellemex.amritmaan.Audio370154.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.wellemex.amritmaan.Audio370154.PlaylistManager.broadcast.ERROR";

    /**
     * The status is persisted rather than only kept in a field, so the static isExpanding-style
     * checks can answer from any ContextWrapper without a service instance.
     */
    private static final String prefsName = "com.wellemex.amritmaan.Audio370154.PlaylistManager";
    private static final String keyStatus = "STATUS";

    /**
     * Held statically so it survives between service instances and can be read or replaced by
     * static methods; load, expand and setCurrentPlaylist all overwrite it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the last persisted value; broadcastError copies it into EXTRA_STATUS, so every error
     * path calls setStatus before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand on a cancel request, and checked by the load and expand paths
     * between stages.
     */
    private volatile boolean cancelled;

    public Audio370154_PlaylistManager() {
        super("Audio370154_PlaylistManager");
    }

    /**
     * Sends a max age of 0, which loadPlaylist treats as no age limit; an intent without this
     * extra instead gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio370154_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Return the playlist in storage only if it is less than maxAgeMillis old
        // (a maxAgeMillis of zero or less means no age limit).
        // If it is too old, return null.
        Playlist result = null;
        // Stored in the field rather than a local so that a cancel in onStartCommand or onDestroy
        // can mark this loader CANCELLED while load() is still reading.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed read is an error; a cancel returns without a status, and the caller
                // reports it.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }
                long age = (now - loader.timestamp);
                // Example: with maxAgeMillis 86400000 and a stored timestamp 90000000 ms before
                // now, age is 90000000 > 86400000, so the result is STALE and null; a timestamp
                // after now gives a negative age and is also STALE.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    // Recorded as date in future? Or too old?
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.createPlaylist(this);
                // A cancel that came while the playlist was read discards it.
                if (cancelled) {
                    return null;
                }
                // AudioService is told about the new playlist here, before onHandleIntent stores
                // it as current and sends the loaded broadcast.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(keyStatus)) {
            result = PlaylistStatus.valueOf(prefs.getString(keyStatus, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() { return "com.wellemex.amritmaan.Audio370154.PlaylistManager."; }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING plus an error broadcast carrying the filename; an IOException during the write
     * ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (((playlist != null) && (filename != null) && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from an earlier load. onDestroy does not cancel it while
            // the status is SAVING, but a cancel request in onStartCommand still marks it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                // Fall through
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the calling thread, so the stored status is on disk before
     * the next step or broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyStatus, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * These three checks reflect only the last status written by setStatus, possibly by an earlier
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An ongoing save is left to finish while the service is destroyed, but an ongoing read is
        // marked cancelled; the expander is cancelled only while it is pending or running.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
            (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        long maxAge;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true from the moment the request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);
                // Any of the three signals counts, including an expander cancelled during an
                // earlier request. CANCELLED_LOADING overwrites whatever status loadPlaylist left
                // behind.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so a
                        // receiver calling getCurrentPlaylist sees the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // An expand works on whatever playlist a load, an earlier expand or
                // setCurrentPlaylist left as current; with none, it fails without a filename or
                // id.
                playlist = Audio370154_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String origId = ((playlist != null) ? playlist.id : null);
                Playlist result = null;
                // Each of the four extras must name a string-array resource: a missing one stays
                // 0, and getStringArray(0) throws Resources.NotFoundException out of
                // onHandleIntent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename disables saving here; a missing filename (null) passes
                // this test and then ends in ERROR_SAVING inside savePlaylist.
                boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, ((playlist != null) ? playlist.id : null));
                    return;
                }

                Resources r;
                if ((playlist != null) && ((r = getResources()) != null)) {
                    // The expander copies the playlist's id, name and metadata and builds a new
                    // Playlist; it is stored in the field so that a cancel can reach it during
                    // addTracks or build.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expander.author = playlist.author;
                        expander.version = playlist.version;
                        result = expander.addTracks(r.getStringArray(filesResId),
                                r.getStringArray(titlesResId),
                                r.getStringArray(descriptionsResId),
                                r.getStringArray(trackTypesResId))
                                .build();
                    }
                }

                // A cancel that arrives while the tracks are being built discards the result, and
                // the error carries the original playlist id.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origId);
                    return;
                }

                if (result != null) {
                    // On success AudioService is told first, then the result becomes current and
                    // is announced by its id; the save, if requested, runs last and sends its own
                    // broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                        return;
                    }
                    return;
                }

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, origId);
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; the playlist saved is the
                // static current one.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
