// Stand-in for the game framework's activity registry (host program, not part of this SDK).
package com.nirvana.android;

import android.app.Activity;

public class ActivityManager {
    private static Activity activity;

    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity current) {
        activity = current;
    }
}
