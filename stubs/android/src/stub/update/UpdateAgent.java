/*
 * Stand-in for the app-update service SDK (Umeng's update agent). There is no update server, so
 * every check reports that no update exists.
 */
package stub.update;

import android.content.Context;

/**
 * Update check stand-in: always answers "no update".
 */
public class UpdateAgent {

    public interface UpdateListener {
        void onUpdateReturned(boolean hasUpdate, String version);
    }

    public static void update(Context context, UpdateListener listener) {
        listener.onUpdateReturned(false, null);
    }
}
