package com.jalletra.common.manager;

import android.content.Context;
import android.content.Intent;

import com.chonwhite.core.ContextProvider;
import com.chonwhite.json.JSONModel;
import com.chonwhite.ui.FragmentContainerActivity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Dispatches push messages. Each message goes to the registered handlers, last registered first,
 * until one takes it; an untaken notice event opens the notice screen registered for it.
 */
public class PushManager {

    public interface MsgHandler {
        /**
         * @return true when the message was handled and must go no further
         */
        boolean handleMsg(PushEvent event, JSONModel json);
    }

    private static PushManager instance;

    private List<MsgHandler> handlers = new ArrayList<MsgHandler>();
    private Map<PushEvent, Class<?>> noticeFragments = new EnumMap<PushEvent, Class<?>>(PushEvent.class);

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void registerMsgHandler(MsgHandler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void unregisterMsgHandler(MsgHandler handler) {
        handlers.remove(handler);
    }

    /**
     * Sets the BaseFragment class that shows the notice of an event. The app registers these,
     * since this module cannot name its screens.
     */
    public void setNoticeFragment(PushEvent event, Class<?> fragmentClass) {
        noticeFragments.put(event, fragmentClass);
    }

    /**
     * Handles one incoming message. Called by the push provider on the main thread.
     */
    public void onMessage(PushEvent event, JSONModel json) {
        List<MsgHandler> snapshot = new ArrayList<MsgHandler>(handlers);
        for (int i = snapshot.size() - 1; i >= 0; i--) {
            if (snapshot.get(i).handleMsg(event, json)) {
                return;
            }
        }
        Class<?> noticeClass = noticeFragments.get(event);
        if (noticeClass == null) {
            return;
        }
        Context context = ContextProvider.getContext();
        Intent intent = new Intent(context, FragmentContainerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key.FragmentClass", noticeClass);
        intent.putExtra("id", json == null ? null : json.getString("id"));
        context.startActivity(intent);
    }
}
