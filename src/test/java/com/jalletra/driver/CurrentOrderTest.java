/*
 * Walks the current-order screen, opened from Home, through its status panels: confirming or
 * disputing the load weight, cancelling before and after loading, and confirming or disputing the
 * unload weight. Every action goes through act, which also checks that the button locks while the
 * request is out. The waits on text that follow show the state the reply brought. The
 * refused-unload helper edits a server order record and puts it back, so both runs that share it
 * start alike. The last test checks that the other two detail screens render the arrived panel the
 * same way.
 */
package com.jalletra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.jalletra.driver.fragment.HistoryOrderDetailFragment;
import com.jalletra.driver.fragment.MarketFragment;
import com.jalletra.driver.fragment.ProductDetailFragment;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The driver's current order from Home, its status panels and the actions on it. */
public class CurrentOrderTest extends AppTest {

    /** Logs in and opens Home, then its current-order button. */
    private Activity openCurrentOrder(String mobile) {
        loginAs(mobile);
        return openFromHome(R.id.current_order_button);
    }

    /** Clicks an action: it stays disabled until the server answers. */
    private void act(Activity screen, int id) {
        click(screen, id);
        // The check runs straight after the click, before any reply can have been handled, so it
        // proves a second tap is blocked while the request is out.
        assertFalse(screen.findViewById(id).isEnabled());
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).isShown();
    }

    @Test
    public void confirmLoadMovesTheOrderIntoTransportWithDistance() throws Exception {
        Activity screen = openCurrentOrder("13800000001");
        waitForText(screen, "本单发货29.8吨");
        act(screen, R.id.confirm_load_weight_button);
        // To the receiving place; the loading place is 10.2 km away.
        waitForText(screen, "距离收货地大概:151.2公里");
        waitForText(screen, "运输中");
        assertFalse(shown(screen, R.id.confirm_weight_container));
        // Once the reply has been handled the button is enabled again, even though its container
        // is now hidden.
        assertTrue(screen.findViewById(R.id.confirm_load_weight_button).isEnabled());

        // The fix that confirming asks for reaches the server.
        Location fix = new Location("gps");
        fix.setLatitude(39.12);
        fix.setLongitude(117.2);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitForPosition(0, "39.12", "117.2");
    }

    @Test
    public void cancelBeforeLoadingClosesTheOrderAndLeavesTheEmptyView() {
        Activity screen = openCurrentOrder("13800000007");
        waitForText(screen, "等待货主确认");
        assertTrue(shown(screen, R.id.waiting_for_response_container));
        act(screen, R.id.cancel_button);
        waitForText(screen, "暂无订单");
        // From the empty view the market link starts the market screen and finishes this one.
        click(screen, R.id.go_marker);
        assertTrue(hosts(nextStarted(), MarketFragment.class));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelAfterLoadingIsRefusedAndTheButtonComesBack() {
        Activity screen = openCurrentOrder("13800000001");
        waitForText(screen, "已装货待确认");
        act(screen, R.id.cancel_button);
        // The server refuses the cancel and names the current status in its message.
        waitForToast("当前订单状态不能取消（当前：已装货待确认）");
        assertTrue(screen.findViewById(R.id.cancel_button).isEnabled());
    }

    @Test
    public void weightDisputesReachTheServerAndReload() {
        Activity screen = openCurrentOrder("13800000001");
        waitForText(screen, "本单发货29.8吨");
        act(screen, R.id.disconfirm_load_weight_button);
        // Disputing the load weight sends the order back to the arrived panel; disputing the
        // unload weight below sends it back to the arrived-at-unloading panel.
        waitForText(screen, "车辆已到场");
        assertTrue(shown(screen, R.id.vehicle_arrived_text_view));

        screen = openCurrentOrder("13800000006");
        waitForText(screen, "已卸货待确认");
        act(screen, R.id.disconfirm_unload_weight_button);
        waitForText(screen, "已到达卸货地");
        assertTrue(shown(screen, R.id.waiting_for_unload_text_view));
    }

    @Test
    public void confirmUnloadOpensTheHistoryDetailAndCloses() {
        final Activity screen = openCurrentOrder("13800000006");
        waitForText(screen, "本单到货净重30吨，亏0.4吨");
        act(screen, R.id.confirm_unload_weight_button);
        // Finishing and starting the history detail follow the server reply, so the test waits for
        // the finish before reading the started intent.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        Intent next = nextStarted();
        assertTrue(hosts(next, HistoryOrderDetailFragment.class));
        // The history detail is given the URL of the finished order, 9008.
        assertTrue(next.getStringExtra("key.history.detail.url").endsWith("/order/historydetail?id=9008"));
        Activity detail = open(next);
        waitForText(detail, "已完成");
        assertEquals("亏", ((TextView) detail.findViewById(R.id.show_status)).getText().toString());
    }

    /** Confirms the unload while the order has moved back to 6 on the server: refused, so the next load stays. */
    private void refusedUnloadKeepsTheScreen(final Activity screen) throws Exception {
        waitForText(screen, "本单到货净重30吨，亏0.4吨");
        // Record 7 of the server's orders is this order; moving it back to status 6, the
        // arrived-at-unloading state the pull later shows, makes the server refuse the confirm.
        serverRecords("orders").get(7).put("status", 6);
        act(screen, R.id.confirm_unload_weight_button);
        // The refusal gives the button back.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(R.id.confirm_unload_weight_button).isEnabled();
            }
        });
        pull(screen.findViewById(R.id.refresh_layout));
        waitForText(screen, "已到达卸货地");
        assertFalse(screen.isFinishing());
        // No screen was started, so the refusal was not taken for a finished order.
        assertNull(nextStarted());
        // Restores status 7 so the second run, on ProductDetailFragment, starts from the same
        // unloaded-awaiting-confirmation state.
        serverRecords("orders").get(7).put("status", 7);
    }

    @Test
    public void refusedUnloadIsNotTakenForAFinishedOrder() throws Exception {
        refusedUnloadKeepsTheScreen(openCurrentOrder("13800000006"));
        // The same refusal is checked on the detail screen opened as the current order, under the
        // session already logged in.
        refusedUnloadKeepsTheScreen(openFragment(ProductDetailFragment.class, new Intent().putExtra("isCurrentOrder", true)));
    }

    /** The arrived panel of the other two detail screens shows the loss, not the unloaded weight. */
    @Test
    public void arrivedPanelShowsTheLossOnEveryDetail() {
        loginAs("13800000006");
        Intent current = new Intent().putExtra("isCurrentOrder", true);
        waitForText(openFragment(ProductDetailFragment.class, current), "本单到货净重30吨，亏0.4吨");
        // Built with the test server's own port so the history detail loads order 9008 from it.
        Intent history = new Intent().putExtra("key.history.detail.url",
                "http://127.0.0.1:" + server.getPort() + "/order/historydetail?id=9008");
        waitForText(openFragment(HistoryOrderDetailFragment.class, history), "本单到货净重30吨，亏0.4吨");
    }
}
