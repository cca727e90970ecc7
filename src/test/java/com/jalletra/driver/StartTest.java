/*
 * Starts the app from its launcher, which finishes at once and starts the splash screen. Logged
 * out, the splash shows its login, register and service buttons and loads its boot image in place
 * of the placeholder, and it has not moved on after three more seconds. Logged in, it hides those
 * buttons, starts home exactly three seconds later and finishes itself. Time moves only when the
 * tests idle the main looper, so each delay is measured on that clock.
 */
package com.jalletra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.jalletra.common.user.UserManager;
import com.jalletra.driver.fragment.HomeFragment;
import com.jalletra.driver.fragment.SplashFragment;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher opens the splash screen; its account buttons and timed redirect follow the login. */
public class StartTest extends AppTest {

    @Test
    public void launcherOpensSplashWithAccountButtons() {
        // setup() runs create, start and resume, during which the launcher starts the splash and
        // finishes.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        Intent intent = nextStarted();
        assertTrue(hosts(intent, SplashFragment.class));

        Activity splash = open(intent);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.register_button).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.contact_service_button).getVisibility());

        // The /boot image (36x64, the placeholder is 90x160) replaces the placeholder.
        final ImageView ad = (ImageView) splash.findViewById(R.id.ad_image_view);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Volley's image loader hands out its replies 100 ms late.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Drawable d = ad.getDrawable();
                Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
                return b != null && b.getWidth() == 36 && b.getHeight() == 64;
            }
        });
        // Logged out, three more seconds start nothing: the timed move to home is only for a
        // logged-in driver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(nextStarted());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void loggedInSplashHidesButtonsAndGoesHomeAfterThreeSeconds() throws Exception {
        loginAs("13800000002");
        // The login must survive restartApp, as the next assertion checks.
        restartApp();
        assertTrue(UserManager.getInstance().isLogin());

        Activity splash = startApp();
        for (int id : new int[] {R.id.login_button, R.id.register_button, R.id.contact_service_button}) {
            assertEquals(View.GONE, splash.findViewById(id).getVisibility());
        }
        // 2900 ms and then 100 ms pin the move to home at the 3000 ms mark: nothing has started
        // just before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(hosts(nextStarted(), HomeFragment.class));
        assertTrue(splash.isFinishing());
    }
}
