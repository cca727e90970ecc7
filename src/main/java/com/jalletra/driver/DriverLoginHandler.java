package com.jalletra.driver;

import android.app.Activity;
import android.content.Intent;

import com.chonwhite.json.JSONModel;
import com.chonwhite.ui.FragmentContainerActivity;
import com.jalletra.common.user.LoginHandler;
import com.jalletra.common.user.UserModel;
import com.jalletra.driver.fragment.HomeFragment;

/**
 * Opens the home screen after a login. A driver whose identity or vehicle is not verified
 * (status 4) is flagged, so home opens vehicle management on top.
 */
public class DriverLoginHandler implements LoginHandler {

    private static final int STATUS_VALIDATED = 4;

    @Override
    public void onLogin(Activity activity, UserModel user) {
        Intent intent = new Intent(activity, FragmentContainerActivity.class);
        intent.putExtra("key.FragmentClass", HomeFragment.class);
        JSONModel json = user.getJsonModel();
        JSONModel vehicle = json.getModel("vehicle");
        if (json.getInt("status") != STATUS_VALIDATED
                || vehicle == null || vehicle.getInt("status") != STATUS_VALIDATED) {
            intent.putExtra(HomeFragment.KEY_NOT_VALIDATED, true);
        }
        activity.startActivity(intent);
    }
}
