/*
 * Holds one daily dose time for a reminder, stored as seconds from midnight, and moves it between
 * a database row (a Cursor in, ContentValues out) and a Parcel. Equality and hashing use only
 * reminderId and the trigger time, so two triggers with different row ids still match. Reminder
 * relies on this both to skip duplicate dose times and to remove doses. TriggerTimeComparator
 * orders triggers by time of day so a dose list can be kept sorted.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.database.ColumnUtils;

import java.util.Comparator;
import java.util.Objects;

/**
 * A dose reminder's time of day; equality uses reminderId and trigger time, not the
 * database _id.
 */
public class DoseReminderTrigger implements Parcelable {

    /**
     * Database row id. It is null for triggers built from a reminder id and a time, and
     * toContentValues never writes it.
     */
    private Integer id;
    private String reminderId;
    private Integer triggerSecondsFromMidnight;

    public DoseReminderTrigger(Cursor cursor) {
        id = ColumnUtils.getInt(cursor, "_id");
        reminderId = ColumnUtils.getString(cursor, "ReminderId");
        triggerSecondsFromMidnight = ColumnUtils.getInteger(cursor, "TriggerSecondsFromMidnight");
    }
    /**
     * Leaves id null, so writeToParcel writes a 0 presence byte for it.
     */
    public DoseReminderTrigger(String reminderId, Integer triggerSecondsFromMidnight) {
        this.reminderId = reminderId;
        this.triggerSecondsFromMidnight = triggerSecondsFromMidnight;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them. Each nullable Integer is
     * preceded by a presence byte, where 0 means null, so changing either method alone misaligns
     * every later read.
     */
    protected DoseReminderTrigger(Parcel in) {
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readInt();
        }
        reminderId = in.readString();
        if (in.readByte() == 0) {
            triggerSecondsFromMidnight = null;
        } else {
            triggerSecondsFromMidnight = in.readInt();
        }
    }

    public static final Creator<DoseReminderTrigger> CREATOR = new Creator<DoseReminderTrigger>() {
        @Override
        public DoseReminderTrigger createFromParcel(Parcel in) {
            return new DoseReminderTrigger(in);
        }

        @Override
        public DoseReminderTrigger[] newArray(int size) {
            return new DoseReminderTrigger[size];
        }
    };

    public Integer getId() {
        return id;
    }
    public String getTriggerTimeText(Context context){
        return CommonUtils.formatTimeOfDay(context, triggerSecondsFromMidnight);
    }

    public Integer getTriggerSecondsFromMidnight() {
        return triggerSecondsFromMidnight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the reminder id and the trigger time go into the values; the row id is left out.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("ReminderId", reminderId);
        ColumnUtils.putNullableInt(values, "TriggerSecondsFromMidnight", triggerSecondsFromMidnight);

        return values;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || DoseReminderTrigger.class != obj.getClass()) return false;
        DoseReminderTrigger other = (DoseReminderTrigger) obj;
        return Objects.equals(reminderId, other.reminderId)
                && Objects.equals(triggerSecondsFromMidnight, other.triggerSecondsFromMidnight);
    }
    @Override
    public int hashCode() {
        return Objects.hash(reminderId, triggerSecondsFromMidnight);
    }

    /**
     * Each nullable Integer is written as a presence byte (0 for null, 1 otherwise), followed by
     * the int only when the value is present. The reminder id string sits between the two.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(id);
        }
        dest.writeString(reminderId);
        if (triggerSecondsFromMidnight == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(triggerSecondsFromMidnight);
        }
    }

    /**
     * Null triggers sort before non-null ones. Both triggers' times must be non-null, because
     * Integer.compare unboxes them and a null throws NullPointerException. Example: a trigger at
     * 28800 seconds sorts before one at 72000.
     */
    public static class TriggerTimeComparator implements Comparator<DoseReminderTrigger>{

        @Override
        public int compare(DoseReminderTrigger lhs, DoseReminderTrigger rhs) {
            if(lhs == null && rhs == null){ return 0; }
            if (lhs == null) { return -1; }
            if (rhs == null) { return 1; }

            return Integer.compare(lhs.triggerSecondsFromMidnight, rhs.triggerSecondsFromMidnight);
        }
    }

}
