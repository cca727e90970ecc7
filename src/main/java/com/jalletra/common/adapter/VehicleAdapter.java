package com.jalletra.common.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.chonwhite.json.JSONModel;
import com.chonwhite.ui.ModelAdapter;
import com.jalletra.common.R;

/**
 * The driver's vehicles (rows of /vehicle): plate number and status. In selection mode each row
 * shows a check mark; one row at a time is selected, matched by reference.
 */
public class VehicleAdapter extends ModelAdapter<JSONModel> {

    private boolean selectionMode;
    private JSONModel selectedModel;

    @Override
    protected ViewHolder<JSONModel> onCreateViewHolder(LayoutInflater inflater) {
        return new VehicleViewHolder(inflater);
    }

    /**
     * Also drops the selection, which refers to a row of the old list.
     */
    @Override
    public void clear() {
        selectedModel = null;
        super.clear();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Leaving selection mode also clears the selection.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (!selectionMode) {
            selectedModel = null;
        }
        notifyDataSetChanged();
    }

    public JSONModel getSelectedModel() {
        return selectedModel;
    }

    /**
     * @param model the row to select, or null to clear the selection
     */
    public void setSelectedModel(JSONModel model) {
        selectedModel = model;
        notifyDataSetChanged();
    }

    private class VehicleViewHolder implements ViewHolder<JSONModel> {

        private View view;
        private TextView numberTextView;
        private TextView statusTextView;
        private CheckBox selectionCheckBox;

        VehicleViewHolder(LayoutInflater inflater) {
            view = inflater.inflate(R.layout.common_item_vehicle, null);
            numberTextView = (TextView) view.findViewById(R.id.number_text_view);
            statusTextView = (TextView) view.findViewById(R.id.status_text_view);
            selectionCheckBox = (CheckBox) view.findViewById(R.id.selection_check_box);
        }

        @Override
        public void setModel(JSONModel model) {
            numberTextView.setText(model.getString("number"));
            statusTextView.setText(model.getString("status_name"));
            selectionCheckBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            selectionCheckBox.setChecked(model == selectedModel);
        }

        @Override
        public View getView() {
            return view;
        }
    }
}
