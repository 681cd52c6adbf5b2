/*
 * Gathers what is loaded for one pharmacy session in one object filled by setters and read by
 * getters: account, pharmacy, addresses, locations, prescriptions grouped by a type key, profiles,
 * reminders and counts. Getters hand back the stored lists and maps themselves, so changes a
 * caller makes to them show up in the session. setItemsByKey is the one setter that does more than
 * assign, because it also builds allItems, the flat list of every prescription. The two keyed
 * lookups return null rather than throwing when the key is empty or the map is unset.
 */
package com.teltarel.rxpharmacy.model;

import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SessionData {

    public Account getAccount()
    {
        return account;
    }

    public Pharmacy getPharmacy()
    {
        return pharmacy;
    }

    public ArrayList<Address> getAddresses()
    {
        return addresses;
    }

    public ArrayList<Prescription> getAllItems()
    {
        return allItems;
    }

    public PharmacyLocation getPrimaryLocation()
    {
        return primaryLocation;
    }

    public LocationSettings getStoreById(final String locationId)
    {
        // Stays null when no map has been set, the id is null or empty, or the map has no entry
        // for that id.
        LocationSettings settings = null;

        if (storesById != null)
        {
            if (!TextUtils.isEmpty(locationId))
            {
                settings = storesById.get(locationId);
            }
        }

        return settings;
    }

    public ArrayList<PharmacyLocation> getLocations()
    {
        return locations;
    }

    public PharmacySettings getPreferences()
    {
        return preferences;
    }

    public ArrayList<Prescription> getItemsByKey(final String typeKey)
    {
        ArrayList<Prescription> items = null;

        if (!TextUtils.isEmpty(typeKey) && itemsByKey != null)
        {
            items = itemsByKey.get(typeKey);
        }

        return items;
    }

    public ArrayList<Profile> getProfiles()
    {
        return profiles;
    }

    public PharmacyBanner getBanner()
    {
        return banner;
    }

    public ArrayList<Reminder> getReminders()
    {
        return reminders;
    }

    public HashMap<String, Integer> getCounts()
    {
        return counts;
    }

    /**
     * Returns true at the first entry above zero and passes over null entries; for example {a=0,
     * b=null, c=2} gives true, while a null map, an empty map or a map of only zeros and nulls
     * gives false.
     */
    public boolean hasPositiveCount()
    {
        if (counts == null)
        {
            return false;
        }

        for (final Integer count : counts.values())
        {
            if (count != null && count > 0)
            {
                return true;
            }
        }

        return false;
    }

    public void setAccount(Account account)
    {
        this.account = account;
    }

    public void setPharmacy(Pharmacy pharmacy)
    {
        this.pharmacy = pharmacy;
    }

    public void setAddresses(ArrayList<Address> addresses)
    {
        this.addresses = addresses;
    }

    public void setPrimaryLocation(PharmacyLocation primaryLocation)
    {
        this.primaryLocation = primaryLocation;
    }

    public void setStoresById(HashMap<String, LocationSettings> storesById)
    {
        this.storesById = storesById;
    }

    public void setLocations(ArrayList<PharmacyLocation> locations)
    {
        this.locations = locations;
    }

    public void setItemsByKey(HashMap<String, ArrayList<Prescription>> itemsByKey)
    {
        this.itemsByKey = itemsByKey;

        // allItems is rebuilt only when the map has at least one key; for example {refill=[p1,
        // p2], hold=[], new=[p3]} yields p1, p2 and p3 in the HashMap's iteration order, with the
        // empty list skipped.
        if (this.itemsByKey != null && this.itemsByKey.size() > 0)
        {
            allItems = new ArrayList<>();

            for (final ArrayList<Prescription> item : this.itemsByKey.values())
            {
                if (CommonUtils.isEmptyCollection(item))
                {
                    continue;
                }
                allItems.addAll(item);
            }
        }
    }

    public void setPreferences(PharmacySettings preferences)
    {
        this.preferences = preferences;
    }

    public void setProfiles(ArrayList<Profile> profiles)
    {
        this.profiles = profiles;
    }

    public void setBanner(PharmacyBanner banner) {
        this.banner = banner;
    }

    public void setReminders(ArrayList<Reminder> reminders)
    {
        this.reminders = reminders;
    }

    public void setCounts(HashMap<String, Integer> counts)
    {
        this.counts = counts;
    }

    private Account account;
    private Pharmacy pharmacy;
    private ArrayList<Address> addresses;
    /**
     * Derived from itemsByKey by setItemsByKey; it has no setter of its own.
     */
    private ArrayList<Prescription> allItems;
    private PharmacyLocation primaryLocation;
    private HashMap<String, LocationSettings> storesById;
    private ArrayList<PharmacyLocation> locations;
    private HashMap<String, ArrayList<Prescription>> itemsByKey;
    private PharmacySettings preferences;
    private ArrayList<Profile> profiles;
    private PharmacyBanner banner;
    private ArrayList<Reminder> reminders;
    private HashMap<String, Integer> counts;
}
