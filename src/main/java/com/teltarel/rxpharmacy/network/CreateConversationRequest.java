/*
 * Starts a new inbox conversation for a patient profile at a pharmacy location, with a subject and
 * a first message, POSTed with the account's credentials. On a successful reply it inserts a local
 * Conversation row. That row is built from the ids in the reply and the subject and message held
 * by this request. It then notifies the conversation loader and the conversation list loader so
 * their views reload. The listener receives the new conversation id.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.database.ConversationMessageDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.ConversationListLoader;
import com.teltarel.rxpharmacy.database.loader.ConversationLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Conversation;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateConversationRequest extends AuthenticatedRequest<String> {
    private String patientProfileId;
    private String locationId;
    private String subject;
    private String message;

    public CreateConversationRequest(Activity activity,
                                     Account account,
                                     String patientProfileId,
                                     String locationId,
                                     String subject,
                                     String message,
                                     JsonRequest.ResponseListener<String> listener)  {
        super(activity,
                Request.Method.POST,
                Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(activity.getString(R.string.rx_api_version))
                        .appendPath("inbox")
                        .appendPath("conversation")
                        .build().toString(),
                account,
                listener);
        this.account = account;
        this.patientProfileId = patientProfileId;
        this.locationId = locationId;
        this.subject = subject;
        this.message = message;
    }

    @Override
    protected JSONObject getJsonObjectBody() throws JSONException {
        // A missing account or any empty field returns null instead of a body with blank values.
        if (account == null ||
                TextUtils.isEmpty(this.patientProfileId) ||
                TextUtils.isEmpty(this.locationId) ||
                TextUtils.isEmpty(this.subject) ||
                TextUtils.isEmpty(this.message)) {
            return null;
        }

        // The pharmacy id comes from the account, not from the caller's arguments.
        String pharmacyId = account.getPharmacyId();

        if (TextUtils.isEmpty(pharmacyId)) {
            return null;
        }

        JSONObject obj = new JSONObject();
        obj.put("patient_profile_id", patientProfileId);
        obj.put("pharmacy_id", pharmacyId);
        obj.put("location_id", locationId);
        obj.put("subject", subject);
        obj.put("message", message);

        return obj;
    }

    @Override
    protected String parseResponse(String response)
            throws RequestParseException, JSONException {

        JSONObject obj = new JSONObject(response);
        boolean success = JsonUtils.getRequiredBoolean(obj, "success");

        // On a false flag this throws before touching the database, so no local row is created for
        // a conversation the server did not make.
        if (!success) {
            throw new RequestParseException("Create conversation unsuccessful");
        }

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        // getString throws a JSONException when conversation_id or patient_profile_id is missing,
        // which also stops the insert.
        String conversationId = obj.getString("conversation_id");

        Conversation conversation = new Conversation();
        conversation.setAccountId(account.getAccountId());
        conversation.setConversationId(conversationId);
        conversation.setProfileId(obj.getString("patient_profile_id"));
        // The subject and snippet come from this request's own fields, not from the reply. The
        // conversation is stored as read, with the device's current time as its activity date.
        conversation.setSubject(subject);
        conversation.setSnippet(message);
        conversation.setUnread(false);
        conversation.setActivityDateMillis(System.currentTimeMillis());
        ConversationMessageDao.insertConversation(db, conversation);

        // Both loaders are notified after the insert, so the open conversation view and the list
        // both reload with the new row.
        ConversationLoader.notifyConversationChanged(context);
        ConversationListLoader.notifyConversationListChanged(context);

        return conversationId;
    }
}
