/*
 * Spinner adapter listing profiles, or a placeholder row when there are none. setProfiles always
 * ends the list with one add-profile entry, the only row whose icon is visible. getItem returns
 * null for out-of-range positions instead of throwing.
 */
package com.teltarel.rxpharmacy.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.AddProfileItem;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.model.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Show a list of profiles, and allow the user to select one, or add a new one.
 */
public class ProfileSelectorAdapter extends ArrayAdapter<Object>
{
	public ProfileSelectorAdapter(Context context)
	{
		super(context, R.layout.rx_spinner_item, R.id.spinner_text,
			new ArrayList<>());
		setDropDownViewResource(R.layout.rx_spinner_icon_dropdown_item);
		// Starting with null gives the two-item list of placeholder then add entry before any
		// profiles are set.
		setProfiles(null);
	}

	private View bindView(int position, View view, ViewGroup parent,
		int layoutRes)
	{
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(layoutRes,
				parent, false);
		}
		TextView textView = view.findViewById(R.id.spinner_text);
		ImageView icon = view.findViewById(R.id.spinner_icon);
		Object item = getItem(position);
		// The text defaults to the profile's full name, or is empty for other items. The add entry
		// and the placeholder then replace it with their own strings.
		textView.setText(item instanceof Profile ?
			((Profile) item).getFullName() :
			"");
		int iconVisibility = View.VISIBLE;
		if (item instanceof AddProfileItem) {
			textView.setText(R.string.spinner_add_profile);
		} else {
			if (item instanceof NoProfilePlaceholder)
				textView.setText(R.string.profile_missing);
			iconVisibility = View.INVISIBLE;
		}
		// The closed-spinner layout may lack the icon view, hence the null check.
		if (icon != null) {
			icon.setImageResource(R.drawable.vector_icon_add_black);
			icon.setVisibility(iconVisibility);
		}
		return view;
	}

	public void setProfiles(List<Profile> profiles)
	{
		clear();
		if (CommonUtils.isEmptyCollection(profiles)) {
			add(new NoProfilePlaceholder());
		} else
			addAll(profiles);
		add(new AddProfileItem());
		notifyDataSetChanged();
	}

	@Override
	public View getDropDownView(int position, View convertView,
		ViewGroup parent)
	{
		return bindView(position, convertView, parent,
			R.layout.rx_spinner_icon_dropdown_item);
	}

	@Override
	public Object getItem(int position)
	{
		// Out-of-range positions, including -1, yield null, which bindView shows as an empty label
		// with no icon.
		return position < 0 || position >= getCount() ?
			null :
			super.getItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return bindView(position, convertView, parent,
			R.layout.rx_spinner_item);
	}

	/**
	 * Marker type for the no-profiles row, told apart from a Profile and from AddProfileItem by
	 * its type.
	 */
	private class NoProfilePlaceholder
	{
	}
}
