package com.jalletra.driver;

import com.chonwhite.core.ModelEvent;
import com.chonwhite.core.ModelManager;
import com.chonwhite.json.JSONModel;

/**
 * Holds the app's shared model managers.
 */
public class ManagerController {

    private static ManagerController instance;

    /**
     * Fires when validation data (driver or vehicles) changed, so the screens showing it reload.
     */
    private ModelManager<ModelEvent, JSONModel> validationManager = new ModelManager<ModelEvent, JSONModel>();

    public static synchronized ManagerController getInstance() {
        if (instance == null) {
            instance = new ManagerController();
        }
        return instance;
    }

    public ModelManager<ModelEvent, JSONModel> getValidationManager() {
        return validationManager;
    }
}
