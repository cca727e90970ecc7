/*
 * Checks sharing from three places: a cargo's detail, the current order screen with its shared
 * tab, and a history order. Each share must land on the receiving driver's shared list on the
 * server. shareWith expects the screen just started to be the contacts list carrying the shared
 * id, picks a contact by name, and waits for that screen to finish and for the share toast.
 * newestSharedTo then logs in as the receiver and reads the first entry of that driver's shared
 * list from the server. The last test opens the contacts list from the personal centre, where the
 * share flag is off.
 */
package com.jalletra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.jalletra.common.fragment.ContactsListFragment;
import com.jalletra.driver.fragment.HomeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sharing a cargo or order with a contact, and the contacts list. */
public class ShareTest extends AppTest {

    /** The contacts screen the app just started shares this id (a String): picks the contact. */
    private void shareWith(String id, String contact) {
        Intent intent = nextStarted();
        assertTrue(hosts(intent, ContactsListFragment.class));
        // The id travels as a String extra, so it is compared with a quoted id, while the server's
        // list gives it back as an int.
        assertEquals(id, intent.getStringExtra("key.share.id"));
        Activity contacts = open(intent);
        clickRow(waitForText(contacts, contact));
        waitForFinish(contacts);
        assertTrue(ShadowToast.showedToast("分享成功"));
    }

    /** The cargo id on top of that driver's shared-order list, read as that driver. */
    private int newestSharedTo(String mobile) throws Exception {
        // The session belongs to the receiver from here on, so later steps run as that driver.
        loginAs(mobile);
        // The first row of page 1 is taken as the newest, so no other share may reach this
        // receiver in between.
        return call("/order/sharelist?page=1", null).getJSONArray("data").getJSONObject(0).getInt("id");
    }

    @Test
    public void cargoSharedFromDetailShowsInTheContactsSharedList() throws Exception {
        loginAs("13800000002");
        click(openCargo("120"), R.id.share_button);
        shareWith("120", "张建国");
        assertEquals(120, newestSharedTo("13800000001"));
    }

    @Test
    public void currentOrderSharedRowAndHistoryDetailShareTheirCargo() throws Exception {
        loginAs("13800000001");
        click(openFragment(HomeFragment.class, null), R.id.current_order_button);
        Activity orders = openNext();
        waitForText(orders, "已装货待确认");
        click(orders, R.id.share_button);
        // The current order is shared as 9005, while the rows below share cargo ids (105, then 101
        // from history order 9004).
        shareWith("9005", "李明");

        click(orders, R.id.left_button);
        // The row is found by its 化肥 text, and its market_grab button starts the share.
        rowOf(waitForText(orders, "化肥")).findViewById(R.id.market_grab).performClick();
        shareWith("105", "周涛");

        click(openHistoryOrder("9004"), R.id.share_button);
        shareWith("101", "陈志军");
        // The first share, sent as 9005, shows on its receiver's list as cargo 106.
        assertEquals(106, newestSharedTo("13800000002"));
        assertEquals(105, newestSharedTo("13800000007"));
        assertEquals(101, newestSharedTo("13800000006"));
    }

    @Test
    public void personalCentreListsTheDriversContacts() {
        loginAs("13800000001");
        click(openFragment(HomeFragment.class, null), R.id.mine_button);
        clickRow(waitForText(openNext(), "常用联系人"));
        Intent intent = nextStarted();
        assertTrue(hosts(intent, ContactsListFragment.class));
        // Opened from the centre the list is for browsing: the share flag is false or absent.
        assertFalse(intent.getBooleanExtra("key.is.share", false));
        Activity contacts = open(intent);
        waitForText(contacts, "李明");
        waitForText(contacts, "陈志军");
        waitForText(contacts, "13800000007");
    }
}
