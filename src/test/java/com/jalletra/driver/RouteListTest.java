/*
 * Drives the frequent-routes screens end to end: reaching the route list from the personal centre
 * or from the route filter, adding a route with the region pickers, and selecting and deleting
 * rows in manage mode. The first test follows the list's row count, two seeded, three after adding
 * and two after deleting. It then reopens the list from the same intent to show that the deletion
 * reached the server. The second test checks that Back leaves selection mode or closes the region
 * sheet before it closes a screen, and that the add form toasts the start city before the
 * destination.
 */
package com.jalletra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.chonwhite.ui.ActionSheet;
import com.jalletra.driver.fragment.RouteFilterFragment;
import com.jalletra.driver.fragment.RouteListFragment;


import org.junit.Test;

/** Frequent routes (常跑线路): list, add with the region pickers, select and delete, Back. */
public class RouteListTest extends AppTest {

    @Test
    public void addAWholeCityRouteThenDeleteIt() {
        loginAs("13800000001");
        FragmentActivity centre = openFromHome(R.id.mine_button);
        ListView rows = (ListView) centre.findViewById(R.id.listview);
        waitForText(centre, "常跑路线");
        // The centre's row is clicked by position 3, so this step depends on the centre's row
        // order; the text wait before it only makes sure the list has been filled.
        rows.performItemClick(rows.getChildAt(3), 3, 3);
        Intent listIntent = nextStarted();
        assertTrue(hosts(listIntent, RouteListFragment.class));
        FragmentActivity routeList = open(listIntent);
        ListView routes = (ListView) routeList.findViewById(R.id.route_list_view);
        // The seeded driver starts with two routes; the three awaited later are these two plus the
        // new one.
        waitForCount(routes, 2);

        click(routeList, R.id.add_route_button);
        FragmentActivity add = openNext();
        click(add, R.id.start_city_button);
        // Picking 全市 (whole city) leaves the button showing only the city name, as the next
        // assertion checks; the destination below takes a district instead.
        pickRegion(add, "山西省", "太原市", "全市");
        assertEquals("太原市", ((TextView) add.findViewById(R.id.start_city_button)).getText().toString());
        click(add, R.id.destination_city_button);
        pickRegion(add, "河北省", "石家庄市", "长安区");
        // Saved while the server can't be reached: the loading ends, so it can be saved again.
        cutServer();
        click(add, R.id.submit_button);
        waitForLoadingToEnd(add);
        restoreServer();
        // Only this second submit saves anything: the wait for three rows, not four, shows that
        // the failed attempt added no route.
        click(add, R.id.submit_button);
        waitForToast("路线添加成功");
        assertTrue(add.isFinishing());
        waitForCount(routes, 3);
        waitForText(routeList, "太原市");

        click(routeList, R.id.manage_routes_button);
        // Position 2 is the route added above, as the reload at the end shows by no longer finding
        // 太原市.
        routes.performItemClick(routes.getChildAt(2), 2, 2);
        click(routeList, R.id.delete_button);
        waitForToast("删除成功");
        // The count is read straight after the toast, with no wait, so the adapter is updated by
        // the time the toast shows.
        assertEquals(2, routes.getCount());
        // The deleted route is no longer the selection.
        click(routeList, R.id.delete_button);
        waitForToast("请先选择一条线路！");
        // Reopening from the same intent loads the list again, so two rows and no 太原市 show the
        // deletion was stored, not only removed from the adapter.
        FragmentActivity reopened = open(listIntent);
        ListView reloaded = (ListView) reopened.findViewById(R.id.route_list_view);
        waitForCount(reloaded, 2);
        assertNull(findText(reloaded, "太原市"));
    }

    @Test
    public void backLeavesSelectionModeOrClosesTheSheetAndMissingChoicesAreToasted() {
        loginAs("13800000002");
        FragmentActivity filter = openFragment(RouteFilterFragment.class, null);
        // The filter screen's 管理 link is a second way into the route list; this driver's list
        // holds a 青岛市 route.
        waitForText(filter, "管理").performClick();
        FragmentActivity routeList = openNext();
        waitForText(routeList, "青岛市");

        click(routeList, R.id.manage_routes_button);
        click(routeList, R.id.delete_button);
        waitForToast("请先选择一条线路！");
        // In selection mode Back only leaves that mode: the activity stays open, the delete button
        // hides and the manage button shows again.
        routeList.onBackPressed();
        assertFalse(routeList.isFinishing());
        assertEquals(View.GONE, routeList.findViewById(R.id.delete_button).getVisibility());
        assertEquals(View.VISIBLE, routeList.findViewById(R.id.manage_routes_button).getVisibility());

        click(routeList, R.id.add_route_button);
        FragmentActivity add = openNext();
        click(add, R.id.submit_button);
        waitForToast("请选择开始城市后再试！");
        click(add, R.id.start_city_button);
        idle();
        // The region picker is an ActionSheet fragment added under the tag "tag"; idle() first
        // lets that fragment transaction run.
        ActionSheet sheet = (ActionSheet) add.getSupportFragmentManager().findFragmentByTag("tag");
        assertTrue(sheet.isShowing());
        // While the sheet is open, Back closes the sheet and leaves the form open.
        add.onBackPressed();
        idle();
        assertFalse(sheet.isShowing());
        assertFalse(add.isFinishing());
        click(add, R.id.start_city_button);
        pickRegion(add, "山东省", "济南市", "全市");
        click(add, R.id.submit_button);
        // Once a start city is set, the destination is the next thing checked on submit.
        waitForToast("请选择终点后再试！");
        // With no sheet open, Back closes the form.
        add.onBackPressed();
        assertTrue(add.isFinishing());
    }
}
