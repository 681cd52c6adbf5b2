package com.teltarel.rxpharmacy.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.PharmacySettings;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.model.StoreHours;
import com.teltarel.rxpharmacy.network.DateFormats;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Static helpers for intents, phone numbers, date patterns, relative times and profile text; most
 * methods return null, an empty string or false on missing input instead of throwing.
 */
public class CommonUtils
{

    /**
     *
     * @param activity Activity
     * @param uri URI
     */
    public static boolean dialUri(Activity activity, Uri uri)
    {
        // Initialize
        boolean result = false;

        // Is there an activity?
        if (activity != null)
        {
            // Is a URI provided?
            if (uri != null)
            {
                // Create the intent
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call, so no call permission is needed.
                intent.setData(uri);

                // Check if there is an activity to handle the intent
                if (intent.resolveActivity(activity.getPackageManager()) != null)
                {
                    // Start the activity
                    activity.startActivity(intent);

                    // Mark as success
                    result = true;
                }
            }
        }

        // Set result
        return result;
    }

    /**
     *
     * @param phoneNumber Phone number
     */
    public static String normalizePhone(String phoneNumber)
    {
        // Was a phone number provided?
        if (!TextUtils.isEmpty(phoneNumber))
        {
            // Normalize the number
            phoneNumber = PhoneNumberUtils.normalizeNumber(phoneNumber);
        }
        else
        {
            // Null out the phone number
            phoneNumber = null;
        }

        // Return the normalized phone number
        return phoneNumber;
    }

    /**
     *
     * @param pharmacySettings pharmacy settings
     * @return string
     */
    public static String getValueOrNull(PharmacySettings pharmacySettings)
    {
        // Set default
        String result = null;

        // Is there an instance?
        if (pharmacySettings != null)
        {
            // Get value
            result = pharmacySettings.getCouponUrl();

            // Is the value empty?
            if (TextUtils.isEmpty(result))
            {
                // Empty coupon URLs are turned into null so callers only have to test for one "no
                // value" case.
                result = null;
            }
        }

        // All done
        return result;
    }

    /**
     * Return a string format based on context & local preferences.
     * @param withTime true to include time, false for just date
     * @return string
     */
    public static String getDatePattern(Context context, boolean withTime)
    {
        // Initialize
        String result;

        // Construct the pattern
        result = "MM/dd/yyyy";
        // Example with time: "MM/dd/yyyy, h:mm a" on a 12-hour device, "MM/dd/yyyy, H:mm" on a
        // 24-hour device.
        if (withTime)
        {
            result = result + ", " + getTimePattern(context);
        }

        // Return result
        return result;
    }

    /**
     * Return our standard weekday pattern
     * @return string
     */
    public static String getWeekdayDatePattern(Context context, boolean withTime)
    {
        // Initialize
        String result;

        // Construct the pattern
        result = "EEE, MMM d";
        if (withTime)
        {
            result = result + " " + getTimePattern(context);
        }

        // Return result
        return result;
    }

    /**
     * Return our standard weekday pattern
     * @return string
     */
    public static String getWeekdayPattern(Context context, boolean withTime)
    {
        // Initialize
        String result;

        // Construct the pattern
        result = "EEE";
        if (withTime)
        {
            result = result + " " + getTimePattern(context);
        }

        // Return result
        return result;
    }

    /**
     * Follows the device's 12/24-hour setting; every pattern helper that includes a time appends
     * this one.
     */
    public static String getTimePattern(Context context)
    {
        // Initialize
        String result;

        // Is this 24 hour format?
        if (DateFormat.is24HourFormat(context))
        {
            // Set 24 hour string
            result = "H:mm";
        }
        else
        {
            // Set 12 hour string
            result = "h:mm a";
        }

        // Return result
        return result;
    }

    /**
     *
     * @param profile the profile
     * @return string
     */
    public static String getInitials(Profile profile)
    {
        // Get our initials
        String initials;

        // Was a profile provided?
        if (profile != null)
        {
            // Get the first and last name
            String firstName = profile.getFirstName();
            String lastName = profile.getLastName();

            // Does this profile have a name?
            boolean hasFirstName = !TextUtils.isEmpty(firstName);
            boolean hasLastName = !TextUtils.isEmpty(lastName);
            // With only one name present, the result is a single letter; with neither present, or
            // no profile, it is an empty string and never null.
            if (hasFirstName || hasLastName)
            {
                // Set as default
                initials = "";

                // Add the first name initial
                if (hasFirstName)
                {
                    // Only the first UTF-16 char is taken, so a name starting with a surrogate
                    // pair would yield half a character.
                    initials = initials + firstName.substring(0, 1);
                }

                // Add the last name initial
                if (hasLastName)
                {
                    initials = initials + lastName.substring(0, 1);
                }
            }
            else
            {
                // No initials
                initials = "";
            }
        }
        else
        {
            // No initials
            initials = "";
        }

        // Return initials
        return initials;
    }

