package com.wellemex.amritmaan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import server.StandInServer;

/**
 * The host's part in tests, as Android does it on a device: one instance of each service, bound
 * connections handed their binders, started intents delivered to onStartCommand, the main looper
 * run, the stand-in server up, and media info that a device's decoder would give.
 */
final class TestSupport {
    static final int SERVER_PORT = 8370;
    private static StandInServer server;
    static AudioService audioService;
    static AudioCacheService cacheService;
    private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private static int startId;

    interface Condition {
        boolean met() throws Exception;
    }

    private TestSupport() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static synchronized void startServer() {
        if (server == null) {
            try {
                server = StandInServer.start(SERVER_PORT, new File("stubs/www"));
            } catch (IOException e) {
                // the README's server already runs on this port
            }
        }
    }

    static void registerMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(30000, 0);
            }
        });
    }

    /** Creates this test's AudioService and AudioCacheService and hands their binders to bindService. */
    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        services.clear();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioService.class, audioService);
        services.put(AudioCacheService.class, cacheService);
        ShadowApplication shadowApp = shadowOf(app);
        ComponentName audioName = new ComponentName(app, AudioService.class);
        shadowApp.setComponentNameAndServiceForBindService(audioName, audioService.onBind(null));
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cacheName),
                cacheName, cacheService.onBind(null));
    }

    /**
     * Delivers every started intent to its service's onStartCommand; true if there was one.
     * Robolectric lists bindService intents with the started ones; Android never hands a bind to
     * onStartCommand. The screens bind the cache service with no action and playback with START: those are skipped.
     */
    static boolean deliverStartedServices() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        boolean any = false;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String action = intent.getAction();
            String type = intent.getComponent().getClassName();
            if (action == null ? type.equals(AudioCacheService.class.getName()) : action.endsWith(".action.START")) {
                continue;
            }
            any = true;
            try {
                Class<?> serviceClass = Class.forName(type);
                Service service = services.get(serviceClass);
                if (service == null) {
                    service = Robolectric.buildService(serviceClass.asSubclass(Service.class)).create().get();
                    services.put(serviceClass, service);
                }
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        return any;
    }

    /**
     * Runs the main looper and the started services until the condition is met (true) or the time
     * is up (false). A null condition runs until nothing new has been started for 300 ms.
     */
    static boolean runUntil(Condition condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        long quietSince = System.currentTimeMillis();
        while (true) {
            idle();
            if (deliverStartedServices()) {
                quietSince = System.currentTimeMillis();
            }
            try {
                if (condition != null ? condition.met() : System.currentTimeMillis() - quietSince > 300) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(10);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the host until the screen's list has the given number of rows, and returns the list. */
    static RecyclerView awaitRows(Activity screen, final int rows) {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        if (!runUntil(new Condition() {
            @Override
            public boolean met() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == rows;
            }
        }, 20000)) {
            throw new AssertionError("the list did not get " + rows + " rows");
        }
        return list;
    }

    static void settle() {
        runUntil(null, 10000);
    }

    /** Starts the screen as the launcher does, with the host's services, and settles. */
    static <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent());
    }

    static <T extends Activity> T launch(Class<T> screen, Intent extras) {
        startServer();
        registerMedia();
        bindServices();
        Intent intent = new Intent(extras).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), screen));
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }
}
