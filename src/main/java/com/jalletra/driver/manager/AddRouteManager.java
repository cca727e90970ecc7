/*
 * Singleton manager whose setAddRoute passes each add-route event and its string key to the
 * inherited notifyEvent; getInstance returns SingletonFactory's instance.
 */
package com.jalletra.driver.manager;

import com.chonwhite.core.ModelManager;
import com.chonwhite.util.SingletonFactory;
import com.jalletra.driver.event.AddRouteEvent;

public class AddRouteManager extends ModelManager<AddRouteEvent, String> {

    public static AddRouteManager getInstance() {
        return SingletonFactory.getInstance(AddRouteManager.class);
    }

    public void setAddRoute(AddRouteEvent event, String key) {
        this.notifyEvent(event, key);
    }
}
