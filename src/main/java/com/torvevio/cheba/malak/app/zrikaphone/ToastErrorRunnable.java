package com.torvevio.cheba.malak.app.zrikaphone;

import android.widget.Toast;

/**
 * Closes dialog 3, then reports the failed track info lookup in a long toast.
 */
final class ToastErrorRunnable implements Runnable {
    final Audio237219 d;
    ToastErrorRunnable(final Audio237219 _d) { d = _d; }
    @Override public final void run() {
        d.removeDialog(3);
        Toast.makeText(d,
            R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
