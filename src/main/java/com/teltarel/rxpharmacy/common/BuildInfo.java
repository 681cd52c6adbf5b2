/*
 * Static build and platform checks. One method tests the SDK level against Android Q, one compares
 * a build-type string resource to "debug", and two getters expose static flags.
 */
package com.teltarel.rxpharmacy.common;

import android.content.Context;
import android.os.Build;

import com.teltarel.a1587993880.R;

public class BuildInfo {

    private static boolean overrideEnabled;
    private static boolean forceLegacyMode;

    public static boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isTestBuild() {
        return false;
    }

    public static boolean isDebugBuild(Context context) {
        // A null context reports a non-debug build instead of failing on the resource lookup.
        if (context == null) {
            return false;
        }

        final String buildType = context.getResources().getString(R.string.build_type);
        return "debug".equals(buildType);
    }

    public static boolean isLegacyModeForced() {
        return forceLegacyMode;
    }

    public static boolean isOverrideEnabled() {
        return overrideEnabled;
    }
}
