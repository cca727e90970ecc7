/*
 * Exercises the call sheet from a market row, from a cargo detail and from the current-order
 * detail. callSheet waits until the app's Volley requests have all finished before it takes the
 * latest dialog. dial taps one of the sheet's two buttons and reads the number off the dial
 * intent. label reads the sheet's heading.
 */
package com.jalletra.driver;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.jalletra.driver.fragment.MarketFragment;
import com.jalletra.driver.fragment.ProductDetailFragment;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The call sheet fetches the consignor's or consignee's numbers and dials the chosen one. */
public class CallTest extends AppTest {

    /** The open call sheet, once the app has its answers to both number requests. */
    private Dialog callSheet() throws Exception {
        // Runs pending main-looper work first, so requests queued by the tap are already in the
        // queue before it is inspected.
        idle();
        // RequestQueue offers no public view of its in-flight requests, so its private set is read
        // by reflection; the live set itself is held, so the wait below sees it shrink as answers
        // arrive.
        Field f = RequestQueue.class.getDeclaredField("mCurrentRequests");
        f.setAccessible(true);
        final Set<?> inFlight = (Set<?>) f.get(VolleyDispatcher.getInstance().getRequestQueue());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return inFlight.isEmpty();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the sheet and returns the number the dialer was started on. */
    private String dial(Dialog sheet, int id) {
        sheet.findViewById(id).performClick();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        // For a "tel:" URI the scheme-specific part is the bare number.
        return intent.getData().getSchemeSpecificPart();
    }

    private static String label(Dialog sheet) {
        return ((TextView) sheet.findViewById(R.id.driver_mobile)).getText().toString();
    }

    @Test
    public void marketRowCallDialsTheChosenNumber() throws Exception {
        loginAs("13800000002");
        View row = rowOf(waitForText(openFragment(MarketFragment.class, null), "煤炭"));
        // The backup bar is chosen on the first sheet, then the row's call button is tapped again
        // for a second sheet to pick the main number.
        row.findViewById(R.id.market_moblie).performClick();
        assertEquals("13910000011", dial(callSheet(), R.id.driver_mobile_bar));
        row.findViewById(R.id.market_moblie).performClick();
        assertEquals("13910000001", dial(callSheet(), R.id.driver_mobile));
    }

    @Test
    public void emptyBackupIsHiddenAndLabelFollowsTheOrderStatus() throws Exception {
        loginAs("13800000002");
        click(openCargo("102"), R.id.phone_button);
        Dialog sheet = callSheet();
        assertEquals("拨打发货人电话", label(sheet));
        // This order's contact has no backup number, so its bar stays hidden and only the main
        // number is offered.
        assertEquals(View.GONE, sheet.findViewById(R.id.driver_mobile_bar).getVisibility());

        // In transport (status 5) the consignee is called.
        loginAs("13800000008");
        // The detail is opened as the current order, with no cargo id given.
        Intent intent = new Intent();
        intent.putExtra("isCurrentOrder", true);
        Activity detail = openFragment(ProductDetailFragment.class, intent);
        waitForText(detail, "运输中");
        click(detail, R.id.call_cargo_mobile);
        sheet = callSheet();
        assertEquals("拨打收货人电话", label(sheet));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.driver_mobile_bar).getVisibility());
        assertEquals("13920000001", dial(sheet, R.id.driver_mobile));
    }
}
