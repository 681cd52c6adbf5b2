package com.teltarel.rxpharmacy.medication;

import android.content.Context;
import android.text.TextUtils;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.viewmodel.AttachmentViewModel;
import com.teltarel.rxpharmacy.viewmodel.ProfileGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A utility class that assists with building up a list of medication items for display
 * within a RecyclerView.
 */
public class MedicationListBuilder
{
	/**
	 * Constructs a list of {@link ProfileGroup} containing only the given profile.
	 * @param context a {@link Context} object.
	 * @param profile a {@link Profile} instance.
	 * @param medications a {@link SessionData} instance with the medications for the profile.
	 * @param addSelected the default selection state of the medication rows.
	 * @param profileMedications a (possibly empty) map keyed by medication ID.
	 * @return a (possibly empty) list of profile groups.
	 */
	public static List<ProfileGroup> buildMedicationItems(Context context, Profile profile, SessionData medications, boolean addSelected, HashMap<String, Prescription> profileMedications)
	{
		// Without a context no string resources can be read, so the list is empty rather than an
		// error.
		if(context == null) return new ArrayList<>();
		List<ProfileGroup> items = new ArrayList<>();
		Context appContext = context.getApplicationContext();
		if(profile != null)
		{
			// medications must be non-null whenever profile is non-null; it is dereferenced here
			// without a check.
			List<Prescription> currentMedications = medications.getItemsByKey(profile.getProfileId());
			ProfileGroup group = new ProfileGroup();
			// The single group is fixed open and selected and cannot be toggled, which isChecked
			// relies on to report it as checked.
			group.expanded = true;
			group.selected = true;
			group.selectable = false;
			group.name = profile.getFullName();
			group.profileId = profile.getProfileId();
			if(!CommonUtils.isEmptyCollection(currentMedications))
			{
				for(Prescription medication : currentMedications)
				{
					// The dirty flag of each row records whether the medication ID is already in
					// profileMedications.
					AttachmentViewModel row = createMedicationRow(appContext, medication, addSelected, containsMedication(profileMedications, medication));
					group.items.add(row);
				}//End for
			}//End if

			items.add(group);
		}//End if

		return items;
	}//End buildMedicationItems

	/**
	 * Checks if the given {@link HashMap} contains the medication ID of the given
	 * {@link Prescription} object.
	 * @param profileMedications a (possibly empty) map.
	 * @param medication a {@link Prescription} object.
	 * @return {@code true} if the map contains a key equal to the medication ID; {@code false} otherwise.
	 */
	private static boolean containsMedication(HashMap<String, Prescription> profileMedications, Prescription medication)
	{
		if(profileMedications == null || medication == null) return false;
		return profileMedications.containsKey(medication.getMedicationId());
	}//End containsMedication() method


	/**
	 * Constructs a list of {@link ProfileGroup} generated from the profiles and medications
	 * contained within the given {@link SessionData}.
	 * @param context a {@link Context} object.
	 * @param sessionData a {@link SessionData} instance.
	 * @param addSelected the default selection state of the medication rows.
	 * @return a (possibly empty) list of profile groups.
	 */
	public static List<ProfileGroup> buildAllMedicationItems(Context context, SessionData sessionData, boolean addSelected)
	{
		if(context == null) return new ArrayList<>();

		// Setup the output list of items.
		List<ProfileGroup> items = new ArrayList<>();
		Context appContext = context.getApplicationContext();
		if(!isEmpty(sessionData))
		{
			// getMessages is iterated as the profile list; isEmpty already rejected a null or
			// empty one.
			for(Profile profile : sessionData.getProfiles())
			{
				List<Prescription> currentMedications = sessionData.getItemsByKey(profile.getProfileId());
				// Profiles with no medications are skipped entirely, so the output can hold fewer
				// groups than profiles.
				if(CommonUtils.isEmptyCollection(currentMedications)) continue;

				ProfileGroup group = new ProfileGroup();
				group.name = profile.getFullName();
				group.selectable = true;
				group.expanded = !CommonUtils.isEmptyCollection(currentMedications);
				group.profileId = profile.getProfileId();
				if(!CommonUtils.isEmptyCollection(currentMedications))
				{
					for(Prescription medication : currentMedications)
					{
						// Rows built here never start dirty, unlike the single-profile list.
						AttachmentViewModel row = createMedicationRow(appContext, medication, addSelected, false);
						group.items.add(row);
					}//End for
				}//End if

				items.add(group);
			}//End for
		}//End if

		return items;
	}//End buildAllMedicationItems() method


