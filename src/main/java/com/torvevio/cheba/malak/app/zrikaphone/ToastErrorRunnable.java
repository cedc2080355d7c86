/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.torvevio.cheba.malak.app.zrikaphone;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
    final Audio237219 activity;
    ToastErrorRunnable(final Audio237219 activity) { this.activity = activity; }
    @Override public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity,
            R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
