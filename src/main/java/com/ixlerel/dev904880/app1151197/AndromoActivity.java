/*
 * Gives every screen the same start-up. onCreate lays out the subclass's view and installs its
 * toolbar as the action bar. The up arrow shows for detail screens and for screens with a
 * reachable parent. The status bar gets colorPrimaryDark unless the subclass colours it, and the
 * ad load is posted to run after creation. onPostCreate then resolves the toolbar theme's colours
 * and hands them to onToolbarSwatchReady, and the menu helper tints icons with the same text
 * colour. The home item finishes the screen rather than starting a parent, so going up returns to
 * the screen below in the task.
 */
package com.ixlerel.dev904880.app1151197;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: sets the screen's content view and toolbar, tells the screen the
 * toolbar's colours, loads ads once the screen is up, and goes up to a parent screen when one is
 * reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether any of a screen's parent screens is part of the app.
     */
    static class ParentChecker {
        /**
         * Tries each name from getParentClassNamesArray in order and answers true at the first one
         * that loads as a class and is an Activity subclass. Names that are no class, or classes
         * that are not Activities, are skipped. An empty array gives false.
         */
        boolean isReachable(AndromoActivity activity, String theme) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // asSubclass throws ClassCastException for a loaded class that is not an
                    // Activity, so only real screens count.
                    Class.forName(className).asSubclass(Activity.class);
                    return true;
                } catch (ClassNotFoundException | ClassCastException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }

    /**
     * Together with isDetailActivity, this decides whether the toolbar shows the up arrow.
     */
    protected abstract boolean isParentReachable();

    /**
     * Fully qualified class names, in the form Class.forName takes; ParentChecker walks them in
     * order.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * A detail screen always shows the up arrow, whether or not a parent is reachable.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Sets the screen's layout; it holds the toolbar when isToolbarEnabled.
     */
    protected abstract void setContentView();

    /**
     * When this returns false, onCreate never looks up R.id.toolbar and installs no support action
     * bar.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True when the screen colours the status bar itself.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Told the toolbar's background colour and the colour of the text on it.
     */
    protected void onToolbarSwatchReady(int titleBgColor, int textColor) {
    }

    /**
     * Called once the screen is showing, to load its ads.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, or the toolbar lookup could not find the view.
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view is accepted: the screen then has no support action
            // bar, and setToolbarTitle falls back to the window title.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // getSupportActionBar is not null here because the toolbar was just installed as
                // the action bar.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
        // A subclass that colours the status bar itself returns true, so this colorPrimaryDark
        // default does not overwrite its colour.
        if (!getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        // Posting to the decor view defers the ad load until the current creation pass on the main
        // thread is done. isFinishing skips the load for a screen that called finish in the
        // meantime.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A result of 0 means the theme sets no toolbar_theme; the text colour passed on is then
        // -1 instead of a looked-up colour.
        final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        final int textColor = toolbarTheme != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme)) : -1;
        // onPostCreate runs after onCreate and onStart, so subclasses get the swatch once their
        // views exist.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), textColor);
    }

    protected void setToolbarTitle(int titleResId) {
        // Before a toolbar is installed, or when the layout has none, the title goes to the window
        // instead.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Finishes the screen's options menu; with tintIcons its icons take the toolbar's text colour.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons) {
            // Uses the same toolbar_theme lookup as onPostCreate, so the icons match the toolbar's
            // title text.
            final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            final int color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            for (int i = 0; i < menu.size(); i++) {
                final Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate gives this icon its own drawable state, so the filter does not carry
                    // over to other users of the same drawable resource.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        // Not an override: subclasses call it from their own onCreateOptionsMenu once the menu is
        // filled, and it returns the framework's default answer.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home; finishing returns to the screen below in the
        // back stack rather than starting a parent screen anew.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
