/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, choosing the job
 * from the action of each incoming intent. Each outcome goes out as a local broadcast carrying a
 * filename, playlist id or status extra. LOAD and EXPAND store their result in the static
 * lastPlaylist, which later EXPAND and SAVE requests read, so a playlist must first be loaded (or
 * passed to setLastPlaylist) before those two can succeed. Every phase change goes through
 * setStatus, which keeps the phase both in a volatile field and in a private preferences file, so
 * the static helpers can query it without a service instance. CANCEL is caught on the main thread
 * in onStartCommand, where it sets flags and loader or expander state that the worker checks after
 * loading or expanding.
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
 * A background {@link IntentService} to load, expand and save {@link Playlist}s,
 * depending on the <i>actions</i> of the {@link Intent}s sent to it.
 * <p/>
 * Results are reported to other components as local broadcasts.
 *
 * @see IntentService
 */
public class Audio370173_PlaylistManager extends IntentService
{
    /**
     * Also names the worker thread, through super(TAG) in the constructor.
     */
    static private final String TAG = Audio370173_PlaylistManager.class.getSimpleName();

    /**
     * Request actions; LOAD, SAVE and EXPAND are handled in onHandleIntent, while CANCEL takes
     * effect in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.wellemex.amritmaan.Audio370173.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.wellemex.amritmaan.Audio370173.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.wellemex.amritmaan.Audio370173.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.wellemex.amritmaan.Audio370173.PlaylistManager.action.EXPAND";

    /**
     * Result broadcasts; all of them start with the string returned by getActionPrefix, so
     * receivers can match on that prefix.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.wellemex.amritmaan.Audio370173.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.wellemex.amritmaan.Audio370173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.wellemex.amritmaan.Audio370173.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.wellemex.amritmaan.Audio370173.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.wellemex.amritmaan.Audio370173.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without the Audio370173 segment, so getActionPrefix does not match
     * them.
     */
    private static final String EXTRA_FILENAME = "com.wellemex.amritmaan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.wellemex.amritmaan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.wellemex.amritmaan.PlaylistManager.extra.STATUS";

    /**
     * A value of 0 or less turns off the age check in loadPlaylist; a LOAD intent without this
     * extra falls back to MAX_AGE_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.wellemex.amritmaan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Ids of string-array resources read in the EXPAND branch; a missing extra reads as 0, which
     * is not a valid resource id, so callers must supply all four.
     */
    private static final String EXTRA_FILES_RES_ID = "com.wellemex.amritmaan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.wellemex.amritmaan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.wellemex.amritmaan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.wellemex.amritmaan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Only honoured when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.wellemex.amritmaan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Name of the preferences file holding the last status */
    private static final String PREFS_NAME = "com.wellemex.amritmaan.Audio370173.PlaylistManager";

    /** Default maximum age of a playlist before it becomes too stale to use; 1 day */
    static private final long MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Set in onCreate, before any intent is handled, and used for every broadcast.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each load or save and kept in a field so that onStartCommand and onDestroy,
     * which run on the main thread, can set its state to CANCELLED while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand; it stays set for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the value persisted by setStatus; broadcastError and the NOT_LOADED broadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared with getLastPlaylist and
     * setLastPlaylist.
     */
    private static Playlist lastPlaylist;

    public Audio370173_PlaylistManager()
    {
        super(TAG);
    }

    /**
     * Creates an intent that starts this service to load the given playlist file,
     * without a maximum age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit component intent with no data URI, so it is always delivered to this
        // service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio370173_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the staleness check, so any readable file is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when it is fresh. Otherwise it returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING. On cancel it leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Kept in the field rather than a local so that a CANCEL arriving mid-read can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            PlaylistStatus newStatus;
            try
            {
                // Age is measured from the moment the load starts. Example: a timestamp 25 hours
                // old gives msecs = 90,000,000, which is above the one-day limit of 86,400,000, so
                // the result is STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if ( !loader.isCancelled() && !loader.isFailed() )
                {
                    // a playlist older than maxAgeMillisecs is stale;
                    // there is no limit when maxAgeMillisecs <= 0
                    long msecs = now - loader.timestamp;
                    // A timestamp in the future makes msecs negative, which counts as stale unless
                    // the limit is off.
                    if ( (maxAgeMillisecs <= 0) || ((msecs >= 0) && (msecs <= maxAgeMillisecs)) )
                    {
                        playlist = loader.createPlaylist(this);
                        // a cancel that came while the playlist was read discards it
                        if (cancelled)
                        {
                            // Skips both FRESH and the AudioService notification; onHandleIntent
                            // then sees cancelled and reports CANCELLED_LOADING.
                            return null;
                        }
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                else
                {
                    // a failed read is an error; a cancelled load leaves the status unchanged
                    if (loader.isFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
            }
            catch ( FileNotFoundException fnf )
            {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch ( IOException ioe )
            {
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // if we reach this point, some error happened
            setStatus(newStatus);
        }

        // On every error path playlist is still null here, so callers only need a null test.
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /* package */ static String getActionPrefix()
    {
        return "com.wellemex.amritmaan.Audio370173.PlaylistManager.";
    }

