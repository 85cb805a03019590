/*
 * For each activity that this app's own package answers to MAIN with the LAUNCHER category,
 * launches it, waits until its list has rows, lays the list out in a fixed box and prints the
 * screen title, each laid-out row and the player controls. TestSupport.endScreens is called after
 * each entry is printed, before the next is launched.
 */
package com.wellemex.amritmaan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): launches each of the manifest's launcher entries as Android's launcher does,
 * inside Robolectric with the stand-in server running, and prints what the screen shows.
 * Run with: mvn -q -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        // setPackage limits the query to this application, so launcher entries of other installed
        // packages never appear.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            // asSubclass throws ClassCastException if a resolved entry is not an Activity, which
            // fails the run.
            Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            final Activity activity = TestSupport.launch(screen);
            final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // The adapter may be absent or empty just after launch, so the condition asks for an
            // adapter with at least one item, with 20000 as runUntil's limit.
            TestSupport.runUntil(new TestSupport.Condition() {
                @Override
                public boolean met() {
                    return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
                }
            }, 20000);
            // RecyclerView creates child views only during measure and layout, so this 480 by 1600
            // pixel box decides how many rows become children and get printed.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            System.out.println("== " + activity.getTitle() + "  (" + screen.getSimpleName() + ")");
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("   " + (i + 1) + ". " + text(row, R.id.title) + "  |  " + text(row, R.id.description));
            }
            System.out.println("   controls: title \"" + text(activity.getWindow().getDecorView(), R.id.track_title)
                    + "\", time " + text(activity.getWindow().getDecorView(), R.id.time_current)
                    + " / " + text(activity.getWindow().getDecorView(), R.id.time_total)
                    + ", play " + shown(activity, R.id.play) + ", pause " + shown(activity, R.id.pause));
            TestSupport.endScreens();
        }
    }

    /**
     * Returns an empty string when no view has the id, so a screen without a control still prints
     * its line; a view with that id that is not a TextView throws ClassCastException.
     */
    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        return view != null ? String.valueOf(view.getText()) : "";
    }

    /**
     * A missing view counts as hidden, as do INVISIBLE and GONE.
     */
    private static String shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
