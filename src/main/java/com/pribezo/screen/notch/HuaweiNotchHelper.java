/*
 * Implements NotchDetector for Huawei devices by calling the vendor class
 * com.huawei.android.util.HwNotchSizeUtil through reflection. hasNotch asks that class whether the
 * screen has a notch and caches the answer, so the lookup runs at most once per instance and any
 * failure is kept as no notch. getNotchRects reads the notch width and height and turns them into
 * one rectangle in screen pixels. The rectangle is centred on the top edge, or moved to a side
 * edge for 90 and 270 degree rotations.
 */
package com.pribezo.screen.notch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.Window;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 华为手机判断及获取刘海
 */
public class HuaweiNotchHelper implements NotchDetector {

    /**
     * Set after the first hasNotch attempt, whether it worked or failed. Later calls return
     * notchResult without using reflection again.
     */
    private boolean notchChecked = false;

    private boolean notchResult = false;

    /**
     * Cached only by getNotchRects; hasNotch loads the vendor class separately.
     */
    private Class notchUtilClass;

    @Override
    public boolean hasNotch(Window window) {
        if (notchChecked) {
            return notchResult;
        }

        String hasNotchError = "hasNotchInScreen Exception";
        try {
            ClassLoader cl = window.getContext().getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            notchChecked = true;
            // The static method is invoked with the class as receiver, which reflection ignores
            // for static methods.
            notchResult = (boolean) get.invoke(HwNotchSizeUtil);
            return notchResult;
        } catch (ClassNotFoundException e) {
            hasNotchError = "hasNotchInScreen ClassNotFoundException";
        } catch (NoSuchMethodException e) {
            hasNotchError = "hasNotchInScreen NoSuchMethodException";
        } catch (Exception e) {
            hasNotchError = "hasNotchInScreen Exception";
        } catch (Throwable e) {
            // A throwable that is not an Exception returns false, since notchResult was never set,
            // and nothing is logged.
            notchChecked = true;
            return notchResult;
        }
        notchChecked = true;
        Log.e("HuaWeiAlienScreen", hasNotchError);
        return notchResult;
    }

    @Override
    public List<Rect> getNotchRects(Window window) {
        List<Rect> rectList = new ArrayList<>();

        if (null == window) {
            return rectList;
        }

        Rect screenSafeInsets = new Rect();
        try {
            Context context = window.getContext();
            if (notchUtilClass == null && context != null) {
                notchUtilClass = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            }
            if (notchUtilClass == null) {
                return rectList;
            }
            //得到宽和高的数据信息
            Method getNotchSize = notchUtilClass.getMethod("getNotchSize");
            // Index 0 is taken as the notch width and index 1 as its height. An array shorter than
            // two throws, and the catch below turns that into an empty list.
            int[] huaweiNotchSize = (int[]) getNotchSize.invoke(notchUtilClass);
            if (null == huaweiNotchSize) {
                return rectList;
            }
            DisplayMetrics dm;
            Resources res = context.getResources();
            if (res != null) {
                int notchWidth = huaweiNotchSize[0];
                int notchHeight = huaweiNotchSize[1];

                dm = res.getDisplayMetrics();
                // Portrait case, with the notch centred on the top edge: a width of 1080 and a
                // 300x80 notch give left 390, right 690, top 0, bottom 80.
                int left = (dm.widthPixels - notchWidth) / 2;

                screenSafeInsets.left = left;
                screenSafeInsets.top = 0;
                screenSafeInsets.right = left + notchWidth;
                screenSafeInsets.bottom = notchHeight;
                //根据屏幕旋转方向调整刘海区域
                int rotation = window.getWindowManager().getDefaultDisplay().getRotation();
                // ROTATION_0 and ROTATION_180 keep the top-edge rectangle computed above.
                switch (rotation) {
                    case Surface.ROTATION_90:
                        left = 0;
                        // At 90 degrees the notch sits on the left edge, so width and height swap.
                        // With heightPixels 1080 and the same 300x80 notch, the rectangle is left
                        // 0, top 390, right 80, bottom 690.
                        int top = (dm.heightPixels - notchWidth) / 2;
                        screenSafeInsets.left = left;
                        screenSafeInsets.top = top;
                        screenSafeInsets.right = left + notchHeight;
                        screenSafeInsets.bottom = top + notchWidth;
                        break;
                    case Surface.ROTATION_270:
                        // At 270 degrees the notch sits on the right edge. With widthPixels 2340
                        // it spans 2260 to 2340 across and 390 to 690 down.
                        left = dm.widthPixels - notchHeight;
                        top = (dm.heightPixels - notchWidth) / 2;
                        screenSafeInsets.left = left;
                        screenSafeInsets.top = top;
                        screenSafeInsets.right = left + notchHeight;
                        screenSafeInsets.bottom = top + notchWidth;
                        break;
                }
                rectList.add(screenSafeInsets);
            }
            return rectList;
        } catch (Exception e) {
            // Any reflection or display failure is logged and returns the list still empty,
            // because the rectangle is added only at the end of the try block.
            Log.e("HuaWeiAlienScreen", String.valueOf(e.getMessage()));
        }
        return rectList;
    }
}
