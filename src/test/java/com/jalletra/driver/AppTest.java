package com.jalletra.driver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.chonwhite.core.ContextProvider;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.chonwhite.ui.FragmentContainerActivity;
import com.jalletra.common.user.UserManager;
import com.jalletra.driver.fragment.HistoryOrderDetailFragment;
import com.jalletra.driver.fragment.HomeFragment;
import com.jalletra.driver.fragment.ProductDetailFragment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/**
 * Base of the job tests: each test gets a fresh stub server (seed state) on a free loopback port,
 * the app pointed at it, and helpers to follow the intents the app starts, click, type and wait
 * for replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;
    protected Application app;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0, Paths.get("stubs/server/seed.json"), Paths.get("src/main/res/raw/regions.txt"));
        app = RuntimeEnvironment.getApplication();
        restoreServer();
    }

    /** Points the app at a port nothing listens on, as when the server can't be reached. */
    protected void cutServer() {
        ContextProvider.init(app, "http://127.0.0.1:1");
    }

    protected void restoreServer() {
        ContextProvider.init(app, "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() throws Exception {
        for (ActivityController<?> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished and destroyed by the app
            }
        }
        server.stop();
        // The app's singletons outlive a test in Robolectric's sandbox: drop them so the next
        // test's Application builds fresh ones.
        VolleyDispatcher dispatcher = (VolleyDispatcher) staticField(VolleyDispatcher.class, "instance");
        if (dispatcher != null) {
            dispatcher.getRequestQueue().stop();
        }
        for (String name : new String[] {"com.chonwhite.http.volley.VolleyDispatcher",
                "com.chonwhite.http.URLConnectionDispatcher", "com.jalletra.common.user.UserManager",
                "com.jalletra.common.manager.PushManager", "com.jalletra.driver.LocationUploader",
                "com.jalletra.driver.ManagerController", "com.chonwhite.http.util.ImageLoader"}) {
            Class<?> c = Class.forName(name);
            Field f = c.getDeclaredField(name.endsWith("ImageLoader") ? "loader" : "instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ((Map<?, ?>) staticField(Class.forName("com.chonwhite.util.SingletonFactory"), "INSTANCES")).clear();
        ((Map<?, ?>) staticField(HttpRequest.class, "defaultHeaders")).clear();
    }

    private static Object staticField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Logs in through the server as a seed driver (password 123456), as LoginFragment does. */
    protected void loginAs(String mobile) {
        final String[] token = new String[1];
        com.chonwhite.http.HttpRequest<com.chonwhite.http.parser.ModelResult<com.chonwhite.json.JSONModel>> req =
                new com.chonwhite.http.HttpRequest<>(ContextProvider.getBaseURL() + "/login",
                        new com.chonwhite.http.HttpRequest.ResultListener<com.chonwhite.http.parser.ModelResult<com.chonwhite.json.JSONModel>>() {
                            @Override
                            public void onResult(com.chonwhite.http.HttpRequest<com.chonwhite.http.parser.ModelResult<com.chonwhite.json.JSONModel>> r,
                                                 com.chonwhite.http.parser.ModelResult<com.chonwhite.json.JSONModel> data) {
                                UserManager.getInstance().login(data.getModel());
                                token[0] = "done";
                            }
                        });
        req.setMethod(1);
        req.addParam("mobile", mobile);
        req.addParam("password", "123456");
        req.setParser(new com.chonwhite.json.JSONModelParser());
        VolleyDispatcher.getInstance().dispatch(req);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return token[0] != null;
            }
        });
    }

    /** Starts the activity an intent names, through its whole start-up. */
    protected <T extends Activity> T open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
            controllers.add(c);
            idle();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens a screen the way the app does: FragmentContainerActivity with its fragment class. */
    protected FragmentContainerActivity openFragment(Class<?> fragmentClass, Intent extras) {
        Intent intent = extras == null ? new Intent() : extras;
        intent.setComponent(new ComponentName(app, FragmentContainerActivity.class));
        intent.putExtra("key.FragmentClass", fragmentClass);
        return open(intent);
    }

    /** Opens Home and follows the screen that one of its buttons starts. */
    protected <T extends Activity> T openFromHome(int buttonId) {
        click(openFragment(HomeFragment.class, null), buttonId);
        return openNext();
    }

    /** The next activity the app started, or null. */
    protected Intent nextStarted() {
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Follows the next activity the app started. */
    protected <T extends Activity> T openNext() {
        Intent intent = nextStarted();
        assertNotNull("no activity was started", intent);
        return open(intent);
    }

    protected static boolean hosts(Intent intent, Class<?> fragmentClass) {
        return intent != null && fragmentClass.equals(intent.getSerializableExtra("key.FragmentClass"));
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (replies arrive on it), at most 10 s. */
    protected void waitUntil(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
                Thread.sleep(10);
                idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until a view with this text shows in the activity. */
    protected TextView waitForText(final Activity activity, final String text) {
        final TextView[] found = new TextView[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = findText(activity.getWindow().getDecorView(), text);
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Waits until a toast with this text was shown. */
    protected void waitForToast(final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    protected static TextView findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView t = findText(group.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertNotNull("no view " + id, v);
        assertTrue("view not clickable now", v.isShown() && v.isEnabled());
        v.performClick();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Leaves a screen: its activity is paused, stopped and destroyed. */
    protected void close(Activity activity) {
        for (Iterator<ActivityController<?>> it = controllers.iterator(); it.hasNext(); ) {
            ActivityController<?> c = it.next();
            if (c.get() == activity) {
                c.pause().stop().destroy();
                it.remove();
            }
        }
    }

    /** Waits until the screen's loading overlay (its spinner) is gone. */
    protected void waitForLoadingToEnd(final Activity activity) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !spinning(activity.getWindow().getDecorView());
            }
        });
    }

    private static boolean spinning(View view) {
        if (view instanceof ProgressBar) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (spinning(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** What a finished pull does: the layout calls its refresh listener. */
    protected static void pull(View layout) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    /** Waits until a view with this text shows in the dialog. */
    protected void waitForText(final Dialog dialog, final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(dialog.getWindow().getDecorView(), text) != null;
            }
        });
    }

    /** The accept dialog, once it lists this vehicle. */
    protected Dialog acceptDialog(String vehicle) {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitForText(dialog, vehicle);
        return dialog;
    }

    /** Fills the accept dialog's phone and weight and sends it. */
    protected static void submit(Dialog dialog) {
        ((EditText) dialog.findViewById(R.id.phone_edit_text)).setText("13900000002");
        ((EditText) dialog.findViewById(R.id.weight_edit_text)).setText("25");
        dialog.findViewById(R.id.action_button).performClick();
    }

    /** Starts the app from its launcher and opens the splash screen it starts. */
    protected Activity startApp() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        return openNext();
    }

    /** Simulates a new process: UserManager is built again from the saved preferences. */
    protected void restartApp() throws Exception {
        Field f = UserManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        ((Map<?, ?>) staticField(HttpRequest.class, "defaultHeaders")).clear();
        UserManager.getInstance();
    }

    /** In the open region sheet (tag "tag"), picks each name in turn: province, city, county. */
    protected void pickRegion(FragmentActivity activity, String... names) {
        idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag");
        ListView list = (ListView) sheet.getDialog().findViewById(R.id.list_view);
        for (String name : names) {
            int position = 0;
            while (!name.equals(list.getItemAtPosition(position))) {
                position++;
            }
            list.performItemClick(null, position, position);
            idle();
        }
    }

    /** Sends a request to the stub server outside the app's screens, as the logged-in driver (form null: GET). */
    protected JSONObject call(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ContextProvider.getBaseURL() + path).openConnection();
        c.setRequestProperty("X-Token", UserManager.getInstance().getCurrentUser().getToken());
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** One of the stub server's record lists (e.g. "drivers", "accusations"): what it holds, changeable in place. */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> serverRecords(String name) throws Exception {
        Field state = StubServer.class.getDeclaredField("state");
        state.setAccessible(true);
        Object st = state.get(server);
        Field list = st.getClass().getDeclaredField(name);
        list.setAccessible(true);
        return (List<Map<String, Object>>) list.get(st);
    }

    /** Waits until the server holds this position for the seed driver at this index (an upload from /location). */
    protected void waitForPosition(int driver, final String lat, final String lng) throws Exception {
        final Map<String, Object> record = serverRecords("drivers").get(driver);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lat.equals(record.get("lat")) && lng.equals(record.get("lng"));
            }
        });
    }

    /** The list row (a child of its ListView) that holds this view. */
    protected static View rowOf(View v) {
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Taps the list row that holds this view. */
    protected static void clickRow(View v) {
        View row = rowOf(v);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Waits until the list holds this many rows. */
    protected void waitForCount(final ListView list, final int count) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == count;
            }
        });
    }

    /** Waits until the activity finishes itself. */
    protected void waitForFinish(final Activity activity) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** Opens a cargo's detail by id, as a market row does, once its card shows. */
    protected Activity openCargo(String id) {
        Intent intent = new Intent();
        intent.putExtra("id", id);
        Activity detail = openFragment(ProductDetailFragment.class, intent);
        waitForText(detail, "货运号:");
        return detail;
    }

    /** Opens a finished order's detail, as the history list does, once its card shows. */
    protected Activity openHistoryOrder(String orderId) {
        Intent intent = new Intent();
        intent.putExtra("key.history.detail.url", ContextProvider.getBaseURL() + "/order/historydetail?id=" + orderId);
        Activity detail = openFragment(HistoryOrderDetailFragment.class, intent);
        waitForText(detail, "货运号:");
        return detail;
    }
}
