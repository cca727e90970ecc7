/*
 * Registers through the splash screen's register button and the register form. A successful submit
 * finishes both the register screen and the splash, stores the new user, and leaves the validation
 * screen started on top of home. A refused submit shows the server's message as a toast, finishes
 * nothing and logs no one in.
 */
package com.jalletra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalletra.common.user.UserManager;
import com.jalletra.driver.fragment.HomeFragment;
import com.jalletra.driver.fragment.ValidationFragment;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Register from the splash screen, then home with the validation screen on top. */
public class RegisterTest extends AppTest {

    @Test
    public void newDriverRegistersAndGetsHomeThenValidation() {
        Activity splash = startApp();
        click(splash, R.id.register_button);
        // Final so the polling callable can read it.
        final Activity register = openNext();
        type(register, R.id.mobile_edit_text, "13900000001");
        type(register, R.id.password_edit_text, "secret");
        type(register, R.id.name_edit_text, "马超");
        click(register, R.id.submit_button);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return register.isFinishing();
            }
        });
        // Most recent first: the validation screen was started on top of home.
        assertTrue(hosts(nextStarted(), ValidationFragment.class));
        assertTrue(hosts(nextStarted(), HomeFragment.class));
        // Registration also finishes the splash it started from.
        assertTrue(splash.isFinishing());
        assertEquals("13900000001", UserManager.getInstance().getCurrentUser().getPhone());
        assertEquals("马超", UserManager.getInstance().getCurrentUser().getName());
    }

    @Test
    public void refusedRegistrationShowsServerDescAndStays() {
        Activity splash = startApp();
        click(splash, R.id.register_button);
        Activity register = openNext();
        // Submits first with nothing typed, then with a mobile already registered; each attempt
        // must show its own toast.
        click(register, R.id.submit_button);
        waitForToast("请填写手机号和密码");
        type(register, R.id.mobile_edit_text, "13800000002");
        type(register, R.id.password_edit_text, "123456");
        click(register, R.id.submit_button);
        waitForToast("该手机号已注册");
        assertFalse(register.isFinishing());
        assertFalse(splash.isFinishing());
        assertFalse(UserManager.getInstance().isLogin());
    }
}
