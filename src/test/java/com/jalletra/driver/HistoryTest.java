/*
 * Covers the order history screen opened from Home. A date range and the order kinds are picked,
 * the query fills a list, and a header shows the weight, count and amount totals. A subtotal over
 * checked rows then replaces those totals. pickDate drives the date dialogs, query combines two
 * dates with both kinds and waits for the expected row count, and openDetail opens the history
 * detail of an order id on the test server. Other tests cover the validation messages, paging on
 * scroll, the gain or loss badge, accepting from a detail without an order, and detail actions.
 */
package com.jalletra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.chonwhite.core.ContextProvider;
import com.jalletra.driver.fragment.HistoryOrderDetailFragment;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowDialog;

/** The order history from Home, its totals, subtotals of chosen rows and the order details. */
public class HistoryTest extends AppTest {

    private Activity openHistory(String mobile) {
        loginAs(mobile);
        return openFromHome(R.id.history_order_button);
    }

    /** Picks a date (month from 0) in the date dialog a header field opens. */
    private void pickDate(Activity screen, int layoutId, int year, int month, int day) {
        click(screen, layoutId);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a month counted from 0, so 11 is December; idle afterwards runs any
        // work the confirm posted before the next step.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Queries a date range over the own and the shared orders; waits for that many rows. */
    private ListView query(Activity screen, int month, final int rows) {
        pickDate(screen, R.id.start_time_layout, 2026, month, 1);
        pickDate(screen, R.id.end_time_layout, 2026, month, 31);
        // Both kinds are switched on, so own and shared orders are queried together.
        click(screen, R.id.self_cargo);
        click(screen, R.id.share_cargo);
        click(screen, R.id.submit_button);
        final ListView list = (ListView) screen.findViewById(R.id.listview);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter's count includes header views, so they are subtracted before
                // comparing with the expected rows.
                return list.getAdapter().getCount() - list.getHeaderViewsCount() == rows;
            }
        });
        return list;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void queryShowsTotalsSubtotalsAndOpensADetail() {
        Activity screen = openHistory("13800000001");
        ListView list = query(screen, 11, 2);
        // The totals print as whole numbers: 33 and 32 tons make 65, over 2 orders, 4700 in
        // amount; the text doubles as the failure message.
        assertTrue(text(screen, R.id.self_content), text(screen, R.id.self_content).matches(".*65 .*2 .*4700 .*"));
        ShadowAdapterView<?> rows = shadowOf(list);
        assertEquals(View.VISIBLE, rows.findItemContainingText("33 吨").findViewById(R.id.type_share).getVisibility());
        assertEquals(View.GONE, rows.findItemContainingText("32 吨").findViewById(R.id.type_share).getVisibility());

        // Summing after self_sum and select-all covers every row, and the subtotal prints each
        // figure with a decimal: 65.0 and 4700.0.
        click(screen, R.id.self_sum);
        click(screen, R.id.all_select);
        click(screen, R.id.submit_all_button);
        assertTrue(text(screen, R.id.self_content).matches(".*65.0 .*2 .*4700.0 .*"));
        click(screen, R.id.self_sum);
        // With only the 33-ton row checked, the subtotal is that row alone: 33.0 tons, 1 order,
        // 1980.0.
        rows.findItemContainingText("33 吨").findViewById(R.id.selection_checkbox).performClick();
        click(screen, R.id.submit_all_button);
        assertTrue(text(screen, R.id.self_content).matches(".*33.0 .*1 .*1980.0 .*"));

        // Clicking that row starts the history detail for it, whose badge reads 平.
        rows.clickFirstItemContainingText("33 吨");
        Intent next = nextStarted();
        assertTrue(hosts(next, HistoryOrderDetailFragment.class));
        Activity detail = open(next);
        waitForText(detail, "已完成");
        assertEquals("平", text(detail, R.id.show_status));
    }

    @Test
    public void missingDateOrKindShowsItsMessage() {
        Activity screen = openHistory("13800000001");
        // With no date picked the start-date message comes first; once both dates are set but
        // neither kind is checked, the kind message follows.
        click(screen, R.id.submit_button);
        waitForToast("请输入开始日期");
        pickDate(screen, R.id.start_time_layout, 2026, 11, 1);
        pickDate(screen, R.id.end_time_layout, 2026, 11, 31);
        click(screen, R.id.submit_button);
        waitForToast("请选择您要查询的订单类型");
    }

    @Test
    public void scrollingLoadsTheNextPage() {
        Activity screen = openHistory("13800000009");
        // The August query waits for its first 8 rows.
        final ListView list = query(screen, 7, 8);
        // Building every row view reaches the end of the list, which makes the screen fetch the
        // next page and add a ninth row.
        shadowOf(list).populateItems();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() - list.getHeaderViewsCount() == 9;
            }
        });
    }

    private Activity openDetail(int orderId) {
        Intent intent = new Intent().putExtra(HistoryOrderDetailFragment.KEY_HISTORY_DETAIL_URL,
                "http://127.0.0.1:" + server.getPort() + "/order/historydetail?id=" + orderId);
        return openFragment(HistoryOrderDetailFragment.class, intent);
    }

    @Test
    public void badgeTellsGainAndLoss() {
        loginAs("13800000001");
        Activity loss = openDetail(9001);
        waitForText(loss, "已完成");
        // Order 9001 lost 0.2 tons, shown in the total line and as the 亏 badge; 9002 gained and
        // shows 盈.
        assertTrue(text(loss, R.id.transport_total).matches(".*亏\\s*0.2\\s*吨.*"));
        assertEquals("亏", text(loss, R.id.show_status));
        Activity gain = openDetail(9002);
        waitForText(gain, "已完成");
        assertEquals("盈", text(gain, R.id.show_status));
    }

    /** A detail whose cargo has no order yet offers the accept panel, then shows the order once accepted. */
    @Test
    public void detailWithoutOrderOffersAcceptThenShowsTheOrder() {
        loginAs("13800000002");
        // A /cargo/show URL for cargo 101 instead of an order detail URL, so the screen shows the
        // cargo and offers the accept panel.
        Intent intent = new Intent().putExtra("key.history.detail.url", ContextProvider.getBaseURL() + "/cargo/show?id=101");
        Activity detail = openFragment(HistoryOrderDetailFragment.class, intent);
        waitForText(detail, "货运号:2026120101");
        click(detail, R.id.accept_button);
        // The accept dialog is filled with a plate number and submitted; after the success text
        // its action button brings the detail to the waiting state, with the accept panel hidden.
        Dialog dialog = acceptDialog("冀A24680");
        submit(dialog);
        waitForText(dialog, "抢单成功");
        dialog.findViewById(R.id.action_button).performClick();
        waitForText(detail, "等待货主确认");
        assertFalse(detail.findViewById(R.id.accept_container).isShown());
    }

    @Test
    public void detailActionsReachTheServer() {
        loginAs("13800000001");
        Activity detail = openDetail(9005);
        waitForText(detail, "本单发货29.8吨");
        // On order 9005 the detail's own buttons reach the server: confirming the load moves it
        // into transport, and a cancel then is refused with that status named.
        click(detail, R.id.confirm_load_weight_button);
        waitForText(detail, "运输中");
        click(detail, R.id.cancel_button);
        waitForToast("当前订单状态不能取消（当前：运输中）");
    }
}
