/*
 * Runs the same load, expand, save and cancel cases against four PlaylistManager IntentServices,
 * reached through Manager adapters because each keeps its playlist and status behind differently
 * named statics. One receiver records every local broadcast with one of the managers' broadcast
 * actions; send clears that record, hands an intent to the service and waits for the named
 * broadcast. Services are built with onCreate only and fed through onStartCommand. A last case
 * expands, saves and reloads the Audio370210 feed with TestSupport's server running.
 */
package com.wellemex.amritmaan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys carry no screen name, unlike the actions and broadcasts.
     */
    private static final String EXTRA = "com.wellemex.amritmaan.PlaylistManager.extra.";
    private static final String FILENAME = "manager_test.json";
    /**
     * The order is files, titles, descriptions, types, the order in which expandExtras reads them
     * by index.
     */
    private static final int[] TRACKS_173 = {R.array.Audio370173_track_files, R.array.Audio370173_track_titles,
        R.array.Audio370173_track_descriptions, R.array.Audio370173_track_types};
    private static final int[] TRACKS_210 = {R.array.Audio370210_track_files, R.array.Audio370210_track_titles,
        R.array.Audio370210_track_descriptions, R.array.Audio370210_track_types};

    /** Each manager keeps its own names for its statics. */
    private abstract static class Manager {
        /**
         * type is the service class to build; prefix heads every action and broadcast, so screen
         * Audio370154 gives com.wellemex.amritmaan.Audio370154.PlaylistManager.
         */
        final Class<? extends IntentService> type;
        final String prefix;

        Manager(Class<? extends IntentService> type, String screen) {
            this.type = type;
            prefix = "com.wellemex.amritmaan." + screen + ".PlaylistManager.";
        }

        abstract void setPlaylist(Playlist playlist);

        abstract Playlist playlist();

        abstract PlaylistStatus status(ContextWrapper context);
    }

    /**
     * Index 3, Audio370210, is the one the feed case uses.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio370154_PlaylistManager.class, "Audio370154") {
            void setPlaylist(Playlist p) { Audio370154_PlaylistManager.setCurrentPlaylist(p); }
            Playlist playlist() { return Audio370154_PlaylistManager.getCurrentPlaylist(); }
            PlaylistStatus status(ContextWrapper c) { return Audio370154_PlaylistManager.readStatus(c); }
        },
        new Manager(Audio370167_PlaylistManager.class, "Audio370167") {
            void setPlaylist(Playlist p) { Audio370167_PlaylistManager.setCurrentPlaylist(p); }
            Playlist playlist() { return Audio370167_PlaylistManager.getCurrentPlaylist(); }
            PlaylistStatus status(ContextWrapper c) { return Audio370167_PlaylistManager.getStatusFrom(c); }
        },
        new Manager(Audio370173_PlaylistManager.class, "Audio370173") {
            void setPlaylist(Playlist p) { Audio370173_PlaylistManager.setLastPlaylist(p); }
            Playlist playlist() { return Audio370173_PlaylistManager.getLastPlaylist(); }
            PlaylistStatus status(ContextWrapper c) { return Audio370173_PlaylistManager.readStatus(c); }
        },
        new Manager(Audio370210_PlaylistManager.class, "Audio370210") {
            void setPlaylist(Playlist p) { Audio370210_PlaylistManager.setCurrentPlaylist(p); }
            Playlist playlist() { return Audio370210_PlaylistManager.getCurrentPlaylist(); }
            PlaylistStatus status(ContextWrapper c) { return Audio370210_PlaylistManager.readStatus(c); }
        },
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order and cleared by each send.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Raised before each start, so every onStartCommand gets a new id.
     */
    private int startId;

    @Before
    public void listen() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Manager manager : MANAGERS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(manager.prefix + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private IntentService create(Manager manager) {
        // Only onCreate runs here; intents are delivered by calling onStartCommand directly.
        return Robolectric.buildService(manager.type).create().get();
    }

    private Intent intent(Manager manager, String action) {
        // An explicit intent whose action is, for example, the prefix plus action.LOAD, with
        // FILENAME set; a later putExtra with the same key replaces it.
        return new Intent(manager.prefix + "action." + action, null, app, manager.type).putExtra(EXTRA + "FILENAME", FILENAME);
    }

    /** Starts the intent on the service's worker thread and returns the broadcast it ends with. */
    private Intent send(IntentService service, Intent intent, final String prefix, final String broadcast) {
        // Clearing first keeps a broadcast from an earlier step from satisfying this wait.
        received.clear();
        service.onStartCommand(intent, 0, ++startId);
        // The failure message is the broadcast name, and the wait lasts up to 10000.
        assertTrue(broadcast, TestSupport.runUntil(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return find(prefix + "broadcast." + broadcast) != null;
            }
        }, 10000));
        // Returns the first matching broadcast in arrival order.
        return find(prefix + "broadcast." + broadcast);
    }

    private Intent find(String action) {
        // Scans a copy of the list, or returns null when nothing matches.
        for (Intent intent : new ArrayList<Intent>(received)) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Key key and id list, with the Audio370173 tracks; loads are compared against it with
     * isEqualTo.
     */
    private Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "key";
        builder.id = "list";
        return builder.setTracks(app, TRACKS_173[0], TRACKS_173[1], TRACKS_173[2], TRACKS_173[3]).build();
    }

    private static Intent expandExtras(Intent intent, int[] arrays) {
        // SAVE_AFTER_EXPANDING makes an expand end with PLAYLIST_SAVED, which is what send waits
        // for.
        return intent.putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadReportsFreshStaleNotFoundAndError() throws Exception {
        Playlist saved = playlist();
        for (Manager m : MANAGERS) {
            IntentService service = create(m);
            // Deleting first gives each manager a missing file: NOT_FOUND in both the broadcast
            // and the stored status.
            app.deleteFile(FILENAME);
            assertEquals("NOT_FOUND", status(send(service, intent(m, "LOAD"), m.prefix, "PLAYLIST_NOT_LOADED")));
            assertEquals(PlaylistStatus.NOT_FOUND, m.status(app));

            new Playlist.PlaylistLoader(saved).save(app, FILENAME);
            Intent loaded = send(service, intent(m, "LOAD"), m.prefix, "PLAYLIST_LOADED");
            assertEquals("list", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.FRESH, m.status(app));
            assertTrue(m.playlist().isEqualTo(saved));

            // The file is then more than 5 ms old, past the 1 ms maximum age, so it is reported
            // STALE.
            Thread.sleep(5);
            Intent stale = intent(m, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
            assertEquals("STALE", status(send(service, stale, m.prefix, "PLAYLIST_NOT_LOADED")));

            // Mode 0 is MODE_PRIVATE and replaces the file; a timestamp with no playlist gives
            // ERROR_LOADING.
            OutputStream out = app.openFileOutput(FILENAME, 0);
            out.write(("{\"timestamp\":" + System.currentTimeMillis() + "}").getBytes("UTF-8"));
            out.close();
            assertEquals("ERROR_LOADING", status(send(service, intent(m, "LOAD"), m.prefix, "PLAYLIST_NOT_LOADED")));
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status(app));

            // a file that is no saved playlist at all: the loader fails without throwing
            out = app.openFileOutput(FILENAME, 0);
            out.write("no playlist".getBytes("UTF-8"));
            out.close();
            send(service, intent(m, "LOAD"), m.prefix, "PLAYLIST_NOT_LOADED");
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status(app));
        }
    }

    @Test
    public void expandThenSaveAndSaveAlone() {
        for (Manager m : MANAGERS) {
            IntentService service = create(m);
            // An empty list for the expand to fill.
            m.setPlaylist(new Playlist.PlaylistBuilder(app).build());
            Intent expand = expandExtras(intent(m, "EXPAND"), TRACKS_173);
            send(service, expand, m.prefix, "PLAYLIST_SAVED");
            // PLAYLIST_EXPANDED arrived during the same send, before PLAYLIST_SAVED, because
            // received was cleared at that send's start.
            assertTrue(find(m.prefix + "broadcast.PLAYLIST_EXPANDED") != null);
            assertEquals(PlaylistStatus.SAVED, m.status(app));
            assertEquals("http://localhost:8370/files/remote.mp3", m.playlist().getKey(1));

            // With no playlist, SAVE reports ERROR_SAVING through the ERROR broadcast.
            m.setPlaylist(null);
            assertEquals("ERROR_SAVING", status(send(service, intent(m, "SAVE"), m.prefix, "ERROR")));
            m.setPlaylist(playlist());
            assertEquals(FILENAME, send(service, intent(m, "SAVE"), m.prefix, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            assertEquals(PlaylistStatus.SAVED, m.status(app));
        }
    }

    @Test
    public void cancelEndsLaterLoadAndExpand() {
        for (Manager m : MANAGERS) {
            IntentService service = create(m);
            // CANCEL is delivered without waiting, since no broadcast is awaited for it; the LOAD
            // and EXPAND that follow both end in ERROR.
            service.onStartCommand(intent(m, "CANCEL"), 0, ++startId);
            assertEquals("CANCELLED_LOADING", status(send(service, intent(m, "LOAD"), m.prefix, "ERROR")));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status(app));
            m.setPlaylist(new Playlist.PlaylistBuilder(app).build());
            Intent expand = expandExtras(intent(m, "EXPAND"), TRACKS_173);
            assertEquals("CANCELLED_EXPANDING", status(send(service, expand, m.prefix, "ERROR")));
            TestSupport.settle();
            // After settling, that ERROR is still the only broadcast since the EXPAND started, so
            // no PLAYLIST_EXPANDED or PLAYLIST_SAVED follows it.
            assertEquals(1, received.size());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status(app));
        }
    }

    @Test
    public void audio370210FeedIsExpandedSavedAndLoadedFresh() throws Exception {
        // Starts TestSupport's server before expanding with the Audio370210 arrays.
        TestSupport.startServer();
        Manager m = MANAGERS[3];
        IntentService service = create(m);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "podcast";
        builder.id = Audio370210.class.getName();
        m.setPlaylist(builder.build());
        // The second FILENAME extra replaces manager_test.json, so the list is saved where
        // createLoadIntent reads it below.
        Intent expand = expandExtras(intent(m, "EXPAND"), TRACKS_210).putExtra(EXTRA + "FILENAME", "Audio370210_playlist.json");
        send(service, expand, m.prefix, "PLAYLIST_SAVED");
        Playlist expanded = m.playlist();
        assertEquals(2, expanded.size());
        assertEquals("http://localhost:8370/files/episode2.mp3", expanded.getKey(1));
        assertEquals("Episode 1", expanded.getItem(0).title);
        assertEquals("The first silent episode.", expanded.getItem(0).description);
        assertEquals(AudioItem.Source.REMOTE, expanded.getItem(0).source);
        // The builder's key comes back as the list's name.
        assertEquals("podcast", expanded.name);

        // The manager's own load intent finds the just-saved file FRESH and equal to the expanded
        // list.
        send(service, Audio370210_PlaylistManager.createLoadIntent(app, "Audio370210_playlist.json"), m.prefix, "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, m.status(app));
        assertTrue(m.playlist().isEqualTo(expanded));
    }
}
