package com.jalletra.common.util;

import android.util.Log;

import com.chonwhite.core.ContextProvider;

import stub.update.UpdateAgent;

/**
 * Asks the update service whether a newer version of the app exists.
 */
public class UpdateManager {

    private static final String TAG = "UpdateManager";

    /**
     * Starts an update check. The answer arrives in the listener below.
     */
    public void prepare4UmengUpdate() {
        UpdateAgent.update(ContextProvider.getContext(), updateListener);
    }

    private UpdateAgent.UpdateListener updateListener = new UpdateAgent.UpdateListener() {
        @Override
        public void onUpdateReturned(boolean hasUpdate, String version) {
            if (hasUpdate) {
                ToastUtil.showLong("发现新版本 " + version);
            } else {
                Log.d(TAG, "no update");
            }
        }
    };
}
