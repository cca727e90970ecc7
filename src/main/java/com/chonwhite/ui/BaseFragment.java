package com.chonwhite.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Base of the app's screens. Its view is its @Layout (or setContentView) content under a loading
 * overlay; the content stays hidden until showContent(). The @Binding and @OnClick fields are bound
 * before onConfigureView runs.
 *
 * The host (FragmentContainerActivity) calls onActivityCreated(Activity), builds the bar from
 * getActionBarController() and @ActionBar, calls didSetContentView(Activity), then adds the
 * fragment; onActivityDestroyed(Activity) comes from its onDestroy.
 *
 * Stand-in for the page-statistics service: each @Statistics page's start and end is logged
 * (tag "Statistics") in place of being sent to an analytics service.
 */
public class BaseFragment extends Fragment {

    private static final String TAG = "Statistics";

    private Binder binder = new Binder();

    private int contentLayoutId;

    private View contentView;
    private View loadingView;
    private boolean contentShown;
    private boolean loading;

    /** The host's bar area, null when the fragment has no host bar. */
    private ViewGroup actionBarContainer;
    private ActionBarController actionBarController;
    /** The view of a setActionBarLayout call, which replaced the controller's view. */
    private View customActionBarView;
    private boolean actionBarHidden;

    /** Back or up: the host's Back handling, which asks handleBackKey first. */
    protected View.OnClickListener backButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().onBackPressed();
        }
    };

    /** The host's activity exists; no view yet, and the fragment may not be attached. */
    public void onActivityCreated(Activity activity) {
    }

    /** The host has set its content and built the bar. */
    public void didSetContentView(Activity activity) {
    }

    /** The host activity is being destroyed. */
    public void onActivityDestroyed(Activity activity) {
    }

    /** The standard bar of this screen, or null for none. */
    protected ActionBarController getActionBarController() {
        return null;
    }

    /** Called once per created view, after binding. */
    protected void onConfigureView(View rootView) {
    }

    /** Hook for wiring a custom bar view. */
    protected void configureActionBar(View actionBarView) {
    }

    /** Overrides @Layout; takes effect when the view is next created. */
    protected void setContentView(int layoutResId) {
        contentLayoutId = layoutResId;
    }

    protected Binder getBinder() {
        return binder;
    }

    /** Back was pressed; true when consumed. */
    public boolean handleBackKey() {
        return false;
    }

    protected FragmentManager getSupportChildFragmentManager() {
        return getChildFragmentManager();
    }

    /** Height in px of this screen's area below the bar. */
    public int getContentHeight() {
        return getView() == null ? 0 : getView().getHeight();
    }

    protected void showContent() {
        contentShown = true;
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
        updateLoadingView();
    }

    /** Shows the loading overlay above the content. */
    protected void showLoading() {
        loading = true;
        updateLoadingView();
    }

    protected void hideLoading() {
        loading = false;
        updateLoadingView();
    }

    protected void hideActionBar() {
        actionBarHidden = true;
        if (actionBarContainer != null) {
            actionBarContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the bar with the given layout and shows it. Without a host bar the inflated view is
     * returned detached.
     */
    protected View setActionBarLayout(int layoutResId) {
        if (actionBarContainer == null) {
            return LayoutInflater.from(getActivity()).inflate(layoutResId, null);
        }
        View view = LayoutInflater.from(actionBarContainer.getContext())
                .inflate(layoutResId, actionBarContainer, false);
        actionBarContainer.removeAllViews();
        actionBarContainer.addView(view);
        customActionBarView = view;
        actionBarHidden = false;
        actionBarContainer.setVisibility(View.VISIBLE);
        return view;
    }

    /** The class whose @ActionBar and @Statistics describe this screen. */
    Class<?> getAnnotatedClass() {
        return getClass();
    }

    /** Builds the bar in the host's bar area; called by the host before didSetContentView. */
    void setupActionBar(Activity activity, ViewGroup container) {
        actionBarContainer = container;
        actionBarController = getActionBarController();
        if (actionBarController != null) {
            actionBarController.setActivity(activity);
            ActionBar actionBar = getAnnotatedClass().getAnnotation(ActionBar.class);
            if (actionBar != null) {
                actionBarController.setTitle(actionBar.title());
            }
            container.addView(actionBarController.onCreateView(LayoutInflater.from(activity), container));
        }
        boolean shown = actionBarController != null && !actionBarHidden;
        container.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /** Sets the title on a custom Toolbar bar if one is shown, else on the controller. */
    void setActionBarTitle(String title) {
        if (customActionBarView instanceof Toolbar) {
            ((Toolbar) customActionBarView).setTitle(title);
        } else if (actionBarController != null) {
            actionBarController.setTitle(title);
        }
    }

    /** The content of the view: the layout of setContentView or @Layout. */
    View createContentView(LayoutInflater inflater, ViewGroup parent) {
        int layoutId = contentLayoutId;
        if (layoutId == 0) {
            Layout layout = getClass().getAnnotation(Layout.class);
            if (layout == null) {
                return new FrameLayout(parent.getContext());
            }
            layoutId = layout.id();
        }
        return inflater.inflate(layoutId, parent, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        contentView = createContentView(inflater, root);
        root.addView(contentView);

        // The overlay is clickable so that it keeps touches from the content under it.
        FrameLayout overlay = new FrameLayout(getActivity());
        overlay.setClickable(true);
        overlay.addView(new ProgressBar(getActivity()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadingView = overlay;

        contentShown = false;
        loading = false;
        contentView.setVisibility(View.INVISIBLE);
        updateLoadingView();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binder.bindView(this, contentView);
        onConfigureView(contentView);
    }

    @Override
    public void onResume() {
        super.onResume();
        Statistics statistics = getAnnotatedClass().getAnnotation(Statistics.class);
        if (statistics != null) {
            Log.i(TAG, "page start: " + statistics.page());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Statistics statistics = getAnnotatedClass().getAnnotation(Statistics.class);
        if (statistics != null) {
            Log.i(TAG, "page end: " + statistics.page());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
        loadingView = null;
    }

    private void updateLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(loading || !contentShown ? View.VISIBLE : View.GONE);
        }
    }
}
