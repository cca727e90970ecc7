package com.jalletra.common.user;

import com.chonwhite.json.JSONModel;

/**
 * The logged-in user, a thin wrapper over the user model the server sends.
 */
public class UserModel {

    private JSONModel jsonModel;

    public UserModel(JSONModel jsonModel) {
        this.jsonModel = jsonModel;
    }

    public JSONModel getJsonModel() {
        return jsonModel;
    }

    public String getName() {
        return jsonModel.getString("name");
    }

    public String getPhone() {
        return jsonModel.getString("phone");
    }

    public String getAvatar() {
        return jsonModel.getString("avatar");
    }

    public String getToken() {
        return jsonModel.getString("token");
    }
}
