/*
 * Models a medication reminder with three parts: a set of weekdays kept as a seven-bit mask, a
 * sorted list of daily dose times (DoseReminderTrigger), and optional refill settings (doses per
 * refill, start time, days of warning, refill time of day, active flag). It maps the scalar fields
 * to and from a database row and carries every field except the cached day label through a Parcel.
 * It also builds display strings for the days, the next dose alarm, the refill date and the dose
 * count. Next dose and refill times come from RxAlarmReceiver, which the text methods call with
 * this reminder. Day bits run from Sunday at bit 0 to Saturday at bit 6, matching dayIndexOf.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.database.ColumnUtils;
import com.teltarel.rxpharmacy.reminder.RxAlarmReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;

// Granular reminder for an item
public class Reminder implements Parcelable{
    /**
     * A new reminder gets a random UUID as its id, is active on all seven days (bits 0 to 6, total
     * 127), and takes the theme's current primary color.
     */
    public Reminder()
    {
        reminderId = UUID.randomUUID().toString();
        dayOfWeekFlags = (1 << 1) + (1 << 2) + (1 << 3) + (1 << 4) + (1 << 5) + (1 << 6) + (1 << 0);
        color = ThemeManager.getInstance().getPrimaryColor();
    }

    /**
     * Doses, color and dayLabel are not read from the row, so doses stays null until setDoses
     * or addDoseTime runs.
     */
    public Reminder(final Cursor cursor)
    {
        rowId = ColumnUtils.getInt(cursor, "_id");
        reminderId = ColumnUtils.getString(cursor, "ReminderId");
        doseMessage = ColumnUtils.getString(cursor, "DoseMessage");
        dayOfWeekFlags = ColumnUtils.getInt(cursor, "DayOfWeekFlags");
        refillMessage = ColumnUtils.getString(cursor, "RefillMessage");
        dosePerRefill = ColumnUtils.getIntOrNull(cursor, "DosePerRefill");
        refillStartTimeMillis = ColumnUtils.getLong(cursor, "RefillStartTimeMillis");
        remindDaysBeforeRefill = ColumnUtils.getIntOrNull(cursor, "RemindDaysBeforeRefill");
        refillTriggerSeconds = ColumnUtils.getIntOrNull(cursor, "RefillTriggerSecondsFromMidnight");
        refillActive = ColumnUtils.getBoolean(cursor, "IsRefillActive");
    }

    /**
     * Maps Calendar's day constants to this class's bit positions, from Sunday at 0 through
     * Saturday at 6.
     */
    public static int dayIndexOf(final Calendar calendar)
    {
        final int index;
        switch (calendar.get(Calendar.DAY_OF_WEEK))
        {
            case Calendar.MONDAY:
                index = 1;
                break;
            case Calendar.TUESDAY:
                index = 2;
                break;
            case Calendar.WEDNESDAY:
                index = 3;
                break;
            case Calendar.THURSDAY:
                index = 4;
                break;
            case Calendar.FRIDAY:
                index = 5;
                break;
            case Calendar.SATURDAY:
                index = 6;
                break;
            default:
                index = 0;// Sunday
        }

        return index;
    }

    @SuppressWarnings("unused")
    public boolean isTuesday()
    {
        return hasFlag(1 << 2);
    }

    @SuppressWarnings("unused")
    public boolean isWednesday()
    {
        return hasFlag(1 << 3);
    }

    /**
     * Example: a calendar on Wednesday gives index 3, so this tests mask 8.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isActiveOn(final Calendar calendar)
    {
        return hasFlag(1 << dayIndexOf(calendar));
    }

    /**
     * True only when every bit of dayFlag is set, so a multi-bit mask such as 0x7f tests for all
     * seven days rather than any one of them.
     */
    public boolean hasFlag(final int dayFlag)
    {
        return (dayOfWeekFlags & dayFlag) == dayFlag;
    }

    /**
     * Refill reminders count as enabled only when dosePerRefill is a positive number and the
     * refill flag is on. A null or zero dose count disables them whatever refillActive holds.
     */
    public boolean isRefillEnabled() {
        final boolean isRefillEnabled;
        if ((dosePerRefill == null) || (dosePerRefill <= 0)) {
            isRefillEnabled = false;
        }
        else {
            isRefillEnabled = refillActive;
        }

        return isRefillEnabled;
    }

    /**
     * Matches by DoseReminderTrigger equality (reminder id and time), not by instance or row id.
     * Does nothing when doses is null or empty.
     */
    public void removeDose(final DoseReminderTrigger dose) {
        if (CommonUtils.isEmptyCollection(doses)) {
            return;
        }
        doses.remove(dose);
    }

    public void setDoseMessage(final String doseMessage) {
        this.doseMessage = doseMessage;
    }

    public void setDosePerRefill(final Integer dosePerRefill) {
        this.dosePerRefill = dosePerRefill;
    }

    /**
     * Stores the given list itself, so the caller's later changes show here. No sorting or
     * duplicate check is applied, unlike addDoseTime.
     */
    public void setDoses(final ArrayList<DoseReminderTrigger> doses) {
        this.doses = doses;
    }

    public void setFriday(final boolean isTrue) {
        setFlag(1 << 5, isTrue);
    }

    public void setMonday(final boolean isTrue) {
        setFlag(1 << 1, isTrue);
    }

    /**
     * Example: with all days set (127), setMonday(false) clears bit 1 and leaves 125, and
     * setMonday(true) ORs bit 1 back to give 127. Clearing the cached label makes describeDays
     * rebuild it.
     */
    private void setFlag(final int dayFlag, final boolean isTrue) {
        final int newFlags;
        if (isTrue) {
            newFlags = dayOfWeekFlags | dayFlag;
        }
        else {
            // '~dayFlag' has all true bits, except for the dayFlag bit is false
            newFlags = dayOfWeekFlags & (~dayFlag);
        }
        dayOfWeekFlags = newFlags;
        dayLabel = null;// Used for caching to avoid concat calls
    }

    public void setSaturday(final boolean isTrue) {
        setFlag(1 << 6, isTrue);
    }

    public void setSunday(final boolean isTrue) {
        setFlag(1 << 0, isTrue);
    }

    public void setThursday(final boolean isTrue) {
        setFlag(1 << 4, isTrue);
    }

    public void setTuesday(final boolean isTrue) {
        setFlag(1 << 2, isTrue);
    }

    public void setWednesday(final boolean isTrue) {
        setFlag(1 << 3, isTrue);
    }

    public void setRefillActive(final boolean isActive) {
        refillActive = isActive;
    }

    public void setColor(final Integer color) {
        this.color = color;
    }

    public void setRefillMessage(final String message) {
        refillMessage = message;
    }

    public void setRefillStartTimeMillis(final long refillStartTimeMillis) {
        this.refillStartTimeMillis = refillStartTimeMillis;
    }

    /**
     * Stores the time as seconds from midnight via CommonUtils.toSeconds, the same conversion used
     * for dose triggers in addDoseTime.
     */
    public void setRefillTrigger(final int hourOfDay, final int minute) {
        refillTriggerSeconds = CommonUtils.toSeconds(hourOfDay, minute);
    }

    public void setRemindDaysBeforeRefill(final Integer remindDaysBeforeRefill) {
        this.remindDaysBeforeRefill = remindDaysBeforeRefill;
    }

    /**
     * Writes only the reminder's own columns; rowId, color, the dose list and the cached day label
     * are left out.
     */
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("ReminderId", reminderId);
        ColumnUtils.putString(values, "DoseMessage", doseMessage);
        values.put("DayOfWeekFlags", dayOfWeekFlags);
        ColumnUtils.putString(values, "RefillMessage", refillMessage);
        ColumnUtils.putInteger(values, "DosePerRefill", dosePerRefill);
        ColumnUtils.putLong(values, "RefillStartTimeMillis", refillStartTimeMillis);
        ColumnUtils.putInteger(values, "RemindDaysBeforeRefill", remindDaysBeforeRefill);
        ColumnUtils.putInteger(values, "RefillTriggerSecondsFromMidnight", refillTriggerSeconds);
        values.put("IsRefillActive", refillActive);
        return values;
    }

    /**
     * Doses stay sorted by trigger time, and a time equal to one already held (by DoseReminderTrigger's
     * equals) is not added twice.
     */
    public void addDoseTime(int hourOfDay, int minute) {
        if (doses == null) {
            doses = new ArrayList<>();
        }

        int seconds = CommonUtils.toSeconds(hourOfDay, minute);
        // The new trigger carries this reminder's id because equality compares both id and time. A
        // held dose with the same time but a different reminder id would not count as a duplicate.
        DoseReminderTrigger dose = new DoseReminderTrigger(reminderId, seconds);

        if (!doses.contains(dose)) {
            doses.add(dose);
            Collections.sort(doses, new DoseReminderTrigger.TriggerTimeComparator());
        }
    }

    /**
     * Checks bits 0 to 6 one at a time; any higher bits are ignored.
     */
    public boolean hasNoDays() {
        int day = 0;
        boolean hasNoDays = true;

        while (day < 7) {

            if (hasFlag(1 << day)) {
                hasNoDays = false;
            }
            ++day;
        }
        return hasNoDays;
    }

    /**
     * Counts days from the day after the reference to the next active weekday, so the result runs
     * from 1 to 7, and the reference day itself only matches as 7 days ahead. Example: a Friday
     * reference (index 5) with only Monday set checks Saturday, Sunday, then Monday, and returns
     * 3. Returns null for a null calendar, and 8 when no day is set, since the loop ends after
     * seven misses.
     */
    public Integer daysUntilNext(Calendar referenceCalendar) {
        Integer daysUntilNext;

        if (referenceCalendar == null) {
            daysUntilNext = null;
        } else {
            int index;

            index = dayIndexOf(referenceCalendar);
            index++;
            index %= 7;

            daysUntilNext = 1;
            for (int addedDays = 0; addedDays < 7; addedDays++) {

                if (hasFlag(1 << index)) {
                    break;
                }
                index++;
                index %= 7;
                daysUntilNext++;
            }
        }
        return daysUntilNext;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds the label once and caches it in dayLabel until setFlag clears it. All seven days give
     * the every_day string; otherwise the active days are listed Sunday first, separated by
     * commas. Example: flags 42 (Monday, Wednesday, Friday) set lastDay to 5, giving three
     * abbreviations joined by ", " with no trailing comma. With no days set the label is empty, so
     * it is rebuilt on every call.
     */
    public String describeDays(final Context context) {
        final String label;

        if (TextUtils.isEmpty(dayLabel)) {
            final Resources resources = context.getResources();
            if (hasFlag(0x7f)) {
                label = resources.getString(R.string.every_day);
            }
            else {
                // Finds the highest active day so that no separator is appended after it.
                int lastDay = 0;
                int day;
                for (day = 0; day < 7; day++) {
                    if (hasFlag(1 << day)) {
                        lastDay = day;
                    }
                }
                final StringBuilder builder = new StringBuilder();
                day = 0;
                int resId;
                while (day < 7) {
                    final int dayFlag = (1 << day);
                    if (!hasFlag(dayFlag)) {
                        // Do nothing
                    }
                    else {
                        resId = dayAbbreviationResId(dayFlag);
                        // Resource ids are positive, so a 0 from dayAbbreviationResId means no
                        // single day matched and nothing is appended.
                        if ((resId > 0)) {
                            builder.append(resources.getString(resId));
                            if (day < lastDay) {
                                builder.append(", ");
                            }
                        }
                    }
                    ++day;
                }
                label = builder.toString();
            }
            dayLabel = label;
        }
        else {
            label = dayLabel;
        }
        return label;
    }

    /**
     * Accepts a single-bit day mask and returns its abbreviation resource, or 0 for any other
     * value.
     */
    private int dayAbbreviationResId(final int dayFlag) {
        final int resId;
        switch (dayFlag) {
            default:
                resId = 0;
                break;
            case 1 << 0:
                resId = R.string.sunday_abbreviation;
                break;
            case 1 << 1:
                resId = R.string.monday_abbreviation;
                break;
            case (1 << 2):
                resId = R.string.tuesday_abbreviation;
                break;
            case (1 << 3):
                resId = R.string.wednesday_abbreviation;
                break;
            case (1 << 4):
                resId = R.string.thursday_abbreviation;
                break;
            case (1 << 5):
                resId = R.string.friday_abbreviation;
                break;
            case (1 << 6):
                resId = R.string.saturday_abbreviation;
                break;
        }
        return resId;
    }

    /**
     * The write order must match Reminder(Parcel) field for field. Each nullable Integer gets a
     * presence byte (0x00 for null, 0x01 for present) before its int, and the refill flag is
     * written as a single byte.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reminderId);
        dest.writeString(doseMessage);
        dest.writeInt(dayOfWeekFlags);
        if (rowId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(rowId);
        }
        dest.writeString(refillMessage);
        if (dosePerRefill == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(dosePerRefill);
        }
        dest.writeLong(refillStartTimeMillis);
        if (remindDaysBeforeRefill == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(remindDaysBeforeRefill);
        }
        if (refillTriggerSeconds == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(refillTriggerSeconds);
        }
        dest.writeByte((byte) (refillActive ? 0x01 : 0x00));
        // Doses use DoseReminderTrigger's own parcel format and are read back through its CREATOR.
        dest.writeTypedList(doses);
        if (color == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(color);
        }
    }

    /**
     * dayLabel stays null here, so describeDays rebuilds it on first use after unparceling.
     */
    @SuppressWarnings("unused")
    protected Reminder(Parcel in) {
        reminderId = in.readString();
        doseMessage = in.readString();
        dayOfWeekFlags = in.readInt();
        if (in.readByte() == 0x00) {
            rowId = null;
        } else {
            rowId = in.readInt();
        }
        refillMessage = in.readString();
        if (in.readByte() == 0x00) {
            dosePerRefill = null;
        } else {
            dosePerRefill = in.readInt();
        }
        refillStartTimeMillis = in.readLong();
        if (in.readByte() == 0x00) {
            remindDaysBeforeRefill = null;
        } else {
            remindDaysBeforeRefill = in.readInt();
        }
        if (in.readByte() == 0x00) {
            refillTriggerSeconds = null;
        } else {
            refillTriggerSeconds = in.readInt();
        }
        refillActive = in.readByte() != 0x00;
        doses = in.createTypedArrayList(DoseReminderTrigger.CREATOR);
        if (in.readByte() == 0x00) {
            color = null;
        } else {
            color = in.readInt();
        }
    }

    public boolean isFriday() {
        return hasFlag(1 << 5);
    }

    public boolean isMonday() {
        return hasFlag(1 << 1);
    }

    public boolean isSaturday() {
        return hasFlag(1 << 6);
    }

    public boolean isSunday() {
        return hasFlag(1 << 0);
    }

    public boolean isThursday() {
        return hasFlag(1 << 4);
    }

    public String getDoseMessage() {
        return doseMessage;
    }

    public Integer getDosePerRefill() {
        return dosePerRefill;
    }

    public ArrayList<DoseReminderTrigger> getDoses() {
        return doses;
    }

    /**
     * Asks RxAlarmReceiver for the next dose time and returns an empty string when there is none.
     * Today and tomorrow use a resource template filled with the time pattern, and later dates use
     * the weekday date pattern instead.
     */
    public String getNextAlarmText(Context context) {
        Long nextTime = RxAlarmReceiver.getNextDoseTime(this);

        if (nextTime == null) {
            return "";
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nextTime);

        boolean isToday = CommonUtils.isToday(calendar);
        boolean isTomorrow = CommonUtils.isTomorrow(calendar);

        String nextAlarmText;

        if (isToday || isTomorrow) {

            CharSequence time = DateFormat.format(CommonUtils.getTimePattern(context), calendar);

            int format = isToday ? R.string.today_at_time : R.string.tomorrow_at_time;
            nextAlarmText = context.getResources().getString(format, time.toString());
        } else {
            CharSequence date = DateFormat.format(CommonUtils.getWeekdayDatePattern(context, true), calendar);
            nextAlarmText = date.toString();
        }

        return nextAlarmText;
    }

    /**
     * Returns an empty string in three cases: refills are switched off, no refill trigger is
     * computed, or the trigger has no time. Today and tomorrow show the plain words, and any other
     * day shows a fixed "EEE, MMM d" date.
     */
    public String getRefillDateText(Context context) {
        if (!refillActive) {
            return "";
        }

        RxAlarmReceiver.AlarmTrigger nextRefillTrigger = RxAlarmReceiver.computeRefillTrigger(this);
        if (nextRefillTrigger == null) {
            return "";
        }
        Long nextRefillTime = nextRefillTrigger.getTimeMillis();

        if (nextRefillTime == null) {
            return "";
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nextRefillTime);

        final boolean isToday = CommonUtils.isToday(calendar);
        final boolean isTomorrow = CommonUtils.isTomorrow(calendar);
        final String refillText;

        if (isToday || isTomorrow) {
            int format = isToday ? R.string.today : R.string.tomorrow;
            refillText = context.getResources().getString(format);
        } else {
            CharSequence date = DateFormat.format("EEE, MMM d", calendar);
            refillText = date.toString();
        }

        return refillText;
    }

    /**
     * Returns an empty string for a null or empty list. Otherwise the plural resource picks its
     * form from the dose count, which it also receives as the format argument.
     */
    public String getDoseCountText(Context context) {
        if (CommonUtils.isEmptyCollection(doses)) {
            return "";
        }
        int number = doses.size();
        return context.getResources().getQuantityString(R.plurals.number_of_doses, number, number);
    }

    public Integer getColor() {
        return color;
    }

    public String getRefillMessage() {
        return refillMessage;
    }

    public long getRefillStartTimeMillis() {
        return refillStartTimeMillis;
    }

    public String getRefillTriggerText(Context context) {
        return CommonUtils.formatTimeOfDay(context, refillTriggerSeconds);
    }

    public Integer getRefillTriggerSeconds() {
        return refillTriggerSeconds;
    }

    public Integer getRemindDaysBeforeRefill() {
        return remindDaysBeforeRefill;
    }

    public String getReminderId() {
        return reminderId;
    }

    public Integer getRowId() {
        return rowId;
    }

    /**
     * A start time of zero or less is treated as unset and yields an empty string. Otherwise the
     * fixed MM/dd/yyyy pattern is used whatever the locale.
     */
    public String getRefillStartDateText(Context context) {
        if (refillStartTimeMillis <= 0) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(refillStartTimeMillis);
        CharSequence sequence = DateFormat.format("MM/dd/yyyy", calendar);
        return sequence.toString();
    }

    public static final Parcelable.Creator<Reminder> CREATOR = new Parcelable.Creator<Reminder>() {
        @Override
        public Reminder createFromParcel(final Parcel in) {
            return new Reminder(in);
        }

        @Override
        public Reminder[] newArray(final int size) {
            return new Reminder[size];
        }
    };
    private Integer rowId;
    private Integer color;
    private String reminderId;
    private String doseMessage;
    private String refillMessage;
    /**
     * Bit n set means the reminder is active on day index n from dayIndexOf; only bits 0 to 6 are
     * used.
     */
    private int dayOfWeekFlags;
    /**
     * Cached output of describeDays; null or empty means the label must be rebuilt.
     */
    private String dayLabel;
    private Integer dosePerRefill;
    /**
     * Refill reminder time of day in seconds from midnight; null until setRefillTrigger runs on a
     * new reminder.
     */
    private Integer refillTriggerSeconds;
    private Integer remindDaysBeforeRefill;
    private boolean refillActive;
    /**
     * Time in milliseconds; values of zero or less count as unset for getRefillStartDateText.
     */
    private long refillStartTimeMillis;
    private ArrayList<DoseReminderTrigger> doses;
}
