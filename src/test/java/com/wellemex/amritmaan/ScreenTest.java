/*
 * Runs each test once for each of three screens, as the parameter rows list them with their title
 * resource and the title expected in the second row. Each test launches its screen through
 * TestSupport, waits for two rows and lays the list out at a fixed size so the row views can be
 * clicked and read. The tests cover the controls' first state, playing a tapped row, the shuffle
 * and repeat indicators, sharing, and the blinking time while paused. TestSupport.audioService
 * gives the playing side.
 */
package com.wellemex.amritmaan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * What each screen does, each through the three real screens as the launcher starts them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The name pattern uses column 0, so each run is labelled by its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Column order matches the constructor: name, screen class, title resource, then the
        // second row's title.
        return Arrays.asList(new Object[][]{
                {"Audio370167", Audio370167.class, R.string.Audio370167_activity_title, "Evening Tone"},
                {"Audio370173", Audio370173.class, R.string.Audio370173_activity_title, "Remote Track"},
                {"Audio370210", Audio370210.class, R.string.Audio370210_activity_title, "Episode 2"}});
    }

    private final Class<? extends Activity> screen;
    private final int titleRes;
    private final String secondTitle;
    private Activity activity;
    private RecyclerView list;

    /**
     * The name is used only for the run's label.
     */
    public ScreenTest(String name, Class<? extends Activity> screen, int titleRes, String secondTitle) {
        this.screen = screen;
        this.titleRes = titleRes;
        this.secondTitle = secondTitle;
    }

    @After
    public void endScreens() {
        TestSupport.endScreens();
    }

    private void open() {
        activity = TestSupport.launch(screen);
        list = TestSupport.awaitRows(activity, 2);
        layoutList();
    }

    private void layoutList() {
        // RecyclerView creates its row views during layout, so a fixed measure and layout of 480
        // by 1600 gives getChildAt its rows; calling this again lets the rows show a changed
        // state.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    private void playSecondRow() {
        // Tapping the second row must lead to playback, which awaitPlaying reports.
        list.getChildAt(1).performClick();
        assertTrue(TestSupport.awaitPlaying());
    }

    @Test
    public void opensWithTitleControlsAndRows() {
        open();
        assertEquals(activity.getString(titleRes), activity.getTitle().toString());
        // Before anything plays, play is shown and pause is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seekbar).getVisibility());
        assertEquals(2, list.getChildCount());
        assertEquals(secondTitle, ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        // A row's state mark stays invisible while that row is not playing.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.state).getVisibility());
    }

    @Test
    public void tappingRowPlaysItAndTheControlsFollow() {
        open();
        playSecondRow();
        AudioItem item = ((AudioListAdapter) list.getAdapter()).getItemAt(1);
        // The service plays the tapped row, matched by uri.
        assertEquals(item.uri, TestSupport.audioService.getCurrentItem().uri);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(secondTitle, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // each file's own length: about one second
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        // The seek bar's maximum equals the service's duration, and playback runs with a
        // foreground notification.
        assertEquals(TestSupport.audioService.getDuration(), ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertNotNull(shadowOf(TestSupport.audioService).getLastForegroundNotification());
        // A fresh layout shows the playing mark on row 1 only.
        layoutList();
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.state).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.state).getVisibility());
    }

    @Test
    public void indicatorsChangeIconAndToast() {
        open();
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        // The filter from before the click is kept, so a different filter afterwards shows the
        // indicator was tinted for shuffle on.
        Object offFilter = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(offFilter, shuffle.getColorFilter());

        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // Repeat cycles: the first click gives the repeat-one icon and its toast, the second gives
        // the repeat-all icon and its toast.
        repeat.performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareOffersAppNameOrRow() {
        open();
        // The toolbar's share sends the app name inside the listening_to text.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // the row's context menu, built through the adapter, reaches onContextItemSelected
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(1).createContextMenu(menu);
        MenuItem rowShare = null;
        for (int i = 0; i < menu.size(); i++) {
            // Group 4 is the row share item; the loop keeps the last match, and its id must be the
            // row index 1.
            if (menu.getItem(i).getGroupId() == 4) {
                rowShare = menu.getItem(i);
            }
        }
        assertEquals(1, rowShare.getItemId());
        activity.onContextItemSelected(rowShare);
        sent = shadowOf(activity).getNextStartedActivity();
        // Sharing the row puts its title in the text.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(secondTitle));
    }

    @Test
    public void currentTimeBlinksWhilePausedAndPlayResumes() {
        open();
        playSecondRow();
        activity.findViewById(R.id.pause).performClick();
        // The pause must reach the service within the limit of 10000.
        assertTrue(TestSupport.runUntil(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return TestSupport.audioService.isPaused();
            }
        }, 10000));
        View time = activity.findViewById(R.id.time_current);
        // The main looper advances in steps of 500 ms; the visibility differs after one step and
        // returns to its first value after the next, so the time blinks while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(first, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(first, time.getVisibility());

        // Play resumes the same track and leaves the time shown.
        activity.findViewById(R.id.play).performClick();
        assertTrue(TestSupport.awaitPlaying());
        assertEquals(secondTitle, TestSupport.audioService.getCurrentItem().title);
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
