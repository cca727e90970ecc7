/*
 * Drives the driver app's home screen under Robolectric against the test server: each test logs
 * in, opens home by starting the app or by hosting HomeFragment directly, then waits for the views
 * that depend on network answers before acting. The banner test moves the pager to its second page
 * and taps it, then follows the started intent into a web view. The badge test watches the shared
 * Volley queue to know when the badge state is settled. The shortcut test clicks each button and
 * checks which screen the next started intent hosts.
 */
package com.jalletra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.dtr.zxing.activity.CaptureActivity;
import com.jalletra.common.fragment.WebViewFragment;
import com.jalletra.common.ui.ContainerActivity;
import com.jalletra.driver.fragment.HistoryOrderListFragment;
import com.jalletra.driver.fragment.HomeFragment;
import com.jalletra.driver.fragment.InputOrderNumberFragment;
import com.jalletra.driver.fragment.MarketFragment;
import com.jalletra.driver.fragment.OrderContainerFragment;
import com.jalletra.driver.fragment.PersonalCenterFragment;
import com.jalletra.driver.fragment.ValidationFragment;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The home screen's banners, current-order badge and shortcut buttons. */
public class HomeTest extends AppTest {

    @Test
    public void bannerTapOpensItsPage() {
        loginAs("13800000002");
        startApp();
        // Advances the main looper's clock three seconds so timed work posted at startup runs and
        // home becomes the next started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity home = openNext();
        final ViewPager pager = (ViewPager) home.findViewById(R.id.view_pager);
        // Banners load asynchronously, so tapping before both pages exist would land on the first
        // page or an empty adapter.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter().getCount() == 2;
            }
        });
        // Idling after the page change lets the pager settle on page 1, so the tap below targets
        // the second banner.
        pager.setCurrentItem(1);
        idle();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a tap rather than a drag, so the
        // pager's click on the current banner fires.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        Intent web = nextStarted();
        assertTrue(hosts(web, WebViewFragment.class));
        // The banner's target is an image served by the test server, so the expected URL is built
        // from that server's port.
        String url = "http://127.0.0.1:" + server.getPort() + "/files/banner2.png";
        assertEquals(url, web.getStringExtra("url"));
        // Opening the started intent must also load that same URL into the web view, not only
        // carry it as an extra.
        WebView view = (WebView) open(web).findViewById(R.id.web_view);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void badgeShowsOnlyWithACurrentOrder() {
        // A one-element array lets the anonymous listener set a flag the test can read; the OR
        // keeps it true once any notice request has finished.
        final boolean[] noticed = new boolean[1];
        loginAs("13800000002");
        // The listener is added before home opens, so the notice request home sends cannot finish
        // unseen.
        VolleyDispatcher.getInstance().getRequestQueue().addRequestFinishedListener(
                new RequestQueue.RequestFinishedListener<Object>() {
                    @Override
                    public void onRequestFinished(Request<Object> request) {
                        noticed[0] |= request.getUrl().endsWith("/notice");
                    }
                });
        Activity home = openFragment(HomeFragment.class, null);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return noticed[0];
            }
        });
        // Checked only after the notice request has finished, so invisible is the settled state
        // and not the state before the answer arrives.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.current_order_badge).getVisibility());

        // Switching to the account with a current order and opening a fresh home must turn the
        // badge visible.
        loginAs("13800000001");
        final View badge = openFragment(HomeFragment.class, null).findViewById(R.id.current_order_badge);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return badge.getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void shortcutButtonsOpenTheirScreens() {
        loginAs("13800000002");
        Activity home = openFragment(HomeFragment.class, null);
        // Consumes the intent home starts on opening, so each nextStarted in the loop returns the
        // intent of the button just clicked.
        nextStarted();
        // Each row pairs a button id with the fragment class its started intent must host.
        Object[][] shortcuts = {
            {R.id.market_button, MarketFragment.class},
            {R.id.manage_vehicles_button, ValidationFragment.class},
            {R.id.mine_button, PersonalCenterFragment.class},
            {R.id.history_order_button, HistoryOrderListFragment.class},
        };
        for (Object[] s : shortcuts) {
            click(home, (Integer) s[0]);
            assertTrue(hosts(nextStarted(), (Class<?>) s[1]));
        }
        // The current-order button starts the generic container with OrderContainerFragment named
        // in the viewControllerClass extra, so both are checked directly.
        click(home, R.id.current_order_button);
        Intent order = nextStarted();
        assertEquals(ContainerActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(OrderContainerFragment.class, order.getSerializableExtra("viewControllerClass"));
        // The scan button starts the capture activity, which carries in its nextIntent extra an
        // intent that must host InputOrderNumberFragment.
        click(home, R.id.scan_button);
        Intent scan = nextStarted();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(hosts((Intent) scan.getParcelableExtra("nextIntent"), InputOrderNumberFragment.class));
    }
}
