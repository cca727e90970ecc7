/*
 * Checks the personal centre: for a validated driver, the header and the three order counts filled
 * from the server and which menu rows open which screens; for a driver not validated, the status
 * text and its red colour. text reads a TextView's current text by its id.
 */
package com.jalletra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalletra.common.fragment.ContactsListFragment;
import com.jalletra.common.fragment.SettingFragment;
import com.jalletra.driver.fragment.RouteListFragment;
import com.jalletra.driver.fragment.ValidationFragment;
import com.jalletra.driver.fragment.PersonalCenterFragment;

import org.junit.Test;

/** The personal centre's header, order counts and menu rows. */
public class PersonalCentreTest extends AppTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void personalCentreShowsHeaderCountsAndOpensRows() {
        loginAs("13800000001");
        Activity centre = openFromHome(R.id.mine_button);
        // The validated label appears only after the profile has loaded, so the other fields are
        // read after waiting for it.
        waitForText(centre, "已实名认证");
        assertEquals("张建国", text(centre, R.id.name));
        assertEquals("13800000001", text(centre, R.id.mobile));
        assertEquals("5", text(centre, R.id.accepted_orders_text_view));
        assertEquals("3", text(centre, R.id.finished_orders_text_view));
        assertEquals("1", text(centre, R.id.canceled_orders_text_view));

        // Row 0 is the header, row 1 the counts, row 5 the separator: those last two open nothing.
        ListView menu = (ListView) centre.findViewById(R.id.listview);
        // Entry i names the fragment that row i must open, or null where the click must start
        // nothing.
        Class<?>[] opens = {ValidationFragment.class, null, ContactsListFragment.class,
                RouteListFragment.class, SettingFragment.class, null};
        for (int i = 0; i < opens.length; i++) {
            // Clicking by child view, with position and id both i, runs the list's item listener
            // as a tap would.
            menu.performItemClick(menu.getChildAt(i), i, i);
            Intent started = nextStarted();
            if (opens[i] == null) {
                assertNull("row " + i, started);
            } else {
                assertTrue("row " + i, hosts(started, opens[i]));
            }
        }
    }

    /** A driver not validated sees the status name of /myinfo, in red. */
    @Test
    public void unvalidatedDriverSeesStatusName() {
        loginAs("13800000004");
        Activity centre = openFragment(PersonalCenterFragment.class, null);
        TextView status = waitForText(centre, "审核未通过");
        // The status text must use the red colour resource; the name is then searched across the
        // whole window rather than under one view id.
        assertEquals(app.getResources().getColor(R.color.red), status.getCurrentTextColor());
        assertNotNull(findText(centre.getWindow().getDecorView(), "赵磊"));
    }
}
