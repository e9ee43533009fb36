/*
 * Base activity whose onCreate sets the subclass's content view and then sets up the support
 * action bar. The bar is hidden when isToolbarEnabled is false; otherwise it shows an up arrow
 * exactly when isParentReachable says so. That arrow reaches onOptionsItemSelected as
 * android.R.id.home and closes the screen. ParentChecker is a check a subclass can call from its
 * own isParentReachable override; it probes each name from getParentClassNamesArray against the
 * package manager. The remaining hooks return defaults for subclasses to override.
 */
package com.Talrivia.jennie.solo.offline;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the content view, and shows the action bar with an up arrow
 * when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A parent is reachable when one of the activity's parent class names is an activity of this
     * app.
     */
    public static class ParentChecker {
        /**
         * Returns true at the first class name the package manager knows as an activity of this
         * app. An empty array, which getParentClassNamesArray gives by default, yields false.
         */
        public boolean isParentReachable(final AndromoActivity activity, final String style) {
            for (final String className : activity.getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Empty by default, so ParentChecker finds no parent unless a subclass lists class names here.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * False by default, so the up arrow appears only on screens that override this.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Ads are not part of this app; screens hook their ad loading here. */
    public void onDelayedAdLoad() {
    }

    /** Called with a colour picked for the toolbar, -1 for none. */
    protected void onToolbarSwatchReady(final int toolbarSwatch, final int accent) {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before the action bar is read, so the subclass's layout is in
        // place when the bar is looked up.
        setContentView();
        final ActionBar actionBar = getSupportActionBar();
        // With no action bar, as with a theme that has none, both the up arrow and the hiding are
        // skipped.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(final int titleRes) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * For screens that inflate their own menu first; the menu is shown when this returns true.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean inflateMore) {
        // Returns the framework's result for the menu, which a subclass has inflated into
        // beforehand.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Finishing goes back to whatever screen lies below in the task; the parent is not started
        // anew.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
