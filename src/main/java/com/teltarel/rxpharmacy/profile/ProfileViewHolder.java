/*
 * Holds one profile row's name and date-of-birth views, looked up once in the constructor, and
 * remembers the ProfileItem last bound. A tap on the row opens UpdateProfileActivity for that
 * item's profile, using the row's context as the activity.
 */
package com.teltarel.rxpharmacy.profile;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.viewmodel.ProfileItem;

public class ProfileViewHolder extends RecyclerView.ViewHolder
{
	private TextView nameView;
	private TextView dateOfBirthView;
	private ProfileItem profileItem;
	public ProfileViewHolder(View view)
	{
		super(view);
		bindViews();
	}
	private void bindViews()
	{
		ImageView personImage = itemView.findViewById(R.id.personImage);
		nameView = itemView.findViewById(R.id.name);
		dateOfBirthView = itemView.findViewById(R.id.dateOfBirth);

		itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Activity activity = (Activity) view.getContext();
				if (activity == null)
					return;
				openUpdateScreen(activity);
			}
		});
	}
	private void openUpdateScreen(Activity activity)
	{
		// Taps that arrive before bind has run, or while the activity is finishing, do nothing.
		if (profileItem == null)
			return;
		if (activity == null || activity.isFinishing())
			return;
		UpdateProfileActivity.start(activity, profileItem.profile);
	}
	public void bind(ProfileItem profileItem)
	{
		// Stored so the click listener opens the profile most recently bound to this row.
		this.profileItem = profileItem;
		nameView.setText(profileItem.name);
		dateOfBirthView.setText(this.profileItem.dateOfBirth);
	}
}
