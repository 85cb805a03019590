/*
 * Drives the app's screens under Robolectric and checks the AudioService that TestSupport exposes:
 * rows are tapped, buttons and menu items clicked, and each action is followed by
 * TestSupport.settle before state is read. Cases cover stopping a live stream, previous and next,
 * seeking, the AutoPlayTrack extra, repeat and shuffle at the end of a track, a saved podcast list
 * played in shuffled order, error broadcasts, a play intent for a list the service must load
 * first, and two download-and-play requests that arrive together. endTrack moves the main looper
 * clock past the rest of the current track.
 */
package com.wellemex.amritmaan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the extra keys the service reads and its broadcasts carry; a key is this plus a
     * name such as ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.wellemex.amritmaan.extra.";
    /**
     * Used both as the base URI of saved items and as the cache key the last case waits for.
     */
    private static final String EPISODE = "http://localhost:8370/files/episode1.mp3";

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void endScreens() {
        TestSupport.endScreens();
    }

    @Test
    public void stopFromTheOptionsMenuEndsALiveStream() {
        Audio370173 screen = TestSupport.launch(Audio370173.class);
        tap(screen, 0);
        AudioService service = TestSupport.audioService;
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        shadowOf(screen).clickMenuItem(R.id.stop);
        TestSupport.settle();
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals("", text(screen, R.id.track_title));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void previousAndNextMoveThroughTheList() {
        Audio370167 screen = TestSupport.launch(Audio370167.class);
        tap(screen, 0);
        click(screen, R.id.next);
        assertEquals("track2.wav", TestSupport.audioService.getCurrentItem().uri);
        assertTrue(TestSupport.audioService.isPlaying());
        click(screen, R.id.prev);
        assertEquals("track1.wav", TestSupport.audioService.getCurrentItem().uri);
    }

    @Test
    public void nextWhileStoppedOnlyMovesTheRowThatPlayStarts() {
        Audio370167 screen = TestSupport.launch(Audio370167.class);
        Playlist playlist = TestSupport.audioService.getPlaylist();
        // The expected index wraps around: with two items and current index 1, (1 + 1) % 2 = 0.
        int next = (playlist.getCurrentIndex() + 1) % playlist.size();
        click(screen, R.id.next);
        // Next leaves the service stopped and only moves the current index; play then starts the
        // item at that index.
        assertTrue(TestSupport.audioService.isStopped());
        assertEquals(next, playlist.getCurrentIndex());
        click(screen, R.id.play);
        assertEquals(playlist.getItem(next).uri, TestSupport.audioService.getCurrentItem().uri);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio370210 screen = TestSupport.launch(Audio370210.class);
        // Waits for two rows before tapping, so that row 0's view holder exists.
        TestSupport.awaitRows(screen, 2);
        tap(screen, 0);
        assertTrue(TestSupport.audioService.isPlaying());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true; the same 800 is expected
        // from getPosition and from the bar.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 800, true);
        TestSupport.settle();
        assertEquals(800, TestSupport.audioService.getPosition());
        assertEquals(800, seekBar.getProgress());
    }

    @Test
    public void autoPlayTrackExtraPlaysItsTrack() {
        // The extra's index is zero-based: 1 selects track2.wav.
        TestSupport.launch(Audio370167.class, new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(TestSupport.audioService.isPlaying());
        assertEquals("track2.wav", TestSupport.audioService.getCurrentItem().uri);
    }

    @Test
    public void repeatAndShuffleDecideWhatFollowsTheLastTrack() {
        Audio370167 screen = TestSupport.launch(Audio370167.class);
        AudioService service = TestSupport.audioService;
        // With repeat off, the end of row 1 stops playback; row 1 acts as the last track
        // throughout this case.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        tap(screen, 1);
        endTrack();
        assertTrue(service.isStopped());

        // Repeat all wraps from the end of row 1 back to track1.wav.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        tap(screen, 1);
        endTrack();
        assertEquals("track1.wav", service.getCurrentItem().uri);

        // No tap here: single repeat replays the track already playing, track1.wav.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        endTrack();
        assertEquals("track1.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // With shuffle on and repeat all, the end of track1.wav leads to track2.wav.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        endTrack();
        assertEquals("track2.wav", service.getCurrentItem().uri);
    }

    @Test
    public void podcastScreenPlaysItsLoadedListInShuffledOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes the preference synchronously, before the screen launches.
        app.getSharedPreferences("com.wellemex.amritmaan.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").commit();
        // a fresh saved list of twelve episodes whose order was never shuffled
        JSONArray items = new JSONArray();
        JSONArray order = new JSONArray();
        for (int i = 0; i < 12; i++) {
            // The n query makes the twelve URIs distinct.
            items.put(new JSONObject().put("uri", EPISODE + "?n=" + i).put("source", "REMOTE"));
            order.put(i);
        }
        // The saved state is sequential with an identity order and no current item (-1), so any
        // shuffling must come from the SHUFFLE preference.
        JSONObject saved = new JSONObject().put("id", Audio370210.class.getName()).put("shuffleMode", "SEQUENTIAL")
                .put("repeatMode", "OFF").put("updateMode", "AUTOMATIC").put("currentIndex", -1)
                .put("order", order).put("items", items);
        Writer file = new OutputStreamWriter(app.openFileOutput("Audio370210_playlist.json", Context.MODE_PRIVATE));
        // The file wraps the list with the current time as its timestamp.
        file.write(new JSONObject().put("timestamp", System.currentTimeMillis()).put("playlist", saved).toString());
        file.close();

        Audio370210 screen = TestSupport.launch(Audio370210.class);
        TestSupport.awaitRows(screen, 12);
        tap(screen, 0);
        List<Integer> played = new ArrayList<Integer>();
        List<Integer> inSequence = new ArrayList<Integer>();
        // Eleven presses of next after starting at index 0; inSequence holds 1 to 11, the indexes
        // that the identity order would give.
        for (int i = 1; i < 12; i++) {
            click(screen, R.id.next);
            played.add(TestSupport.audioService.getPlaylist().getCurrentIndex());
            inSequence.add(i);
        }
        assertTrue(TestSupport.audioService.isPlaying());
        // Playback must go on, and the visited indexes must differ from that sequence.
        assertNotEquals(inSequence, played);
    }

    @Test
    public void errorsAreBroadcastAndStopPlayback() {
        final List<String> errors = new ArrayList<String>();
        Audio370173 screen = TestSupport.launch(Audio370173.class);
        // Registered before any tap, so the first error broadcast is captured.
        IntentFilter filter = new IntentFilter("com.wellemex.amritmaan.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
        String remote = "http://localhost:8370/files/remote.mp3";
        // Using the remote URL as a data source now throws IOException, so row 1 fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote), new IOException("unreadable"));
        tap(screen, 1);
        AudioService service = TestSupport.audioService;
        // Built as the app builds it, from unable_to_play_track and row 1's title; it must appear
        // both as the broadcast message and as the track title.
        String message = screen.getString(R.string.unable_to_play_track,
                screen.getResources().getStringArray(R.array.Audio370173_track_titles)[1]);
        assertTrue(service.isStopped());
        assertEquals(message, errors.get(0));
        assertEquals(message, text(screen, R.id.track_title));

        // a decoder error while the stream plays
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(30000, 0);
        // Media of 30000 ms with no preparation delay; an error with what 1 and extra 0 is
        // scheduled 1000 ms in, which endTrack passes, so the service stops and a second message
        // arrives.
        info.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8370/stream"), info);
        tap(screen, 0);
        assertTrue(service.isPlaying());
        endTrack();
        assertTrue(service.isStopped());
        assertEquals(2, errors.size());
    }

    @Test
    public void playForAnotherPlaylistLoadsItFirst() throws Exception {
        Audio370167 screen = TestSupport.launch(Audio370167.class);
        AudioService service = TestSupport.audioService;
        Playlist saved = service.getPlaylist();
        new Playlist.PlaylistLoader(saved).save(screen, "pending.json");
        service.setPlaylist(null);
        Intent play = new Intent(service.playAction(), null, screen, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", saved.id);
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio370167_PlaylistManager.getActionPrefix());
        play.putExtra(EXTRA + "TITLE", "Waiting");
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(screen, 1,
                Audio370167_PlaylistManager.createLoadIntent(screen, "pending.json"), 0));
        screen.startService(play);
        final AudioService playing = service;
        // Waits up to 10000 for playback; assertTrue fails if the limit passes first.
        assertTrue(TestSupport.runUntil(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return playing.isPlaying();
            }
        }, 10000));
        // A different object with the same id shows that the list was read back from the file, and
        // index 1 gives track2.wav.
        assertNotSame(saved, service.getPlaylist());
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("track2.wav", service.getCurrentItem().uri);
    }

    @Test
    public void pendingPlaysFromTwoScreensPlayTheLatest() throws Exception {
        // Set to mounted before any screen launches.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestSupport.launch(Audio370167.class);
        Activity radio = TestSupport.launch(Audio370173.class);
        Activity podcast = TestSupport.launch(Audio370210.class);
        TestSupport.awaitRows(podcast, 2);
        // The first screen launched still owns the service's list.
        assertEquals(Audio370167.class.getName(), TestSupport.audioService.getPlaylist().id);
        assertTrue(CacheScreenTest.choose(radio, 1, R.string.audio_context_menu_download_and_play));
        assertTrue(CacheScreenTest.choose(podcast, 0, R.string.audio_context_menu_download_and_play));
        // both downloads end before the service hears of either: their PLAYs reach it back to back
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        // The downloader takes both queued start intents, oldest first, with start ids 1 and 2:
        // the radio row first, then the podcast row.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(host.getNextStartedService(), 0, 1);
        downloader.onStartCommand(host.getNextStartedService(), 0, 2);
        AudioCacheService cache = TestSupport.cacheService;
        // Polls every 10 ms, for up to 10 seconds, until both files are cached, idling between
        // checks.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !(cache.isCached(CacheTest.REMOTE) && cache.isCached(EPISODE)); Thread.sleep(10)) {
            TestSupport.idle();
        }
        assertTrue(TestSupport.awaitPlaying());
        // The later request, the podcast episode, must be the one playing.
        assertEquals(EPISODE, TestSupport.audioService.getCurrentItem().uri);
    }

    /**
     * RecyclerView creates view holders only during measure and layout, and
     * findViewHolderForAdapterPosition returns null for a row without one, such as a row outside
     * the 480 by 1600 box; performClick then throws NullPointerException.
     */
    static void tap(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        TestSupport.settle();
    }

    /**
     * Throws NullPointerException if the screen has no view with that id.
     */
    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        TestSupport.settle();
    }

    /**
     * Advances the main looper by the remaining time plus 1 ms, so the end of the track is passed
     * and not just reached: duration 30000 at position 1000 gives 29001 ms.
     */
    private static void endTrack() {
        AudioService service = TestSupport.audioService;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration() - service.getPosition() + 1));
        TestSupport.settle();
    }

    /**
     * Throws if the view is missing or is not a TextView.
     */
    private static String text(Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }
}
