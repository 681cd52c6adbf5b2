/*
 * Spinner adapter of integer codes, each shown as the text DeliveryMethod maps it to, with a blank
 * row for a code that maps to resource 0. A null or empty list passed to setItems falls back to a
 * single entry of 0, so setItems never leaves the spinner empty.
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
import com.teltarel.rxpharmacy.model.DeliveryMethod;

import java.util.ArrayList;
import java.util.List;

public class IntegerSpinnerAdapter extends ArrayAdapter<Integer>
{
	/**
	 * Fallback list holding only 0. It is separate from the adapter's own backing list, so clear()
	 * in setItems does not empty it.
	 */
	private ArrayList<Integer> items;
	public IntegerSpinnerAdapter(Context context)
	{
		super(context, R.layout.rx_spinner_item, R.id.spinner_text,
				new ArrayList<Integer>());
		setDropDownViewResource(R.layout.rx_spinner_dropdown_item);
		items = new ArrayList<>();
		items.add(0);
		setItems(items);
	}
	/**
	 * Reuses convertView when given; otherwise inflates without attaching, because the spinner
	 * adds the view itself.
	 */
	private View bindView(int position, View view, ViewGroup parent,
	                      int layoutRes)
	{
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(layoutRes,
					parent, false);
		}
		TextView textView = view.findViewById(R.id.spinner_text);
		Integer deliveryMethod = getItem(position);
		// A resource of 0 means no text for this code, so the label is cleared rather than passing
		// 0 to setText.
		int res = DeliveryMethod.getDeliveryMethodStringRes(deliveryMethod);
		if (res == 0)
			textView.setText(null);
		else
			textView.setText(res);
		return view;
	}
	public void setItems(List<Integer> items)
	{
		clear();
		addAll(CommonUtils.isEmptyCollection(items) ? this.items : items);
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
