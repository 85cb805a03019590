/*
 * Plays the tracks of one Playlist with a single MediaPlayer, created anew for each track.
 * Commands come as start intents or as calls from bound screens, and each change goes out as a
 * local broadcast. Playing runs play, then prepare, then the asynchronous prepare, then
 * onPrepared, which starts the player and sets Playing; at completion the playlist picks the next
 * item, and an error stops and reports. A PLAY naming a playlist the service does not hold first
 * sends the intent that loads it, then waits for PLAYLIST_LOADED.
 */
package com.wellemex.amritmaan;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it to read its state, start
 * it with the actions it hands out, and follow it through its local broadcasts. It is in the
 * foreground, with a notification, while a track plays.
 */
public class AudioService extends Service {

    /**
     * Preparing spans the gap between prepareAsync and onPrepared; only Playing and Paused have a
     * position and duration.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String EXTRA_PREFIX = "com.wellemex.amritmaan.extra.";
    private static final String CHANNEL_ID = "audio_player";

    /**
     * Latest playlist loaded by a playlist manager, by id. The managers put it here on their
     * worker threads before they send PLAYLIST_LOADED, which a pending PLAY waits for.
     */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();

    /**
     * The index that setPlaylist plays when auto-start is on; it is public, so a caller can set it
     * before handing over the playlist.
     */
    public int startIndex;
    private boolean autoStart;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /** The current item plays from its file in the download cache. */
    private boolean fromCache;
    private AudioCacheApi cacheService;
    private LocalBroadcastManager broadcastManager;

