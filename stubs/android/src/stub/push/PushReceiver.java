/*
 * Stand-in for the push provider's message receiver (a third-party push SDK). There is no push
 * service here: a test or a developer calls deliver(...) to inject a message, which is handed to
 * the app's PushManager just as the provider's receiver would.
 */
package stub.push;

import com.chonwhite.json.JSONModel;
import com.chonwhite.json.JSONModelMapper;
import com.jalletra.common.manager.PushEvent;
import com.jalletra.common.manager.PushManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Injects push messages. Call on the main thread.
 */
public class PushReceiver {

    /**
     * @param type a {@link PushEvent} name, e.g. "OrderUpdate"
     * @param json the message payload, a JSON object text such as {"id":"9001"}
     */
    public static void deliver(String type, String json) throws JSONException {
        JSONModel model = new JSONModel();
        JSONModelMapper.mapObject(new JSONObject(json), model);
        PushManager.getInstance().onMessage(PushEvent.valueOf(type), model);
    }
}
