package ui;

import android.app.Activity;
import android.os.Build;

import app.util.AppUtils;

public abstract class ActivityStyle {
    // From API 35 windows draw edge-to-edge by default, so the content is padded by the window
    // insets, as SettingsActivity pads its list.
    public static void applyActivityStyle(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            AppUtils.applyWindowInsetsPadding(activity.findViewById(android.R.id.content));
        }
    }
}
