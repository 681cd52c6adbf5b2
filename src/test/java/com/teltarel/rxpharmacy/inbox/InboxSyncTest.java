/*
 * Checks the background conversation sync: after sign-in, a pharmacist message added on the server
 * is fetched by GetConversationsIntentService and stored as unread. The test enqueues the sync as
 * the app does, confirms the job was scheduled, then runs the service's onHandleWork through
 * reflection because the scheduled job is not run here. It then checks the stored conversation,
 * the unread counts and the content notifications the sync sent.
 */
package com.teltarel.rxpharmacy.inbox;

import static com.teltarel.rxpharmacy.TestSupport.context;
import static com.teltarel.rxpharmacy.TestSupport.db;
import static com.teltarel.rxpharmacy.TestSupport.idleUntil;
import static com.teltarel.rxpharmacy.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;

import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.ConversationMessageDao;
import com.teltarel.rxpharmacy.db.asynctask.GetConversationsIntentService;
import com.teltarel.rxpharmacy.model.Conversation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

/** The background sync that the sign-in screens enqueue: new pharmacist messages land in the app database. */
@RunWith(RobolectricTestRunner.class)
public class InboxSyncTest {
    /**
     * freshApp must run before signIn: it clears JobIntentService's stored schedulers, so the
     * enqueue below uses this app's JobScheduler.
     */
    @Before
    public void signIn() throws Exception {
        TestSupport.freshApp();
        TestSupport.signIn();
    }

    @Test
    public void backgroundSyncStoresNewPharmacistMessagesAsUnread() throws Exception {
        // The nanoTime suffix makes the message unique, so only this run's message can match the
        // snippet check below.
        String text = "Your prescription was transferred " + System.nanoTime();
        server().addPharmacistMessage("conv-1", text);

        // Enqueued as the sign-in screens do; Robolectric's JobScheduler keeps the job, so its work is run by hand.
        GetConversationsIntentService.enqueueConversationSync(context());
        // Looks up the pending job by the id 1843; if the service is scheduled under another id,
        // the lookup gives null and the assert fails.
        JobInfo job = shadowOf(context().getSystemService(JobScheduler.class)).getPendingJob(1843);
        assertNotNull("sync job not scheduled", job);
        assertEquals(GetConversationsIntentService.class.getName(), job.getService().getClassName());
        // Counts the notifications before the sync, so the check below looks only at those the
        // sync sent.
        int before = shadowOf(context().getContentResolver()).getNotifiedUris().size();
        GetConversationsIntentService service = Robolectric.buildService(GetConversationsIntentService.class).create().get();
        // onHandleWork is not public, so it is reached through reflection and setAccessible.
        Method work = GetConversationsIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent());

        idleUntil("synced conversation", () -> {
            Conversation c = ConversationMessageDao.getConversation(db(), "conv-1");
            return c != null && text.equals(c.getSnippetText());
        });
        assertTrue(ConversationMessageDao.getConversation(db(), "conv-1").isUnread());
        HashMap<String, Integer> counts = ConversationMessageDao.getCounts(db(), AccountDao.getAccount(db()));
        // At least one, because messages already in the seed data may add to prof-1's unread
        // count.
        assertTrue("no unread count for prof-1: " + counts, counts.get("prof-1") != null && counts.get("prof-1") >= 1);
        // The conversation list loader (and the session data behind the tab's badge) are told to reload.
        Uri list = Uri.parse("content://com.teltarel.a1587993880.loader/conversation_list");
        boolean listNotified = false;
        List<ShadowContentResolver.NotifiedUri> notified = shadowOf(context().getContentResolver()).getNotifiedUris();
        for (ShadowContentResolver.NotifiedUri n : notified.subList(before, notified.size())) {
            listNotified |= list.equals(n.uri);
        }
        assertTrue("conversation list not notified", listNotified);
    }
}
