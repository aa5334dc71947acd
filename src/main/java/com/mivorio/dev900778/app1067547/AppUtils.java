/*
 * Small helpers that read the current theme's accent colour through ThemeUtils and take the app's
 * label from its ApplicationInfo through the package manager.
 */
package com.mivorio.dev900778.app1067547;

import android.content.Context;

final class AppUtils {
    private AppUtils() {
    }

    /** The theme's accent colour. */
    static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /** The app's name, shared when there is nothing else to share; the same for every colour. */
    static String getAppName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
