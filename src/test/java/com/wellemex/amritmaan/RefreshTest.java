/*
 * Launches Audio370210, waits for its two rows, then selects the toolbar's refresh item and checks
 * that its action view expands while the playlist is expanded again. Once the view collapses, the
 * stored status must be SAVED and the list must still hold two rows.
 */
package com.wellemex.amritmaan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Refresh: the expandable playlist is expanded again while the spinner shows. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    /**
     * Ends the launched screens so that none carry over into the next test.
     */
    @After
    public void endScreens() {
        TestSupport.endScreens();
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinner() {
        Audio370210 screen = TestSupport.launch(Audio370210.class);
        RecyclerView list = TestSupport.awaitRows(screen, 2);
        Toolbar actionBar = (Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        final MenuItem refresh = actionBar.getMenu().findItem(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        // Fails unless the action view collapses within the limit of 20000 given to runUntil.
        assertTrue(TestSupport.runUntil(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return !refresh.isActionViewExpanded();
            }
        }, 20000));
        assertEquals(PlaylistStatus.SAVED, Audio370210_PlaylistManager.readStatus(screen));
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
