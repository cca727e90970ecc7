/*
 * Shows the settings screen with the standard title bar and a button that ends the session through
 * UserManager, then finishes the hosting activity.
 */
package com.jalletra.common.fragment;

import android.view.View;

import com.chonwhite.ui.ActionBar;
import com.chonwhite.ui.ActionBarController;
import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.Layout;
import com.chonwhite.ui.OnClick;
import com.jalletra.common.R;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.user.UserManager;

/**
 * System settings: a log-out row. Logging out fires UserEvent.Logout, which sends the app back to
 * the splash screen, and this screen finishes.
 */
@Layout(id = R.layout.common_fragment_setting)
@ActionBar(title = "系统设置")
public class SettingFragment extends BaseFragment {

    private DefaultActionBarController actionBarController = new DefaultActionBarController();

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        showContent();
    }

    @OnClick(id = R.id.logout_button)
    private View.OnClickListener logoutButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Logging out comes before finish, so anything reacting to the logout runs while this
            // activity still exists. The activity is assumed to be attached when the button is
            // tapped.
            UserManager.getInstance().logout();
            getActivity().finish();
        }
    };
}