    /**
     *
     * @return drawable
     */
    public static int getListItemBackground(int itemCount, int index)
    {
        // Get the background
        int drawableId;

        // Is this the first item?
        if (index == 0)
        {
            // Index 0 wins even when itemCount is 1, so a single-item list gets the first-item
            // background and never the last.
            drawableId = R.drawable.first_list_item_background;
        }
        else
        {
            // Is this the last item?
            if (index == itemCount - 1)
            {
                drawableId = R.drawable.last_list_item_background;
            }
            else
            {
                // This is a middle item
                drawableId = R.drawable.middle_list_item_background;
            }
        }

        // Return the drawable
        return drawableId;
    }

    /**
     * Return a string format based on context & local preferences.
     * @param withTime true to include time, false for just date
     * @return string
     */
    public static String getMonthDayPattern(Context context, boolean withTime)
    {
        // Initialize
        String result;

        // Build the pattern
        result = "MMM d";
        if (withTime)
        {
            result = result + ", " + getTimePattern(context);
        }

        // Return result
        return result;
    }

    /**
     * Return the data item with the specified profile ID
     * @param data Data
     * @param itemKey Key to find
     * @return Data item
     */
    public static Profile findItemByKey(SessionData data, String itemKey)
    {
        // Initialize
        Profile result = null;

        if (data != null && !TextUtils.isEmpty(itemKey))
        {
            // Profiles are matched by profile ID.
            ArrayList<Profile> profiles = data.getProfiles();
            if (!isEmptyCollection(profiles))
            {
                for (Profile profile : profiles)
                {
                    if (profile != null)
                    {
                        // Calling equals on itemKey keeps a null profile ID from throwing; the
                        // first match is returned.
                        if (itemKey.equals(profile.getProfileId()))
                        {
                            result = profile;
                            break;
                        }
                    }
                }
            }
        }

        //return
        return result;
    }

    /**
     * seconds counts from midnight; example: 34200 gives hour 9 and minute 30, shown as "9:30 AM"
     * on a 12-hour device.
     */
    public static String formatTimeOfDay(Context context, Integer seconds)
    {
        // Were the seconds provided?
        String result;
        if (seconds != null)
        {
            // Calculate the hours & minutes for today
            int hour = seconds / 3600;
            // Leftover seconds under a minute are dropped, and hours of 24 or more roll into the
            // next day inside Calendar.
            int minute = (seconds % 3600) / 60;

            // Set the time
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(System.currentTimeMillis());
            time.set(Calendar.HOUR_OF_DAY, hour);
            time.set(Calendar.MINUTE, minute);

            // Format the pattern
            String pattern = getTimePattern(context);
            CharSequence formatted = DateFormat.format(pattern, time);
            result = formatted.toString();
        }
        else
        {
            // Set default
            result = "";
        }

        // Return result
        return result;
    }

    /**
     *
     * @return string
     */
    public static String getOnlyItemKey(SessionData data)
    {
        // Initialize
        String result = null;

        if (data != null)
        {
            ArrayList<Profile> items = data.getProfiles();
            if (!isEmptyCollection(items))
            {
                // Is there only one?
                int itemCount = items.size();
                // A key is returned only when exactly one profile exists; with two or more the
                // caller gets null and has to choose.
                if (itemCount == 1)
                {
                    // Get the first one
                    Profile profile = items.get(0);

                    // Was an profile provided?
                    if (profile != null)
                    {
                        // Get the ID
                        result = profile.getProfileId();
                    }
                }
            }
        }

        // Return the only one
        return result;
    }

