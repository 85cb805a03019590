package com.wellemex.amritmaan;

import android.support.v7.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScratchTest {
    @Test
    public void screens() throws Exception {
        Audio370210 a = TestSupport.launch(Audio370210.class);
        TestSupport.runUntil(null, 3000);
        RecyclerView r = (RecyclerView) a.findViewById(R.id.recycler);
        System.out.println("SCRATCH 210 rows=" + r.getAdapter().getItemCount() + " status=" + Audio370210_PlaylistManager.readStatus(a)
            + " files=" + java.util.Arrays.toString(a.fileList()));
        Audio370167 b = TestSupport.launch(Audio370167.class);
        r = (RecyclerView) b.findViewById(R.id.recycler);
        System.out.println("SCRATCH 167 rows=" + r.getAdapter().getItemCount());
    }
}
