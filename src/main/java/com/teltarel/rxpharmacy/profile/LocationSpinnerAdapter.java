/*
 * Adapter that shows pharmacy locations by name in the profile form's spinner. It uses one layout
 * for the closed spinner and another for the drop-down, and both must contain the spinner_text
 * view. setItems replaces the whole list each time.
 */
package com.teltarel.rxpharmacy.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.model.PharmacyLocation;

import java.util.ArrayList;
import java.util.List;

public class LocationSpinnerAdapter extends ArrayAdapter<PharmacyLocation>
{
	public LocationSpinnerAdapter(Context context)
	{
		super(context, R.layout.rx_spinner_item, R.id.spinner_text,
				new ArrayList<PharmacyLocation>());
		setDropDownViewResource(R.layout.rx_spinner_dropdown_item);
	}
	private View bindView(int position, View view, ViewGroup parent,
	                      int layoutRes)
	{
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(layoutRes,
					parent, false);
		}
		TextView textView = view.findViewById(R.id.spinner_text);
		PharmacyLocation location = getItem(position);
		// A null item shows as an empty label.
		textView.setText(location == null ? "" : location.getLocationName());
		return view;
	}
	/**
	 * Null or empty input leaves the adapter empty, so the spinner has no selected item and a
	 * submit asks for a location.
	 */
	public void setItems(List<PharmacyLocation> items)
	{
		clear();
		if (!CommonUtils.isEmptyCollection(items))
			addAll(items);
		notifyDataSetChanged();
	}
	@Override
	public View getDropDownView(int position, View convertView,
	                            ViewGroup parent)
	{
		return bindView(position, convertView, parent,
				R.layout.rx_spinner_dropdown_item);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return bindView(position, convertView, parent,
				R.layout.rx_spinner_item);
	}
}
