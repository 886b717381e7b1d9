/*
 * Checks how the login screens pick their background from the config keys Login_videobgMode and
 * Login_videobgUrl, and when the remote video is downloaded into the folder at Comm.GMPath. The
 * download test boots the game several times against the platform server and counts requests in
 * the shadow DownloadManager. The mode test calls Res.OverrideLayout directly on a bare
 * FrameLayout. Files written into the shared folder are deleted after each test, so a file left by
 * one test cannot change another test's background.
 */
package com.lornevio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.FrameLayout;

import com.jrgame.fr.Harness;
import com.jrgame.fr.R;
import com.lornevio.sdk.GMStatic;
import com.lornevio.sdk.ac.GMMainActivity;
import com.lornevio.sdk.module.CustomVideoView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/** Job 26 (the login screens' background) and job 3's download of the login video. */
@RunWith(RobolectricTestRunner.class)
public class LoginBackgroundTest {
    /**
     * Files in this folder outlive a single test, which is why tearDown removes them.
     */
    private static final File FOLDER = new File(Comm.GMPath);
    private static final String BUNDLED_VIDEO = "android.resource://com.jrgame.fr/" + R.raw.videobg;

    @After
    public void tearDown() throws Exception {
        // The empty name resolves to the folder itself, and delete() removes a folder only once it
        // is empty, so the folder comes last, after both files.
        for (String name : new String[]{"bg.mp4", "bg.png", ""}) {
            new File(FOLDER, name).delete();
        }
        Harness.reset();
    }

    /** The video the background plays: the last child added after the screen's own content. */
    private static String video(FrameLayout layout) {
        // Assumes the background view is added after the layout's own children, so the last child
        // is the CustomVideoView that holds the video address.
        return shadowOf((CustomVideoView) layout.getChildAt(layout.getChildCount() - 1)).getVideoURIString();
    }

    private static String video(GMMainActivity screen) {
        return video((FrameLayout) screen.findViewById(Harness.id("mainbglayout")));
    }

    @Test
    public void loginVideoIsDownloadedAtTheNextStartAndThenPlaysBehindTheLoginChoice() throws Exception {
        Harness.platform("Login_videobgMode", "2", "Login_videobgUrl", "http://127.0.0.1/media/bg.mp4");
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        Harness.boot();
        // The first boot only fetches the config; waiting until the video address is non-empty
        // ensures the next boot can see it.
        Harness.waitFor("the video's address", () -> !GMStatic.getGMConfig().get("Login_videobgUrl").isEmpty());
        Harness.nextStarted();

        // The next start, with the address known and no file yet: one download into the folder Res reads.
        Harness.boot();
        // The second boot makes exactly one request, with bg.mp4 in the folder as its destination.
        // The screen still plays the bundled video because no file exists there yet.
        assertEquals(1, downloads.getRequestCount());
        assertEquals(Uri.fromFile(new File(FOLDER, "bg.mp4")), shadowOf(downloads.getRequest(0)).getDestination());
        assertEquals(BUNDLED_VIDEO, video(Harness.openNext(GMMainActivity.class)));

        // An empty bg.mp4 is enough for the screen to switch to the file's path, and a further
        // boot then makes no new request, so the count stays at 1.
        FOLDER.mkdirs();
        new File(FOLDER, "bg.mp4").createNewFile();
        assertEquals("/sdcard/lornevio/bg.mp4", video(Harness.open(new Intent(app, GMMainActivity.class))));
        Harness.boot();
        Harness.nextStarted();
        assertEquals(1, downloads.getRequestCount());
    }

    private static FrameLayout background(String mode) {
        // The mode is set on the shared config before the layout is built so that
        // Res.OverrideLayout reads it. Each call builds a new FrameLayout, so every mode starts
        // with no children and no background.
        GMStatic.getGMConfig().set("Login_videobgMode", mode);
        FrameLayout layout = new FrameLayout(RuntimeEnvironment.getApplication());
        Res.OverrideLayout(layout.getContext(), layout);
        return layout;
    }

    @Test
    public void eachModeSetsItsBackground() throws Exception {
        // This test never boots the game, so the context is set directly before the config is
        // used.
        GMStatic.mContext = RuntimeEnvironment.getApplication();
        GMStatic.getGMConfig().set("Login_videobgUrl", "http://127.0.0.1/media/bg.png");
        FrameLayout none = background("0");
        assertEquals(0, none.getChildCount());
        assertNull(none.getBackground());
        assertEquals(BUNDLED_VIDEO, video(background("1")));
        // Modes 3 and 4 show the bundled image while there is no bg.png. Mode 4 switches to a
        // downloaded file once one exists, which the width check below shows.
        assertEquals(R.raw.imagebg, shadowOf(background("3").getBackground()).getCreatedFromResId());
        assertEquals(R.raw.imagebg, shadowOf(background("4").getBackground()).getCreatedFromResId());

        FOLDER.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(FOLDER, "bg.png"))) {
            // Writes a real 5-by-3 PNG so that it decodes; its width of 5 tells it apart from the
            // bundled image.
            Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(5, background("4").getBackground().getIntrinsicWidth());
    }
}
