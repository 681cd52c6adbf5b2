/*
 * Sends an authenticated PUT to inbox/conversation/conversationId/message/messageId to mark one
 * message as viewed, then mirrors the change locally. parseResponse requires a true success flag
 * in the JSON reply. Only then does it clear the conversation's unread flag, store the
 * conversation, and notify both the conversation loader and the conversation-list loader.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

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

public class MarkMessageViewedRequest extends AuthenticatedRequest<Void> {
	private Conversation conversation;

	public MarkMessageViewedRequest(Activity activity, Account account,
			Conversation conversation, String messageId,
			JsonRequest.ResponseListener<Void> listener) {
		// conversation.getConversationId() is called while the URL is built, so the conversation
		// must be non-null when constructing.
		super(
				activity,
				Request.Method.PUT,
				Uri.parse(
						activity.getString(R.string.rx_webservice_url))
						.buildUpon()
						.appendPath(
								activity.getString(R.string.rx_api_version))
						.appendPath("inbox").appendPath("conversation")
						.appendPath(conversation.getConversationId())
						.appendPath("message").appendPath(messageId).build()
						.toString(), account, listener);
		this.conversation = conversation;
	}

	@Override
	protected Void parseResponse(String response)
			throws RequestParseException, JSONException {
		// Verify the response
		JSONObject jsonObject = new JSONObject(response);
		// A false success value becomes a RequestParseException, so nothing below runs and the
		// stored conversation stays unread.
		boolean success = JsonUtils.getRequiredBoolean(jsonObject, "success");
		if (!success) {
			throw new RequestParseException("Update message viewed unsuccessful");
		}

		if (conversation != null) {
			SQLiteOpenHelper helper = RxDatabaseHelper.getInstance(context);
			SQLiteDatabase db = helper.getWritableDatabase();

			// The Conversation object passed to the constructor is changed in place and then
			// written, so the caller's instance also shows as read.
			conversation.setUnread(false);

			ConversationMessageDao.updateConversation(db, conversation);
			ConversationLoader.notifyConversationChanged(context);
			ConversationListLoader.notifyConversationListChanged(context);
		}

		return null;
	}
}
