package com.wellemex.amritmaan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import server.StandInServer;

/** "Track info" from a row's context menu on the three screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * The port must match TestSupport.SERVER_PORT, and the string must equal the app's data source
     * exactly, because tags are registered under it.
     */
    private static final String REMOTE = "http://localhost:8370/files/remote.mp3";
    /**
     * The dialog joins its title and status lines with the platform separator, so expected text
     * and splits use the same one.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * Robolectric keeps an activity's managed dialogs in a map of its own, which a recreated
     * activity does not get back; this lets Android's own managed dialogs run, as on a device.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Framework {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        protected void showDialog(int id) {
            // Passing null args sends the one-argument form through the same framework path.
            showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // realActivity is the shadowed activity; the framework saves its managed dialogs in
            // that activity's instance state, and recreate restores them from there.
            return Reflector.reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            Reflector.reflector(Framework.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            Reflector.reflector(Framework.class, realActivity).removeDialog(id);
        }
    }

    @After
    public void tearDown() {
        TestSupport.endScreens();
        // Clears DataSource state, including the descriptor transform the asset test installs, so
        // later tests map descriptors the usual way.
        DataSource.reset();
    }

    /**
     * Long-presses the row and picks "Track info" in the context menu the window shows. The lookup
     * starts here; its result arrives when the main looper runs.
     */
    private static void chooseTrackInfo(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the layout manager has placed no rows, so
        // findViewByPosition below would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // performLongClick is true only if a listener took the press; the window then shows the
        // context menu as an AlertDialog of MenuItems.
        assertTrue(list.getLayoutManager().findViewByPosition(row).performLongClick());
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String label = screen.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by their title string, so menu order does not matter.
            if (label.equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        // Reached when no entry's title equals the label.
        throw new AssertionError("no Track info entry");
    }

    /** Waits for the track info dialog and returns it. */
    private static Dialog infoDialog() {
        assertTrue(TestSupport.runUntil(new TestSupport.Condition() {
            @Override
            public boolean met() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Requiring title_text tells the info dialog apart from the context menu and
                // progress dialog shown before it.
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
            }
        }, 10000));
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a dialog line, or null when the line is hidden. */
    private static String line(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden lines give null, so assertNull checks that a line is hidden, not that it is
        // empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void tags(DataSource source, String title, String album, String artist, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void assetRowShowsTagsAndDescriptionAndSurvivesRotation() {
        // registerMedia installs the media info provider; the transform set next replaces its
        // descriptor naming, so every asset opens as "asset".
        TestSupport.registerMedia();
        // the decoder stand-in knows bundled assets by their descriptor; every asset gets these tags
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        // Eighty extra album lines make the dialog's scroll view tall enough to hold a scroll
        // offset of 300.
        StringBuilder notes = new StringBuilder("Tones");
        for (int i = 0; i < 80; i++) {
            notes.append("\nmore tones");
        }
        tags(DataSource.toDataSource("asset"), "Dawn Chorus", notes.toString(), "Stand-in Band", "2019");
        TestSupport.startServer();
        TestSupport.bindServices();
        // The screen is started by hand because TestSupport.launch calls registerMedia again,
        // which would replace the "asset" transform.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), Audio370167.class));
        ActivityController<Audio370167> controller = Robolectric.buildActivity(Audio370167.class, launch).setup();
        // Listed so that tearDown's endScreens ends this screen too.
        TestSupport.screens.add(controller);
        TestSupport.settle();

        chooseTrackInfo(controller.get(), 0);
        Dialog dialog = infoDialog();
        assertEquals("Dawn Chorus", line(dialog, R.id.title_text));
        assertEquals(notes.toString(), line(dialog, R.id.album_text));
        assertEquals("Stand-in Band", line(dialog, R.id.artist_text));
        assertEquals("2019", line(dialog, R.id.year_text));
        assertEquals("A short bundled tone", line(dialog, R.id.description_text));
        assertNull(line(dialog, R.id.shoutcast_text));
        // The scroll offset set here is what the restored dialog must still have after recreate.
        dialog.findViewById(R.id.scrollview).scrollTo(0, 300);

        // Recreate destroys the activity and builds a new one; the managed dialog comes back
        // through the shadow above.
        controller.recreate();
        TestSupport.settle();
        Dialog restored = infoDialog();
        // A new dialog instance, not the old one kept alive.
        assertTrue(restored != dialog);
        assertEquals(300, restored.findViewById(R.id.scrollview).getScrollY());
        assertEquals("Dawn Chorus", line(restored, R.id.title_text));
        assertEquals("Stand-in Band", line(restored, R.id.artist_text));
        assertEquals("A short bundled tone", line(restored, R.id.description_text));
    }

    @Test
    public void remoteFileShowsTagsReadFromItsUrl() {
        tags(DataSource.toDataSource(REMOTE), "Remote Silence", "Stand-in Album", "Stand-in Band", "2019");
        Audio370173 screen = TestSupport.launch(Audio370173.class);
        chooseTrackInfo(screen, 1);
        Dialog dialog = infoDialog();
        // The expected title is the row's own, not the tag's "Remote Silence", while album, artist
        // and year come from the tags.
        assertEquals("Remote Track", line(dialog, R.id.title_text));
        assertEquals("Stand-in Album", line(dialog, R.id.album_text));
        assertEquals("Stand-in Band", line(dialog, R.id.artist_text));
        assertEquals("2019", line(dialog, R.id.year_text));
        assertEquals("A file on the server", line(dialog, R.id.description_text));
    }

    @Test
    public void failedTagReadShowsTheItemWithBlankTags() {
        // The retriever throws for this episode's URL, so the tag read fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8370/files/episode1.mp3"),
                new IllegalArgumentException("cannot open"));
        Audio370210 screen = TestSupport.launch(Audio370210.class);
        // the feed row becomes its two episodes
        TestSupport.awaitRows(screen, 2);
        chooseTrackInfo(screen, 0);
        Dialog dialog = infoDialog();
        // Title and description still come from the feed; the tag lines below are hidden.
        assertEquals("Episode 1", line(dialog, R.id.title_text));
        assertNull(line(dialog, R.id.album_text));
        assertNull(line(dialog, R.id.artist_text));
        assertNull(line(dialog, R.id.year_text));
        assertEquals("The first silent episode.", line(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsSongAndTheServersCurrentState() throws Exception {
        Audio370173 screen = TestSupport.launch(Audio370173.class);
        // one listener on the stand-in's stream while the status is read
        InputStream listener = new URL("http://localhost:8370/stream").openStream();
        try {
            // The server adds a listener before sending headers, so once bytes arrive this
            // connection is counted.
            assertTrue(listener.read(new byte[1024]) > 0);
            chooseTrackInfo(screen, 0);
            Dialog dialog = infoDialog();
            // The item's title, a blank line, then the song from the status page.
            assertEquals("Live Radio" + NL + NL + StandInServer.SONG, line(dialog, R.id.title_text));
            String status = line(dialog, R.id.shoutcast_text);
            String[] lines = status.split(NL);
            assertEquals(screen.getString(R.string.metadata_status_online), lines[0]);
            // this test's connection is counted (other runs may share the server)
            String[] counts = lines[1].replaceAll("\\D+", " ").trim().split(" ");
            assertTrue(Integer.parseInt(counts[0]) >= 1 && Integer.parseInt(counts[1]) >= 1);
            assertTrue(Integer.parseInt(lines[2].replaceAll("\\D", "")) >= 1);
            // Maximum and bitrate come from the server's settings, so the same constants format
            // the expected lines.
            assertEquals(screen.getString(R.string.metadata_max_listeners, StandInServer.MAX_LISTENERS), lines[3]);
            assertEquals(screen.getString(R.string.metadata_bitrate, StandInServer.BITRATE), lines[4]);
            assertEquals("A live stream", line(dialog, R.id.description_text));
        } finally {
            // Closing ends the server's write loop, which then removes this listener.
            listener.close();
        }
    }

    @Test
    public void streamWithoutStatusPageShowsNoStreamLinesAndIsNotQueriedAgain() {
        Audio370173 screen = TestSupport.launch(Audio370173.class);
        // a stream host with no Shoutcast server behind it (nothing listens on port 1)
        String uri = "http://localhost:1/stream";
        ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItemAt(0).uri = uri;
        chooseTrackInfo(screen, 0);
        // A lookup task runs for the first request.
        assertNotNull(screen.trackInfoTask);
        Dialog dialog = infoDialog();
        assertEquals("Live Radio", line(dialog, R.id.title_text));
        assertNull(line(dialog, R.id.shoutcast_text));
        // The failed address is recorded as the last bad status page.
        assertEquals(uri, screen.lastBadHtml);
        dialog.dismiss();

        chooseTrackInfo(screen, 0);
        // The second request starts no task because the recorded bad address is not queried again.
        assertNull(screen.trackInfoTask);
        dialog = infoDialog();
        assertEquals("Live Radio", line(dialog, R.id.title_text));
        assertNull(line(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        Audio370173 screen = TestSupport.launch(Audio370173.class);
        // the lookup waits here until the test lets it run
        final List<Runnable> waiting = new ArrayList<Runnable>();
        // Each background runnable is held in the list instead of run, so the lookup stays
        // pending.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                waiting.add(command);
            }
        });
        chooseTrackInfo(screen, 0);
        BackgroundTask lookup = screen.trackInfoTask;
        assertNotNull(lookup);
        // The latest dialog is the progress dialog shown while the lookup waits.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Exactly one lookup was queued.
        assertEquals(1, waiting.size());

        // Cancelling the progress dialog must cancel the task; idle runs the dialog's cancel
        // handling.
        progress.cancel();
        TestSupport.idle();
        assertTrue(lookup.isCancelled());
        // The held work runs after the cancel, as a late finish would; its result must not open
        // the info dialog.
        for (Runnable command : waiting) {
            command.run();
        }
        TestSupport.idle();
        assertFalse(screen.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
