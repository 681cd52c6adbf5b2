package com.teltarel.rxpharmacy.medication;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.CommonUtils;

import java.util.Arrays;
import java.util.List;

/**
 * An adapter containing all the medication names within the application.
 */
public class MedicationNameAdapter extends ArrayAdapter<String>
{

	public MedicationNameAdapter(Context context)
	{
		super(context, R.layout.rx_spinner_dropdown_item);
		// The list is filled from resources at construction; an empty resource array leaves the
		// adapter empty.
		setItems(Arrays.asList(context.getResources().getStringArray(R.array.medication_names)));
	}//End MedicationNameAdapter() method


	/**
	 * Replaces the adapter's contents with the given collection of names.
	 * @param names a (possibly empty) collection of names; an empty collection is ignored.
	 */
	public void setItems(List<String> names)
	{
		// An empty or null list keeps the current names instead of clearing them.
		if(CommonUtils.isEmptyCollection(names)) return;
		clear();
		addAll(names);
		notifyDataSetChanged();
	}//End setItems() method
}//End MedicationNameAdapter class
