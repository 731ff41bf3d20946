/*
 * Gives every screen a shared base that configures the action bar in onCreate and colours it in
 * onPostCreate. It builds an options menu of navigation items from getParentClassNamesArray and
 * routes their selection through AdHelper.runAfterAd. Subclasses supply the layout, the flags that
 * decide Up and toolbar visibility, and the colour hook. The order of calls is super.onCreate,
 * then setContentView(), then the action bar setup, then onToolbarSwatchReady from onPostCreate. A
 * navigation item's id is its index in the class-name array, so that array must be the same when
 * the menu is built and when an item is picked.
 */
package com.ixlerel.dev14624.app1091379;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. The theme's action bar is the toolbar: the base sets its title and Up,
 * adds the navigation to the other screens of R.array.activity_000_classes to the options menu,
 * and calls the hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * The parent can be reached when the manifest declares a parent activity for the screen.
     * Every screen uses the same navigation style, so styleName does not change the answer.
     */
    public static class ParentChecker {
        /**
         * Only the manifest's parent-activity entry decides the answer; styleName is not read.
         */
        public boolean isReachable(Activity activity, String styleName) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    /** Sets the screen's layout; called by onCreate right after super.onCreate. */
    protected abstract void setContentView();

    /** Class names, relative to the package, of the screens the navigation leads to. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Together with isDetailActivity, this decides whether the Up arrow is shown.
     */
    protected abstract boolean isParentReachable();

    /**
     * False hides the action bar entirely in onCreate.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once, after onCreate, with the toolbar colour and the colour of its labels. -1 means no
     * colour: the screen keeps the theme's. The base knows only the toolbar theme's colorPrimary.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int labelColor);

    /** A delayed ad may be loaded now. The ad stand-in never delays, so nothing is left to do here. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before getSupportActionBar is read, so the action bar the subclass's
        // layout and theme produce is the one configured.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null, and then neither Up nor hiding is applied.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up shows for a detail screen even when the manifest names no parent; pressing it
                // then just finishes the screen.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A result of 0 means the theme sets no toolbar_theme, and the toolbar colour is then
        // passed as -1.
        int toolbarTheme = ScreenUtils.getThemeAttributeResource(this, R.attr.toolbar_theme);
        // The label colour is always -1 here, so subclasses keep the theme's label colour unless
        // they compute their own.
        onToolbarSwatchReady(toolbarTheme != 0 ? ScreenUtils.getThemePrimaryColor(this, toolbarTheme) : -1, -1);
    }

    /**
     * Does nothing on a screen without an action bar.
     */
    protected void setToolbarTitle(int stringRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        }
    }

    /**
     * Adds, when showNavigation is set, one item for each other screen of
     * getParentClassNamesArray(), titled with its label; the item id is the index in the array.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showNavigation) {
        if (showNavigation) {
            String[] names = getParentClassNamesArray();
            for (int i = 0; i < names.length; i++) {
                // The current screen is skipped by comparing its full class name. For example,
                // with names {"Main", "Player"}, the Player screen gets only "Main", with item id
                // 0.
                if (!getClass().getName().equals(getPackageName() + "." + names[i])) {
                    menu.add(R.id.navigation, i, Menu.NONE, ActivityUtils.getLabel(this, names[i]));
                }
            }
        }
        // Returning true shows the menu even when no item was added.
        return true;
    }

    /** A screen without its own options menu gets the navigation items. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Up goes to the declared parent, but the screen finishes even when there is none to
        // start.
        if (item.getItemId() == android.R.id.home) {
            // Up: back to the declared parent screen, reusing it when it is in the task.
            intent = NavUtils.getParentActivityIntent(this);
            if (intent != null) {
                // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward instead of
                // stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        if (item.getGroupId() == R.id.navigation) {
            // The item id is used as an index into the class-name array, matching the ids assigned
            // in onCreateOptionsMenu.
            intent = new Intent().setClassName(this, getPackageName() + "." + getParentClassNamesArray()[item.getItemId()]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The start is deferred to AdHelper, and this screen is not finished, so it stays
            // below the target unless CLEAR_TOP removes it.
            AdHelper.runAfterAd(this, new ActivityStarter(this, intent));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
