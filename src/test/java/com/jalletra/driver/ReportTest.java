/*
 * Reports a cargo from three screens: the cargo detail, the current order and a history order.
 * report fills and submits the report screen the app just started, waits for it to finish and for
 * the success toast, then returns the newest record the server stored under accusations. The tests
 * check that record's cargo id, type and text.
 */
package com.jalletra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.jalletra.driver.fragment.HomeFragment;
import com.jalletra.driver.fragment.ReportFragment;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A report from a detail screen reaches the server for that screen's cargo. */
public class ReportTest extends AppTest {

    /** Fills in the report screen the app just started; returns what the server stored. */
    private Map<String, Object> report(boolean falseManager, String reason) throws Exception {
        Intent intent = nextStarted();
        assertTrue(hosts(intent, ReportFragment.class));
        Activity report = open(intent);
        if (falseManager) {
            // The false-manager option sets the stored type: 1 with it and 2 without, as the tests
            // assert.
            click(report, R.id.false_manager_button);
        }
        type(report, R.id.reason_edit_text, reason);
        click(report, R.id.submit_button);
        waitForFinish(report);
        assertTrue(ShadowToast.showedToast("举报成功！"));
        List<Map<String, Object>> stored = serverRecords("accusations");
        // The last record is the one this report just stored.
        return stored.get(stored.size() - 1);
    }

    @Test
    public void reportFromCargoDetailReachesTheServer() throws Exception {
        loginAs("13800000002");
        click(openCargo("101"), R.id.report_button);
        Map<String, Object> stored = report(true, "货主电话是空号");
        assertEquals("101", stored.get("cargo_id"));
        assertEquals(1, stored.get("type"));
        assertEquals("货主电话是空号", stored.get("content"));
    }

    @Test
    public void reportsFromCurrentOrderAndHistoryNameTheirCargo() throws Exception {
        loginAs("13800000001");
        click(openFragment(HomeFragment.class, null), R.id.current_order_button);
        Activity orders = openNext();
        waitForText(orders, "已装货待确认");
        click(orders, R.id.report_button);
        // An empty reason is still accepted and stored.
        Map<String, Object> stored = report(false, "");
        assertEquals("106", stored.get("cargo_id"));
        assertEquals(2, stored.get("type"));

        // A history order's report must name that order's cargo, not the current one's.
        click(openHistoryOrder("9004"), R.id.report_button);
        assertEquals("101", report(false, "虚假信息").get("cargo_id"));
    }
}
