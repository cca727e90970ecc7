package com.chonwhite.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Builds the bar a host shows above a screen. The host gives it the activity and the screen's
 * @ActionBar title, then asks it once for its view. A subclass that shows the title overrides
 * setTitle (calling super) so that a later title reaches a view that already exists.
 */
public abstract class ActionBarController {

    private Activity activity;
    private String title;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Creates the bar view. The host adds it to parent itself, so it must not be attached here.
     */
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup parent);
}
