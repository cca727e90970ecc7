package com.jalletra.driver;

import com.android.volley.Request;
import com.chonwhite.core.ContextProvider;
import com.chonwhite.core.ModelStatusListener;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.http.parser.ModelParser;
import com.chonwhite.http.parser.ModelResult;
import com.chonwhite.http.volley.VolleyDispatcher;
import com.chonwhite.location.LocationEvent;
import com.chonwhite.location.LocationManager;
import com.chonwhite.location.LocationModel;

/**
 * Sends the driver's position to the server (POST /location), which uses it for distances and the
 * nearby cargo count. Fire and forget: the reply and any failure are ignored.
 */
public class LocationUploader {

    private static LocationUploader instance;

    public static synchronized LocationUploader getInstance() {
        if (instance == null) {
            instance = new LocationUploader();
        }
        return instance;
    }

    /** Uploads every fix from now on; registering also asks for a first one. Called at app start. */
    public void start() {
        LocationManager.getInstance().registerListener(locationListener);
    }

    /** Asks for a fix, which the listener that start() registered uploads. */
    public void requestUpload() {
        LocationManager.getInstance().requestLocation(15000);
    }

    private ModelStatusListener<LocationEvent, LocationModel> locationListener =
            new ModelStatusListener<LocationEvent, LocationModel>() {
                @Override
                public void onModelEvent(LocationEvent event, LocationModel model) {
                    if (event != LocationEvent.OnReceiveLocation || model == null) {
                        return;
                    }
                    upload(model);
                }
            };

    private void upload(LocationModel location) {
        String url = ContextProvider.getBaseURL() + "/location";
        HttpRequest<ModelResult<Void>> req = new HttpRequest<ModelResult<Void>>(url, resultListener);
        req.setMethod(Request.Method.POST);
        req.addParam("lat", String.valueOf(location.getLatitude()));
        req.addParam("lng", String.valueOf(location.getLongitude()));
        req.setParser(new ModelParser<Void>(Void.class));
        VolleyDispatcher.getInstance().dispatch(req);
    }

    private HttpRequest.ResultListener<ModelResult<Void>> resultListener =
            new HttpRequest.ResultListener<ModelResult<Void>>() {
                @Override
                public void onResult(HttpRequest<ModelResult<Void>> request, ModelResult<Void> data) {
                }
            };
}
