/*
 * Copies the message consent flag from a server reply into a profile's consent record, saves that
 * record and refreshes all data loaders. A null context, reply or profile makes it return without
 * doing anything.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;

import com.teltarel.rxpharmacy.database.ConversationMessageDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.ConsentRecord;
import com.teltarel.rxpharmacy.model.Profile;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageConsentUpdater
{
    public static void updateMessageConsent(Context context, JSONObject response, final Profile profile)
            throws JSONException
    {
        if (context == null || response == null || profile == null){
            return ;
        }

        // update the profile's consent before persisting it
        ConsentRecord consent = profile.getConsent();

        {
            // getJSONObject throws when "user" is missing, and that happens before anything is
            // saved. A user object without message_consent sets consent to false.
            JSONObject userJson = response.getJSONObject("user");
            boolean style = JsonUtils.getOptionalBoolean(userJson, "message_consent", false);
            consent.setMessageConsent(style);
        }

        ConversationMessageDao.saveConsent(RxDatabaseHelper.getInstance(context).getWritableDatabase(), consent);

        RxDataLoader.refreshAll(context);
    }
}
