/*
 * Robolectric tests that drive the accept flow against a stub server that AppTest starts fresh for
 * each test. Each test logs in a seed driver by mobile, reaches the accept dialog from a cargo
 * detail or a market row, and fills it through submit with phone 13900000002 and weight 25. It
 * then checks the dialog's text, toasts, started intents, and the server's own state, read through
 * call or serverRecords.
 */
package com.jalletra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.jalletra.driver.fragment.MarketFragment;
import com.jalletra.driver.fragment.ValidationFragment;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Accepting a cargo with a vehicle, from the detail and from a market row. */
public class AcceptCargoTest extends AppTest {

    @Test
    public void acceptFromDetailThenEnterTheOrder() throws Exception {
        loginAs("13800000002");
        Activity detail = openCargo("101");
        click(detail, R.id.accept_button);
        Dialog dialog = acceptDialog("冀A24680");
        submit(dialog);
        waitForText(dialog, "抢单成功");
        // Reads the order straight from the server as the logged-in driver. vehicle_mobile must
        // equal the phone that submit typed, which proves the form reached the server.
        JSONObject order = call("/order/current", null).getJSONObject("data").getJSONObject("order");
        assertEquals(1, order.getInt("status"));
        assertEquals("13900000002", order.getString("vehicle_mobile"));

        // After success the same action button is pressed again, and the detail screen must then
        // show its pending text.
        dialog.findViewById(R.id.action_button).performClick();
        waitForText(detail, "已提交抢单，等待货主确认");
    }

    /** With no vehicle in the list (none left, or not loaded yet), the driver is asked for one. */
    @Test
    public void noVehicleListedAsksForOne() throws Exception {
        loginAs("13800000002");
        Activity detail = openCargo("101");
        // Driver 2's only vehicle is unbound meanwhile.
        serverRecords("vehicles").remove(2);
        click(detail, R.id.accept_button);
        idle();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // This waits for the vehicle request to finish. The empty list then comes from the
        // server's reply, not from a load still running.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dialog.findViewById(R.id.loading_container).isShown();
            }
        });
        submit(dialog);
        waitForToast("请选择车辆！");
        assertTrue(dialog.findViewById(R.id.phone_edit_text).isShown());
        // A null data field means the refused submit created no order.
        assertTrue(call("/order/current", null).isNull("data"));
    }

    @Test
    public void grabFromMarketRowOpensTheCurrentOrder() {
        loginAs("13800000002");
        View row = rowOf(waitForText(openFragment(MarketFragment.class, null), "煤炭"));
        row.findViewById(R.id.market_grab).performClick();
        Dialog dialog = acceptDialog("冀A24680");
        submit(dialog);
        waitForText(dialog, "抢单成功");
        dialog.findViewById(R.id.action_button).performClick();
        // The intent is only inspected here, then followed with open, so the flag and the opened
        // screen are checked separately.
        Intent intent = nextStarted();
        assertTrue(intent.getBooleanExtra("isCurrentOrder", false));
        Activity current = open(intent);
        waitForText(current, "等待货主确认");
        waitForText(current, "货运号:2026120101");
    }

    @Test
    public void driverOrVehicleNotValidatedGoesToValidation() {
        loginAs("13800000003");
        click(openCargo("101"), R.id.accept_button);
        waitForToast("您还没有完成实名认证");
        assertTrue(hosts(nextStarted(), ValidationFragment.class));

        // This seed driver differs from the one above, as the expected toasts show: one is refused
        // for identity and the other for the vehicle.
        loginAs("13800000009");
        View row = rowOf(waitForText(openFragment(MarketFragment.class, null), "煤炭"));
        row.findViewById(R.id.market_grab).performClick();
        waitForToast("您还没有完成车辆认证");
        Intent intent = nextStarted();
        assertTrue(hosts(intent, ValidationFragment.class));
        assertTrue(intent.getBooleanExtra("key.car.vehiceles", false));
    }

    @Test
    public void serverRefusalsAndUnvalidatedVehicles() throws Exception {
        loginAs("13800000001");
        click(openCargo("101"), R.id.accept_button);
        Dialog dialog = acceptDialog("冀A12345");
        Spinner vehicles = (Spinner) dialog.findViewById(R.id.vehicles_spinner);
        // Index 1 is this driver's second, unvalidated vehicle. Choosing it toasts and disables
        // the submit button, and choosing index 0 again re-enables it.
        vehicles.setSelection(1);
        waitForToast("车辆待审核");
        assertFalse(dialog.findViewById(R.id.action_button).isEnabled());
        vehicles.setSelection(0);
        // idle lets the re-enable take effect before submit clicks the button.
        idle();
        submit(dialog);
        waitForText(dialog, "您还有未完成的订单，不能再抢单");
        // Pressing the button after the refusal brings the dialog back to its form, shown by the
        // phone field.
        dialog.findViewById(R.id.action_button).performClick();
        assertTrue(dialog.findViewById(R.id.phone_edit_text).isShown());

        // The office withdraws driver 2's validation after login: the server answers 913.
        loginAs("13800000002");
        // Index 1 is the driver just logged in. Because the status changes after loginAs, the
        // app's saved user still looks validated, so only the server refuses.
        serverRecords("drivers").get(1).put("status", 2);
        click(openCargo("102"), R.id.accept_button);
        submit(acceptDialog("冀A24680"));
        waitForToast("身份未认证！");
        assertTrue(hosts(nextStarted(), ValidationFragment.class));
    }
}
