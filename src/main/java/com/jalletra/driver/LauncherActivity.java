/*
 * Acts only as a trampoline: it starts the splash screen inside FragmentContainerActivity, then
 * finishes, so no launcher screen is left beneath it.
 */
package com.jalletra.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.chonwhite.ui.FragmentContainerActivity;
import com.jalletra.driver.fragment.SplashFragment;

/**
 * The launcher entry: opens the splash screen in FragmentContainerActivity and finishes.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, FragmentContainerActivity.class);
        // This is the same extra key that ErrorHandler and DriverLoginHandler use to name the
        // hosted fragment.
        intent.putExtra("key.FragmentClass", SplashFragment.class);
        startActivity(intent);
        finish();
    }
}
