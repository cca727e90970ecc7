/*
 * Opens the current-order screen from home and switches to its second tab, which lists the orders
 * contacts shared with the driver. One test taps a shared row and checks that the detail shows
 * that row's cargo with every action control hidden. The other checks the empty text for a driver
 * with no shares. It also checks that a pull after the server's share records are cleared leaves
 * the adapter empty.
 */
package com.jalletra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalletra.driver.fragment.OrderCurrentDetailFragment;

import org.junit.Test;

/** The orders contacts shared, on the current-order screen's second tab. */
public class SharedOrderTest extends AppTest {

    private Activity openSharedTab(String mobile) {
        loginAs(mobile);
        Activity screen = openFromHome(R.id.current_order_button);
        // The left button switches to the shared tab; both tests rely on it.
        click(screen, R.id.left_button);
        return screen;
    }

    /** The tapped row's cargo opens read-only, not the driver's own current order. */
    @Test
    public void tappingASharedRowOpensThatOrderReadOnly() {
        Activity screen = openSharedTab("13800000001");
        waitForText(screen, "蔬菜");
        shadowOf((ListView) screen.findViewById(R.id.listview)).clickFirstItemContainingText("蔬菜");
        Intent intent = nextStarted();
        // The detail screen is picked by the fragment class carried in the "viewControllerClass"
        // extra.
        assertEquals(OrderCurrentDetailFragment.class, intent.getSerializableExtra("viewControllerClass"));

        Activity shared = open(intent);
        waitForText(shared, "货运号:2026120115");
        waitForText(shared, "共享订单");
        // isShown also checks ancestors, so a hidden action container hides its buttons; each id
        // is still checked on its own.
        for (int id : new int[] {R.id.action_container, R.id.cancel_accepted_button,
                R.id.confirm_load_weight_button, R.id.disconfirm_load_weight_button,
                R.id.confirm_unload_weight_button, R.id.disconfirm_unload_weight_button}) {
            assertFalse(shared.findViewById(id).isShown());
        }
    }

    @Test
    public void noSharesShowsTheEmptyText() throws Exception {
        Activity screen = openSharedTab("13800000008");
        waitForText(screen, "您还没有好友分享过来的订单！");
        assertTrue(screen.findViewById(R.id.empty_layout).isShown());

        // Shares withdrawn meanwhile: a pull leaves no old rows.
        screen = openSharedTab("13800000001");
        ListView list = (ListView) screen.findViewById(R.id.listview);
        waitForText(screen, "蔬菜");
        // The server's "shares" records are cleared directly, so only the app's reload can make
        // the rows go.
        serverRecords("shares").clear();
        // The pull is made on the list's parent, the view that handles the refresh gesture.
        pull((View) list.getParent());
        waitForText(screen, "您还没有好友分享过来的订单！");
        // A count of 0 shows the old rows were dropped, not just covered by the empty layout.
        assertEquals(0, list.getAdapter().getCount());
    }
}
