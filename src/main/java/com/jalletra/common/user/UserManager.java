package com.jalletra.common.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.chonwhite.core.ContextProvider;
import com.chonwhite.core.ModelManager;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.parser.ModelResult;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.chonwhite.json.JSONModel;
import com.chonwhite.json.JSONModelMapper;
import com.chonwhite.json.JSONModelParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the logged-in user. The user is saved in SharedPreferences, so the login survives a
 * restart, and its token is sent with every request as the X-Token header.
 */
public class UserManager extends ModelManager<UserEvent, UserModel> {

    private static final String TAG = "UserManager";
    private static final String PREFS = "user";
    private static final String KEY_USER = "user";
    private static final String HEADER_TOKEN = "X-Token";

    private static UserManager instance;

    private UserModel currentUser;

    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
            instance.restore();
        }
        return instance;
    }

    public boolean isLogin() {
        return currentUser != null;
    }

    /**
     * @return the logged-in user, or null when logged out
     */
    public UserModel getCurrentUser() {
        return currentUser;
    }

    /**
     * Stores the user the server returned on login or register and fires {@link UserEvent#Login}.
     */
    public void login(JSONModel user) {
        setUser(user);
        notifyEvent(UserEvent.Login, currentUser);
    }

    /**
     * Forgets the user and fires {@link UserEvent#Logout}.
     */
    public void logout() {
        currentUser = null;
        getPreferences().edit().remove(KEY_USER).apply();
        HttpRequest.setDefaultHeader(HEADER_TOKEN, null);
        notifyEvent(UserEvent.Logout, null);
    }

    /**
     * Fetches the user from the server and replaces the cached one. No event is fired.
     */
    public void getUserInfo() {
        if (!isLogin()) {
            return;
        }
        String url = ContextProvider.getBaseURL() + "/user/info";
        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, infoListener);
        req.setParser(new JSONModelParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }

    private HttpRequest.ResultListener<ModelResult<JSONModel>> infoListener =
            new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
                @Override
                public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
                    // A reply that arrives after a logout must not log the user back in.
                    if (!isLogin() || !data.isSuccess() || data.getModel() == null) {
                        return;
                    }
                    JSONModel user = data.getModel();
                    if (user.getString("token") == null) {
                        user.set("token", currentUser.getToken());
                    }
                    setUser(user);
                }
            };

    private void setUser(JSONModel user) {
        currentUser = new UserModel(user);
        getPreferences().edit().putString(KEY_USER, user.toJsonString()).apply();
        HttpRequest.setDefaultHeader(HEADER_TOKEN, currentUser.getToken());
    }

    private void restore() {
        String saved = getPreferences().getString(KEY_USER, null);
        if (saved == null) {
            return;
        }
        try {
            JSONModel user = new JSONModel();
            JSONModelMapper.mapObject(new JSONObject(saved), user);
            currentUser = new UserModel(user);
            HttpRequest.setDefaultHeader(HEADER_TOKEN, currentUser.getToken());
        } catch (JSONException e) {
            Log.e(TAG, "bad saved user", e);
        }
    }

    private SharedPreferences getPreferences() {
        return ContextProvider.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
