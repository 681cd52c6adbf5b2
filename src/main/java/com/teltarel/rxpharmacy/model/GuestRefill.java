/*
 * Holds exactly the references its setters receive, with no copying or checks, so the getters hand
 * back the same objects. Anything that later changes the draft or the location list is seen by
 * every reader. Some getters and setters use other names for the same field: the primary location
 * is read through getDefaultLocation, and the draft is set through setPrescriptionItem.
 */
package com.teltarel.rxpharmacy.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the guest refill pages show: the stored pharmacy, its locations and their settings, and the
 * guest's refill draft.
 */
public class GuestRefill {

    private Pharmacy pharmacy;
    private RefillRequest refillRequest;
    private PharmacyLocation primaryLocation;
    private ArrayList<PharmacyLocation> locations;
    /**
     * Location settings keyed by location id; nothing but getLocationSettings reads them.
     */
    private HashMap<String, LocationSettings> locationProperties;

    public Pharmacy getPharmacy() {
        return pharmacy;
    }

    public RefillRequest getRefillRequest() {
        return refillRequest;
    }

    public PharmacyLocation getDefaultLocation() {
        return primaryLocation;
    }

    public ArrayList<PharmacyLocation> getLocations() {
        return locations;
    }

    /**
     * Null when no settings are loaded or the id is empty or unknown.
     */
    public LocationSettings getLocationSettings(String locationId) {
        // Both checks let the map stay unset until settings arrive; TextUtils.isEmpty catches a
        // null id as well as "", so the map is never looked up with either.
        if (locationProperties == null || TextUtils.isEmpty(locationId)) {
            return null;
        }

        return locationProperties.get(locationId);
    }

    public void setPharmacy(Pharmacy pharmacy) {
        this.pharmacy = pharmacy;
    }

    public void setPrescriptionItem(RefillRequest refillRequest) {
        this.refillRequest = refillRequest;
    }

    public void setPrimaryLocation(PharmacyLocation primaryLocation) {
        this.primaryLocation = primaryLocation;
    }

    public void setLocations(ArrayList<PharmacyLocation> locations) {
        this.locations = locations;
    }

    public void setLocationProperties(HashMap<String, LocationSettings> locationProperties) {
        this.locationProperties = locationProperties;
    }
}
