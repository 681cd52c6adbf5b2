/*
 * Fetches one page of messages for a conversation and saves each entry as a ConversationMessage.
 * Attachment messages have their text replaced with the attachment's download URL, and unhandled
 * types are stored as "unknown". It returns the id of the last saved pharmacist message in
 * response order, or null if there is none. Paging supplies the page number and is advanced once
 * the response's success flag is confirmed, before any message is parsed.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.database.ConversationMessageDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.MessageListLoader;
import com.teltarel.rxpharmacy.inbox.ConversationPaging;
import com.teltarel.rxpharmacy.logging.RemoteLogger;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Announcement;
import com.teltarel.rxpharmacy.model.ConversationMessage;
import com.teltarel.rxpharmacy.model.NavigationAction;
import com.teltarel.rxpharmacy.model.SurveyAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessagesRequest extends AuthenticatedRequest<String> {
    /**
     * account supplies the local account id stored on each message. The conversation id is not
     * kept; parsing reads it from the response instead.
     */
    private Account account;
    private ConversationPaging paging;

    public GetMessagesRequest(Activity activity, Account account, String conversationId, ConversationPaging paging, ResponseListener<String> listener) {
        // Produces base/version/inbox/conversation/<conversationId>/messages?page=N&pageItems=10.
        // paging must be non-null here.
        super(
                activity,
                Method.GET,
                Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(activity.getString(R.string.rx_api_version))
                        .appendPath("inbox")
                        .appendPath("conversation")
                        .appendPath(conversationId)
                        .appendPath("messages")
                        .appendQueryParameter("page", "" + paging.getPage())
                        .appendQueryParameter("pageItems", "10")
                        .build().toString(),
                account,
                listener);

        this.account = account;
        this.paging = paging;
    }

    /**
     * Replaces the server's content type so that the message is saved as an unhandled kind.
     */
    private void markUnknownType(ConversationMessage msg) {
        msg.setContentType("unknown");
    }

    @Override
    protected String parseResponse(String networkResponse) throws RequestParseException, JSONException {
        // Stays null unless at least one pharmacist message is saved.
        String lastMessageId = null;

        JSONObject json = new JSONObject(networkResponse);
        boolean successful = JsonUtils.getRequiredBoolean(json, "success");
        if (!successful) { throw new RequestParseException("Get messages unsuccessful"); }

        JSONArray array = json.getJSONArray("messages");
        // The conversation id is taken from the response's top level and applied to every message.
        // A missing id fails the whole parse before paging advances.
        String conversationId = JsonUtils.getRequiredString(json, "conversation_id");
        SQLiteDatabase database = RxDatabaseHelper.getInstance(context).getWritableDatabase();

        // Advanced before the loop, so a page whose messages are all skipped still counts as
        // loaded.
        paging.onPageLoaded();

        for (int i = 0; i < array.length(); i++) {
            String messageId = null;
            try {
                // json is reassigned to each element here, and the top-level object is not used
                // again.
                json = array.getJSONObject(i);
                messageId = json.getString("inbox_message_id");
                String date = JsonUtils.getRequiredString(json, "created_date");
                // The ISO timestamp must parse. A null result logs the message and skips it
                // without saving.
                Long createdDate = DateFormats.parseIsoTimestamp(date);

                if (createdDate == null) {
                    RemoteLogger.getInstance().logVerbose("GetMessagesRequest", "Skipped message: " + messageId + " msg: Time cannot be null");
                    continue;
                }

                String contentType = JsonUtils.getRequiredString(json, "content_type");

                // Every field is filled before the content type is checked, so a missing required
                // field such as content or user_type throws and skips the message, even one that
                // would be skipped anyway.
                ConversationMessage msg = new ConversationMessage();
                msg.setAccountId(account.getAccountId());
                msg.setMessageId(messageId);
                msg.setConversationId(conversationId);
                msg.setProfileId(JsonUtils.getOptionalStringOrDefault(json, "patient_profile_id", null));
                msg.setInboxUserId(JsonUtils.getOptionalStringOrDefault(json, "inbox_user_id", null));
                msg.setUserType(JsonUtils.getRequiredString(json, "user_type"));
                msg.setContentType(contentType);
                msg.setMessage(JsonUtils.getRequiredString(json, "content"));
                msg.setViewed(JsonUtils.getOptionalBooleanFromInt(json, "viewed", false));
                msg.setCreatedDateMillis(createdDate);
                msg.setBackupUrl(JsonUtils.getOptionalStringOrDefault(json, "content_backup_url", null));
                msg.setBackupText(JsonUtils.getOptionalStringOrDefault(json, "content_backup_text", null));

                // An empty content type is logged and the message is not saved.
                if (TextUtils.isEmpty(contentType)) {
                    RemoteLogger.getInstance().logVerbose("GetMessagesRequest", "Message type empty: " + messageId + " msg: Content type cannot be null");
                    continue;
                } else {
                    switch (contentType) {
                        case "call_to_action":
                            Announcement cta = msg.getAction();

                            // A call-to-action whose getAction returns null is not saved.
                            // Navigation and survey actions are saved but stored as unknown, and
                            // any other Announcement keeps the call_to_action type.
                            if (cta == null) {
                                RemoteLogger.getInstance().logVerbose("GetMessagesRequest", "Skipped CTA message: " + messageId);
                                continue;
                            } else if (cta instanceof NavigationAction || cta instanceof SurveyAction) {
                                markUnknownType(msg);
                            }
                            break;
                        case "attachment":
                            // The message text is replaced by
                            // base/version/inbox/conversation/<conversationId>/message/<messageId>/attachment,
                            // which is what gets saved.
                            String attachmentUrl = Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                                    .appendPath(context.getString(R.string.rx_api_version))
                                    .appendPath("inbox")
                                    .appendPath("conversation")
                                    .appendPath(conversationId)
                                    .appendPath("message")
                                    .appendPath(messageId)
                                    .appendPath("attachment")
                                    .build().toString();
                            msg.setMessage(attachmentUrl);
                            break;
                        case "text":
                            break;
                        default:
                            markUnknownType(msg);
                    }
                }

                ConversationMessageDao.saveMessage(database, msg);
                // A later pharmacist message overwrites an earlier one. For saved messages in
                // order pharmacist a, patient b, pharmacist c, the result is c.
                if ("pharmacist".equals(msg.getUserType())) { lastMessageId = messageId; }
            } catch (JSONException e) {
                // A JSONException skips only this message. The loop goes on with the next one.
                RemoteLogger.getInstance().logVerbose("GetMessagesRequest", "Skipped message: " + messageId + " msg: " + e.getMessage());
            }
        }

        // Notified once after the whole page has been written, not once per message.
        MessageListLoader.notifyMessageListChanged(context);

        return lastMessageId;
    }
}