    /* package */ static void setLastPlaylist(Playlist playlist)
    {
        // Lets other code in the package seed the playlist that EXPAND and SAVE operate on.
        lastPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING and an ERROR
        // broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename) )
        {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field, but onDestroy skips cancelling it while the status is SAVING,
            // so a save under way is left alone there.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        // Reached after invalid arguments or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every phase change passes through here, so the in-memory field and the preferences file move
     * together.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes before returning, which is acceptable here because this runs on
                // the worker thread.
                editor.commit();    // stores the status right away
            }
        }
    }

    /**
     * Copies the current status name, so callers must call setStatus before this; filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /* package */ static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    /* package */ static boolean isExpanding(ContextWrapper cw)
    {
        // These checks read the persisted status, so they work from any component without a
        // running service.
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /* package */ static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /* package */ static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts are in-process only; the instance is tied to this context's application.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancels an active read or write by setting the loader state directly, except while
        // saving.
        if ( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting()) )
        {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if ( (expander != null) && (expander.isPending() || expander.isRunning()) )
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the CANCEL action immediately, rather than queueing it
     * behind the task that is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a CANCEL can interrupt a running
        // task. The intent is still passed to super and later reaches onHandleIntent, which does
        // nothing with it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()) )
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED; // forced stop
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set first so isLoadingOrExpanding reports the load even while the filename is
                // being checked.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit, unlike createLoadIntent, which sends 0
                // for no limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

                if ( (filename == null) || "".equals(filename) )
                {
                    // A null or empty filename is rejected without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // a cancelled request ignores the loaded playlist
					if ((cancelled)
					 || ((loader != null) && loader.isCancelled())
					 || ((expander != null) && expander.isCancelled()) )
					{
                        // Wins over whatever loadPlaylist left, even FRESH. The expander test also
                        // counts a cancelled expander left over from an earlier EXPAND in this
                        // instance.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
					}

                    if (playlist != null)
                    {
                        // the loading operation went well
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers calling getLastPlaylist
                            // already see the new playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // the playlist could not be loaded,
                        // so send the status to the listeners
                        Intent broadcastIntent = new Intent();
                        // The status sent is whatever loadPlaylist set: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPAND works on lastPlaylist; with none available, it reports ERROR_EXPANDING
                // with neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = lastPlaylist
                        , resultingPlaylist = null;
                if (playlist != null)
                {
                    final String playlistID = playlist.id;

                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so the save is attempted and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ( !"".equals(filename)
                                                       && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );

                    // A CANCEL received earlier in this instance stops the expansion before any
                    // resource is read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander is built from the parent's id and name; the lines below
                            // copy the rest of its metadata.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                // Throws Resources.NotFoundException for an id of 0 or an unknown
                                // id; nothing here catches it.
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                // retain some metadata from the original parent playlist
                                expander.description = playlist.description;
                                expander.artist = playlist.artist;
                                expander.category = playlist.category;
                                expander.artwork = playlist.artwork;

                                resultingPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel is checked before the result, so a playlist built just before
                    // cancellation is discarded.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (resultingPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, whose id the broadcast
                        // carries.
                        AudioService.onPlaylistExpanded(resultingPlaylist);

                        {
                            if (resultingPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing lastPlaylist makes a later SAVE store the expanded
                                // playlist rather than the parent.
                                lastPlaylist = resultingPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultingPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }

                        // saving is an optional operation that the caller must request
                        if (saveAfterExpanding)
                        {
                            // save the expanded playlist, not the original one;
                            // leaves status as SAVED / ERROR_SAVING,
                            // with the related broadcasts sent too
                            savePlaylist(resultingPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; with no
                // lastPlaylist the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist,
                             intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
