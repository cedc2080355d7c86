package com.torvevio.cheba.malak.app.zrikaphone;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, by their index in R.array.activity_000_classes. A title is the
 * activity's label in the manifest.
 */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * An index outside the array, such as -1 for an activity that is not listed, gives the app's
     * label.
     */
    public static String getTitle(final Context context, final int activityIndex) {
        final PackageManager packageManager = context.getPackageManager();
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classes.length) {
            try {
                return packageManager.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classes[activityIndex]), 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
