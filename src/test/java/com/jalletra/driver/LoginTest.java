/*
 * Logs in through the real screens: starts the launcher, follows it to the splash, taps login,
 * types the credentials, then checks where the driver is sent. logIn keeps the login activity in a
 * field so waitForLoginToFinish can poll it. The tests then read the next started intents to tell
 * a validated driver, who gets home only, from one not validated, whose home carries a flag and
 * opens vehicle management itself.
 */
package com.jalletra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.chonwhite.ui.FragmentContainerActivity;
import com.jalletra.common.user.UserManager;
import com.jalletra.common.ui.ContainerActivity;
import com.jalletra.driver.fragment.HomeFragment;
import com.jalletra.driver.fragment.ManageVehiclesFragment;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Log in from the splash screen; DriverLoginHandler opens home, flagged when not validated. */
public class LoginTest extends AppTest {

    /**
     * Set by logIn; the login screen that the wait and the assertions poll.
     */
    private Activity login;

    /** Splash, then its login button, then the login screen with the phone and password typed. */
    private void logIn(String mobile, String password) {
        // The intent the launcher starts is taken and built into a controller, so the splash's
        // lifecycle can be driven by hand.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        ActivityController<FragmentContainerActivity> splash =
                Robolectric.buildActivity(FragmentContainerActivity.class, nextStarted()).setup();
        click(splash.get(), R.id.login_button);
        // Tapping login must finish the splash as well as start the login screen.
        assertTrue(splash.get().isFinishing());
        // Android destroys the finished splash, and its login listener with it.
        splash.pause().stop().destroy();
        login = openNext();
        type(login, R.id.mobile_edit_text, mobile);
        type(login, R.id.password_edit_text, password);
        click(login, R.id.login_button);
    }

    private void waitForLoginToFinish() {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
    }

    @Test
    public void validatedDriverLogsInAndGoesHome() {
        logIn("13800000002", "123456");
        waitForLoginToFinish();
        assertEquals("李明", UserManager.getInstance().getCurrentUser().getName());
        Intent home = nextStarted();
        assertTrue(hosts(home, HomeFragment.class));
        // Without the not-validated flag, opening home must start nothing more, which the null
        // below confirms.
        assertFalse(home.getBooleanExtra(HomeFragment.KEY_NOT_VALIDATED, false));
        open(home);
        assertNull(nextStarted());
    }

    @Test
    public void wrongPasswordShowsServerDescAndStays() {
        logIn("13800000002", "654321");
        // The toast shows the server's message; the login screen stays open and no user is stored.
        waitForToast("手机号或密码错误");
        assertFalse(login.isFinishing());
        assertFalse(UserManager.getInstance().isLogin());
    }

    @Test
    public void notValidatedDriverGetsVehicleManagementOnTopOfHome() {
        logIn("13800000005", "123456");
        waitForLoginToFinish();
        Intent home = nextStarted();
        assertTrue(hosts(home, HomeFragment.class));
        // The flag makes home itself start ManageVehiclesFragment when opened; finding the
        // add-vehicle button shows that screen lays out.
        assertTrue(home.getBooleanExtra(HomeFragment.KEY_NOT_VALIDATED, false));
        open(home);
        Intent manage = nextStarted();
        assertEquals(ContainerActivity.class.getName(), manage.getComponent().getClassName());
        assertEquals(ManageVehiclesFragment.class, manage.getSerializableExtra("viewControllerClass"));
        assertNotNull(open(manage).findViewById(R.id.add_vehicle_button));
    }
}
