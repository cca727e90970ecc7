/*
 * Drives the cargo detail screen. A market row tap starts an intent hosting ProductDetailFragment
 * with the cargo id. The opened detail shows the route and the vehicles left, and a
 * pull-to-refresh reloads it after the server changes. A cid with no cargo leaves the empty view
 * with the action panel hidden.
 */
package com.jalletra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalletra.driver.fragment.MarketFragment;
import com.jalletra.driver.fragment.ProductDetailFragment;

import org.junit.Test;

/** The cargo detail from a market row, pulled to refresh, and for an unknown cid. */
public class CargoDetailTest extends AppTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void marketRowShowsCargoCardAndPullReloadsIt() throws Exception {
        loginAs("13800000002");
        clickRow(waitForText(openFragment(MarketFragment.class, null), "煤炭"));
        Intent intent = nextStarted();
        assertTrue(hosts(intent, ProductDetailFragment.class));
        // The row passes cargo 101 as the "id" extra, and the detail loads from it.
        assertEquals("101", intent.getStringExtra("id"));
        Activity detail = open(intent);
        waitForText(detail, "货运号:2026120101");
        assertEquals("北京市朝阳区  建设路18号", text(detail, R.id.start_location_text_view));
        assertEquals("河北省唐山市路北区  人民路66号", text(detail, R.id.end_location_text_view));
        assertEquals("3车", text(detail, R.id.vehicle_left_text_view));

        // The same driver accepts it meanwhile (on another device): a pull shows the order.
        call("/order/store", "cargo_id=101&vehicle_id=3&vehicle_mobile=1&can_weight=30");
        pull(detail.findViewById(R.id.refresh_layout));
        waitForText(detail, "等待货主确认");
        // One vehicle is now taken, so the count drops from 3 to 2.
        assertEquals("2车", text(detail, R.id.vehicle_left_text_view));
    }

    @Test
    public void unknownCidShowsTheEmptyView() {
        loginAs("13800000002");
        Intent intent = new Intent();
        intent.putExtra("cid", "2026999999");
        Activity detail = openFragment(ProductDetailFragment.class, intent);
        waitForText(detail, "暂无订单");
        assertEquals(View.GONE, detail.findViewById(R.id.bottom_panel).getVisibility());
    }
}
