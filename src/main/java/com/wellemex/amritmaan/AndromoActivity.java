package com.wellemex.amritmaan;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens. onCreate sets the screen's content view before returning, so a
 * screen can look its views up right after super.onCreate. The toolbar colors are handed to
 * onToolbarSwatchReady from onPostCreate, once the screen's own onCreate has inflated its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.init(getApplicationContext());
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * -1 as the title swatch means none is known, so the screen takes its colors from the
     * toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int swatch, int titleSwatch) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A parent is reachable when the activity names at least one parent class that can be
     * loaded. The style is not used.
     */
    public static class ParentHelper {

        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
                if (classNames != null) {
                    for (String className : classNames) {
                        try {
                            Class.forName(className);
                            return true;
                        } catch (ClassNotFoundException e) {
                            // try the next name
                        }
                    }
                }
            }
            return false;
        }
    }
}
