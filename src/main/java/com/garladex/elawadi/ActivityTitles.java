package com.garladex.elawadi;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the activity at index in R.array.activity_000_classes; the app's label when
     * the index is -1 or the activity is unknown.
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < classes.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + classes[index]), 0)
                        .loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
