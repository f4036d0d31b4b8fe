/*
 * Before each test, starts the Audio472457 screen on a stored three-track playlist and waits for
 * the list. The tests then cover downloading and deleting a track through its menu, sizing the
 * cover by its image's ratio, and keeping the shown track info when the activity is recreated.
 */
package com.nordeto.aviciialbumtop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

/**
 * What all album screens share, through the fourth album's screen: the download menu, the cover
 * and the track info across a configuration change.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio472457Test {
    private ScreenDriver driver;
    private Audio472457 screen;

    @Before
    public void setUp() throws IOException {
        driver = new ScreenDriver(Audio472457.class);
        driver.storePlaylist();
        screen = driver.start();
        driver.host.runUntil(() -> driver.tracks().getCount() == 3);
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void downloadsATrackAndDeletesItFromTheTrackMenu() {
        String url = driver.base + "a.mp3";
        // Menu item 1 downloads and item 2 deletes; the delete must remove both the file and the
        // cache entry.
        driver.choose(0, 1);
        driver.host.runUntil(() -> driver.cache.isInCache(url));
        File file = new File(driver.cache.getItemPath(url));
        assertTrue(file.exists());
        driver.choose(0, 2);
        driver.host.runUntil(() -> !file.exists() && !driver.cache.isInCache(url));
    }

    @Test
    public void sizesTheCoverByItsImageAspectRatio() {
        View cover = screen.findViewById(R.id.album_cover);
        View album = screen.findViewById(R.id.album_screen);
        cover.requestLayout();
        // Idling runs the requested layout. The check below allows a tolerance of 120, which is
        // one pixel of height: height × 120 moves by 120 when the height rounds by one.
        ScreenDriver.idle();
        // The 120 x 80 placeholder, scaled to fit the width and half the screen's height.
        assertEquals(cover.getWidth() * 80, cover.getHeight() * 120, 120);
        // Either the screen's width or a cap of half its height limits the cover.
        assertTrue(cover.getWidth() == album.getWidth() || cover.getHeight() == album.getHeight() / 2);

        // A ratio view that is no ancestor: the walk ends at the window's root, and the width stays.
        AspectRatioImageView other = new AspectRatioImageView(screen, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.flags, "width").addAttribute(R.attr.heightRatio, "0.5")
            .addAttribute(R.attr.ratioViewId, "@id/info_title").build());
        // Gives the new view the same image as the screen's cover.
        other.setImageResource(R.drawable.cover_472457);
        ((ViewGroup) album).addView(other);
        // The width is exact at 300 and the height is unspecified, so the view must derive the
        // height: 200 equals 300 × 80 / 120, the 120 × 80 ratio applied to the kept width.
        other.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(200, other.getMeasuredHeight());
    }

    @Test
    public void keepsTheShownTrackInfoAcrossAConfigurationChange() {
        driver.choose(1, 0);
        driver.host.runUntil(() -> screen.trackInfoShown);
        // recreate() destroys this instance and builds a new one from saved state, so all six
        // track fields must survive in that state.
        driver.controller.recreate();
        Audio472457 recreated = driver.controller.get();
        assertTrue(recreated != screen && recreated.trackInfoShown);
        assertArrayEquals(new String[] {"Live", "", "", "", "", driver.base + "live"},
            new String[] {recreated.trackTitle, recreated.trackArtist, recreated.trackAlbum,
                recreated.trackGenre, recreated.trackLyrics, recreated.trackPath});
    }
}
