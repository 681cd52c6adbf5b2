/*
 * Recycler list adapter for profiles. Each bind hands the building of a ProfileItem view model to
 * RxHelper.runSingle, and binds the holder when that result is delivered. Row ids come from the
 * hash of the profile id, and each result is matched to its holder by that id.
 */
package com.teltarel.rxpharmacy.profile;

import android.content.Context;
import android.view.View;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.BaseListAdapter;
import com.teltarel.rxpharmacy.viewmodel.ProfileItem;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.rx.RxHelper;

import java.util.concurrent.Callable;

import io.reactivex.functions.Consumer;

public class ProfileListAdapter extends BaseListAdapter<ProfileViewHolder, Profile>
{
	@Override
	protected void bindItem(Profile item, ProfileViewHolder holder)
	{
		// A result that arrives after the holder was recycled for another row is dropped.
		bindProfile(holder, holder.itemView.getContext(), item);
	}
	@Override
	protected ProfileViewHolder createViewHolder(View view)
	{
		return new ProfileViewHolder(view);
	}
	private void bindProfile(final ProfileViewHolder holder,
	                         final Context context, final Profile profile)
	{
		RxHelper.runSingle(createProfileItemCallable(profile, context),
				createBinderCallback(holder));
	}
	/**
	 * The ProfileItem is built inside call(), so its work runs wherever runSingle schedules the
	 * callable rather than inside bindItem.
	 */
	private Callable<ProfileItem> createProfileItemCallable(final Profile profile,
	                                                        final Context context)
	{
		return new Callable<ProfileItem>()
		{
			@Override
			public ProfileItem call()
			{
				return new ProfileItem(context, profile);
			}
		};
	}
	private Consumer<ProfileItem> createBinderCallback(final ProfileViewHolder holder)
	{
		// The id is read when binding is requested and compared again when the result arrives; a
		// different id means the holder now shows another row.
		final long boundItemId = holder.getItemId();
		return new Consumer<ProfileItem>()
		{
			@Override
			public void accept(ProfileItem profileItem)
			{
				if (holder.getItemId() != boundItemId)
				{
					return;
				}
				holder.bind(profileItem);
			}
		};
	}
	/**
	 * The list fragment turns stable ids on, so each row is keyed by its profile id.
	 */
	@Override
	public long getItemId(int position)
	{
		return items.get(position).getProfileId().hashCode();
	}
	@Override
	protected int getLayoutRes()
	{
		return R.layout.my_account_item;
	}
	@Override
	protected boolean shouldShowBackground()
	{
		return true;
	}
}
