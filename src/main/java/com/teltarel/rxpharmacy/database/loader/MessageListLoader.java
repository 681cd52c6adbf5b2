/*
 * Cursor loader over the messages of one conversation; CursorUriLoader fills, delivers and closes
 * the cursor, and notifyMessageListChanged makes it query again.
 */
package com.teltarel.rxpharmacy.database.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.teltarel.rxpharmacy.database.ConversationMessageDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;

public class MessageListLoader extends CursorUriLoader {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1587993880.loader/message_list");

    public static void notifyMessageListChanged(Context context) {
        context.getContentResolver().notifyChange(contentUri, null);
    }

    /**
     * Fixed at construction; another conversation needs a new loader.
     */
    private String conversationId;

    public MessageListLoader(Context context, String conversationId) {
        super(context);
        this.conversationId = conversationId;
    }

    @Override
    protected Cursor queryCursor() {
        // Runs on the background thread; the base fills the cursor window before delivery.
        return ConversationMessageDao.queryMessages(RxDatabaseHelper.getInstance(getContext().getApplicationContext()).getReadableDatabase(), conversationId);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }
}
