package com.mivorio.dev686881.app884088;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the screens: sets the content and the toolbar, and loads ads once the screen is up.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * A parent is reachable when one of the activity's parent class names is an activity of this app.
     */
    public static class ParentReachability {
        public boolean isReachable(Activity activity, String flavour) {
            if (activity instanceof MivorioActivity) {
                for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    Intent parent = new Intent().setClassName(activity, name);
                    if (activity.getPackageManager().resolveActivity(parent, 0) != null) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int res) {
        setTitle(res);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extra) {
        return true;
    }

    public void onDelayedAdLoad() {
        AdManager.loadInterstitial(this);
    }

    /**
     * Called with a toolbar colour and its text colour once known; -1 means none.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }
}
