package com.wellemex.amritmaan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.StandInServer;

/**
 * The host's part in tests, as Android does it on a device: one instance of each service, bound
 * connections handed their binders, started intents delivered to onStartCommand, the main looper
 * run, the stand-in server up, media info that a device's decoder would give, and the screens a
 * test started ended with it (each test class calls endScreens after each test).
 */
final class TestSupport {
    static final int SERVER_PORT = 8370;
    private static StandInServer server;
    static AudioService audioService;
    static AudioCacheService cacheService;
    private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    /** Lengths in ms of what the app opened by descriptor, by the name the host gave it. */
    private static final Map<String, Integer> openedLengths = new HashMap<String, Integer>();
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

    /**
     * As a decoder does, the length comes from the bytes the app opened: a WAV's header, an MP3's
     * frames. A remote source without a length is a live stream, which never ends; bytes that are
     * no audio fail as the track starts.
     */
    static void registerMedia() {
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                String name = fd + "@" + offset;
                ByteBuffer head = ByteBuffer.allocate(65536);
                try {
                    new FileInputStream(fd).getChannel().read(head, offset);
                } catch (IOException e) {
                    // nothing read: no audio
                }
                openedLengths.put(name, audioLength(head.array(), head.position()));
                return name;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                String name = ReflectionHelpers.getField(source, "dataSource");
                Integer length = openedLengths.get(name);
                try {
                    if (length == null && name.startsWith("http")) {
                        HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
                        InputStream in = connection.getInputStream();
                        byte[] bytes = connection.getContentLength() < 0 ? null : readAll(in);
                        connection.disconnect();
                        length = bytes == null ? Integer.MAX_VALUE : audioLength(bytes, bytes.length);
                    } else if (length == null) {
                        byte[] bytes = Files.readAllBytes(new File(name).toPath());
                        length = audioLength(bytes, bytes.length);
                    }
                } catch (IOException e) {
                    length = -1;
                }
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(length, 0);
                if (length == Integer.MAX_VALUE) {
                    info.duration = -1;
                } else if (length < 0) {
                    info.events.clear();
                    info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
                return info;
            }
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** ms of audio in a WAV (data size / byte rate) or MPEG-1 Layer III frames; -1 for neither. */
    private static int audioLength(byte[] bytes, int size) {
        ByteBuffer le = ByteBuffer.wrap(bytes, 0, size).order(ByteOrder.LITTLE_ENDIAN);
        if (size >= 12 && new String(bytes, 0, 4).equals("RIFF") && new String(bytes, 8, 4).equals("WAVE")) {
            int byteRate = 0;
            for (int pos = 12; pos + 8 <= size; pos += 8 + le.getInt(pos + 4)) {
                String chunk = new String(bytes, pos, 4);
                if (chunk.equals("fmt ") && pos + 20 <= size) {
                    byteRate = le.getInt(pos + 16);
                } else if (chunk.equals("data") && byteRate > 0) {
                    return (int) (le.getInt(pos + 4) * 1000L / byteRate);
                }
            }
            return -1;
        }
        int[] kbits = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        int[] rates = {44100, 48000, 32000, 0};
        int pos = 0;
        if (size >= 10 && new String(bytes, 0, 3).equals("ID3")) {
            pos = 10 + ((bytes[6] & 0x7f) << 21 | (bytes[7] & 0x7f) << 14 | (bytes[8] & 0x7f) << 7 | bytes[9] & 0x7f);
        }
        long samples = 0;
        int rate = 0;
        // MPEG-1 Layer III frame headers: 11 sync bits, version 1, layer 3, 1152 samples a frame
        while (pos + 4 <= size && (bytes[pos] & 0xff) == 0xff && (bytes[pos + 1] & 0xfe) == 0xfa) {
            int kbit = kbits[(bytes[pos + 2] >> 4) & 15];
            rate = rates[(bytes[pos + 2] >> 2) & 3];
            if (kbit == 0 || rate == 0) {
                break;
            }
            pos += 144000 * kbit / rate + ((bytes[pos + 2] >> 1) & 1);
            samples += 1152;
        }
        return rate == 0 ? -1 : (int) (samples * 1000 / rate);
    }

    /** Creates this test's AudioService and AudioCacheService and hands their binders to bindService. */
    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        services.clear();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cacheName),
                cacheName, cacheService.onBind(null));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, audioService);
        services.put(AudioCacheService.class, cacheService);
        ComponentName audioName = new ComponentName(app, AudioService.class);
        shadowApp.setComponentNameAndServiceForBindService(audioName, audioService.onBind(null));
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

    /** Runs the host until AudioService plays; false if it does not within ten seconds. */
    static boolean awaitPlaying() {
        return runUntil(new Condition() {
            @Override
            public boolean met() {
                return audioService.isPlaying();
            }
        }, 10000);
    }

    static void settle() {
        runUntil(null, 10000);
    }

    /** Starts the screen as the launcher does, with this test's services, and settles. */
    static <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent());
    }

    static <T extends Activity> T launch(Class<T> screen, Intent extras) {
        startServer();
        registerMedia();
        if (screens.isEmpty()) {
            bindServices();
        }
        Intent intent = new Intent(extras).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), screen));
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        settle();
        return controller.get();
    }

    /** Ends the screens this test started as Android does when they go: pause, stop, destroy. */
    static void endScreens() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        screens.clear();
        idle();
    }
}
