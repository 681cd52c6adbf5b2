/*
 * Fetches one page of inbox activity for a patient profile, turns each entry into a Conversation
 * with a preview snippet and an unread flag, and saves it. After the entries, it updates message
 * consent from the same response and notifies the conversation and data loaders. The
 * ConversationPaging object supplies the page number for the URL and is advanced once per response
 * whose success flag is true. A JSONException in one entry skips only that entry, but a false
 * success flag aborts the whole parse.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.database.ConversationMessageDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.ConversationLoader;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.inbox.ConversationPaging;
import com.teltarel.rxpharmacy.logging.RemoteLogger;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Conversation;
import com.teltarel.rxpharmacy.model.Profile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetConversationsRequest extends AuthenticatedRequest<Void> {
    /**
     * user supplies the local account id written into each saved conversation. patientProfile is
     * passed on to the consent update, and paging is advanced after a successful fetch.
     */
    private Account user;
    private Profile patientProfile;
    private ConversationPaging paging;

    public GetConversationsRequest(Context context, Account user, Profile patientProfile, ConversationPaging paging, ResponseListener<Void> listener) {
        // Produces base/version/inbox/conversations/<profileId>/activity?page=N&pageItems=10, so
        // page 2 gives ...?page=2&pageItems=10. Both patientProfile and paging are dereferenced
        // here and must be non-null.
        super(
                context,
                Method.GET,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("inbox")
                        .appendPath("conversations")
                        .appendPath(patientProfile.getProfileId())
                        .appendPath("activity")
                        .appendQueryParameter("page", "" + paging.getPage())
                        .appendQueryParameter("pageItems", "10")
                        .build().toString(),
                user,
                listener);

        this.user = user;
        this.patientProfile = patientProfile;
        this.paging = paging;
    }

    /**
     * Parses the latest message content as JSON and picks the snippet for a call-to-action. Only
     * action_type nav_to whose nav_to.activity is "survey" returns the server's action_title. Any
     * other action type or destination marks the conversation unknown and returns the generic
     * action-required string. An empty action_type or activity, or a missing nav_to object, throws
     * JSONException, and the caller's catch then drops the whole conversation.
     */
    private String resolveActionTitle(Conversation conversation, String content) throws JSONException {
        String actionType;
        JSONObject actionJson = new JSONObject(content);
        actionType = JsonUtils.getRequiredString(actionJson, "action_type");

        if (!TextUtils.isEmpty(actionType)) {
            switch (actionType) {
                case "nav_to":
                    String navDestination;
                    JSONObject navJson = actionJson.getJSONObject("nav_to");
                    navDestination = JsonUtils.getRequiredString(navJson, "activity");

                    if (!TextUtils.isEmpty(navDestination)) {
                        switch (navDestination) {
                            case "survey":
                                return JsonUtils.getRequiredString(actionJson, "action_title");
                            default:
                                markUnknownType(conversation);
                                return context.getString(R.string.action_required);
                        }
                    } else {
                        throw new JSONException("Navto action cannot be empty");
                    }
                default:
                    markUnknownType(conversation);
                    return context.getString(R.string.action_required);
            }
        } else {
            throw new JSONException("Action type cannot be empty");
        }
    }

    /**
     * Overwrites the content type that parseResponse has already set from the server. This is how
     * an unhandled action is flagged when saved.
     */
    private void markUnknownType(Conversation conversation) {
        conversation.setLatestMessageContentType("unknown");
    }

    @Override
    protected Void parseResponse(String networkResponse) throws RequestParseException, JSONException {
        JSONObject json = new JSONObject(networkResponse);
        boolean successful = JsonUtils.getRequiredBoolean(json, "success");
        // On a false success flag nothing is saved, paging is not advanced, and consent is not
        // updated.
        if (!successful) {
            throw new RequestParseException("Get conversations unsuccessful");
        }

        JSONArray conversations = json.getJSONArray("conversations_activity");
        String conversationId;
        // One writable handle is opened once and reused for every conversation saved in the loop.
        SQLiteDatabase database = RxDatabaseHelper.getInstance(context).getWritableDatabase();

        // Paging advances before any entry is parsed, so the page counts as loaded even if every
        // entry is later skipped.
        paging.onPageLoaded();

        for (int i = 0; i < conversations.length(); i++) {
            JSONObject conversationJson;
            // Reset on each pass so that a skip log names the current entry, or null if even the
            // id could not be read.
            conversationId = null;
            boolean viewed = false;
            String snippet = null;

            try {
                conversationJson = conversations.getJSONObject(i);
                conversationId = conversationJson.getString("inbox_conversation_id");

                String date = JsonUtils.getRequiredString(conversationJson, "activity_date");
                // The activity date must match yyyy-MM-dd HH:mm:ss. A null parse result means the
                // entry is logged and not saved.
                Long activityDate = DateFormats.parseTimestamp(date, "yyyy-MM-dd HH:mm:ss");
                if (activityDate == null) {
                    RemoteLogger.getInstance().logVerbose("GetConversationsRequest", "Skipped conversation: " + conversationId + " msg: Time cannot be null");
                } else {
                    String latestSnippet;
                    Conversation conversation = new Conversation();

                    // latest_message is optional. Without it, snippet stays null and viewed stays
                    // false, so the conversation is saved as unread with no snippet.
                    JSONObject latestMessage = conversationJson.optJSONObject("latest_message");
                    if (latestMessage != null) {
                        latestSnippet = JsonUtils.getOptionalStringOrDefault(latestMessage, "content", null);

                        String contentType = JsonUtils.getRequiredString(latestMessage, "content_type");
                        String lastMessageSender = JsonUtils.getRequiredString(latestMessage, "user_type");
                        viewed = JsonUtils.getOptionalBooleanFromInt(latestMessage, "viewed", false);
                        conversation.setLatestMessageContentType(contentType);

                        // Messages sent by the patient count as viewed
                        if ("patient".equals(lastMessageSender)) {
                            viewed = true;
                        }

                        // The snippet depends on the content type. Text uses the raw content,
                        // attachment uses a fixed string, call_to_action uses resolveActionTitle,
                        // and anything else gets the action-required string and is marked unknown.
                        // An empty content type leaves the snippet null.
                        if (!TextUtils.isEmpty(contentType)) {
                            switch (contentType) {
                                case "text":
                                    snippet = latestSnippet;
                                    break;
                                case "attachment":
                                    snippet = context.getString(R.string.conversation_list_attachment_snippet);
                                    break;
                                case "call_to_action":
                                    snippet = resolveActionTitle(conversation, latestSnippet);
                                    break;
                                default:
                                    snippet = context.getString(R.string.action_required);
                                    markUnknownType(conversation);
                            }
                        }
                    }

                    // The account id comes from the request's own account, not from the response.
                    conversation.setAccountId(user.getAccountId());
                    conversation.setConversationId(conversationId);
                    conversation.setProfileId(JsonUtils.getRequiredString(conversationJson, "patient_profile_id"));
                    conversation.setPatientInboxUserId(JsonUtils.getRequiredString(conversationJson, "patient_inbox_user_id"));
                    conversation.setPharmacistInboxUserId(JsonUtils.getOptionalStringOrDefault(conversationJson, "pharmacist_inbox_user_id", null));
                    conversation.setSubject(JsonUtils.getRequiredString(conversationJson, "subject"));
                    conversation.setSnippet(snippet);
                    // Unread is the inverse of viewed. Example: viewed=1 from the server gives
                    // unread=false.
                    conversation.setUnread(!viewed);
                    conversation.setActivityDateMillis(activityDate);

                    ConversationMessageDao.saveConversation(database, conversation);
                }
            } catch (JSONException e) {
                // Only JSONException is caught here. Any other exception thrown while handling an
                // entry ends the whole parse.
                RemoteLogger.getInstance().logVerbose("GetConversationsRequest", "Skipped conversation: " + conversationId + " msg: " + e.getMessage());
            }
        }

        // Runs after the loop whether or not any conversation was saved, and reads consent from
        // the top-level response object.
        MessageConsentUpdater.updateMessageConsent(context, json, patientProfile);

        // Both loaders are notified only after every entry in the page has been written.
        ConversationLoader.notifyConversationChanged(context);
        RxDataLoader.refreshAll(context);

        return null;
    }
}
