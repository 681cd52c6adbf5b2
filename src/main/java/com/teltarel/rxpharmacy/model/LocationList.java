package com.teltarel.rxpharmacy.model;

import java.util.ArrayList;

/**
 * All locations of the stored pharmacy together with its primary location, which the locations
 * screen shows as the selected one.
 */
public class LocationList {

    private ArrayList<PharmacyLocation> locations;
    /**
     * The primary location is what getSelectedLocation returns.
     */
    private PharmacyLocation primaryLocation;

    public ArrayList<PharmacyLocation> getLocations() {
        return locations;
    }

    /**
     * The selected location is always the primary location.
     */
    public PharmacyLocation getSelectedLocation() {
        return primaryLocation;
    }

    public void setLocations(ArrayList<PharmacyLocation> locations) {
        this.locations = locations;
    }

    public void setPrimaryLocation(PharmacyLocation primaryLocation) {
        this.primaryLocation = primaryLocation;
    }
}
