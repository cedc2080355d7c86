package com.torvevio.cheba.malak.app.zrikaphone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the subclass's content view, sets up the action bar and
 * tells the subclass the toolbar colors once they are known.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView();
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            if (this.isToolbarEnabled()) {
                // The up arrow shows for a detail screen and for a screen whose parent can be
                // reached.
                actionBar.setDisplayHomeAsUpEnabled(this.isDetailActivity() || this.isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so its views exist when the colors are handed over.
     * The delayed ad load waits until the content has been laid out.
     */
    @Override
    protected void onPostCreate(final Bundle bundle) {
        super.onPostCreate(bundle);
        if (this.isToolbarEnabled() && this.getSupportActionBar() != null) {
            // The background is the action bar's color. No foreground is given (-1), so the
            // subclass takes it from its toolbar theme.
            this.onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
        this.getWindow().getDecorView().post(new Runnable() {
            @Override
            public final void run() {
                AndromoActivity.this.onDelayedAdLoad();
            }
        });
    }

    public void setToolbarTitle(final int resId) {
        this.setTitle(resId);
    }

    /**
     * The up arrow closes the screen, which returns to the screen that opened it.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes onCreateOptionsMenu(Menu) for a subclass that has filled the menu. The base class
     * adds no items of its own, whatever addCommonItems says, and the menu is always shown.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once after the content is laid out. Ads come from AdHelper, so the base class loads
     * none itself.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's layout. Called by onCreate before anything looks up a view.
     */
    protected abstract void setContentView();

    /**
     * The toolbar's background and foreground colors, -1 for a color that is not known.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names, without the package prefix, of the activities that may be this screen's parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Tells whether the up arrow can lead somewhere: an activity of getParentClassNamesArray(),
     * other than the screen itself, is declared in the app.
     */
    public static class ParentChecker {
        /**
         * The navigation style names the caller's kind of navigation; it does not change the
         * answer. An activity that is not an AndromoActivity has no parents.
         */
        public boolean isReachable(final Activity activity, final String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            final String[] names = ((AndromoActivity)activity).getParentClassNamesArray();
            final String prefix = activity.getPackageName() + ".";
            for (final String name : names) {
                final String className = prefix + name;
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app; the next name is tried.
                }
            }
            return false;
        }
    }
}