	/**
	 * Constructs a new medication item for inclusion with a profile item.
	 * @param context a {@link Context} object.
	 * @param prescription a {@link Prescription} instance.
	 * @param defaultSelected the default selection state for the item.
	 * @param dirty the value stored in the item's dirty flag.
	 * @return a view model.
	 */
	private static AttachmentViewModel createMedicationRow(Context context, Prescription prescription, boolean defaultSelected, boolean dirty)
	{
		// Resource strings are read from the application context, while the view model gets the
		// caller's context.
		Context appContext = context.getApplicationContext();
		AttachmentViewModel viewModel = new AttachmentViewModel(context, prescription);
		viewModel.selected = defaultSelected;
		// downloading is always the opposite of selected for a new row.
		viewModel.downloading = !defaultSelected;
		Integer numberOfRefills = prescription.getNumberOfRefillsLeft();
		Long lastRefillMillis = prescription.getLastRefilledMillis();
		boolean hasRrxName = !TextUtils.isEmpty(prescription.getRxName());
		boolean hasRefills = numberOfRefills != null;
		boolean hasLastRefill = lastRefillMillis != null;
		viewModel.expanded = hasRrxName;
		viewModel.failed = hasRefills;
		viewModel.loaded = hasLastRefill;

		// Set the number of refills left as the caption.
		if(numberOfRefills != null)
		{
			// For example, 3 refills left formats the number 3 into number_refills_left_message.
			viewModel.caption = appContext.getString(R.string.number_refills_left_message, numberOfRefills);
		}//End if

		// Only a positive last refill time is stored.
		if(lastRefillMillis != null && lastRefillMillis > 0L)
		{
			// A zero or negative time leaves sizeBytes at its default, though loaded is still true
			// since the value was non-null.
			viewModel.sizeBytes = lastRefillMillis;
		}//End if

		viewModel.dirty = dirty;

		return viewModel;
	}//End createMedicationRow() method


	/**
	 * Constructs a map of profile IDs to profile group's selected state.
	 * @param profileItems a (possibly empty) list of profile groups.
	 * @return a (possibly empty) map.
	 */
	public static HashMap<String, Boolean> buildSelectionMap(List<ProfileGroup> profileItems)
	{
		HashMap<String, Boolean> selectionMap = new HashMap<>();
		if(!CommonUtils.isEmptyCollection(profileItems))
		{
			for(ProfileGroup group : profileItems)
			{
				// Duplicate profile IDs keep the selection of the last group in the list.
				selectionMap.put(group.profileId, group.selected);
			}//End for
		}//End if

		return selectionMap;
	}//End buildSelectionMap() method


	/**
	 * Checks the given map to see if it indicates whether the profile has been selected.
	 * A group that is not selectable is always checked.
	 * @param selectionMap a (possibly empty) map of profile IDs to selection state.
	 * @param profileGroup a {@link ProfileGroup} instance.
	 * @return {@code true} if the profile is checked; {@code false} otherwise.
	 */
	public static boolean isChecked(HashMap<String, Boolean> selectionMap, ProfileGroup profileGroup)
	{
		Boolean isSelected = Boolean.FALSE;
		// Non-selectable groups report checked regardless of the map's contents.
		if(!profileGroup.selectable)
		{
			isSelected = Boolean.TRUE;
		}//End if
		else
		{
			if(!selectionMap.isEmpty())
			{
				// A missing ID yields null from the map, which becomes false below.
				isSelected = selectionMap.get(profileGroup.profileId);
				if(isSelected == null) isSelected = Boolean.FALSE;
			}//End if
		}//End else

		return isSelected;
	}//End isChecked() method


	/**
	 * Checks if the given {@link SessionData} instance is empty.
	 * Empty is when the profiles are empty or the medications are empty.
	 * @param sessionData a (possibly {@code null}) data model.
	 * @return {@code true} if there are no profiles or no medications; {@code false} otherwise.
	 */
	public static boolean isEmpty(SessionData sessionData)
	{
		if(sessionData == null) return true;

		// True if either list is empty, so profiles with no medications count as empty data.
		return CommonUtils.isEmptyCollection(sessionData.getProfiles()) || CommonUtils.isEmptyCollection(sessionData.getAllItems());
	}//End isEmpty() method
}//End MedicationListBuilder class