    /**
     *
     * @param context Context
     * @param latitude Latitude
     * @param longitude Longitude
     * @param name Name
     */
    public static void openMap(Context context, Double latitude, Double longitude, String name)
    {
        // Were the coordinates provided?
        if (context != null)
        {
            if (latitude != null)
            {
                if (longitude != null)
                {
                    // Create the intent
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    // Build the base geo URL
                    String coordinates = latitude + ", " + longitude;
                    // Example: 40.0, -75.0 with the name "Store" builds "geo:40.0, -75.0?q=40.0,
                    // -75.0(Store)"; the "(label)" after q= is the label form map apps read for
                    // geo URIs.
                    String geoUrl = "geo:" + coordinates + "?q=" + coordinates;

                    // Is the name available?
                    if (!TextUtils.isEmpty(name))
                    {
                        // Add it to the URL
                        geoUrl = geoUrl + "(" + name + ")";
                    }

                    // Set data
                    intent.setData(Uri.parse(geoUrl));

                    // Is there an activity?
                    if (intent.resolveActivity(context.getPackageManager()) != null)
                    {
                        // Start the activity
                        context.startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Compare two phones
     * @param phone Phone number
     * @param otherPhone Other phone number
     * @return true if these are the same phone number
     */
    public static boolean isSamePhone(String phone, String otherPhone)
    {
        // Two blank numbers both normalize to null, so they count as the same phone.
        String normalizedPhone = CommonUtils.normalizePhone(phone);
        String normalizedOtherPhone = CommonUtils.normalizePhone(otherPhone);
        return Objects.equals(normalizedPhone, normalizedOtherPhone);
    }

    public static SimpleDateFormat createUtcDateFormat()
    {
        // Create the format and set the timezone
        String pattern = "MM/dd/yyyy";
        SimpleDateFormat result = new SimpleDateFormat(pattern, Locale.US);
        // The pattern has no time fields, so UTC pins parsed dates to UTC midnight whatever the
        // device zone is.
        result.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Return result
        return result;
    }

    /**
     *
     * @param hours Hours
     * @param minutes Minutes
     * @return seconds
     */
    public static int toSeconds(int hours, int minutes)
    {
        // Convert to seconds
        int totalSeconds = (hours * 3600) + (minutes * 60);

        // Return seconds
        return totalSeconds;
    }

    /**
     *
     * @param dateFormat Date format
     * @param dateString Date string
     * @return calendar
     */
    public static Calendar parseDate(SimpleDateFormat dateFormat, String dateString)
    {
        // Use default
        Locale locale = Locale.US;

        // Get the entry
        Calendar result = parseCalendar(dateFormat, locale, dateString);

        // Return result
        return result;
    }

    /**
     *
     * @param dateFormat Date format
     * @param locale Locale
     * @param dateString Date string
     * @return calendar
     */
    public static Calendar parseCalendar(SimpleDateFormat dateFormat, Locale locale, String dateString)
    {
        // Initialize
        Calendar result = null;

        // Are all required inputs provided?
        boolean remainsOkay = (dateFormat != null) && !TextUtils.isEmpty(dateString);
        // Missing input and unparseable text both produce null, so callers cannot tell those two
        // cases apart.
        if (remainsOkay)
        {
            try
            {
                Date date = dateFormat.parse(dateString);

                // Get the timezone
                TimeZone timeZone = dateFormat.getTimeZone();

                // Create the entry
                result = new GregorianCalendar(timeZone, locale);
                // The calendar gets the format's own time zone, so parsing and reading back fields
                // use the same zone.
                result.setTime(date);
            }
            catch (ParseException ignore)
            {
                // Returning the default value indicates the input failed to parse
            }
        }

        // Return the entry
        return result;
    }

    /**
     *
     * @param context Context
     * @param timestamp Timestamp
     * @return text
     */
    public static String formatRelativeTime(Context context, Long timestamp, boolean viaEmail)
    {
        // Initialize
        String result = null;

        // Are all inputs valid?
        boolean remainsOkay = (context != null) && (timestamp != null) && (timestamp > 0);
        // Zero and negative timestamps count as missing and give null.
        if (remainsOkay)
        {
            // Create a calendar for the time
            Calendar eventTime;
            eventTime = Calendar.getInstance();
            eventTime.setTimeInMillis(timestamp);

            // Get the current time
            long now = System.currentTimeMillis();

            // Adjust for the event time
            long elapsed = now - timestamp;

            // Set the cutoffs for the various text based displays
            long uptoOneHour = now - 3600000;
            // Cutoffs in milliseconds: 3600000 is 1 hour and 21600000 is 6 hours; events under
            // 60000 ms (1 minute) old show as "now".
            long uptoSixHours = now - 21600000;
            // 1000*60*60*72 = 259200000, still within int range; the one-year cutoff uses a long
            // because 364 days in milliseconds would overflow an int.
            long uptoThreeDays = now - (1000 * 60 * 60 * 72);
            long uptoOneYear = now - (1000L * 60 * 60 * 24 * 364);

            // Check for Now
            if (timestamp > (now - 60000))
            {
                result = context.getResources().getString(R.string.now);
            }
            else
            {
                // Check for Minutes
                if (timestamp > uptoOneHour)
                {
                    // Rounded down; an event 59 minutes 59 seconds ago shows 59 minutes.
                    int minutes = (int) (elapsed / 60000);
                    result = context.getResources().getQuantityString(R.plurals.number_of_minutes_ago, minutes, minutes);
                }
                else
                {
                    // Check for Hours
                    if (timestamp > uptoSixHours)
                    {
                        int hours = (int) (elapsed / (3600000));

                        // Replace the parameter
                        result = context.getResources().getQuantityString(R.plurals.number_of_hours_ago,
                                hours,
                                hours);
                    }
                    else
                    {
                        // Check for Time Today
                        if (isToday(eventTime))
                        {
                            // Format the pattern
                            String pattern = getTimePattern(context);
                            CharSequence chars = DateFormat.format(pattern, eventTime);
                            result = chars.toString();
                        }
                        else
                        {
                            // Check for 3 Days
                            {
                                if (timestamp > uptoThreeDays)
                                {
                                    // Return the day of week
                                    String pattern = getWeekdayPattern(context, viaEmail);
                                    CharSequence chars = DateFormat.format(pattern, eventTime);
                                    result = chars.toString();
                                }
                                else
                                {
                                    // Check for the date this year
                                    if (timestamp  > uptoOneYear)
                                    {
                                        // Return Month & day
                                        String pattern = CommonUtils.getMonthDayPattern(context, viaEmail);
                                        CharSequence chars = DateFormat.format(pattern, eventTime);
                                        result = chars.toString();
                                    }
                                    else
                                    {
                                        // Return the date
                                        String pattern = CommonUtils.getDatePattern(context, viaEmail);
                                        CharSequence chars = DateFormat.format(pattern, eventTime);
                                        result = chars.toString();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // All done
        return result;
    }

    /**
     *
     * @param activity Activity
     * @param phoneNumber Phone number
     */
    public static void dialPhone(Activity activity, String phoneNumber)
    {
        // Is there an activity & a phone number?
        if (activity != null)
        {
            if (!TextUtils.isEmpty(phoneNumber))
            {
                // Construct the phone URI
                Uri uri = Uri.parse("tel:" + phoneNumber);

                // Tell the OS to make the call
                dialUri(activity, uri);
            }
        }
    }

    /**
     *
     * @param a Calendar A
     * @param b Calendar B
     * @return true if yes
     */
    private static boolean isSameDay(Calendar a, Calendar b)
    {
        // Compares day-of-year only; callers have to check the year as well, as isToday and
        // isTomorrow do.
        int aDay = a.get(Calendar.DAY_OF_YEAR);
        int bDay = b.get(Calendar.DAY_OF_YEAR);
        return (aDay == bDay);
    }

    /**
     *
     * @param a Calendar A
     * @param b Calendar B
     * @return true if yes
     */
    public static boolean isSameYear(Calendar a, Calendar b)
    {
        int aDay = a.get(Calendar.YEAR);
        int bDay = b.get(Calendar.YEAR);
        return (aDay == bDay);
    }

    /**
     * drawable must not be null; a BitmapDrawable's own bitmap is returned without copying, so
     * callers share it.
     */
    public static Bitmap toBitmap(Drawable drawable)
    {
        if (drawable instanceof BitmapDrawable)
        {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if(bitmapDrawable.getBitmap() != null)
            {
                return bitmapDrawable.getBitmap();
            }
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            // Drawables with no intrinsic size, such as plain colors, report -1, and createBitmap
            // throws on zero or negative sizes.
            width = height = 1; // Single color bitmap will be created of 1x1 pixel
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     *
     * @param birthdate Birthdate
     * @return formatted date
     */
    private static String formatBirthDate(String birthdate)
    {
        // Initialize
        String result;

        // Is a date provided?
        if (!TextUtils.isEmpty(birthdate))
        {
            // Get the format & the pattern
            String patern = "MMM dd, yyyy";
            // A birthdate that fails to parse leaves calendar null, and the result is then null
            // so nothing is shown.
            SimpleDateFormat format = DateFormats.createUtcDateFormat();

            // Convert the date
            Calendar calendar = parseDate(format, birthdate);

            // Format the date
            CharSequence chars = (calendar != null) ? DateFormat.format(patern, calendar) : null;
            result = (chars != null) ? chars.toString() : null;
        }
        else
        {
            // No result
            result = null;
        }

        // Return result
        return result;
    }

    /**
     *
     * @return items
     */
    public static ArrayList<StoreHours> getTodaysItems(HashMap<Integer, ArrayList<StoreHours>> groupedItems)
    {
        // Initialize
        ArrayList<StoreHours> result;

        // Is there data?
        if (groupedItems != null)
        {
            if (!groupedItems.isEmpty())
            {
                // Set the time
                Calendar today = Calendar.getInstance();
                today.setTimeInMillis(System.currentTimeMillis());

                // Get today's day of the week
                int dayOfWeek = today.get(Calendar.DAY_OF_WEEK);
                // Calendar.DAY_OF_WEEK runs 1=Sunday to 7=Saturday, while the store-hours map keys
                // are 0-based (Sunday=0).
                int storesDayOfWeek = dayOfWeek - 1;

                // Get only today's items
                result = groupedItems.get(storesDayOfWeek);
            }
            else
            {
                // No items
                result = null;
            }
        }
        else
        {
            // No result
            result = null;
        }

        // All done
        return result;
    }

    /**
     * Uses the device's default time zone and locale; the pattern comes from a string resource
     * chosen by the 12/24-hour setting.
     */
    public static String formatOrderDate(Context context, long time)
    {
        // Initialize
        String date = "";

        // Is there a context?
        if (context != null)
        {
            // Get the application context
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null)
            {
                // Get the time zone
                TimeZone timeZone = TimeZone.getDefault();

                // Check the date format
                String dateFormat;
                if (DateFormat.is24HourFormat(context))
                {
                    // Set to 24 hour format
                    dateFormat = applicationContext.getString(R.string.order_status_long_format_24_hour);
                }
                else
                {
                    // Set to 12 hour format
                    dateFormat = applicationContext.getString(R.string.order_status_long_format_12_hour);
                }

                // Format the date
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                sdf.setTimeZone(timeZone);
                date = sdf.format(new Date(time));
            }
        }

        // Return date
        return date;
    }

    /**
     * Neither argument is checked for null.
     */
    public static String formatPrescriptionNumber(Context context, Prescription prescription)
    {
        String result = context.getString(R.string.health_medication_prescription_number_format, prescription.getRxNumber());
        return result;
    }


    public static String formatLastRefillDate(Context context, Long timestamp, boolean isPatientInfoView)
    {
        // Initialize
        String status = "";

        // Is there a context & date
        boolean remainsOkay = (context != null) && (timestamp != null);
        if (remainsOkay)
        {
            // Get the application context
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null)
            {
                // Get the time zone
                TimeZone timeZone = TimeZone.getDefault();

                // Format the date
                String dateFormat = applicationContext.getString(R.string.last_refill_date_format);
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                sdf.setTimeZone(timeZone);
                String date = sdf.format(new Date(timestamp));

                // Is this the patient overview?
                if (isPatientInfoView)
                {
                    // Include the description
                    status = applicationContext.getString(R.string.last_refill_date, date);
                }
                else
                {
                    status = date;
                }
            }
        }

        // Return status
        return status;
    }

    /**
     *
     * @param prescription Prescription
     * @return uri
     */
    public static Uri buildMedicationInfoUri(Context context, Prescription prescription)
    {
        // Initialize
        Uri result;

        // Do we have a Prescription w/ name?
        if ((prescription != null) && !TextUtils.isEmpty(prescription.getRxName()))
        {
            // Replace the spaces w/ a dash
            String rxName = prescription.getRxName();
            // Example: "Amoxicillin 500 mg" becomes the path segment "Amoxicillin-500-mg";
            // appendPath encodes any other special characters.
            rxName = rxName.replace(" ", "-");

            // Get the base URL
            String baseUrl = context.getString(R.string.medication_info_url);

            // Append the drug name to the base URL
            Uri baseUri = Uri.parse(baseUrl);
            result = baseUri.buildUpon()
                    .appendPath(rxName)
                    .build();
        }
        else
        {
            // No URI
            result = null;
        }

        // Return result
        return result;
    }

    /**
     *
     * @return string
     */
    public static String formatBornOn(Context context, Profile profile)
    {
        // Initialize
        String result;

        // Do we have a profile & context?
        boolean remainsOkay = (context != null) && (profile != null);
        if (remainsOkay)
        {
            // Does the profile have a DOB?
            String birthdate = formatBirthDate(profile.getDateOfBirth());
            // A DOB that fails to parse comes back null from formatBirthDate and is caught by this
            // empty check.
            boolean hasBirthdate = (!TextUtils.isEmpty(birthdate));
            if (hasBirthdate)
            {
                // Format the string
                result = context.getString(R.string.born_on, birthdate);
            }
            else
            {
                result = "";
            }
        }
        else
        {
            result = "";
        }

        // All done
        return result;
    }

    /**
     *
     * @return string
     */
    public static String getFullName(Profile profile)
    {
        // Initialize
        String result;

        // Do we have a profile?
        String firstName;
        String lastName;
        if (profile != null)
        {
            // Get the pieces
            firstName = profile.getFirstName();
            lastName = profile.getLastName();
        }
        else
        {
            // Set defaults
            firstName = null;
            lastName = null;
        }

        // Set default
        result = "";

        // Add the first name
        if (!TextUtils.isEmpty(firstName))
        {
            // Add it
            result = result + firstName + " ";
        }

        // Add the last name
        if (!TextUtils.isEmpty(lastName))
        {
            // Add it
            result = result + lastName;
        }

        // All done
        return result;
    }

    /**
     *
     * @param storeHours Store hours
     * @return grouped items
     */
    public static HashMap<Integer, ArrayList<StoreHours>> groupByDayOfWeek(ArrayList<StoreHours> storeHours)
    {
        // Create the map
        HashMap<Integer, ArrayList<StoreHours>> result = new HashMap<>();

        // Loop
        Iterator<StoreHours> iterator = storeHours.iterator();
        // storeHours must not be null; entries keep their input order inside each day's list.
        while (iterator.hasNext())
        {
            // Get the next item
            StoreHours next = iterator.next();

            // Get the day & items
            int dayOfWeek = next.getDayOfWeek();
            ArrayList<StoreHours> items = result.get(dayOfWeek);
            if (items == null)
            {
                // Create the list
                items = new ArrayList<>();
            }

            // Add to collection
            items.add(next);

            // Put into collection
            result.put(dayOfWeek, items);
        }

        // Return result
        return result;
    }

    /**
     *
     * @param collection Collection
     * @return true if yes
     */
    public static boolean isEmptyCollection(Collection collection)
    {
        boolean result = (collection == null) || (collection.size() <= 0);
        return result;
    }

    /**
     *
     * @param array Array
     * @return true if empty
     */
    public static boolean isEmptyArray(Object[] array)
    {
        boolean result = (array == null) || (array.length <= 0);
        return result;
    }

    /**
     *
     * @param dayOfWeek Day of week
     * @return true if today
     */
    public static boolean isDayOfWeek(int dayOfWeek)
    {
        // Get instance of calendar
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // Get the day of the week
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
        // dayOfWeek is 0-based (Sunday=0), matching getTodaysItems; Calendar is 1-based.
        boolean result = (currentDay == (dayOfWeek + 1));
        return result;
    }

    /**
     *
     * @return true if yes
     */
    public static boolean isEnabled(Account account)
    {
        // Initialize
        boolean result;

        // Is there an account?
        if (account != null)
        {
            // Get the value
            result = account.isVerified();
        }
        else
        {
            // Default
            result = false;
        }

        // All done
        return result;
    }
    public static boolean isToday(Calendar calendar)
    {
        // Initialize
        boolean result;

        if (calendar != null)
        {
            // Get current date & compare
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());

            // Is this the same year & day?
            boolean sameYear = isSameYear(now, calendar);
            boolean sameDay = isSameDay(now,calendar);
            result = sameYear && sameDay;
        }
        else
        {
            // Default
            result = false;
        }

        // Return result
        return result;
    }

    public static boolean isTomorrow(Calendar calendar)
    {

        if (calendar == null) {
            return false;
        } else {
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            // Adding to DAY_OF_YEAR carries into the next year, so 31 December correctly finds 1
            // January of the next year.
            now.add(Calendar.DAY_OF_YEAR, 1);
            boolean sameYear = isSameYear(now, calendar);
            boolean sameDay = isSameDay(now, calendar);
            return sameYear && sameDay;
        }
    }

    public static void openUrl(Context context, String url)
    {
        // Is there a context & URL?
        boolean remainsOkay = (context != null) && (!TextUtils.isEmpty(url));
        if (remainsOkay)
        {
            // Create the intent
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // No resolveActivity check is done here, so a URL with no handling app throws
            // ActivityNotFoundException.
            intent.setData(Uri.parse(url));

            // Start the activity
            context.startActivity(intent);
        }
    }
}
