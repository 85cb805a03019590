/*
 * Checks Playlist navigation, shuffling and comparison, and the PlaylistLoader and
 * PlaylistExpander helpers, under Robolectric. Most playlists come from remotePlaylist, which
 * builds generated remote tracks without a network, so only the expander test starts the test
 * server through TestSupport. Advance is checked for each pairing of repeat mode and advance
 * reason. Shuffle is checked as a change to play order alone, with keys and equality left as they
 * were.
 */
package com.wellemex.amritmaan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The application is the Context for the loader's private files and for the resource arrays
     * that needsExpansion reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A playlist of the given remote tracks, built without a network. */
    private static Playlist remotePlaylist(String id, int count) {
        // Only the count shapes the tracks: index i yields a URL ending in i.mp3 with type remote,
        // and that URL fills each of the first three arrays given to addTracks.
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://localhost:8370/files/" + i + ".mp3";
            types[i] = "remote";
        }
        return new Playlist.PlaylistExpander(id, "name").addTracks(files, files, files, types).build();
    }

    @Test
    public void advanceFollowsRepeatModeAndReasonAndPreviousWraps() {
        Playlist playlist = remotePlaylist("list", 3);
        // With three tracks and no repeat mode set, the first automatic advance yields item 0.
        // From the last index an automatic advance returns null and keeps index 2, while a manual
        // one wraps to item 0, and previous() wraps from 0 back to item 2.
        assertSame(playlist.getItem(0), playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        playlist.setCurrentIndex(2);
        assertNull(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertSame(playlist.getItem(0), playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertSame(playlist.getItem(2), playlist.previous());

        // ALL_TRACKS lets the automatic advance from index 2 wrap to item 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertSame(playlist.getItem(0), playlist.advance(Playlist.AdvanceReason.AUTOMATIC));

        // ONE_TRACK keeps an automatic advance on item 0, but a manual advance still moves on to
        // item 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertSame(playlist.getItem(0), playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertSame(playlist.getItem(1), playlist.advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleChangesOnlyThePlayOrder() {
        Playlist playlist = remotePlaylist("list", 6);
        Playlist twin = remotePlaylist("list", 6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // A shuffle can leave six tracks in their first order, so it repeats until isSameAs, which
        // follows play order, tells the two playlists apart.
        while (playlist.isSameAs(twin)) {
            playlist.shuffle();
        }
        Set<Integer> visited = new HashSet<Integer>();
        for (int i = 0; i < 6; i++) {
            // getKey still gives the build order after shuffling, while manual advances walk the
            // shuffled order; six distinct current indexes mean each track came up once.
            assertEquals("http://localhost:8370/files/" + i + ".mp3", playlist.getKey(i));
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(6, visited.size());
        // matches and isEqualTo still hold after the shuffle, so neither depends on play order.
        assertTrue(playlist.matches(twin));
        assertTrue(playlist.isEqualTo(twin));
    }

    @Test
    public void comparisonsFollowTheirRoles() {
        Playlist playlist = remotePlaylist("list", 2);
        Playlist twin = remotePlaylist("list", 2);
        // Two builds with the same id and tracks are the same; matches fails for null or for
        // another id, and isEqualTo fails for another track count.
        assertTrue(playlist.isSameAs(twin));
        assertFalse(playlist.matches(null));
        assertFalse(playlist.matches(remotePlaylist("other", 2)));
        assertFalse(playlist.isEqualTo(remotePlaylist("list", 3)));
        assertTrue(playlist.isEqualTo(playlist));

        // Items compare by track across playlists, so twin finds playlist's item 1 at index 1;
        // null and empty items match nothing, not even another empty item.
        assertTrue(AudioItem.isSameTrack(playlist.getItem(1), twin.getItem(1)));
        assertFalse(AudioItem.isSameTrack(null, twin.getItem(1)));
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
        assertEquals(1, twin.indexOf(playlist.getItem(1)));
        assertEquals(-1, twin.indexOf(AudioItem.empty()));
        assertEquals(1, twin.indexOf("http://localhost:8370/files/1.mp3"));
    }

    @Test
    public void loaderReportsMissingMalformedAndCancelled() throws Exception {
        // A missing file throws FileNotFoundException, whereas unreadable content is reported
        // through isFailed without an exception.
        try {
            new Playlist.PlaylistLoader().load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        OutputStream out = app.openFileOutput("malformed.json", 0);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "malformed.json");
        assertTrue(loader.isFailed());

        // A loader already set to CANCELLED reads the saved file but stays cancelled and leaves
        // timestamp at 0.
        new Playlist.PlaylistLoader(remotePlaylist("list", 2)).save(app, "saved.json");
        loader = new Playlist.PlaylistLoader();
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        loader.load(app, "saved.json");
        assertTrue(loader.isCancelled());
        assertEquals(0, loader.timestamp);
    }

    @Test
    public void expanderNeedsAFeedAndFailsOnABadOne() {
        // The resource pair of Audio370210 needs expansion and that of Audio370173 does not.
        assertTrue(Playlist.needsExpansion(app, R.array.Audio370210_track_types, R.array.Audio370210_track_files));
        assertFalse(Playlist.needsExpansion(app, R.array.Audio370173_track_types, R.array.Audio370173_track_files));

        TestSupport.startServer();
        // Both URLs name a file the test server does not have, so neither can be read as a feed.
        String[] notFeeds = {"http://localhost:8370/files/missing.xml", "http://localhost:8370/files/missing.xml"};
        Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("list", "name");
        // When a FEED track cannot be expanded, build returns null and the expander is no longer
        // running.
        assertNull(failing.addTracks(notFeeds, notFeeds, notFeeds, new String[] {"REMOTE", "FEED"}).build());
        assertFalse(failing.isRunning());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "name");
        // Cancelling before adding tracks gives an empty playlist instead of null, and the
        // expander then reports itself cancelled.
        expander.cancel();
        assertEquals(0, expander.addTracks(notFeeds, notFeeds, notFeeds, new String[] {"FEED", "FEED"}).build().size());
        assertTrue(expander.isCancelled());
    }
}
