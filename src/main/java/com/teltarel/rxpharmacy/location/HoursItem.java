/*
 * Pairs one StoreHours entry with a flag that says whether its row shows the day label. Rows start
 * visible, and HoursAdapter hides some of them.
 */
package com.teltarel.rxpharmacy.location;

import com.teltarel.rxpharmacy.model.StoreHours;

public class HoursItem {
    private final StoreHours hours;
    private boolean visible;

    public HoursItem(StoreHours hours) {
        this.hours = hours;
        visible = true;
    }

    public StoreHours getHours() {
        return hours;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
