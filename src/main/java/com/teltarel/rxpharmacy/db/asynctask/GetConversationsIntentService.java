/*
 * Queues a background sync that requests conversations for every stored profile.
 * enqueueConversationSync schedules the job. onHandleWork then reads the account and its profiles
 * from the local database and passes them to sendConversations, which adds one request per profile
 * to the shared RequestManager queue. The job does not wait for those requests or look at their
 * results.
 */
package com.teltarel.rxpharmacy.db.asynctask;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.app.JobIntentService;

import com.android.volley.VolleyError;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.inbox.ConversationPaging;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.network.GetConversationsRequest;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.RequestManager;

import java.util.ArrayList;

public class GetConversationsIntentService extends JobIntentService {

    /**
     * The job is queued through JobIntentService under job ID 1843, which must stay tied to this
     * one service class. An empty Intent is enough because onHandleWork takes all its input from
     * the database, not from extras.
     */
    public static void enqueueConversationSync(Context context) {
        JobIntentService.enqueueWork(context,
                GetConversationsIntentService.class,
                1843,
                new Intent());
    }

    private void sendConversations(Context context, Account account, ArrayList<Profile> profiles) {
        // Nothing is queued without a context or account, or when CommonUtils.isEmptyCollection
        // reports the profile list empty.
        if (context == null || account == null || CommonUtils.isEmptyCollection(profiles)) {
            return;
        }

        // Queue one conversations request per profile; responses are ignored here
        for (Profile profile : profiles) {
            // A null profile entry is skipped, so it does not stop requests for the profiles after
            // it.
            if (profile == null) {
                continue;
            }

            // Each request gets its own new ConversationPaging. Both listener bodies are empty, so
            // neither a response nor a VolleyError changes anything in this service.
            GetConversationsRequest request = new GetConversationsRequest(
                    context, account, profile, new ConversationPaging(), new JsonRequest.ResponseListener<Void>() {
                @Override
                public void onResponse(Void response) {
                }

                @Override
                public void onError(VolleyError error) {
                }
            });
            RequestManager.getInstance().addRequest(context, request);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Context context = getApplicationContext();
        // A readable database is enough because this job only reads. If getAccount yields null,
        // sendConversations returns without queuing anything.
        SQLiteDatabase database = RxDatabaseHelper.getInstance(context).getReadableDatabase();
        Account account = AccountDao.getAccount(database);
        ArrayList<Profile> profiles = AccountDao.getProfiles(database, account);
        sendConversations(context, account, profiles);
    }
}
