package com.wellemex.amritmaan;

import static org.robolectric.Shadows.shadowOf;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaybackDebugTmp {
    @Test
    public void t() throws Exception {
        Audio370167 screen = TestSupport.launch(Audio370167.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.settle();
        System.out.println("DBG state " + TestSupport.audioService.getPlaybackState() + " pl " + TestSupport.audioService.getPlaylist() + " folder " + TestSupport.audioService.getPlaylist().folder);
        System.out.println("DBG assets " + java.util.Arrays.toString(screen.getAssets().list("audio370167")));
        try { screen.getAssets().openFd("audio370167/track1.wav"); } catch (Exception e) { e.printStackTrace(); }
    }
}
