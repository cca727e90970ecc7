/*
 * Covers the home screen's scan entry. A scanned text carrying a cargo id on the app's host opens
 * that cargo's detail with the id as the "cid" extra, and text on any other host starts nothing.
 * The manual button leads to a number form that refuses a short number. scan plays the whole round
 * trip: it opens the capture screen home just started, fills its text field, taps a button found
 * by its label, and hands that screen's result back to home. home is opened before each test with
 * a logged-in driver.
 */
package com.jalletra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jalletra.driver.fragment.HomeFragment;
import com.jalletra.driver.fragment.InputOrderNumberFragment;
import com.jalletra.driver.fragment.ProductDetailFragment;

import org.junit.Before;
import org.junit.Test;

/** A scanned cargo code or a typed cargo number opens that cargo's detail. */
public class ScanTest extends AppTest {

    private Activity home;

    /** Home's scan button, then the scanner stand-in: types the code's text and taps one of its buttons. */
    private void scan(String code, String button) {
        click(home, R.id.scan_button);
        Intent scan = nextStarted();
        Activity capture = open(scan);
        // The capture screen's content is a vertical form whose first child is the text field; its
        // buttons are found by label, not by position.
        ViewGroup form = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(code);
        findText(form, button).performClick();
        // Robolectric does not pass a finished activity's result back by itself, so it is handed
        // to home for the same request intent.
        shadowOf(home).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    @Before
    public void openHome() {
        loginAs("13800000002");
        home = openFragment(HomeFragment.class, null);
    }

    @Test
    public void scannedCargoCodeOpensItsDetail() {
        scan("http://m.cargo-app.example/cargo?cid=2026120103", "确定");
        Intent intent = nextStarted();
        assertTrue(hosts(intent, ProductDetailFragment.class));
        assertEquals("2026120103", intent.getStringExtra("cid"));
        waitForText(open(intent), "货运号:2026120103");
    }

    @Test
    public void otherTextIsIgnoredAndTypedNumberOpensTheDetail() {
        // Same path and cid as the first test but a different host, and nothing is started.
        scan("http://example.com/cargo?cid=2026120103", "确定");
        assertNull(nextStarted());

        // The manual button does not read the typed text, so an empty one is enough.
        scan("", "手动输入货运号");
        Intent intent = nextStarted();
        assertTrue(hosts(intent, InputOrderNumberFragment.class));
        Activity input = open(intent);
        // Nine digits are refused with a toast and no screen started; the ten-digit number below
        // is accepted.
        type(input, R.id.cargo_id_edit_text, "202612010");
        click(input, R.id.submit_button);
        waitForToast("请输入正确的货单号");
        assertNull(nextStarted());
        type(input, R.id.cargo_id_edit_text, "2026120104");
        click(input, R.id.submit_button);
        intent = nextStarted();
        assertEquals("2026120104", intent.getStringExtra("cid"));
        waitForText(open(intent), "货运号:2026120104");
    }
}
