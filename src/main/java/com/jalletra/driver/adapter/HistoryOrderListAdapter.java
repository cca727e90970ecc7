/*
 * Renders past order records as list rows and, while edit mode is on, shows a checkbox on each
 * row. The tick state lives in a map keyed by the row's model. ModelAdapter asks
 * onCreateViewHolder for holders and passes each one a model through setModel, which fills the row
 * from bound fields, region lookups and the selection map. Checkbox changes write straight into
 * that map, and getSelected, setAllSelected and clearMap read or reset it. The last two call
 * notifyDataSetChanged so visible rows rebind their checkboxes.
 */
package com.jalletra.driver.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.chonwhite.json.JSONModel;
import com.chonwhite.ui.Binder;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.ModelAdapter;
import com.jalletra.common.region.RegionManager;
import com.jalletra.driver.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryOrderListAdapter extends ModelAdapter<JSONModel>{

	/**
	 * Changed only through setEditModel, which rebinds the rows so each checkbox's visibility
	 * follows the new value.
	 */
	private boolean mEditMode;
	/**
	 * Maps a model to its tick state; when a row is bound, a model with no entry counts as
	 * unticked.
	 */
	private HashMap<JSONModel, Boolean> mSelectionMap = new HashMap<>();

	@Override
	protected ViewHolder<JSONModel> onCreateViewHolder(LayoutInflater inflater) {
		return new CargoManagementViewHolder(inflater);
	}

	public boolean isEditMode() {
		return mEditMode;
	}

	public void setEditModel(boolean editMode) {
		mEditMode = editMode;
		notifyDataSetChanged();
	}

	public HashMap<JSONModel, Boolean> getmSelectionMap() {
		return mSelectionMap;
	}

	public void setmSelectionMap(HashMap<JSONModel, Boolean> mSelectionMap) {
		this.mSelectionMap = mSelectionMap;
	}

	/**
	 * Collects the keys whose value is not the FALSE constant. The checkbox listener and
	 * setAllSelected store autoboxed values, so ticked rows land in the list and unticked ones do
	 * not. The order follows the hash map, not the list.
	 */
	public ArrayList<JSONModel> getSelected(){
		ArrayList<JSONModel> array = new ArrayList<JSONModel>();
		for(JSONModel key:getmSelectionMap().keySet()){
			if(getmSelectionMap().get(key)!=Boolean.FALSE){
				array.add(key);
			}
		}
		return array;
	}
	
	/**
	 * Marks every current model true; entries for models no longer in the list stay as they are.
	 */
	public void setAllSelected(){
		ArrayList<JSONModel> array = this.getModels();
		for(int i=0; i <array.size();i++){
			mSelectionMap.put(array.get(i), true );
		}
		notifyDataSetChanged();
	}
	
	/**
	 * After this, getSelected returns an empty list and every bound checkbox shows unticked.
	 */
	public void clearMap(){
		mSelectionMap.clear();
		notifyDataSetChanged();
	}
	class CargoManagementViewHolder implements ViewHolder<JSONModel>{

		private JSONModel model;
		@Binding(id=R.id.selection_checkbox)
		private CheckBox selectionCheckBox;
		@Binding(id=R.id.time)
		private TextView time;
		@Binding(id=R.id.load_weight, format="{{unload_suttle}} 吨")
		private TextView unloadWeight;
		@Binding(id=R.id.send_province_city_county )
		private TextView sendProvinceCityCounty;
		@Binding(id=R.id.send_city, format="{{send_name}}")
		private TextView sendCity ;
		@Binding(id=R.id.take_province_city_county)
		private TextView takeProvinceCityCounty;
		@Binding(id=R.id.take_city , format="{{take_name}}")
		private TextView takeCity;
		@Binding(id=R.id.type_share)
		private ImageView type_share;
		
		private Binder binder = new Binder();
		private View view;
		/**
		 * Replaced by the adapter's map on each setModel, so after a bind both puts in the
		 * listener write into the same map.
		 */
		private HashMap<JSONModel, Boolean> selectionMap = new HashMap<>();
		public CargoManagementViewHolder(LayoutInflater inflater){
			view = inflater.inflate(R.layout.item_history_order_list, null);
			binder.bindView(this, view);
		}
		
		private CompoundButton.OnCheckedChangeListener mCheckedChangeListener=new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				selectionMap.put(model, isChecked);
				mSelectionMap.put(model, isChecked);
			}
		};
		@Override
		public void setModel(JSONModel model) {
			// Assigned before setChecked so that, if the listener from an earlier bind fires on
			// the state change, it records the value under this row's model and not the previous
			// one.
			this.model = model ;
			binder.bindData(model);
			selectionMap = getmSelectionMap();
			// Visibility is recomputed on every bind, because setEditModel only triggers a rebind.
			selectionCheckBox.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
			Boolean isSelected = selectionMap.get(model);
			if (isSelected == null) {
				isSelected = false;
			}
			selectionCheckBox.setChecked(isSelected);
			selectionCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);    
			// Joins the city's parent region, the city, the county and the street address into one
			// string. A send_county_id of 0 drops the county, giving parent name + city name +
			// send_address.
			sendProvinceCityCounty.setText(RegionManager.getInstance().getRegionById(model.getInt("send_city_id")).getParent().getName() + 
					RegionManager.getInstance().getRegionById(model.getInt("send_city_id")).getName() + 
					(model.getInt("send_county_id") == 0 ? "" : RegionManager.getInstance().getRegionById(model.getInt("send_county_id")).getName()) + 
					model.getString("send_address")
					);
			// Same composition for the destination, using the take_ fields.
			takeProvinceCityCounty.setText(RegionManager.getInstance().getRegionById(model.getInt("take_city_id")).getParent().getName() + 
					RegionManager.getInstance().getRegionById(model.getInt("take_city_id")).getName() + 
					(model.getInt("take_county_id") == 0 ? "" : RegionManager.getInstance().getRegionById(model.getInt("take_county_id")).getName()) + 
					model.getString("take_address")
					);
			
			// Any find_type other than "self", including a missing one, shows the share badge.
			if ("self".equals( model.getString("find_type") ) ) {
				type_share.setVisibility(View.GONE);
			}else {
				type_share.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public View getView() {
			return view;
		}

	}

}
