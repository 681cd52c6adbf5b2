/*
 * A navigation notification whose target class is always RefillActivity, carrying an optional
 * patient profile id read from "patient_profile_id" in the JSON "data" object. The id is parcelled
 * after the parent's screen name, and fromIntent2 recovers the object from the same intent extras
 * the parent uses.
 */
package com.teltarel.rxpharmacy.notification;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltarel.rxpharmacy.network.JsonUtils;
import com.teltarel.rxpharmacy.refill.RefillActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RefillNotification extends NavigationNotification
{

    private String patientProfileId;

    public RefillNotification()
    {
    }

    /**
     * super(in) reads the parent's screen name first, matching the order writeToParcel uses.
     */
    private RefillNotification(Parcel in)
    {
        super(in);
        patientProfileId = in.readString();
    }

    public static final Parcelable.Creator<RefillNotification> CREATOR = new Parcelable.Creator<RefillNotification>()
    {
        @Override
        public RefillNotification createFromParcel(Parcel in)
        {
            return new RefillNotification(in);
        }

        @Override
        public RefillNotification[] newArray(int size)
        {
            return new RefillNotification[size];
        }
    };

    public RefillNotification(JSONObject json) throws JSONException
    {
        super(json);
    }

    /**
     * Returns null unless the stored object is a RefillNotification; a plain
     * NavigationNotification in the same extras gives null.
     */
    public static RefillNotification fromIntent2(Intent intent)
    {
        Bundle bundle = intent.getBundleExtra("rxpharmacy.model.EXTRA_NAVTO_BUNDLE");
        if (bundle == null)
        {
            return null;
        }

        Parcelable parcelable = bundle.getParcelable("rxpharmacy.model.EXTRA_NAVTO_DATA");
        if (!(parcelable instanceof RefillNotification))
        {
            return null;
        }

        return (RefillNotification) parcelable;
    }

    /**
     * Runs from the parent's JSON constructor before this class's constructor body; the field has
     * no initializer, so the value set here is kept.
     */
    @Override
    protected void readData(JSONObject json) throws JSONException
    {
        super.readData(json);

        patientProfileId = JsonUtils.getOptionalString(json, "patient_profile_id");
    }

    @Override
    protected Class<?> getTargetClass()
    {
        return RefillActivity.class;
    }

    public String getPatientProfileId()
    {
        return patientProfileId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(patientProfileId);
    }

}
