package com.jalletra.common.ui;

import android.content.Context;
import android.content.Intent;

import com.chonwhite.core.ContextProvider;
import com.chonwhite.http.BaseResult;
import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.FragmentContainerActivity;
import com.chonwhite.ui.ViewController;
import com.jalletra.common.user.UserManager;

/**
 * Handles the common failures of a server reply. A reply saying the user is not logged in (code
 * 901) logs the user out and opens the splash screen in a fresh task. Other codes are left to the
 * caller, which toasts the desc itself. The host is often a throwaway, so it is not used.
 */
public class ErrorHandler {

    private static final int CODE_NOT_LOGGED_IN = 901;

    private Class<?> splashFragmentClass;

    public void setSplashFragment(Class<?> splashFragmentClass) {
        this.splashFragmentClass = splashFragmentClass;
    }

    public void handleError(BaseFragment fragment, BaseResult result) {
        handleError(result);
    }

    public void handleError(ViewController viewController, BaseResult result) {
        handleError(result);
    }

    private void handleError(BaseResult result) {
        if (result.getCode() != CODE_NOT_LOGGED_IN || !UserManager.getInstance().isLogin()) {
            return;
        }
        UserManager.getInstance().logout();
        if (splashFragmentClass != null) {
            Context context = ContextProvider.getContext();
            Intent intent = new Intent(context, FragmentContainerActivity.class);
            intent.putExtra("key.FragmentClass", splashFragmentClass);
            // Clearing the task leaves one splash screen, whatever the logout listeners opened.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }
}
