/*
 * Checks HuaweiNotchHelper on a 2340 by 1080 dp mdpi screen, where one dp is one pixel, with the
 * notch size set through the Huawei stub. It also checks SystemPropertyReader against overridden
 * system properties. rects() sets the display's rotation before asking for rectangles, so each
 * call sees the rotation it is given. tearDown clears the notch size, so a notch set in one test
 * never reaches the next.
 */
package com.pribezo.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Surface;
import android.view.Window;

import com.huawei.android.util.HwNotchSizeUtil;
import com.pribezo.screen.notch.HuaweiNotchHelper;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

/** Job 30: the Huawei notch and the system properties. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2340dp-h1080dp-mdpi")
public class ScreenTest {

    @After
    public void tearDown() {
        HwNotchSizeUtil.notchSize = null;
    }

    private static List<Rect> rects(HuaweiNotchHelper helper, Window window, int rotation) {
        shadowOf(window.getWindowManager().getDefaultDisplay()).setRotation(rotation);
        return helper.getNotchRects(window);
    }

    @Test
    public void huaweiNotchIsOneRectangleOnTheEdgeTheRotationPutsItOn() {
        Window window = Robolectric.setupActivity(Activity.class).getWindow();
        HwNotchSizeUtil.notchSize = new int[]{300, 80};
        HuaweiNotchHelper helper = new HuaweiNotchHelper();
        assertTrue(helper.hasNotch(window));
        // A 300 by 80 notch is centred on the top edge: (2340 - 300) / 2 = 1020, so x runs from
        // 1020 to 1320 and y from 0 to 80.
        assertEquals(List.of(new Rect(1020, 0, 1320, 80)), rects(helper, window, Surface.ROTATION_0));
        // At 90 degrees it sits on the left edge, centred vertically: (1080 - 300) / 2 = 390, so y
        // runs from 390 to 690.
        assertEquals(List.of(new Rect(0, 390, 80, 690)), rects(helper, window, Surface.ROTATION_90));
        assertEquals(List.of(new Rect(1020, 0, 1320, 80)), rects(helper, window, Surface.ROTATION_180));
        // At 270 degrees it moves to the right edge: 2340 - 80 = 2260 gives x from 2260 to 2340.
        // At 180 degrees it stays on top, as at 0.
        assertEquals(List.of(new Rect(2260, 390, 2340, 690)), rects(helper, window, Surface.ROTATION_270));
        HwNotchSizeUtil.notchSize = null;
        // hasNotch stays true after the size is cleared, so the helper keeps the answer from its
        // first check.
        assertTrue(helper.hasNotch(window));
    }

    @Test
    public void withoutANotchOrAPropertyTheAnswersAreEmpty() {
        Window window = Robolectric.setupActivity(Activity.class).getWindow();
        HuaweiNotchHelper helper = new HuaweiNotchHelper();
        // With no notch size set, hasNotch is false and the rectangle list is empty.
        assertFalse(helper.hasNotch(window));
        assertTrue(helper.getNotchRects(window).isEmpty());

        // Surrounding spaces are trimmed from the value, and an unknown or null key gives an empty
        // answer.
        ShadowSystemProperties.override("persist.test.notch", "  on ");
        SystemPropertyReader reader = SystemPropertyReader.getInstance();
        assertEquals("on", reader.getProperty("persist.test.notch"));
        assertEquals("", reader.getProperty("persist.test.none"));
        assertEquals("", reader.getProperty(null));
    }
}
