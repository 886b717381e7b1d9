/*
 * A contract for detecting a display cutout and returning its rectangles for a window.
 */
package com.pribezo.screen.notch;

import android.graphics.Rect;
import android.view.Window;

import java.util.List;

/**
 * 刘海屏检测
 */
public interface NotchDetector {
    boolean hasNotch(Window window);

    List<Rect> getNotchRects(Window window);
}
