package com.chonwhite.http.parser;

import com.chonwhite.http.BaseResult;

/**
 * A reply whose data is one model; the model is null for Void and when the reply has none.
 */
public class ModelResult<T> extends BaseResult {

    private T model;

    public T getModel() {
        return model;
    }

    public void setModel(T model) {
        this.model = model;
    }
}
