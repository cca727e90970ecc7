package com.chonwhite.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hosts a ViewController as the root of a screen. The controller's getActionBarController(),
 * @ActionBar and @Statistics describe the screen, its bar calls act on the activity's bar, and it
 * gets onResume, onPause, onDestroyView and onActivityResult from this fragment.
 */
public class ViewControllerFragment extends BaseFragment {

    private static final String KEY_VIEW_CONTROLLER_CLASS = "viewControllerClass";

    private ViewController viewController;

    /** Kept in the arguments, so a fragment restored by the FragmentManager knows it too. */
    public void setViewControllerClass(Class<?> viewControllerClass) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_VIEW_CONTROLLER_CLASS, viewControllerClass);
        setArguments(arguments);
    }

    private ViewController getViewController() {
        if (viewController == null) {
            Class<?> type = (Class<?>) getArguments().getSerializable(KEY_VIEW_CONTROLLER_CLASS);
            try {
                viewController = (ViewController) type.newInstance();
            } catch (java.lang.InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            viewController.barHost = this;
        }
        return viewController;
    }

    @Override
    protected ActionBarController getActionBarController() {
        return getViewController().getActionBarController();
    }

    @Override
    Class<?> getAnnotatedClass() {
        return getViewController().getClass();
    }

    @Override
    View createContentView(LayoutInflater inflater, ViewGroup parent) {
        ViewController controller = getViewController();
        controller.setActivity(getActivity());
        controller.setFragment(this);
        return controller.createView();
    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        showContent();
        getViewController().configureView();
    }

    @Override
    public void onResume() {
        super.onResume();
        getViewController().onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        getViewController().onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getViewController().destroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getViewController().onActivityResult(requestCode, resultCode, data);
    }
}
