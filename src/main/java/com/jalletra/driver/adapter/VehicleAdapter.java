/*
 * Supplies vehicles to a spinner, showing each model's number in black both in the closed spinner
 * and in its drop-down list. Until setData is called the list is null and getCount reports zero,
 * so the spinner has no items.
 */
package com.jalletra.driver.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.chonwhite.core.ContextProvider;
import com.chonwhite.http.ListResult;
import com.chonwhite.json.JSONModel;

import java.util.List;

public class VehicleAdapter extends BaseAdapter {

    List<JSONModel> models;

    @Override
    public int getCount() {
        return models == null ? 0 : models.size();
    }

    @Override
    public JSONModel getItem(int i) {
        return models.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Each call inflates a new row from the platform's single-line layout; the passed view is
        // not reused.
        TextView tv = (TextView) View.inflate(ContextProvider.getContext(), android.R.layout.simple_list_item_1, null);
        tv.setTextColor(Color.BLACK);
        tv.setText(getItem(i).getString("number"));
        return tv;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView tv = (TextView) View.inflate(ContextProvider.getContext(), android.R.layout.simple_list_item_1, null);
        tv.setTextColor(Color.BLACK);
        tv.setText(getItem(position).getString("number"));
        return tv;
    }

    /**
     * Replaces the whole list with the result's models and redraws. The result's success is not
     * checked here; AcceptDialog calls this only after isSuccess.
     */
    public void setData(ListResult<JSONModel> data) {
        models = data.getModels();
        notifyDataSetChanged();
    }
}
