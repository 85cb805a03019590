/*
 * Drives the screens' context menu to set a row as ringtone, notification or alarm sound, using an
 * asset row, a remote file and a podcast episode. It also checks the refusal toasts, the prompts
 * for writing settings and storage, and the service's error report. setUp registers a local
 * receiver that records each SetRingtoneService result in results, so tests wait on its size and
 * then read the action. Every test starts with storage mounted, storage writes granted and writing
 * settings allowed. Single tests revoke these to reach the refusals and prompts.
 */
package com.wellemex.amritmaan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a row as ringtone, notification or alarm sound from the screens' context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * SetRingtoneService's actions and extras begin with this; results keep the remainder, such as
     * RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.wellemex.amritmaan.SetRingtoneService.";
    /**
     * Context menu group ids that choose the sound type; the menu item's own id picks the row.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    /**
     * Filled by the receiver in the order answers arrive, so entry i is the i-th answer.
     */
    private final List<String> results = new ArrayList<String>();
    private Application app;
    /**
     * Error extra of the latest broadcast, null when it carried none; it is passed as the
     * assertion message so a failure shows the service's reason.
     */
    private String lastError;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A LocalBroadcastManager receiver hears only broadcasts sent through the same manager
        // inside the app.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cutting PREFIX leaves the short action name the tests compare against.
                results.add(intent.getAction().substring(PREFIX.length()));
                lastError = intent.getStringExtra("com.wellemex.amritmaan.extra.ERROR_MESSAGE");
            }
        }, filter);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With these defaults each set request can reach the service unless a test changes them.
        setCanWriteSettings(true);
    }

    @After
    public void endScreens() {
        TestSupport.endScreens();
    }

    private void setCanWriteSettings(boolean allowed) {
        // Writing settings is granted as an app-op for this uid and package; MODE_ERRORED stands
        // for refused.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Activity open(Class<? extends Activity> screen) {
        Activity activity = TestSupport.launch(screen);
        // Waiting for two rows makes sure the row numbers used in menu items exist.
        TestSupport.awaitRows(activity, 2);
        return activity;
    }

    private static RoboMenuItem menuItem(int group, int row) {
        // The item id carries the row index and the group carries the sound type, the two values
        // onContextItemSelected reads.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private void awaitResults(final int count) {
        // Waits for exactly count results and fails after the limit of 15000 given to runUntil.
        assertTrue(TestSupport.runUntil(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return results.size() == count;
            }
        }, 15000));
    }

    /** Answers the system's permission screen, which hands the result back as Android does. */
    private static void answerStoragePermission(Activity activity, int result) {
        // getNextStartedActivityForResult must find the permission request here, so the screen has
        // to have asked for storage first.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    /** The size of the sound the media store holds under this uri. */
    private long storedLength(Uri uri) throws IOException {
        // Counting every byte proves the stored uri opens and gives its size, for comparison with
        // the served file.
        InputStream in = app.getContentResolver().openInputStream(uri);
        long length = 0;
        while (in.read() != -1) {
            length++;
        }
        in.close();
        return length;
    }

    private void assertNoServiceStarted() {
        Intent started;
        // Drains every started service, so no start of SetRingtoneService queued in this test
        // escapes the check.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertTrue(!SetRingtoneService.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    @Test
    public void setsAssetAsRingtoneNotificationAndAlarm() throws IOException {
        Activity activity = open(Audio370167.class);
        // The three groups and their RingtoneManager types line up by index.
        int[] groups = {GROUP_RINGTONE, GROUP_NOTIFICATION, GROUP_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < groups.length; i++) {
            activity.onContextItemSelected(menuItem(groups[i], 1));
            // results accumulate across the loop, so round i waits for i + 1 answers and reads
            // entry i.
            awaitResults(i + 1);
            assertEquals(lastError, "RINGTONE_SET", results.get(i));
            // The new default uri for that type must open to some content.
            assertTrue(storedLength(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i])) > 0);
        }
    }

    @Test
    public void setsRemoteFileAsNotification() throws IOException {
        Activity activity = open(Audio370173.class);
        activity.onContextItemSelected(menuItem(GROUP_NOTIFICATION, 1));
        awaitResults(1);
        assertEquals(lastError, "RINGTONE_SET", results.get(0));
        // The stored sound must be exactly as long as the stub file remote.mp3, so the whole
        // remote file was copied.
        assertEquals(new File("stubs/www/remote.mp3").length(),
                storedLength(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION)));
    }

    @Test
    public void setsPodcastEpisodeAsAlarm() throws IOException {
        Activity activity = open(Audio370210.class);
        // Row 0 of Audio370210 is an episode, and its stub file must arrive whole as the alarm
        // sound.
        activity.onContextItemSelected(menuItem(GROUP_ALARM, 0));
        awaitResults(1);
        assertEquals(lastError, "RINGTONE_SET", results.get(0));
        assertEquals(new File("stubs/www/episode1.mp3").length(),
                storedLength(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void refusesWithToasts() {
        Activity activity = open(Audio370173.class);
        // With storage removed, the alarm request is refused with a toast that names the alarm
        // sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onContextItemSelected(menuItem(GROUP_ALARM, 1));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 0 of Audio370173 is refused as a live stream for the notification sound.
        activity.onContextItemSelected(menuItem(GROUP_NOTIFICATION, 0));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // With no phone type, the ringtone request is refused with the ringtone-on-wifi toast.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(menuItem(GROUP_RINGTONE, 1));
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // None of the three refusals may start the service.
        assertNoServiceStarted();
    }

    @Test
    public void asksForWriteSettingsAndStoragePermission() {
        // Both grants are withdrawn, so the first request has to pass the explanation dialog and
        // then the settings screen.
        setCanWriteSettings(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = open(Audio370167.class);

        // refused in the explanation dialog
        activity.onContextItemSelected(menuItem(GROUP_NOTIFICATION, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        // Declining the dialog starts no settings screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // accepted, but the settings screen comes back without the grant
        activity.onContextItemSelected(menuItem(GROUP_NOTIFICATION, 0));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Coming back cancelled while writing settings is still refused must not go on to ask for
        // storage.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // granted in settings: the storage permission is asked, then refused
        activity.onContextItemSelected(menuItem(GROUP_NOTIFICATION, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Allowing writes before the result returns lets the screen go on to ask for storage; that
        // request is refused, so no service starts.
        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        answerStoragePermission(activity, PackageManager.PERMISSION_DENIED);
        assertNoServiceStarted();

        // asked again and granted: the sound is set
        activity.onContextItemSelected(menuItem(GROUP_NOTIFICATION, 0));
        // Writing settings is allowed now, so no dialog is answered and the storage prompt is
        // answered directly; the shadow grant comes first so any later permission check agrees
        // with the answer.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerStoragePermission(activity, PackageManager.PERMISSION_GRANTED);
        awaitResults(1);
        assertEquals(lastError, "RINGTONE_SET", results.get(0));
    }

    @Test
    public void reportsErrorWhenTrackCannotBeFetched() {
        TestSupport.startServer();
        // Runs the service alone with an item whose file the test server lacks, calling
        // onHandleIntent on the test thread.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("http://localhost:8370/files/missing.mp3", "Missing",
                null, AudioItem.Source.REMOTE));
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Idling lets the local broadcast be delivered before results is read; exactly one ERROR
        // must arrive.
        TestSupport.idle();
        assertEquals(1, results.size());
        assertEquals("ERROR", results.get(0));
    }
}
