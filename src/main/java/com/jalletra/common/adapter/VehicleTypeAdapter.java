/*
 * Serves a fixed table of vehicle types to list widgets and looks types up by id. The static table
 * is shared by every instance and by get, with the default type first; each row reuses a
 * convertView when given one and shows only the type's name.
 */
package com.jalletra.common.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalletra.common.model.VehicleTypeModel;

import java.util.Arrays;
import java.util.List;

/**
 * List adapter over the fixed table of vehicle types; rows are plain text.
 */
public class VehicleTypeAdapter extends BaseAdapter {

    /**
     * Table order is row order, so position 0 is always the default type; Arrays.asList makes the
     * list fixed-size.
     */
    private static final List<VehicleTypeModel> TYPES = Arrays.asList(
            VehicleTypeModel.getDefault(),
            new VehicleTypeModel(2, "厢式货车"),
            new VehicleTypeModel(3, "平板车"),
            new VehicleTypeModel(4, "高栏车"),
            new VehicleTypeModel(5, "自卸车"),
            new VehicleTypeModel(6, "冷藏车"));

    /**
     * @return the type with this id, or the default type when the id is unknown
     */
    public static VehicleTypeModel get(int typeId) {
        // Linear scan in table order; if two entries shared an id, the first would be returned.
        for (VehicleTypeModel type : TYPES) {
            if (type.getId() == typeId) {
                return type;
            }
        }
        return VehicleTypeModel.getDefault();
    }

    @Override
    public int getCount() {
        return TYPES.size();
    }

    @Override
    public VehicleTypeModel getItem(int position) {
        return TYPES.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the type id rather than the position, so an item-click listener's id
        // argument is the type id.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because every view this adapter returns is the TextView inflated from
        // simple_list_item_1, which is what the list hands back as convertView.
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = (TextView) View.inflate(parent.getContext(), android.R.layout.simple_list_item_1, null);
        }
        textView.setText(getItem(position).getName());
        return textView;
    }
}
