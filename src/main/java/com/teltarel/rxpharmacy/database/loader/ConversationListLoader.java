/*
 * Cursor loader for the conversation list of one conversation id, queried against the currently
 * stored account. CursorUriLoader owns the cursor's lifetime, and notifyConversationListChanged
 * makes it query again.
 */
package com.teltarel.rxpharmacy.database.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.ConversationMessageDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.Account;

public class ConversationListLoader extends CursorUriLoader {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1587993880.loader/conversation_list");

    public static void notifyConversationListChanged(Context context) {
        context.getContentResolver().notifyChange(contentUri, null);
    }

    /**
     * Fixed at construction; showing another conversation needs a new loader.
     */
    private String conversationId;

    public ConversationListLoader(Context context, String conversationId) {
        super(context);
        this.conversationId = conversationId;
    }

    @Override
    protected Cursor queryCursor() {
        // The account lookup and the list query share one database handle within the same
        // background call.
        SQLiteDatabase db = RxDatabaseHelper.getInstance(getContext().getApplicationContext()).getReadableDatabase();
        Account account = AccountDao.getAccount(db);
        // The account is passed as getAccount returns it, without a null check here.
        return ConversationMessageDao.queryConversationList(db, account, conversationId);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }
}
