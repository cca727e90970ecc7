package com.jalletra.driver;

import android.app.Application;

import com.chonwhite.core.ContextProvider;
import com.jalletra.common.manager.PushEvent;
import com.jalletra.common.manager.PushManager;
import com.jalletra.common.user.UserManager;
import com.jalletra.driver.dialog.CargoLoadedDialog;
import com.jalletra.driver.dialog.OrderAcceptedDialog;
import com.jalletra.driver.dialog.OrderClosedByManagerDialog;
import com.jalletra.driver.dialog.OrderRejectedDialog;
import com.jalletra.driver.dialog.OrderUnloadDialgo;

/**
 * Sets up the framework before any screen exists: the application context, the server's base URL
 * (the base_url setting), the saved login, the location uploads, and the notice screens that push
 * messages open.
 */
public class DriverApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ContextProvider.init(this, getString(R.string.base_url));
        UserManager.getInstance();
        LocationUploader.getInstance().start();

        PushManager pushManager = PushManager.getInstance();
        pushManager.setNoticeFragment(PushEvent.OrderAccepted, OrderAcceptedDialog.class);
        pushManager.setNoticeFragment(PushEvent.OrderRejected, OrderRejectedDialog.class);
        pushManager.setNoticeFragment(PushEvent.CargoLoaded, CargoLoadedDialog.class);
        pushManager.setNoticeFragment(PushEvent.OrderUnload, OrderUnloadDialgo.class);
        pushManager.setNoticeFragment(PushEvent.OrderClosed, OrderClosedByManagerDialog.class);
    }
}
