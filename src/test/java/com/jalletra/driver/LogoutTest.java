/*
 * Checks the two ways a driver ends up logged out: the settings logout button, and a server answer
 * that the session is unknown, provoked by restarting the stub server on a new port. Both paths
 * end in assertLoggedOutOnSplash, which requires the splash in a new, cleared task with its three
 * entry buttons shown, and no login either right away or after restartApp.
 */
package com.jalletra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.chonwhite.core.ContextProvider;
import com.jalletra.common.fragment.SettingFragment;
import com.jalletra.common.user.UserManager;
import com.jalletra.driver.fragment.PersonalCenterFragment;
import com.jalletra.driver.fragment.SplashFragment;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;

import stub.server.StubServer;

/** Log out in the settings, or by a "not logged in" (901) answer, back to the splash screen. */
public class LogoutTest extends AppTest {

    @Test
    public void settingsLogOutLeavesTheSplash() throws Exception {
        loginAs("13800000002");
        startApp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity home = openNext();
        // Discards what home starts on opening, so the mine button's intent is the next one.
        nextStarted();
        click(home, R.id.mine_button);
        Activity centre = openNext();
        // The settings row is found by its text once the menu has loaded, then clicked through the
        // ListView at its own position so the item listener runs as for a tap.
        TextView row = waitForText(centre, "系统设置");
        ListView list = (ListView) centre.findViewById(R.id.listview);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Intent settingsIntent = nextStarted();
        assertTrue(hosts(settingsIntent, SettingFragment.class));
        Activity settings = open(settingsIntent);
        click(settings, R.id.logout_button);
        // Logout finishes home as well as the settings screen it was pressed on.
        assertTrue(settings.isFinishing());
        assertTrue(home.isFinishing());

        assertLoggedOutOnSplash(nextStarted());
    }

    @Test
    public void notLoggedInAnswerLogsOutToTheSplash() throws Exception {
        loginAs("13800000002");
        // A restarted server no longer knows the token (a new port: no kept-alive connection to the old one).
        server.stop();
        // Port 0 lets the new server pick a free port, so the app's base URL has to be set again
        // to reach it.
        server = StubServer.start(0, Paths.get("stubs/server/seed.json"), Paths.get("src/main/res/raw/regions.txt"));
        ContextProvider.init(app, "http://127.0.0.1:" + server.getPort());
        openFragment(PersonalCenterFragment.class, null);
        waitForToast("请先登录");
        assertLoggedOutOnSplash(nextStarted());
    }

    /** The splash opens in a cleared task, so no logged-in screen (the personal centre) is left under it. */
    private void assertLoggedOutOnSplash(Intent intent) throws Exception {
        assertTrue(hosts(intent, SplashFragment.class));
        // Masking with both flags checks that each is set while ignoring any other flags on the
        // intent.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, intent.getFlags() & flags);
        Activity splash = open(intent);
        for (int id : new int[] {R.id.login_button, R.id.register_button, R.id.contact_service_button}) {
            assertEquals(View.VISIBLE, splash.findViewById(id).getVisibility());
        }
        assertFalse(UserManager.getInstance().isLogin());
        // Checking again after restartApp shows the logged-out state survives a restart and is not
        // only held in memory.
        restartApp();
        assertFalse(UserManager.getInstance().isLogin());
    }
}
