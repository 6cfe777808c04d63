// Stand-in for the ad service (not rebuilt here): it shows no ads and loads nothing.
package com.garladex.elawadi;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    /** Would load a content ad into the layout; the stand-in leaves the layout empty. */
    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the shown ads; the stand-in has none. */
    static void refresh() {
    }
}
