package com.chonwhite.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A page with its own @Layout view that is not a Fragment: the root of a ViewControllerFragment,
 * a ViewPager page (ViewControllerAdapter) or the body of an ActionSheet. Its view is inflated
 * and configured once, and reused until its host destroys it.
 *
 * Bar calls (hideActionBar, setActionBarLayout, setTitle) act on the activity's bar only when the
 * controller is the root of a ViewControllerFragment; for pages and sheet bodies they change
 * nothing, and setActionBarLayout returns a detached view.
 */
public class ViewController {

    private FragmentActivity activity;
    private Fragment fragment;
    private View view;
    private boolean configured;

    /** The fragment whose bar this controller owns; set only for a root controller. */
    BaseFragment barHost;

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public View getView() {
        return view;
    }

    /** Called once after the view is inflated; the default calls onConfigureView(getView()). */
    protected void onConfigureView() {
        onConfigureView(getView());
    }

    protected void onConfigureView(View rootView) {
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    /** The view is going away; undo what onConfigureView registered. */
    protected void onDestroyView() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The standard bar when this controller is the root of a screen, or null for none. */
    protected ActionBarController getActionBarController() {
        return null;
    }

    protected void hideActionBar() {
        if (barHost != null) {
            barHost.hideActionBar();
        }
    }

    protected View setActionBarLayout(int layoutResId) {
        if (barHost != null) {
            return barHost.setActionBarLayout(layoutResId);
        }
        return LayoutInflater.from(activity).inflate(layoutResId, null);
    }

    protected void configureActionBar(View actionBarView) {
    }

    protected void setTitle(String title) {
        if (barHost != null) {
            barHost.setActionBarTitle(title);
        }
    }

    /** Inflates the @Layout view with the activity's inflater if there is none yet. */
    View createView() {
        if (view == null) {
            Layout layout = getClass().getAnnotation(Layout.class);
            view = LayoutInflater.from(activity).inflate(layout.id(), null);
        }
        return view;
    }

    /** Runs onConfigureView once per view. The flag is set first, so re-entry does nothing. */
    void configureView() {
        if (!configured) {
            configured = true;
            onConfigureView();
        }
    }

    View buildView() {
        createView();
        configureView();
        return view;
    }

    /** Calls onDestroyView and drops the view, so the next host builds a new one. */
    void destroyView() {
        if (view == null) {
            return;
        }
        if (configured) {
            configured = false;
            onDestroyView();
        }
        view = null;
    }
}
