/*
 * Exercises the cargo market opened from home: the located-city list with its region pickers, the
 * nearby tab, and the nationwide list with paging. A Robolectric shadow makes every geocoded place
 * the same city, so a simulated GPS fix decides the city shown, and the test server records the
 * position the app uploads. Rows are identified by the type_name field of the JSONModel items
 * behind each ListView; typeAt is shared with RouteFilterTest.
 */
package com.jalletra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.chonwhite.json.JSONModel;
import com.jalletra.driver.fragment.ProductDetailFragment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The cargo market's city and nearby lists, region filters, whole market, paging and rows. */
public class MarketTest extends AppTest {

    /** The device's geocoder: every place lies in 石家庄市. */
    @Implements(Geocoder.class)
    public static class ShijiazhuangGeocoder {
        /**
         * Ignores the coordinates and maxResults and returns one address with only its locality
         * set, so any fix resolves to that city.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setLocality("石家庄市");
            return Collections.singletonList(address);
        }
    }

    /**
     * Waits for a row label to appear, so the list has loaded before any test reads it.
     */
    private FragmentActivity openMarket(String mobile) {
        loginAs(mobile);
        FragmentActivity market = openFromHome(R.id.market_button);
        waitForText(market, "货量");
        return market;
    }

    /**
     * Reads the cargo type from the JSON model behind a row; it requires the adapter to hold
     * JSONModel items.
     */
    static String typeAt(ListView list, int position) {
        return ((JSONModel) list.getItemAtPosition(position)).getString("type_name");
    }

    @Test
    @Config(shadows = ShijiazhuangGeocoder.class)
    public void marketFollowsTheLocatedCityAndFiltersByRegions() throws Exception {
        // The fix asked for at app start lapses: the market's own fix is the one uploaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        FragmentActivity market = openMarket("13800000002");
        // A fix pushed through the shadow location manager resolves, via the geocoder shadow, to
        // the city the location tab must show.
        Location fix = new Location("gps");
        fix.setLatitude(38.04);
        fix.setLongitude(114.51);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitForText(market, "砂石");
        assertEquals("石家庄市", ((TextView) market.findViewById(R.id.location_tab)).getText().toString());
        // The position the server received must match the fix's coordinates, compared as text.
        waitForPosition(1, "38.04", "114.51");
        // Every field of the first cargo card must appear: route, type, weight, loading time,
        // unloading time, price and trucks left.
        for (String field : new String[] {"石家庄市长安区", "北京市海淀区", "水泥", "货量: 300吨", "装车: 2026-12-12 08:00",
                "2026-12-31 18:00", "66 元/吨", "剩余:4车"}) {
            waitForText(market, field);
        }

        // Picking province, city and district for both start and destination narrows the list to
        // the one cargo on that route.
        click(market, R.id.start_city_button);
        pickRegion(market, "河北省", "石家庄市", "长安区");
        click(market, R.id.destination_city_button);
        pickRegion(market, "北京市", "北京市", "海淀区");
        ListView list = (ListView) market.findViewById(R.id.listview);
        waitForCount(list, 1);
        assertEquals("水泥", typeAt(list, 0));
        // After picking, the destination button shows only the district.
        assertEquals("海淀区", ((TextView) market.findViewById(R.id.destination_city_button)).getText().toString());

        // Tapping the row opens its detail with the cargo id passed as a string extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent detail = nextStarted();
        assertTrue(hosts(detail, ProductDetailFragment.class));
        assertEquals("103", detail.getStringExtra("id"));
    }

    @Test
    public void defaultCityNearbyTabAndWholeMarket() {
        // No fix is delivered here, so the start button shows the city the market uses by default
        // for this account.
        FragmentActivity market = openMarket("13800000001");
        assertEquals("北京市", ((TextView) market.findViewById(R.id.start_city_button)).getText().toString());
        ListView city = (ListView) market.findViewById(R.id.listview);
        waitForCount(city, 4);
        assertEquals("煤炭", typeAt(city, 0));

        // The nearby page lists the same city's cargo nearest first; the badge counts open cargo around.
        click(market, R.id.near_by_tab);
        // The pager holds the views of both pages; the nearby page is found as the one whose
        // bottom panel is gone, not by child order.
        ViewGroup pager = (ViewGroup) market.findViewById(R.id.viewpager);
        ListView nearby = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.bottom_panel).getVisibility() == View.GONE) {
                nearby = (ListView) pager.getChildAt(i).findViewById(R.id.listview);
            }
        }
        waitForCount(nearby, 4);
        assertEquals("家电", typeAt(nearby, 0));
        // The nearby tab is pager page 1.
        assertEquals(1, ((ViewPager) pager).getCurrentItem());
        assertEquals("4", ((TextView) market.findViewById(R.id.badge_view)).getText().toString());

        // The whole market drops both regions and the tabs; scrolling to the end loads pages of 8.
        click(market, R.id.market_routes_button);
        // Idling lets the whole-market switch take effect before the title and buttons are read.
        idle();
        assertEquals(View.VISIBLE, market.findViewById(R.id.market_title_text_view).getVisibility());
        assertEquals("全国", ((TextView) market.findViewById(R.id.start_city_button)).getText().toString());
        assertEquals("全国", ((TextView) market.findViewById(R.id.destination_city_button)).getText().toString());
        ListView all = (ListView) market.findViewById(R.id.listview);
        // Selecting the last loaded row pulls the next page: 8 rows, then 16, then a final page of
        // 3 bringing the total to 19.
        for (int count : new int[] {8, 16, 19}) {
            waitForCount(all, count);
            all.setSelection(count - 1);
            idle();
        }
        // Index 18 is the last of the 19 rows, from the final short page.
        assertEquals("大豆", typeAt(all, 18));
    }
}
