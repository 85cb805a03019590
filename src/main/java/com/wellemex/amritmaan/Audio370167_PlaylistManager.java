/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. The LOAD, EXPAND and SAVE actions are
 * dispatched in onHandleIntent, and each records its progress through setStatus in private shared
 * preferences so that the static isExpanding-style helpers can read it from any context. A LOAD or
 * EXPAND result is kept in the static lastPlaylist, and a later EXPAND or SAVE then works on it. A
 * CANCEL intent is caught in onStartCommand on the main thread; it flags the running work and
 * cancels the loader or expander that is in progress.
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

public class Audio370167_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read by onDestroy on the main thread, so it is volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * Held in fields so that onStartCommand and onDestroy, on the main thread, can cancel the
     * loader or expander the worker is using right now.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the current playlist outlives each service instance; IntentService stops once its
     * queue is empty and is recreated for the next intent.
     */
    private static Playlist lastPlaylist;

    public Audio370167_PlaylistManager() {
        super("Audio370167_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A maximum age of 0 turns the staleness check in loadPlaylist off, whereas a LOAD intent
     * without this extra uses 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.wellemex.amritmaan.Audio370167.PlaylistManager.action.LOAD", null, context, Audio370167_PlaylistManager.class);
        intent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing or reading
     * throws. A failure is ERROR_LOADING; a cancel leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before reading starts, so a CANCEL that arrives during load can set
        // its state to CANCELLED.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The time is taken before reading, so age is measured from when the load began rather
            // than after the file read.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            if (this.playlistLoader.isCancelled()) {
                return null;
            }
            if (this.playlistLoader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // A positive maximum age rejects saved playlists that are older (or dated in the future)
            long age = now - this.playlistLoader.timestamp;
            // With a limit of 86400000 ms (24 hours), a playlist saved 25 hours ago gives age =
            // 90000000, which is over the limit.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.playlistLoader.createPlaylist(this);
            // A cancel that came while the playlist was read discards it.
            if (this.cancelled) {
                return null;
            }
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here; the PLAYLIST_LOADED broadcast comes later,
            // from onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            // A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell it
            // apart from a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    static PlaylistStatus getStatusFrom(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.wellemex.amritmaan.Audio370167.PlaylistManager", Context.MODE_PRIVATE);
        // The status is stored by enum name, so valueOf throws IllegalArgumentException if the
        // saved string matches no PlaylistStatus constant.
        return sharedPreferences != null && sharedPreferences.contains("STATUS") ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name())) : playlistStatus;
    }

    /**
     * Every broadcast action is this prefix followed by "broadcast." and a name, such as
     * broadcast.PLAYLIST_SAVED.
     */
    public static String getActionPrefix() {
        return "com.wellemex.amritmaan.Audio370167.PlaylistManager.";
    }

    /**
     * Sets the playlist that a later EXPAND or SAVE intent acts on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    private void savePlaylist(Playlist pl, String playlistFilename) {
        // A null playlist or a null or empty filename fails at once, and the error broadcast
        // carries whatever filename was given, which may be null.
        if (pl == null || playlistFilename == null || playlistFilename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist for writing and is kept in the field, but onDestroy does
        // not cancel it while the status is SAVING.
        this.playlistLoader = new Playlist.PlaylistLoader(pl);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            Intent playlistSaved = new Intent();
            playlistSaved.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSaved.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.FILENAME", playlistFilename);
            this.broadcastManager.sendBroadcast(playlistSaved);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Both the field and the preference are updated; commit() writes synchronously, so a
     * getStatusFrom call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.wellemex.amritmaan.Audio370167.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers set the error status first and then
     * call this.
     */
    private void broadcastError(String playlistFilename, String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.STATUS", this.status.name());
        if (playlistFilename != null) {
            errorIntent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (id != null) {
            errorIntent.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * These checks read the saved status rather than the field, so they work without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatusFrom(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatusFrom(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatusFrom(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so every send below has a
        // manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a loader cancelled only when it is still reading or writing and the status is not
        // SAVING, so a save that is in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || !(this.playlistLoader.isReading() || this.playlistLoader.isWriting()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // Cancels the expander only if it is running or pending.
        if (!(this.playlistExpander == null || (!this.playlistExpander.isRunning() && !this.playlistExpander.isPending()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Intent playlistNotLoaded;
            if ("com.wellemex.amritmaan.Audio370167.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename is checked; an empty or missing name
                // then replaces it with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.wellemex.amritmaan.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.wellemex.amritmaan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel wins even when a playlist was loaded, so no PLAYLIST_LOADED is sent
                // after a CANCEL.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is updated before sending, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        lastPlaylist = playlist;
                        playlistLoaded.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.FILENAME", filename);
                        playlistLoaded.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(playlistLoaded);
                        return;
                    }
                    return;
                } else {
                    // Reached when loadPlaylist returned null without any cancel.
                    playlistNotLoaded = new Intent();
                    playlistNotLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // This extra is NOT_FOUND, STALE or ERROR_LOADING.
                    playlistNotLoaded.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.STATUS", this.status.name());
                    playlistNotLoaded.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(playlistNotLoaded);
                    return;
                }
            } else if ("com.wellemex.amritmaan.Audio370167.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = lastPlaylist;
                Playlist expandedPlaylist = null;
                // EXPAND needs a playlist set earlier by a LOAD or by setCurrentPlaylist.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The original id is kept for the error broadcasts below, whichever playlist is
                // current at that point.
                String origId = playlist.id;
                int filesResId = intent.getIntExtra("com.wellemex.amritmaan.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.wellemex.amritmaan.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.wellemex.amritmaan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.wellemex.amritmaan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.wellemex.amritmaan.PlaylistManager.extra.FILENAME");
                // An empty filename disables saving even when the flag is true; a null filename
                // passes this check, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.wellemex.amritmaan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A cancel that came before expansion began skips reading the resources.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the source id, name, description,
                            // artwork, author and genre, and its tracks come from the four string
                            // arrays taken together.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.playlistExpander;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // An expander cancelled during build makes the attempt count as cancelled, not as
                // an error.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origId);
                    return;
                }
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origId);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before lastPlaylist switches to it
                // below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent playlistExpanded = new Intent();
                    playlistExpanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                    // As with loading, lastPlaylist switches before receivers learn of it.
                    lastPlaylist = expandedPlaylist;
                    playlistExpanded.putExtra("com.wellemex.amritmaan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(playlistExpanded);
                }
                // The save runs on the same worker thread right after expansion, so the status
                // goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                    return;
                }
                return;
            } else if ("com.wellemex.amritmaan.Audio370167.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again or changes it to ERROR_SAVING when its checks
                // fail.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra("com.wellemex.amritmaan.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.wellemex.amritmaan.Audio370167.PlaylistManager.action.CANCEL".equals(action)) {
                return;
            } else {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker, so it flags
        // the running work right away instead of waiting in the queue.
        if (intent != null && "com.wellemex.amritmaan.Audio370167.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and it reaches onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
