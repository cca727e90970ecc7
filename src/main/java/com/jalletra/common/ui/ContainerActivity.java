package com.jalletra.common.ui;

import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.FragmentContainerActivity;
import com.chonwhite.ui.ViewControllerFragment;

/**
 * Hosts the ViewController class given in the "viewControllerClass" extra as the root of a
 * screen. The launch intent stays readable by the controller through getActivity().getIntent().
 */
public class ContainerActivity extends FragmentContainerActivity {

    private static final String KEY_VIEW_CONTROLLER_CLASS = "viewControllerClass";

    @Override
    protected BaseFragment createFragment() {
        Class<?> type = (Class<?>) getIntent().getSerializableExtra(KEY_VIEW_CONTROLLER_CLASS);
        if (type == null) {
            return null;
        }
        ViewControllerFragment fragment = new ViewControllerFragment();
        fragment.setViewControllerClass(type);
        return fragment;
    }
}
