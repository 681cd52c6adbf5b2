/*
 * Spinner adapter holding thirteen month values, -1 then 0 to 11, each shown by its month name.
 * The leading -1 renders as an empty label, so position p holds month p - 1. The list is built
 * once in the constructor, and both the closed view and the drop-down rows go through the same
 * binder.
 */
package com.teltarel.rxpharmacy.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltarel.a1587993880.R;

import java.util.ArrayList;
import java.util.List;

public class MonthSpinnerAdapter extends ArrayAdapter<Integer>
{
	public MonthSpinnerAdapter(Context context)
	{
		super(context, R.layout.rx_spinner_item, R.id.spinner_text,
				new ArrayList<Integer>());
		setDropDownViewResource(R.layout.rx_spinner_dropdown_item);
		List<Integer> monthOrdinals = new ArrayList<>();
		// For example, i = 0 puts -1 at position 0, and i = 12 puts 11 (December) at position 12.
		for (int i = 0; i < 13; ++i) {
			int month = i - 1;
			monthOrdinals.add(month);
		}
		clear();
		addAll(monthOrdinals);
		notifyDataSetChanged();
	}
	private View bindView(int position, View view, ViewGroup parent,
	                      int layoutRes)
	{
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(layoutRes,
					parent, false);
		}
		TextView textView = view.findViewById(R.id.spinner_text);
		Integer month = getItem(position);
		int monthTextRes = 0;
		// Months are zero-based as in java.util.Calendar, so 0 is January. A value of -1, null or
		// anything outside 0 to 11 keeps monthTextRes at 0.
		if (month != null && month >= 0) {
			switch (month) {
			case 0:
				monthTextRes = R.string.january;
				break;
			case 1:
				monthTextRes = R.string.february;
				break;
			case 2:
				monthTextRes = R.string.march;
				break;
			case 3:
				monthTextRes = R.string.april;
				break;
			case 4:
				monthTextRes = R.string.may;
				break;
			case 5:
				monthTextRes = R.string.june;
				break;
			case 6:
				monthTextRes = R.string.july;
				break;
			case 7:
				monthTextRes = R.string.august;
				break;
			case 8:
				monthTextRes = R.string.september;
				break;
			case 9:
				monthTextRes = R.string.october;
				break;
			case 10:
				monthTextRes = R.string.november;
				break;
			case 11:
				monthTextRes = R.string.december;
				break;
			default:
				break;
			}
		}
		// Resource ids are positive, so 0 means no month name. The label is then set empty, which
		// also clears any month left in a recycled view.
		if (monthTextRes > 0)
			textView.setText(monthTextRes);
		else
			textView.setText("");
		return view;
	}
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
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
