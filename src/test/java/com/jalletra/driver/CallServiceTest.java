/*
 * Checks that the contact-service button on the splash screen, and again on Home after a login,
 * starts a dial intent on the service number.
 */
package com.jalletra.driver;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.jalletra.driver.fragment.HomeFragment;

import org.junit.Test;

/** The contact-service buttons on the splash and home screens open the dialer on the service number. */
public class CallServiceTest extends AppTest {

    @Test
    public void serviceButtonsOnSplashAndHomeDialTheService() {
        Activity splash = startApp();
        click(splash, R.id.contact_service_button);
        assertDialsService(nextStarted());

        loginAs("13800000002");
        Activity home = openFragment(HomeFragment.class, null);
        // Takes the intent started while Home opens off the queue, so the next one read comes from
        // the button tap.
        nextStarted();
        click(home, R.id.contact_service_button);
        assertDialsService(nextStarted());
    }

    private void assertDialsService(Intent intent) {
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:4000000000", intent.getDataString());
        // The call_service string resource must hold the same tel: URI, so the button and the
        // resource cannot drift apart.
        assertEquals(app.getString(R.string.call_service), intent.getDataString());
    }
}
