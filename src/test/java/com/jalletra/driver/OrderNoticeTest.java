/*
 * Simulates push messages through PushReceiver and follows the screens they open. Each notice type
 * starts its own dialog activity carrying the order id; its OK button opens the order container
 * with a current-order flag that depends on the type, and its cancel button only closes it. The
 * update tests change an order on the server directly over HTTP, then push OrderUpdate and check
 * that a screen already showing that order refreshes itself in place without starting anything.
 */
package com.jalletra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.chonwhite.core.ContextProvider;
import com.jalletra.common.ui.ContainerActivity;
import com.jalletra.common.user.UserManager;
import com.jalletra.driver.dialog.CargoLoadedDialog;
import com.jalletra.driver.dialog.OrderAcceptedDialog;
import com.jalletra.driver.dialog.OrderClosedByManagerDialog;
import com.jalletra.driver.dialog.OrderRejectedDialog;
import com.jalletra.driver.dialog.OrderUnloadDialgo;
import com.jalletra.driver.fragment.OrderContainerFragment;
import com.jalletra.driver.fragment.ProductDetailFragment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

import stub.push.PushReceiver;

/** Push messages open their notices, which lead to the order; screens showing an order take its updates. */
public class OrderNoticeTest extends AppTest {

    /**
     * Order id put in every notice payload and expected on each screen the notice leads to.
     */
    private static final String CID = "2026120115";

    /** Delivers a notice message and opens the notice it starts, checking its class and id. */
    private Activity notice(String type, Class<?> noticeClass) throws Exception {
        // The payload is JSON holding only the id; the started intent must host the given dialog
        // and carry that id as an extra.
        PushReceiver.deliver(type, "{\"id\":\"" + CID + "\"}");
        Intent intent = nextStarted();
        assertTrue(type, hosts(intent, noticeClass));
        assertEquals(CID, intent.getStringExtra("id"));
        Activity notice = open(intent);
        // The dialog shows the id in parentheses once it has bound its data.
        waitForText(notice, "(" + CID + ")");
        return notice;
    }

    @Test
    public void eachNoticeShowsTheIdAndOkOpensThatOrder() throws Exception {
        loginAs("13800000001");
        // Each row gives the push type, the dialog class, and whether OK opens the order as the
        // current one: true for the first three types, false for rejected and closed.
        Object[][] kinds = {{"OrderAccepted", OrderAcceptedDialog.class, true},
                {"CargoLoaded", CargoLoadedDialog.class, true}, {"OrderUnload", OrderUnloadDialgo.class, true},
                {"OrderRejected", OrderRejectedDialog.class, false},
                {"OrderClosed", OrderClosedByManagerDialog.class, false}};
        Intent order = null;
        for (Object[] kind : kinds) {
            Activity notice = notice((String) kind[0], (Class<?>) kind[1]);
            click(notice, R.id.okay_button);
            order = nextStarted();
            assertEquals(ContainerActivity.class.getName(), order.getComponent().getClassName());
            assertEquals(OrderContainerFragment.class, order.getSerializableExtra("viewControllerClass"));
            assertEquals(CID, order.getStringExtra("cid"));
            // The default is the opposite of the expected value, so a missing extra fails the
            // check instead of passing.
            assertEquals(kind[2], order.getBooleanExtra("isCurrentOrder", !(Boolean) kind[2]));
            assertTrue(notice.isFinishing());
        }
        // Only the last order intent, from the closed notice, is opened, and it must show the
        // order id.
        waitForText(open(order), "货运号:" + CID);
    }

    /** The unload notice's cancel is wired like its twins'. */
    @Test
    public void cancelClosesTheNotice() throws Exception {
        String[] types = {"OrderAccepted", "CargoLoaded", "OrderUnload"};
        Class<?>[] classes = {OrderAcceptedDialog.class, CargoLoadedDialog.class, OrderUnloadDialgo.class};
        // Parallel arrays; cancel must finish each dialog and start no activity.
        for (int i = 0; i < types.length; i++) {
            Activity notice = notice(types[i], classes[i]);
            click(notice, R.id.cancel_button);
            assertTrue(types[i], notice.isFinishing());
            assertNull(nextStarted());
        }
    }

    /** Confirms the load of order 9005 on the server behind the screen's back. */
    private void confirmLoadElsewhere() throws Exception {
        // Posts a form body straight to the server with the current user's token, outside the app,
        // so the app can learn of the change only from the push.
        HttpURLConnection c = (HttpURLConnection) new URL(ContextProvider.getBaseURL() + "/order/confirmload")
                .openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("X-Token", UserManager.getInstance().getCurrentUser().getToken());
        OutputStream out = c.getOutputStream();
        out.write("id=9005".getBytes("UTF-8"));
        out.close();
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // response, which must contain a code of 0.
        assertTrue(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("\"code\":0"));
    }

    private void updateIsTakenBy(Activity screen) throws Exception {
        // Waits for the status before the load is confirmed, so the change below is seen as a
        // transition and not as the first load.
        waitForText(screen, "已装货待确认");
        confirmLoadElsewhere();
        PushReceiver.deliver("OrderUpdate", "{\"id\":\"2026120106\"}");
        waitForText(screen, "运输中");
        // The screen must refresh in place: the update starts no new activity.
        assertNull(nextStarted());
    }

    @Test
    public void currentOrderScreenTakesAnUpdate() throws Exception {
        loginAs("13800000001");
        updateIsTakenBy(openFromHome(R.id.current_order_button));
    }

    @Test
    public void cargoDetailTakesAnUpdate() throws Exception {
        loginAs("13800000001");
        // With isCurrentOrder set, the cargo detail must follow the current order and take updates
        // the way the order screen does.
        updateIsTakenBy(openFragment(ProductDetailFragment.class, new Intent().putExtra("isCurrentOrder", true)));
    }

    /** Screens left empty (no current order) show the order an update brings. */
    @Test
    public void emptyScreensShowTheOrderAnUpdateBrings() throws Exception {
        loginAs("13800000002");
        Activity current = openFromHome(R.id.current_order_button);
        Activity detail = openFragment(ProductDetailFragment.class, new Intent().putExtra("isCurrentOrder", true));
        waitForText(current, "暂无订单");
        waitForText(detail, "暂无订单");
        // Creates an order for this driver on the server while both screens sit empty.
        call("/order/store", "cargo_id=101&vehicle_id=3&vehicle_mobile=1&can_weight=30");
        // The newest screen takes an update; once it is left, the one under it does.
        PushReceiver.deliver("OrderUpdate", "{\"id\":\"2026120101\"}");
        waitForText(detail, "等待货主确认");
        // Once the detail is closed, an identical push must now reach the order screen beneath it.
        close(detail);
        PushReceiver.deliver("OrderUpdate", "{\"id\":\"2026120101\"}");
        waitForText(current, "等待货主确认");
    }
}
