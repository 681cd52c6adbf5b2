/*
 * Posts a patient's text message to an existing conversation whose id is part of the URL. On
 * success it stores a local copy of the message and notifies the message list loader. The listener
 * receives the message id assigned by the server.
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
import com.teltarel.rxpharmacy.database.loader.MessageListLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.ConversationMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateMessageRequest extends AuthenticatedRequest<String> {

    private String conversationId;
    private String patientProfileId;
    private String content;

    public CreateMessageRequest(Activity activity,
                                 Account account,
                                 String conversationId,
                                 String patientProfileId,
                                 String content,
                                 JsonRequest.ResponseListener<String> listener)  {
        super(activity,
                Request.Method.POST,
                Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(activity.getString(R.string.rx_api_version))
                        .appendPath("inbox")
                        .appendPath("conversation")
                        .appendPath(conversationId)
                        .appendPath("message")
                        .build().toString(),
                account,
                listener);
        this.account = account;
        this.conversationId = conversationId;
        this.patientProfileId = patientProfileId;
        this.content = content;
    }

    @Override
    protected JSONObject getJsonObjectBody() throws JSONException {
        // An empty content or profile id gives null in place of a body. The conversation id is not
        // checked here because it is already part of the URL.
        if (TextUtils.isEmpty(this.content) || TextUtils.isEmpty(this.patientProfileId)) {
            return null;
        }

        JSONObject obj = new JSONObject();
        obj.put("patient_profile_id", patientProfileId);
        obj.put("content", content);

        return obj;
    }

    @Override
    protected String parseResponse(String response)
            throws RequestParseException, JSONException {

        JSONObject obj = new JSONObject(response);
        boolean success = JsonUtils.getRequiredBoolean(obj, "success");

        // Throws before any database work when the server reports failure, so no local message is
        // stored for a send that did not happen.
        if (!success) {
            throw new RequestParseException("Create message unsuccessful");
        }

        String messageId = obj.getString("message_id");
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();

        // The local copy is written as already viewed with user type patient. It uses this
        // request's fields, the message id from the reply and the device's current time.
        ConversationMessage message = new ConversationMessage();
        message.setAccountId(account.getAccountId());
        message.setMessageId(messageId);
        message.setConversationId(conversationId);
        message.setProfileId(patientProfileId);
        message.setUserType("patient");
        message.setMessage(content);
        message.setViewed(true);
        message.setCreatedDateMillis(System.currentTimeMillis());

        ConversationMessageDao.insertMessage(db, message);
        // Only the message list is notified; no conversation row is updated here.
        MessageListLoader.notifyMessageListChanged(context);

        return messageId;
    }
}
