package com.teltarel.rxpharmacy.inbox;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.Profile;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Profile list with optional unread counts looked up by profile id.
 */
public class ProfileAdapter extends RecyclerView.Adapter<InboxProfileViewHolder>
{
	private ArrayList<Profile> items;
	private HashMap<String, Integer> unreadCounts;

	public ProfileAdapter()
	{
		super();

		// Stable ids come from profile id hashes, so two ids with the same hash would share an id.
		setHasStableIds(true);
	}

	@Override
	public int getItemCount()
	{
		return items == null ? 0 : items.size();
	}

	@Override
	public long getItemId(int position)
	{
		if (items == null)
			return RecyclerView.NO_ID;

		String profileId = items.get(position).getProfileId();

		if (TextUtils.isEmpty(profileId))
			return RecyclerView.NO_ID;

		// The String hash widens to a long; empty ids give NO_ID.
		return profileId.hashCode();
	}

	@Override
	public void onBindViewHolder(InboxProfileViewHolder holder, int position)
	{
		Profile profile = items.get(position);
		Integer unreadCount = null;

		if (profile != null && unreadCounts != null)
		{
			String profileId = profile.getProfileId();
			// No entry in the map gives a null count to the holder.
			unreadCount = unreadCounts.get(profileId);
		}

		holder.bind(profile, unreadCount);
	}

	@Override
	public InboxProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.inbox_profile_item, parent, false);

		return new InboxProfileViewHolder(view);
	}

	public void setItems(ArrayList<Profile> items, HashMap<String, Integer> unreadCounts)
	{
		// The lists are kept by reference, not copied; the caller must call setItems again after
		// changing them.
		this.items = items;
		this.unreadCounts = unreadCounts;

		notifyDataSetChanged();
	}
}
