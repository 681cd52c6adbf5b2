package com.teltarel.rxpharmacy.location;

import com.teltarel.rxpharmacy.model.PharmacyLocation;

/**
 * One locations row: a pharmacy location plus whether it is selected and its hours expanded.
 */
public class LocationItem {
    private final PharmacyLocation location;
    /**
     * Both flags start false and belong to this row only; the location itself never changes.
     */
    private boolean selected;
    private boolean expanded;

    public LocationItem(PharmacyLocation location) {
        this.location = location;
    }

    public PharmacyLocation getLocation() {
        return location;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
