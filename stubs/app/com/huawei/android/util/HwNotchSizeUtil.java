// Stand-in for the Huawei device class that reports the screen notch (a device API).
// No notch unless a test sets notchSize to {width, height}.
package com.huawei.android.util;

public class HwNotchSizeUtil {
    public static int[] notchSize;

    public static boolean hasNotchInScreen() {
        return notchSize != null;
    }

    public static int[] getNotchSize() {
        return notchSize;
    }
}
