/*
 * A background service that loads, expands and saves playlists, handling one request intent at a
 * time on its worker thread and reporting each outcome by local broadcast. Each step writes a
 * status into private shared preferences, so other components can query progress through
 * readStatus and the is… helpers without holding a service instance. The playlist that was loaded
 * or expanded is kept in a static field. Expand builds from that field and save writes it, so a
 * load or setCurrentPlaylist call must come first. Cancel requests are caught in onStartCommand on
 * the main thread and flag the running loader or expander, which the worker checks after each
 * step.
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

import static com.wellemex.amritmaan.PlaylistStatus.*;

/**
 * Started only through intents; the action string chooses the work in onHandleIntent, and results
 * go back as local broadcasts carrying the EXTRA_ keys.
 */
public class Audio370210_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.wellemex.amritmaan.Audio370210.PlaylistManager";
    private static final String ACTION_PREFIX = "com.wellemex.amritmaan.Audio370210.PlaylistManager.";
    private static final String ACTION_LOAD = "com.wellemex.amritmaan.Audio370210.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.wellemex.amritmaan.Audio370210.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.wellemex.amritmaan.Audio370210.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.wellemex.amritmaan.Audio370210.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.wellemex.amritmaan.Audio370210.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.wellemex.amritmaan.Audio370210.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.wellemex.amritmaan.Audio370210.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.wellemex.amritmaan.Audio370210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.wellemex.amritmaan.Audio370210.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME = "com.wellemex.amritmaan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MS = "com.wellemex.amritmaan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.wellemex.amritmaan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.wellemex.amritmaan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.wellemex.amritmaan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.wellemex.amritmaan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.wellemex.amritmaan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.wellemex.amritmaan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANSION = "com.wellemex.amritmaan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key under which setStatus stores the status constant's name, read back by readStatus.
     */
    private static final String PREFS_STATUS = "STATUS";
    // one day
    private static final long DEFAULT_MAX_AGE_MS = 86400000L;

    /**
     * Static, so the playlist outlives a single service instance while the process lives; expand
     * reads it as its template and save writes it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing in this class clears it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value written to preferences; error and not-loaded broadcasts copy its
     * name, so it must be set before broadcasting.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    public Audio370210_PlaylistManager() {
        super("Audio370210_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio370210_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return loadIntent;
    }

    /**
     * Loads a playlist from file storage.
     *
     * @param filename  Name of the playlist file to read
     * @param maxAgeMs  The maximum age in milliseconds the file
     *                  can have to still be considered valid.
     *                  Pass 0 to disable checking the age.
     * @return the loaded playlist,
     * or {@code null} if the operation failed or was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        // Returns null on a stale, missing, unreadable or cancelled file; the status set here
        // tells the caller which. Example: with maxAgeMs 86400000 and a file timestamp 90000000 ms
        // before now, fileAge exceeds the limit, so the status becomes STALE and null is returned.
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if(null != playlistLoader) {
            try {
                // Taken before reading, so time spent in load does not add to the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled loader sets no status here; onHandleIntent sees isCancelled and
                // records CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long fileAge = now - playlistLoader.timestamp;
                    // A negative age, meaning a timestamp later than now, also counts as stale
                    // unless the check is disabled.
                    if (maxAgeMs <= 0 ||
                            (fileAge >= 0 && fileAge <= maxAgeMs)) {
                        loadedPlaylist = playlistLoader.createPlaylist(this);
                        // A cancel that came while the playlist was read discards it.
                        if (cancelled) {
                            return null;
                        }
                        setStatus(FRESH);
                        // AudioService is told before onHandleIntent stores currentPlaylist and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Only the status is set; onHandleIntent then broadcasts PLAYLIST_NOT_LOADED
                // carrying NOT_FOUND.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the status of the playlist from the preferences.
     *
     * @param context context from which to get the preferences
     * @return a {@link PlaylistStatus PlaylistStatus} value indicating the current status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status was ever written.
        PlaylistStatus currentStatus = UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (null != preferences && preferences.contains(PREFS_STATUS)) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
            // name, so only setStatus should write this key.
            currentStatus = PlaylistStatus.valueOf(
                    preferences.getString(PREFS_STATUS, UNKNOWN.name()));

        }
        return currentStatus;
    }

    /**
     * Every ACTION_ and BROADCAST_ string begins with this prefix; the EXTRA_ keys use a different
     * one.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets a new {@link #currentPlaylist currentPlaylist} value. This value
     * is returned by later calls to {@link #getCurrentPlaylist() getCurrentPlaylist()}.
     * @param  playlist a new {@link #currentPlaylist currentPlaylist} value
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlistToSave,
                              final String filename) {
        // A null filename is omitted from the error broadcast, while an empty one is included.
        if(null == playlistToSave || null == filename || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename);
            return;
        }
        setStatus(SAVING);
        // Replaces the loader field, so a later cancel or onDestroy targets this writer; onDestroy
        // leaves it alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
        if(null == playlistLoader) return;
        try {
            playlistLoader.save(this, filename);
            // Reached only when save returns without an IOException.
            setStatus(SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename);
        }
    }

    /**
     * The field is set first because broadcastError reads it; commit writes the preferences
     * synchronously, so readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(null != preferences) {
            final SharedPreferences.Editor editor = preferences.edit();
            if(null != editor) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }

    }

    private void broadcastError(String filename) {
        broadcastError(filename, null);
    }
    /**
     * The status extra comes from the current field, so each caller sets the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(null != filename) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(null != playlistId) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These helpers read the persisted status, not the instance field, so they work from any
     * ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A load in progress is cancelled on shutdown, but a running save is left to finish.
        if(status != SAVING
                && playlistLoader != null
                && (playlistLoader.isReading()
                    || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if(playlistExpander != null
                && (playlistExpander.isPending()
                    || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded before validating the filename, so isLoadingOrExpanding reports true
                // until an outcome replaces it.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is missing.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);
                if(null == filename || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                // A cancel may land on the flag, the loader or an expander left from an earlier
                // expand on this instance; any of them turns this load into CANCELLED_LOADING.
                if(cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename);
                    return;
                }
                if(null == playlist) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This may be STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
                if(null != playlist) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers calling getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Expansion needs a current playlist; without one the status becomes
                // ERROR_EXPANDING and the error broadcast carries neither filename nor playlist
                // id.
                final Playlist baseTemplate = Audio370210_PlaylistManager.currentPlaylist;
                if(null != baseTemplate) {
                    final String templateId = baseTemplate.id;
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Needs both the flag and a non-empty filename; a null filename still passes
                    // the empty-string test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpansion =
                            !"".equals(filename) && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANSION, false);
                    Playlist playlist = null;
                    if(cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, baseTemplate.id);
                        return;
                    } else if (baseTemplate != null) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // The id and name come from the template and the tracks from four
                            // parallel resource arrays read by id.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    baseTemplate.id, baseTemplate.name);
                            if (null != playlistExpander) {
                                String[] tracks = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = baseTemplate.description;
                                playlistExpander.artwork = baseTemplate.artwork;
                                playlistExpander.author = baseTemplate.author;
                                playlistExpander.category = baseTemplate.category;
                                playlist = playlistExpander.addTracks(
                                        tracks, titles, descriptions, trackTypes
                                ).build();
                            }
                        }
                    }
                    // A cancel during building yields CANCELLED_EXPANDING even if build returned a
                    // playlist, and that playlist is dropped.
                    if(null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, templateId);
                        return;
                    }
                    if(null != playlist) {
                        setStatus(EXPANDED);
                        // AudioService gets the expanded playlist, and is told before
                        // currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the expanded broadcast, so the status moves from EXPANDED
                        // through SAVING to SAVED or ERROR_SAVING.
                        if(saveAfterExpansion) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templateId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Also set inside savePlaylist; with no current playlist the status ends as
                // ERROR_SAVING.
                setStatus(SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect even while the
        // worker is busy with an earlier request.
        if(null != intent &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(null != playlistLoader) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if(null != playlistExpander) {
                playlistExpander.cancel();
            }
            // Stopping the service triggers onDestroy, which cancels any loader or expander still
            // reading, writing or running.
            stopSelf();
        }
        // The cancel intent is still queued and reaches onHandleIntent, which returns without
        // doing anything for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
