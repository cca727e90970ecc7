/*
 * Lists routes as rows and keeps one optional selection that the rows show as checkboxes. Each
 * row's holder fills its views from the route's JSONModel, first copying end_name into
 * destination_city_name so the binding format can read it. The adapter's selection mode decides
 * whether the checkbox is shown. A tap on the checkbox goes back through toggleSelection, which,
 * like setSelectionMode and delete, redraws every row with notifyDataSetChanged.
 */
package com.jalletra.driver.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chonwhite.json.JSONModel;
import com.chonwhite.ui.Binder;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.ModelAdapter;
import com.chonwhite.ui.OnClick;
import com.chonwhite.widget.BadgeView;
import com.jalletra.driver.R;

public class RouteAdapter extends ModelAdapter<JSONModel> {

    /**
     * When false the rows hide their checkbox, but selectedModel is kept as it is.
     */
    private boolean selectionMode;
    /**
     * Compared by reference, so only the exact instance stored here counts as selected; an equal
     * model from a new load does not.
     */
    private JSONModel selectedModel;

    @Override
    protected ViewHolder<JSONModel> onCreateViewHolder(LayoutInflater inflater) {
        return new RouteViewHolder(inflater);
    }

    /**
     * Rebinds only when the mode actually changes, since each rebind redraws all rows.
     */
    public void setSelectionMode(boolean selection) {
        if (selectionMode != selection) {
            selectionMode = selection;
            notifyDataSetChanged();
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public JSONModel getSelectedModel() {
        return selectedModel;
    }

    /**
     * Clears the selection when the removed instance was the selected one, so getSelectedModel
     * does not return a row this call took out of the list.
     */
    public void delete(JSONModel model){
        getModels().remove(model);
        if (selectedModel == model) {
            selectedModel = null;
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps at most one selection: with A selected, toggling B selects B, and toggling B again
     * leaves nothing selected.
     */
    public void toggleSelection(JSONModel model) {
        if (selectedModel == model) {
            selectedModel = null;
        } else {
            selectedModel = model;
        }
        notifyDataSetChanged();
    }

    private class RouteViewHolder implements ViewHolder<JSONModel> {

        private View view;

        @Binding(id = R.id.start_city_text_view, format = "{{start_name}}")
        private TextView startCityTextView;
        @Binding(id = R.id.destination_text_view, format = "{{destination_city_name}}")
        private TextView destinationTextView;

        @Binding(id = R.id.badge_view, format = "{{notice_amount}}")
        private BadgeView badgeView;

        @Binding(id = R.id.selection_mode_button)
        private ImageView selectionModelButton;

        private JSONModel model;

        private Binder binder = new Binder();

        public RouteViewHolder(LayoutInflater inflater) {
            view = inflater.inflate(R.layout.item_route, null);

            // Must run before any @Binding field is used; the badge line below relies on badgeView
            // being set here.
            binder.bindView(this, view);

            badgeView.setVisibility(View.GONE);
        }

        @Override
        public void setModel(JSONModel model) {
            this.model = model;

            // The destination view is bound to destination_city_name, so a present end_name is
            // written into the passed model itself before bindData reads it; a missing end_name
            // leaves any earlier value in place.
            String endCityName = model.getString("end_name");
            if (endCityName != null) {
                model.set("destination_city_name", endCityName);
            }
            binder.bindData(model);

            int badge = model.getInt("notice_amount");

            badgeView.setText(badge + "");

            // Reads the enclosing adapter's state, which is why every mode or selection change
            // calls notifyDataSetChanged.
            if (isSelectionMode()) {
                selectionModelButton.setVisibility(View.VISIBLE);
            } else {
                selectionModelButton.setVisibility(View.GONE);
            }

            if (model == selectedModel) {
                selectionModelButton.setImageResource(R.drawable.checkbox_selected);
            } else {
                selectionModelButton.setImageResource(R.drawable.checkbox_normal);
            }
        }

        @Override
        public View getView() {
            return view;
        }

        /**
         * model is the row last passed to setModel, so a reused holder toggles the route it
         * currently shows.
         */
        @OnClick(id = R.id.selection_mode_button)
        private View.OnClickListener selectionModeButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSelection(model);
            }
        };

    }
}
