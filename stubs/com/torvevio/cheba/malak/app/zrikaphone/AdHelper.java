/*
 * Stand-in for the ad service, which is not part of this project. It shows no ad: the content
 * ad area is left empty, and nothing is requested from any server.
 */
package com.torvevio.cheba.malak.app.zrikaphone;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    /**
     * Would fill the layout with a content ad. The stand-in leaves it as it is.
     */
    public static void showContentAd(final Activity activity, final LinearLayout layout) {
    }

    /**
     * Would ask for fresh ads. The stand-in has none.
     */
    public static void refresh() {
    }
}
