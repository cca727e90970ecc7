package com.jalletra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.jalletra.driver.fragment.SplashFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher opens the splash screen, which shows the account buttons to a logged-out user. */
public class StartTest extends AppTest {

    @Test
    public void launcherOpensSplashWithAccountButtons() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        Intent intent = nextStarted();
        assertTrue(hosts(intent, SplashFragment.class));

        Activity splash = open(intent);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.register_button).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.contact_service_button).getVisibility());
    }
}
