/*
 * Builds a ConversationDetail that pairs the conversation for a given id with the profile it
 * references, both read from the readable database on a background thread.
 * notifyConversationChanged posts to the observed URI and causes a reload.
 */
package com.teltarel.rxpharmacy.database.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.ConversationMessageDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.Conversation;
import com.teltarel.rxpharmacy.model.ConversationDetail;
import com.teltarel.rxpharmacy.model.Profile;

public class ConversationLoader extends ContentUriLoader<ConversationDetail> {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1587993880.loader/conversation");

    public static void notifyConversationChanged(Context context) {
        context.getContentResolver().notifyChange(contentUri, null);
    }

    /**
     * Fixed at construction; a different conversation needs a new loader.
     */
    private String conversationId;

    public ConversationLoader(Context context, String conversationId) {
        super(context);
        this.conversationId = conversationId;
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    @Override
    public ConversationDetail loadInBackground() {
        // A detail object is always returned; when no conversation matches the id, both its
        // conversation and profile are null.
        ConversationDetail detail = new ConversationDetail();
        SQLiteDatabase db = RxDatabaseHelper.getInstance(getContext().getApplicationContext()).getReadableDatabase();

        Conversation conversation = ConversationMessageDao.getConversation(db, conversationId);
        Profile profile = null;
        // The profile is looked up only when a conversation was found, using that conversation's
        // profile id.
        if (conversation != null)
            profile = AccountDao.getProfile(db, conversation.getProfileId(), false);

        detail.setConversation(conversation);
        detail.setProfile(profile);

        return detail;
    }
}
