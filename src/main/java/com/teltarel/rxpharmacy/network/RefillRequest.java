/*
 * Posts a refill order built from a RefillDraft. It then reads the server's per-medication
 * results, stamps the refill time on each medication that succeeded, and saves it locally. The
 * results become Notification objects, each carrying its matching Prescription as payload. They
 * are sorted and passed with the success count to RefillManager, and the request itself returns
 * null. The draft is the only state, and body building and response handling both read it.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.logging.RemoteLogger;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.DeliveryMethod;
import com.teltarel.rxpharmacy.model.Notification;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.model.RefillDraft;
import com.teltarel.rxpharmacy.refill.RefillManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefillRequest extends AuthenticatedRequest<String> {
    /**
     * parseResponse dereferences this without a null check, so the draft must be non-null by then.
     */
    private RefillDraft refill;

    // ===========================================================================
    // Constructors 
    // ===========================================================================

    public RefillRequest(Activity activity, Account account, RefillDraft refill, ResponseListener<String> listener) {
        super(activity, Method.POST,
                Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(activity.getString(R.string.rx_api_version))
                        .appendPath("refill")
                        .build().toString(),
                account, listener);

        this.refill = refill;
    }

    // ===========================================================================
    // Overrides 
    // ===========================================================================

    @Override
    protected JSONObject getJsonObjectBody() throws JSONException {
        // A null draft, or one that fails isValid, sends no body.
        if (refill == null || !refill.isValid()) { return null; }

        JSONObject json = new JSONObject();
        // A new random UUID is generated on every call, so building the body twice yields two
        // different refill identifiers.
        json.put("refillIdentifier", UUID.randomUUID().toString());

        // The profile id comes from the draft's pharmacy object, and the location id from its
        // medication. Each is added only when non-empty.
        String patientProfileId = refill.getPharmacy().getProfileId();
        if (!TextUtils.isEmpty(patientProfileId)) {
            json.put("patientProfileIdentifier", patientProfileId);
        }

        String locationId = refill.getMedication().getLocationId();
        if (!TextUtils.isEmpty(locationId)) {
            json.put("locationIdentifier", locationId);
        }

        // The value from getQuantity is used as the delivery method code. It is mapped to a name
        // and left out when no name results.
        Integer deliveryMethod = refill.getQuantity();
        String deliveryType = DeliveryMethod.toDeliveryMethodName(deliveryMethod);
        if (!TextUtils.isEmpty(deliveryType)) {
            json.put("deliveryType", deliveryType);
        }

        boolean shouldAddAddress = DeliveryMethod.isDeliveryOrMail(deliveryMethod);
        // An address id is sent only when the policy allows it and the method counts as delivery
        // or mail. It is taken from getPrescriber and left out when that is null or has no id.
        if (refill.isPolicyAllowed() && shouldAddAddress) {
            Address prescriber = refill.getPrescriber();
            String prescriberIdentifier = prescriber != null ? prescriber.getAddressId() : null;
            if (!TextUtils.isEmpty(prescriberIdentifier)) {
                json.put("addressIdentifier", prescriberIdentifier);
            }
        }

        // The contact details come from the draft's account, not the request's, and that account
        // must be non-null.
        Account account = refill.getAccount();
        boolean shouldSendEmail = account.isEmailVerified();
        boolean shouldSendSms = account.isPhoneVerified();
        String emailAddress = account.getEmail();
        String phoneNumber = account.getPhone();
        String refillTitle = refill.getTitle();

        if (TextUtils.isEmpty(phoneNumber)) {
            shouldSendSms = true;
            phoneNumber = refillTitle;
        }

        // Normalization runs before the emptiness check below, so that check applies to the
        // normalized value.
        phoneNumber = CommonUtils.normalizePhone(phoneNumber);

        // Email is included only when it is verified and non-empty.
        if (shouldSendEmail && !TextUtils.isEmpty(emailAddress)) {
            json.put("emailAddress", emailAddress);
        }

        if (shouldSendSms && !TextUtils.isEmpty(phoneNumber)) {
            json.put("phoneNumber", phoneNumber);
        }

        // Lists the ids of all options in order. The key is always present, even with an empty
        // array.
        JSONArray array = new JSONArray();
        for (Prescription rx : refill.getOptions()) {
            array.put(rx.getMedicationId());
        }
        json.put("medicationListMedicationIdentifiers", array);

        // The draft's subtitle is sent as the comment, and is left out when empty.
        String comment = refill.getSubtitle();
        if (!TextUtils.isEmpty(comment)) {
            json.put("comment", comment);
        }

        return json;
    }

    @Override
    protected String parseResponse(String networkResponse) throws RequestParseException, JSONException {
        // An empty response fails before any local medication is changed.
        if (TextUtils.isEmpty(networkResponse)) { throw new RequestParseException("Refill confirmation missing"); }

        ArrayList<Prescription> rxList = refill.getOptions();
        if (CommonUtils.isEmptyCollection(rxList)) { throw new RequestParseException("Medications missing from refill data"); }

        SQLiteDatabase database = RxDatabaseHelper.getInstance(context).getWritableDatabase();

        ArrayList<Notification> processedNotifications = new ArrayList<>();
        JSONObject json = new JSONObject(networkResponse);
        JSONArray array = json.getJSONArray("medicationListMedicationIdentifiers");
        int processedCount = 0;
        // One timestamp is taken before the loop, so every medication refilled in this response
        // gets the same last-refilled time.
        long time = System.currentTimeMillis();

        for (int i = 0; i < array.length(); ++i) {
            String identifier = null;
            try {
                json = array.getJSONObject(i);
                // Each result needs an identifier, messageCode and status. A JSONException skips
                // that entry with an error log, and the rest go on.
                identifier = JsonUtils.getRequiredString(json, "medicationListMedicationIdentifier");

                int priority = JsonUtils.getRequiredInt(json, "messageCode");
                int action = JsonUtils.getRequiredInt(json, "status");

                Notification notification = new Notification();
                notification.setKey(identifier);
                notification.setPriority(priority);
                notification.setTypeCode(action);

                // A result counts as successful when its notification is not actionable. Example:
                // three results, one of them actionable, give processedCount 2.
                boolean success = !notification.isActionable();
                if (success) {
                    ++processedCount;
                }

                // attach the matching medication to its notification
                for (Prescription rx : rxList) {
                    // Only the first draft option with a matching id is linked. A result with no
                    // matching option is still added, without a payload and without any local
                    // update.
                    if (identifier.equals(rx.getMedicationId())) {
                        if (success) {
                            rx.setLastRefilledMillis(time);
                            AccountDao.updateMedication(database, rx);
                        }

                        notification.setPayload(rx);
                        break;
                    }
                }

                processedNotifications.add(notification);
            } catch (JSONException e) {
                RemoteLogger.getInstance().logError("RegisteredRefillRequest", "Skipped completed medication: " + identifier + " msg: " + e.getMessage());
            }
        }

        if (CommonUtils.isEmptyCollection(processedNotifications)) {
            // account is the inherited request account and may be null here, in which case the log
            // shows null.
            String id = account != null ? account.getAccountId() : null;
            RemoteLogger.getInstance().logFatal("RegisteredRefillRequest", "Unable to parse completed medications for : " + id);
            // Reached only when no result could be parsed, such as an empty array or all entries
            // failing. In that case no medication has been updated.
            throw new RequestParseException("Medications missing in response");
        }

        // Sorted before handing off, so RefillManager receives the notifications in
        // NotificationComparator order.
        Collections.sort(processedNotifications, new Notification.NotificationComparator());

        RefillManager.getInstance().handleRefillResult(context, refill, processedNotifications, processedCount);

        return null;
    }
}
