package com.teltarel.rxpharmacy.viewmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * View state for one profile's header in a medication list, with the rows of its medications.
 */
public class ProfileGroup {
    public String profileId;
    public String name;
    public boolean selectable = false;
    public boolean selected = false;
    public boolean expanded = false;
    /**
     * Final and created empty, so it is never null and is filled in place rather than replaced.
     */
    public final List<AttachmentViewModel> items = new ArrayList<>();
}