    /**
     * Pending PLAY: the id, index and title it asked for, kept until PLAYLIST_LOADED arrives with
     * that id. A later PLAY for another playlist overwrites them, so only the latest wait is
     * served.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    /**
     * Manager prefix the receiver listens under; a PLAY from a manager with another prefix
     * registers the receiver again.
     */
    private String loadedPrefix;
    private PlaylistLoadedReceiver loadedReceiver;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheService stays null until the binding completes, and until then prepare treats
            // every track as not cached and streams it.
            cacheService = (AudioCacheApi) ((ServiceBinder) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
            // The state becomes Playing only once the player has really started, so Preparing
            // covers the whole asynchronous prepare.
            setState(PlaybackState.Playing);
        }
    };

    // At the end of a track the playlist decides by its repeat mode what plays next, if anything.
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // No playlist, or a null next item, stops the service and drops it from the
            // foreground.
            AudioItem next = playlist != null ? playlist.advance(Playlist.AdvanceReason.AUTOMATIC) : null;
            if (next != null) {
                prepare(next);
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
    };

    /**
     * Receives the manager's PLAYLIST_LOADED for a pending PLAY, then plays its track from the
     * playlist that onPlaylistLoaded kept.
     */
    private class PlaylistLoadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("com.wellemex.amritmaan.PlaylistManager.extra.PLAYLIST_ID");
            // A broadcast for another id, or for an id not yet in the map, is ignored and the
            // receiver stays registered.
            Playlist loaded = id != null ? loadedPlaylists.get(id) : null;
            if (loaded != null && id.equals(pendingPlaylistId)) {
                // The receiver is removed before playing, so a repeated PLAYLIST_LOADED does not
                // restart the track. Clearing pendingTitle makes getTitle fall back to the track's
                // own title.
                broadcastManager.unregisterReceiver(this);
                loadedReceiver = null;
                pendingPlaylistId = null;
                pendingTitle = null;
                setPlaylist(loaded);
                play(pendingIndex);
            }
        }
    }

    /**
     * Playlists with no id are dropped, and a later load with the same id replaces the earlier
     * one; the concurrent map lets worker threads put entries that the receiver then reads.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            loadedPlaylists.put(playlist.id, playlist);
        }
    }

    // The expanded playlist reaches the service from the screens, through setPlaylist.
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service; the cache connection opens
        // the cache's binder in the same way.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE creates the cache service if it is not running; onDestroy removes the
        // binding.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Notification channels exist only from API 26; on older systems NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        // A receiver still waiting for a pending PLAY is removed here, so it cannot call into a
        // destroyed service.
        if (loadedReceiver != null) {
            broadcastManager.unregisterReceiver(loadedReceiver);
            loadedReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (playAction().equals(action)) {
            // A missing index gives -1, which is out of range, so play falls back to the first
            // track.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // Only a PLAY naming a different playlist loads one; no id, or the current playlist's
            // id, plays from the current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (pauseAction().equals(action)) {
            // PAUSE is ignored unless a track is playing, so a pause during Preparing has no
            // effect and the track starts once prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (stopAction().equals(action)) {
            stop();
        } else if (previousAction().equals(action)) {
            if (playlist != null) {
                moveTo(playlist.previous());
            }
        } else if (nextAction().equals(action)) {
            if (playlist != null) {
                moveTo(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted to deliver these
        // commands again.
        return START_NOT_STICKY;
    }

    /**
     * These action strings must match the actions callers put into their start intents.
     */
    public String playAction() {
        return "com.wellemex.amritmaan.audio.action.PLAY";
    }

    public String pauseAction() {
        return "com.wellemex.amritmaan.audio.action.PAUSE";
    }

    public String stopAction() {
        return "com.wellemex.amritmaan.audio.action.STOP";
    }

    public String previousAction() {
        return "com.wellemex.amritmaan.audio.action.PREVIOUS";
    }

    public String nextAction() {
        return "com.wellemex.amritmaan.audio.action.NEXT";
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // With auto-start on, a stopped service starts playing the new playlist at startIndex.
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Example: with auto-start on, startIndex 3 and state Stopped, play(3) runs. While a track
        // plays, a new playlist only replaces the list, and the current track goes on.
        if (autoStart && playlist != null && state == PlaybackState.Stopped) {
            play(startIndex);
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset() && !fromCache;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    // The current track's title, its uri when it has none, or the TITLE of a pending PLAY.
    public String getTitle() {
        if (currentItem != null) {
            return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        }
        // "" when nothing plays and no PLAY is waiting.
        return pendingTitle != null ? pendingTitle : "";
    }

    // Position and duration in ms; -1 while no prepared track is loaded.
    public int getPosition() {
        // Playing and Paused are set only after prepare has created player, and stop releases it
        // before setting Stopped, so player is non-null here.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPlaying() || isPaused()) {
            player.seekTo(ms);
            // The broadcast carries the requested position, not one read back from the player.
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // The mode is stored on the playlist object, so the completion listener uses it
            // through advance.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * An index outside the playlist plays its first track. The track already loaded is resumed
     * when paused and left alone otherwise.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // The index is stored before the same-track check, so the list marks that row even when
        // nothing restarts.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Tracks are compared by uri, and a match with a null current item fails, so after a stop
        // the same track is prepared again rather than resumed.
        if (item.matches(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        prepare(item);
    }

    private void loadAndPlay(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
        // Without a load intent or a manager prefix, the PLAY is dropped and any earlier pending
        // values stay as they were.
        if (loadIntent == null || prefix == null) {
            return;
        }
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        // There is one receiver per manager prefix: a PLAY from the same manager reuses it, and a
        // PLAY from another manager replaces it.
        if (loadedReceiver != null && !prefix.equals(loadedPrefix)) {
            broadcastManager.unregisterReceiver(loadedReceiver);
            loadedReceiver = null;
        }
        if (loadedReceiver == null) {
            loadedPrefix = prefix;
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loadedReceiver = new PlaylistLoadedReceiver();
            broadcastManager.registerReceiver(loadedReceiver, filter);
        }
        try {
            // The manager does the loading; if the intent has been canceled nothing plays, and the
            // pending values and receiver remain.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Previous and next: playing or paused, the new track plays. Stopped, only the current index
     * moves; the screens redraw their list on the state broadcast, and Play starts at that row.
     */
    private void moveTo(AudioItem item) {
        if (item == null) {
            return;
        }
        if (state != PlaybackState.Stopped) {
            prepare(item);
            return;
        }
        // TRACK_CHANGED followed by STATE_CHANGED with the unchanged Stopped state lets the lists
        // redraw for the new current index.
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        setState(state);
    }

    // A track whose download is cached and whose file exists plays from that file.
    private void prepare(AudioItem item) {
        // Only one player exists at a time; the old one is released before the new track is
        // announced.
        releasePlayer();
        currentItem = item;
        // Preparing is set before the broadcasts, so receivers already see the new state; it
        // leaves the foreground status untouched.
        setState(PlaybackState.Preparing);
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTitle());
        broadcastManager.sendBroadcast(text);
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        // Example: a cached uri whose file exists plays from that file, and isStreaming gives
        // false. If the file has been removed, the uri is streamed instead.
        String path = cacheService != null && cacheService.isCached(item.uri) ? cacheService.getCachePath(item.uri) : "";
        fromCache = path.length() > 0 && new File(path).exists();
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3".
                String folder = playlist != null ? playlist.folder : null;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has taken what it needs from the descriptor by this point, so it
                // can be closed right away.
                fd.close();
            } else {
                player.setDataSource(fromCache ? path : item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            // A failure opening the asset or setting the source is reported like a playback error.
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state; while screens are bound, the service stays alive until
        // they unbind.
        stopSelf();
    }

    // Stops, then reports the track that could not be played; the screens show the message.
    private void fail() {
        // The message is built before stop, because stop clears currentItem, and getTitle would
        // then give "" or a pending title.
        String message = getString(R.string.unable_to_play_track, getTitle());
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist so the list adapter can draw it from the
            // playlist alone.
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // The service is in the foreground only while Playing. Paused and Stopped remove the
            // notification, and Preparing leaves it as it is, so moving from one track to the next
            // does not drop the foreground.
            startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getTitle())
                    .setOngoing(true)
                    .build());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        // Every event shares this prefix, and receivers match the full action together with the
        // DEFAULT category added below.
        Intent intent = new Intent("com.wellemex.amritmaan.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
