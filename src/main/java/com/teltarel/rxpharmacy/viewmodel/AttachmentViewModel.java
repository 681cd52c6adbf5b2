/*
 * Display state for one Prescription. The title comes from its Rx name and the imageUrl from
 * CommonUtils.formatPrescriptionNumber, both fixed at construction. Mutable fields hold a caption,
 * a size, and selection, download, failure, load, expansion and dirty flags, all starting false.
 */
package com.teltarel.rxpharmacy.viewmodel;

import android.content.Context;

import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.model.Prescription;

public class AttachmentViewModel {
    public final Prescription source;
    public final String title;
    public final String imageUrl;
    public String caption;
    public Long sizeBytes;
    public boolean selected = false;
    public boolean downloading = false;
    public boolean failed = false;
    public boolean loaded = false;
    public boolean expanded = false;
    public boolean dirty = false;

    public AttachmentViewModel(Context context, Prescription source) {
        this.source = source;
        title = source.getRxName();
        // Only the application context is passed on, and source must be non-null because it is
        // dereferenced here.
        imageUrl = CommonUtils.formatPrescriptionNumber(context.getApplicationContext(), source);
    }
}
