/*
 * Drives the cache entries of a row's context menu on the Audio370173 screen, then checks the
 * cache service, the player and the files on disk. Each test resets process-wide state, launches
 * the screen and takes the cache service that TestSupport bound. choose opens the menu by
 * long-press and clicks an entry by its label. The tests then poll with TestSupport.runUntil until
 * the download, cancel or delete has taken effect.
 */
package com.wellemex.amritmaan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The cache entries (groups 11-19) of a row's context menu, on the screen with a remote track. */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {
    /**
     * The localhost URL shared with CacheTest; the tests expect its row at list position 1.
     */
    private static final String REMOTE = CacheTest.REMOTE;
    private static final int REMOTE_ROW = 1;

    private Audio370173 screen;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Clears the registry and broadcast manager left by earlier tests before the screen binds
        // its services.
        CacheTest.newProcess();
        // a device's storage, where the cached files live, is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = TestSupport.launch(Audio370173.class);
        cache = TestSupport.cacheService;
    }

    @After
    public void endScreens() {
        TestSupport.endScreens();
    }

    /** Long-presses the row and picks the entry with this label; false if the menu lacks it. */
    static boolean choose(Activity screen, int row, int label) {
        // The list is measured and laid out by hand at 480 by 1600, so findViewByPosition has a
        // row view to return.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        assertTrue(list.getLayoutManager().findViewByPosition(row).performLongClick());
        // The long-press shows the menu as the latest dialog, and its adapter items are MenuItems
        // matched by title text.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (screen.getString(label).equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                items.performItemClick(null, i, i);
                TestSupport.idle();
                return true;
            }
        }
        // With no match the menu is dismissed, so it does not sit on top for the next choose.
        menu.dismiss();
        return false;
    }

    /**
     * Fails the test if the remote item has not reached the status within 10 seconds.
     */
    private void waitForStatus(final CacheItem.Status status) {
        assertTrue(TestSupport.runUntil(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return cache.getCacheItem(REMOTE).status == status;
            }
        }, 10000));
    }

    @Test
    public void downloadThenPlayFromTheCacheThenRemove() {
        assertTrue(choose(screen, REMOTE_ROW, R.string.audio_context_menu_download));
        waitForStatus(CacheItem.Status.DOWNLOADED);
        final File file = new File(cache.getCachePath(REMOTE));
        assertTrue(file.exists());
        // Once the file is cached, the plain download entry is no longer offered.
        assertFalse(choose(screen, REMOTE_ROW, R.string.audio_context_menu_download));

        PlaybackTest.tap(screen, REMOTE_ROW);
        // The player, read by reflection, must be playing the cached file's path rather than the
        // remote URL, and the service reports no streaming.
        MediaPlayer player = ReflectionHelpers.getField(TestSupport.audioService, "player");
        assertEquals(file.getPath(), ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource"));
        assertFalse(TestSupport.audioService.isStreaming());

        assertTrue(choose(screen, REMOTE_ROW, R.string.audio_context_menu_remove_download));
        assertTrue(TestSupport.runUntil(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return !file.exists();
            }
        }, 10000));
        assertFalse(cache.isCached(REMOTE));
    }

    @Test
    public void downloadAndPlayThenReset() {
        assertTrue(choose(screen, REMOTE_ROW, R.string.audio_context_menu_download_and_play));
        assertTrue(TestSupport.awaitPlaying());
        assertTrue(cache.isCached(REMOTE));
        assertTrue(new File(cache.getCachePath(REMOTE)).exists());
        assertEquals(REMOTE, TestSupport.audioService.getCurrentItem().uri);

        // Progress is 800 ms in both the player and the cache, so reset must move the player below
        // 800 and clear the stored progress to 0.
        TestSupport.audioService.seekTo(800);
        cache.updateProgress(REMOTE, 800);
        assertTrue(choose(screen, REMOTE_ROW, R.string.audio_context_menu_reset));
        assertTrue(TestSupport.audioService.getPosition() < 800);
        assertEquals(0, cache.getCacheItem(REMOTE).progress);
    }

    @Test
    public void cancelQueuedDownload() {
        assertTrue(choose(screen, REMOTE_ROW, R.string.audio_context_menu_download));
        // Right after choosing, the download is only queued, which is when cancel is offered.
        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(REMOTE).status);
        assertTrue(choose(screen, REMOTE_ROW, R.string.audio_context_menu_cancel_download));

        // The request and the cancel reach the downloader back to back, as they would while a
        // longer file downloads; this small file would otherwise be done before the cancel.
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        // Started services come out in order: first the download request, then its cancel.
        Intent request = host.getNextStartedService();
        Intent cancel = host.getNextStartedService();
        assertEquals("com.wellemex.amritmaan.FileDownloader.action.CANCEL", cancel.getAction());
        // A fresh downloader gets both with start ids 1 and 2, so the cancel arrives before the
        // request's work can finish.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(request, 0, 1);
        downloader.onStartCommand(cancel, 0, 2);

        // Once cancelled, nothing is cached or left on disk, and cancel is no longer offered.
        waitForStatus(CacheItem.Status.CANCELLED);
        assertFalse(cache.isCached(REMOTE));
        assertFalse(new File(cache.getCachePath(REMOTE)).exists());
        assertFalse(choose(screen, REMOTE_ROW, R.string.audio_context_menu_cancel_download));
    }
}
