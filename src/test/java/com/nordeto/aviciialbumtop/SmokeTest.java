package com.nordeto.aviciialbumtop;

import static org.junit.Assert.*;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void smoke() throws Exception {
        ServiceHost host = new ServiceHost();
        host.bindCacheService();
        Audio471013 a = Robolectric.buildActivity(Audio471013.class).setup().get();
        ListView list = a.findViewById(R.id.album_tracks);
        host.runUntil(() -> list.getAdapter().getCount() == 3 && Audio471013_PlaylistManager.readStatus(a) == LoadStatus.SAVED);
        System.out.println("STATUS " + Audio471013_PlaylistManager.readStatus(a) + " " + a.getFileStreamPath("playlist_471013").exists());
    }
}
