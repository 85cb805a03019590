/*
 * Exercises AudioCacheService against the local test server without a screen. Each test resets the
 * process-wide registry and broadcast manager, binds fresh services and points the cache at
 * audio_cache.dat. run pumps the services the cache starts: it creates each started class once and
 * feeds it the intents in order until a condition holds or activity stops. A local receiver counts
 * SAVED broadcasts, so downloadRemote can wait for the saved map as well as the file. The tests
 * check status, files on disk, the map file and whether the service left the foreground.
 */
package com.wellemex.amritmaan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** The download cache, driven through AudioCacheService as the screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Package-visible so CacheScreenTest uses the same track.
     */
    static final String REMOTE = "http://localhost:8370/files/remote.mp3";
    private static final String EPISODE = "http://localhost:8370/files/episode1.mp3";
    private static final String STREAM = "http://localhost:8370/stream";
    private static final String PAGE = "http://localhost:8370/7.html";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * A map file under the screen's name, which the restart test writes, merges into CACHE_FILE
     * and expects deleted.
     */
    private static final String OLD_CACHE_FILE = "Audio370173_cache.dat";

    /**
     * Maps each service class to one instance, so every intent of a class reaches the same object
     * across run calls.
     */
    private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private Application app;
    private AudioCacheService service;
    /**
     * SAVED broadcasts heard since setUp.
     */
    private int saves;

    /**
     * The registry of maps and the LocalBroadcastManager live as long as the process, which here is
     * the whole test run: earlier tests' services would still hear this test's broadcasts.
     */
    static void newProcess() throws Exception {
        // Null drops the map registered under each file name, so no map from an earlier test is
        // reused.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        AudioCacheService.putCacheMap(OLD_CACHE_FILE, null);
        // Clearing the singleton by reflection makes the next getInstance build a new manager with
        // no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        newProcess();
        // A filter must list every category a broadcast carries for it to match, so the default
        // category is added in case SAVED carries it.
        IntentFilter filter = new IntentFilter("com.wellemex.amritmaan.AudioCacheSaver.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saves++;
            }
        }, filter);
        TestSupport.startServer();
        service = startService();
    }

    /** A new service instance, pointed at the shared cache file as the screens do. */
    private static AudioCacheService startService() {
        TestSupport.bindServices();
        AudioCacheService service = TestSupport.cacheService;
        service.switchFile(CACHE_FILE);
        // A null condition waits for 300 ms with nothing started, so any work that switchFile
        // started is handled first.
        run(null);
        return service;
    }

    /**
     * TestSupport.runUntil, less its rule that skips every started intent without an action: the
     * cache service starts its downloader, loader and saver with explicit intents that have none.
     * Only the screens' bind intents (no action or START, no extras) are skipped here. A null
     * condition runs until nothing has been started for 300 ms.
     */
    static boolean run(TestSupport.Condition condition) {
        // An identity check: the map is reset whenever TestSupport has bound a new cache service.
        // The two bound services are seeded so that their intents reach those objects and not new
        // ones.
        if (services.get(AudioCacheService.class) != TestSupport.cacheService) {
            services.clear();
            services.put(AudioService.class, TestSupport.audioService);
            services.put(AudioCacheService.class, TestSupport.cacheService);
        }
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        // Ten seconds in all, while quietSince moves forward whenever an intent is handled.
        long end = System.currentTimeMillis() + 10000;
        long quietSince = System.currentTimeMillis();
        try {
            // Without a condition, each handled intent restarts the quiet clock: intents handled
            // at 0 and 120 ms end the loop once 420 ms has passed. With a condition, only it or
            // the deadline ends the loop.
            while (condition != null ? !condition.met() : System.currentTimeMillis() - quietSince < 300) {
                // Checked once per outer pass, so a long inner drain can run past the deadline.
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                TestSupport.idle();
                Intent intent;
                while ((intent = host.getNextStartedService()) != null) {
                    String action = intent.getAction();
                    // An intent with no extras and an action ending in .action.START is skipped,
                    // while the same action with extras is delivered.
                    if (intent.getExtras() == null && (action == null || action.endsWith(".action.START"))) {
                        continue;
                    }
                    // The intents are explicit, so the component names the class. One without a
                    // component fails here and comes out as an AssertionError.
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    if (!services.containsKey(type)) {
                        services.put(type, Robolectric.buildService(type).create().get());
                    }
                    // Every intent gets start id 1, and idling afterwards runs the main-looper
                    // work it posted.
                    services.get(type).onStartCommand(intent, 0, 1);
                    TestSupport.idle();
                    quietSince = System.currentTimeMillis();
                }
                Thread.sleep(10);
            }
            return true;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void waitFor(TestSupport.Condition condition) {
        assertTrue(run(condition));
    }

    private static void waitForStatus(final AudioCacheService service, final String uri, final CacheItem.Status status) {
        waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return service.getCacheItem(uri).status == status;
            }
        });
    }

    /** Downloads the remote track and waits until the map holding it has been saved. */
    private void downloadRemote() {
        // The count taken before the request, so only a save after this download ends the wait.
        final int saved = saves;
        assertTrue(service.download(REMOTE, false, false, null));
        waitForStatus(service, REMOTE, CacheItem.Status.DOWNLOADED);
        waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return saves > saved;
            }
        });
    }

    @Test
    public void downloadStoresTrackAndSavesMap() {
        downloadRemote();
        File file = new File(service.getCachePath(REMOTE));
        assertEquals(new File("stubs/www/remote.mp3").length(), file.length());
        assertTrue(service.isCached(REMOTE));
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownload() {
        // The stream is polled until it is mid-download and then cancelled; neither its file nor
        // its .part file may remain.
        assertTrue(service.download(STREAM, false, false, null));
        waitForStatus(service, STREAM, CacheItem.Status.DOWNLOADING);
        service.cancelDownload(STREAM);
        waitForStatus(service, STREAM, CacheItem.Status.CANCELLED);
        String path = service.getCachePath(STREAM);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(service.isCached(STREAM));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFile() {
        downloadRemote();
        final File file = new File(service.getCachePath(REMOTE));
        // deleting a local file needs no network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(service.deleteCached(REMOTE));
        waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return !service.isCached(REMOTE);
            }
        });
        assertFalse(file.exists());
        // Deleting returns the item to READY, not NONE.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(REMOTE).status);
    }

    @Test
    public void mapSurvivesRestartAndTakesInOlderScreenFile() throws Exception {
        downloadRemote();
        String path = service.getCachePath(REMOTE);
        // An older map with one downloaded episode is written under the screen's file name.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName(EPISODE, "episode1.mp3");
        old.setCached(EPISODE, true);
        old.setStatus(EPISODE, CacheItem.Status.DOWNLOADED);
        OutputStream out = app.openFileOutput(OLD_CACHE_FILE, Context.MODE_PRIVATE);
        old.write(out);
        out.close();

        // the process ends: the service goes and the registry with it
        service.onDestroy();
        // Only the registry entry is dropped, so what the restarted service knows of REMOTE must
        // come from the saved audio_cache.dat.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        final AudioCacheService restarted = startService();
        // The merge finishes later, so the test waits until the episode is known and the old file
        // is gone.
        restarted.mergeAndDelete(OLD_CACHE_FILE);
        waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return restarted.isCached(EPISODE) && !app.getFileStreamPath(OLD_CACHE_FILE).exists();
            }
        });
        assertTrue(restarted.isCached(REMOTE));
        assertEquals(path, restarted.getCachePath(REMOTE));
        assertEquals(CacheItem.Status.DOWNLOADED, restarted.getCacheItem(REMOTE).status);
        // The merged episode's path joins the current map's directory to its stored file name.
        assertEquals(restarted.cacheMap.getDirectory() + "/episode1.mp3", restarted.getCachePath(EPISODE));
    }

    @Test
    public void noNetworkOrHtmlPageStoresNothing() {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With no network, download refuses at once: false, status NONE and no service started.
        connectivity.setActiveNetworkInfo(null);
        assertFalse(service.download(REMOTE, false, false, null));
        assertEquals(CacheItem.Status.NONE, service.getCacheItem(REMOTE).status);
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Back on Wi-Fi, the HTML page is accepted at first but ends in ERROR, with nothing kept.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(service.download(PAGE, false, false, null));
        waitForStatus(service, PAGE, CacheItem.Status.ERROR);
        assertFalse(service.isCached(PAGE));
        assertFalse(new File(service.getCachePath(PAGE)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedFileIsKeptAndMissingFileDownloadedAgain() {
        downloadRemote();
        File file = new File(service.getCachePath(REMOTE));
        // A second request for a cached file that still exists returns true, sets READY and starts
        // no service.
        assertTrue(service.download(REMOTE, false, false, null));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(REMOTE).status);
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // After the file is deleted by hand, the same request downloads it again.
        assertTrue(file.delete());
        downloadRemote();
        assertTrue(new File(service.getCachePath(REMOTE)).exists());
    }
}
