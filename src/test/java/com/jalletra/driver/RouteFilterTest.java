/*
 * Tests the customised-routes filter opened from the market. Each route row has a notice switch
 * shown by its badge, a row can be picked only while its notice is on, and picking returns
 * RESULT_OK to the market, which then refilters by that route. waitForNotice polls a row's badge
 * until its visibility matches the wanted state, since rows and their state load asynchronously.
 */
package com.jalletra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalletra.driver.fragment.MarketFragment;
import com.jalletra.driver.fragment.RouteFilterFragment;
import com.jalletra.driver.fragment.RouteListFragment;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The customised routes (定制货源): notice switches, and filtering the market by a route. */
public class RouteFilterTest extends AppTest {

    private void waitForNotice(final ListView routes, final int position, final boolean on) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Yields false while the row is not yet laid out, so the wait keeps polling
                // instead of throwing.
                View badge = routes.getChildCount() > position
                        ? routes.getChildAt(position).findViewById(R.id.badge_view) : null;
                return badge != null && (badge.getVisibility() == View.VISIBLE) == on;
            }
        });
    }

    @Test
    public void switchOnARouteThenPickItToFilterTheMarket() {
        loginAs("13800000001");
        FragmentActivity market = openFromHome(R.id.market_button);
        waitForText(market, "货量");
        click(market, R.id.customize_routes_button);
        Intent filterIntent = nextStarted();
        assertTrue(hosts(filterIntent, RouteFilterFragment.class));
        FragmentActivity filter = open(filterIntent);
        waitForText(filter, "唐山市");
        ListView routes = (ListView) filter.findViewById(R.id.route_list_view);
        waitForNotice(routes, 1, false);
        // Notices are off for the second route: tapping it picks nothing.
        routes.performItemClick(routes.getChildAt(1), 1, 1);
        assertFalse(filter.isFinishing());

        // Turning the switch on persists beyond this activity: a freshly opened filter screen must
        // show it on as well.
        routes.getChildAt(1).findViewById(R.id.filter_switch_button).performClick();
        waitForNotice(routes, 1, true);
        FragmentActivity reopened = open(filterIntent);
        waitForNotice((ListView) reopened.findViewById(R.id.route_list_view), 1, true);

        routes.performItemClick(routes.getChildAt(1), 1, 1);
        // With its notice on, the same tap picks the route and finishes the filter with a result.
        assertTrue(filter.isFinishing());
        ShadowActivity shadow = shadowOf(filter);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Robolectric does not hand results between activities by itself, so the filter's result
        // is passed to the market by hand.
        shadowOf(market).receiveResult(filterIntent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
        final ListView list = (ListView) market.findViewById(R.id.listview);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list refetches after the result, so the wait is for a single row of the
                // route's one cargo type.
                return list.getCount() == 1 && MarketTest.typeAt(list, 0).equals("水泥");
            }
        });
        // After the pick, the start button shows the route's district and the destination button
        // its city.
        assertEquals("长安区", ((TextView) market.findViewById(R.id.start_city_button)).getText().toString());
        assertEquals("北京市", ((TextView) market.findViewById(R.id.destination_city_button)).getText().toString());
    }

    @Test
    public void marketOpensTheFilterAtOnceAndItsManageButtonOpensTheRoutes() {
        loginAs("13800000002");
        Intent intent = new Intent();
        // The extra makes the market start the filter for a result as soon as it opens, with no
        // tap.
        intent.putExtra(MarketFragment.KEY_TO_CUSTOMIZED_ROUTES, true);
        FragmentActivity market = openFragment(MarketFragment.class, intent);
        ShadowActivity.IntentForResult started = shadowOf(market).getNextStartedActivityForResult();
        assertTrue(hosts(started.intent, RouteFilterFragment.class));
        assertEquals(100, started.requestCode);

        FragmentActivity filter = open(started.intent);
        waitForText(filter, "青岛市");
        // The manage link is found by its text and clicked; it must open the route list.
        waitForText(filter, "管理").performClick();
        assertTrue(hosts(nextStarted(), RouteListFragment.class));
    }
}
