package com.torvevio.cheba.malak.app.zrikaphone;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: `mvn -q test -Dtest=AppStart` launches the app in its host (Robolectric) as the
 * launcher does and prints what the screen shows. Surefire's default patterns leave it out of the
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AppHost.install();
        final Activity activity = AppHost.launch(null).get();
        AppHost.runFor(100);
        System.out.println(screen(activity));
    }

    /** The action bar title, each visible row, and the player controls, one line each. */
    static String screen(final Activity activity) {
        final StringBuilder s = new StringBuilder();
        s.append("title: ").append(activity.getTitle()).append('\n');
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            s.append("row ").append(i + 1).append(':').append(texts(list.getChildAt(i))).append('\n');
        }
        s.append("track: ").append(text(activity, R.id.track_title)).append('\n');
        s.append("time: ").append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total)).append('\n');
        s.append("button: ").append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause");
        return s.toString();
    }

    private static String texts(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().length() > 0 ? " " + ((TextView) view).getText() : "";
        }
        String s = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                s += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return s;
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
