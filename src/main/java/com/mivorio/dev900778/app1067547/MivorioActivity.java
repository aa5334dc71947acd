/*
 * Works as a template for the screens. onCreate calls the subclass's setContentView() hook and
 * then wires the toolbar, onPostCreate passes the toolbar colour to onToolbarSwatchReady, and
 * onStart and onStop schedule and cancel the ad load. Subclasses steer all this by overriding
 * small boolean and string hooks, which default to off or empty. Up navigation checks
 * isDetailActivity and the parent class names, then always closes the screen.
 */
package com.mivorio.dev900778.app1067547;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, sets up the
 * toolbar, navigates Up to the parent screen and loads the content ad once the screen is up.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final String TAG = "MivorioActivity";
    private static final long AD_LOAD_DELAY_MS = 1000;

    /** Tells whether a named look of the app applies on this device. */
    public static class ThemeChecker {
        /** "material" applies from Lollipop, where the platform draws Material controls. */
        public boolean isEnabled(Context context, String themeName) {
            return "material".equals(themeName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    /**
     * Created with the field initialisers, so it posts to the thread that builds the activity,
     * which is the main thread.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /**
     * Off by default: without an override, neither the toolbar setup nor the colour callback runs.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    /** Whether this base colours the status bar with the toolbar's colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Also gates the handling of the home button in onOptionsItemSelected, not only whether the
     * arrow is shown.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the screens Up may lead to, the first one that exists taken. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** A detail screen goes Up by closing, back to the screen it was opened from. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" instead of failing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** The toolbar's background and text colours are known; -1 when there is none. */
    protected void onToolbarSwatchReady(int bgColor, int txtColor) {
    }

    /** Called once the screen has started, to load its content ad. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the lookup below, because findViewById finds the toolbar only after the
        // layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar skips the setup without error.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /** Once the screen has built its views, it gets the toolbar's colour for its own controls. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            // setStatusBarColor exists only from Lollipop on, hence the version check.
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(toolbarColor);
            }
            // The text colour is always -1 here, because only the background colour is resolved.
            onToolbarSwatchReady(toolbarColor, -1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "Screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
        // The ad loads a second after the screen starts; onStop removes the pending post, so a
        // screen left within that second never loads it.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** The base's part of the options menu: it has no extra items to add, and the menu shows. */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
        // Ignores inflater and extraItems and returns the platform's answer for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void navigateUp() {
        if (!isDetailActivity()) {
            // Tries the names in order; a name that is no class is logged and the next one is
            // tried.
            for (String className : getParentClassNamesArray()) {
                try {
                    Intent intent = new Intent(this, Class.forName(className));
                    // CLEAR_TOP with SINGLE_TOP brings back an existing instance of the parent and
                    // drops the screens above it, instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    break;
                } catch (ClassNotFoundException e) {
                    Log.w(TAG, "No parent screen " + className);
                }
            }
        }
        // Runs in every case, so a detail screen, or one whose parents all fail to load, simply
        // closes.
        finish();
    }
}
