package com.jalletra.common.user;

import android.app.Activity;

/**
 * Routes the user after a successful login. LoginFragment instantiates the class given in its
 * "loginHandler" extra and calls it before finishing.
 */
public interface LoginHandler {

    void onLogin(Activity activity, UserModel user);
}
