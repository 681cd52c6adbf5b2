/*
 * Describes one day's opening hours for a location, with times stored as seconds from midnight. A
 * cursor row and toContentValues use the same four columns, and the getters turn the stored
 * numbers into a localized day name and an open-close text.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.database.ColumnUtils;

import java.util.Calendar;

@SuppressWarnings("unused")
public class StoreHours {
    public StoreHours(final Cursor cursor)
    {
        locationId = ColumnUtils.getString(cursor, "LocationId");
        dayOfWeek = ColumnUtils.getInt(cursor, "DayOfWeek");
        openSeconds = ColumnUtils.getInt(cursor, "OpenSecondsFromMidnight");
        closeSeconds = ColumnUtils.getInt(cursor, "CloseSecondsFromMidnight");
    }

    public StoreHours(String locationId)
    {
        this.locationId = locationId;
    }

    public String getDayName()
    {
        final Calendar calendar = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK counts Sunday as 1 through Saturday as 7, so dayOfWeek is taken as
        // zero-based: 2 becomes 3, Tuesday, which the EEEE pattern prints as the full day name in
        // the device locale.
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek + 1);
        final CharSequence dayName = DateFormat.format("EEEE", calendar);

        return dayName.toString();
    }

    public int getDayOfWeek()
    {
        return dayOfWeek;
    }

    public String getHoursText(final Context context)
    {
        String openTime = CommonUtils.formatTimeOfDay(context, openSeconds);
        String closeTime = CommonUtils.formatTimeOfDay(context, closeSeconds);
        return openTime + " - " + closeTime;
    }

    public void setCloseSeconds(int closeSeconds)
    {
        this.closeSeconds = closeSeconds;
    }

    public void setDayOfWeek(int dayOfWeek)
    {
        this.dayOfWeek = dayOfWeek;
    }

    public void setOpenSeconds(int openSeconds)
    {
        this.openSeconds = openSeconds;
    }

    public ContentValues toContentValues()
    {
        final ContentValues values = new ContentValues();

        values.put("LocationId", locationId);
        values.put("DayOfWeek", dayOfWeek);
        values.put("OpenSecondsFromMidnight", openSeconds);
        values.put("CloseSecondsFromMidnight", closeSeconds);

        return values;
    }

    private String locationId;
    private int dayOfWeek;
    /**
     * Seconds since midnight, so 9:00 is 32400 and 17:30 is 63000.
     */
    private int openSeconds;
    private int closeSeconds;
}
