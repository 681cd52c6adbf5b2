/*
 * The profile id comes in as an intent extra, and the session loader turns it into a profile and
 * an account. Only after that can the send button post a CreateConversationRequest through
 * RequestManager. The fields account and profile stay null until the loader delivers, so
 * sendConversation does nothing before then. The loading spinner's visibility also serves as the
 * in-flight flag that stops a second tap from sending a duplicate request.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.analytics.NetworkEvent;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.analytics.UserEvent;
import com.teltarel.rxpharmacy.analytics.contexts.LocationContext;
import com.teltarel.rxpharmacy.analytics.contexts.ProfileContext;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.network.CreateConversationRequest;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.RequestManager;

// Starts a new conversation of one profile with its default location: a subject and a first
// message. Once the server has created it, its message list opens in place of this screen.
public class CreateConversationActivity extends ThemedToolbarActivity {
    /**
     * start() writes the profile id under this key and onCreate reads it back, so both must use
     * the same constant.
     */
    private static final String EXTRA_PROFILE_ID = "rxpharmacy.inbox.create.PROFILE_ID";

    private EditText subjectInput;
    private EditText messageInput;
    private View sendButton;
    private View loadingSpinner;

    /**
     * Read once from the intent in onCreate; it stays null when the intent has no extra.
     */
    private String profileId;
    private Account account;
    private Profile profile;

    /**
     * Screen-level analytics contexts, created empty in onCreate and filled in once the profile
     * loads, so a tap before that sends them without ids.
     */
    private ProfileContext profileContext;
    private LocationContext locationContext;

    // Does nothing without an activity or a profile id.
    public static void start(Activity activity, String profileId) {
        if (activity == null || TextUtils.isEmpty(profileId)) {
            return;
        }
        Intent intent = new Intent(activity, CreateConversationActivity.class);
        intent.putExtra(EXTRA_PROFILE_ID, profileId);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_create_conversation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(R.string.inbox_create_conversation_title);

        subjectInput = findViewById(R.id.subject_input);
        messageInput = findViewById(R.id.message_input);
        sendButton = findViewById(R.id.send_button);
        loadingSpinner = findViewById(R.id.loading_spinner);
        profileContext = new ProfileContext();
        locationContext = new LocationContext();

        Intent intent = getIntent();
        if (intent != null) {
            profileId = intent.getStringExtra(EXTRA_PROFILE_ID);
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is tracked before sendConversation runs, so it is recorded even when the
                // guards then drop the send.
                AnalyticsTracker.getInstance().trackScreenViewWithContexts(UserEvent.USER_SEND_CONVERSATION,
                        profileContext, locationContext);
                sendConversation();
            }
        });

        // Closes the screen when the profile is not among the stored ones.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<SessionData>() {
            @Override
            public Loader<SessionData> onCreateLoader(int id, Bundle args) {
                return new RxDataLoader(getApplicationContext());
            }

            @Override
            public void onLoaderReset(Loader<SessionData> loader) {

            }

            @Override
            public void onLoadFinished(Loader<SessionData> loader, SessionData data) {
                // Runs on each loader delivery, so the profile, the contexts and the account are
                // refreshed whenever the session data is delivered again.
                profile = CommonUtils.findItemByKey(data, profileId);
                if (profile == null) {
                    finish();
                    return;
                }

                profileContext.setProfileId(profile.getProfileId());
                locationContext.setLocationId(profile.getDefaultLocationId());

                // The account is set only after the profile check passes, so when no profile is
                // found the account stays null and sendConversation keeps returning early.
                account = data.getAccount();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_CREATE_CONVERSATION);
    }

    private void sendConversation() {
        // Blocks taps made before the loader has delivered, or after it found no matching profile.
        if (account == null || profile == null) {
            return;
        }

        final String subject = subjectInput.getText().toString();
        String message = messageInput.getText().toString();

        // The server needs both a subject and a first message.
        if (TextUtils.isEmpty(subject) || TextUtils.isEmpty(message)) {
            SnackbarUtils.showLong(this, loadingSpinner, R.string.inbox_create_conversation_empty);
            return;
        }

        // A visible spinner means a request is already running. This check comes after the
        // empty-field check, so an empty form still shows its message while a send is running.
        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        // New contexts are built for each request, so the result events carry the profile and
        // location this request was sent with, even if the screen-level contexts are updated while
        // it runs.
        final ProfileContext requestProfileContext = new ProfileContext();
        requestProfileContext.setProfileId(profile.getProfileId());

        final LocationContext requestLocationContext = new LocationContext();
        requestLocationContext.setLocationId(profile.getDefaultLocationId());

        CreateConversationRequest request = new CreateConversationRequest(this, account,
                profile.getProfileId(), profile.getDefaultLocationId(), subject, message,
                new JsonRequest.ResponseListener<String>() {
                    @Override
                    public void onError(VolleyError error) {
                        // Hiding the spinner clears the in-flight flag, so the user can tap send
                        // again; the typed subject and message stay in the inputs.
                        loadingSpinner.setVisibility(View.GONE);
                        SnackbarUtils.showLong(CreateConversationActivity.this, loadingSpinner, R.string.send_message_failure);
                        AnalyticsTracker.getInstance().trackActionWithContexts(NetworkEvent.CREATE_CONVERSATION,
                                requestProfileContext, requestLocationContext);
                    }

                    @Override
                    public void onResponse(String conversationId) {
                        loadingSpinner.setVisibility(View.GONE);
                        AnalyticsTracker.getInstance().trackActionAsyncWithContexts(NetworkEvent.CREATE_CONVERSATION,
                                requestProfileContext, requestLocationContext);

                        // The message list gets the server's conversation id together with the
                        // typed subject, and finish() takes this screen off the back stack.
                        MessageListActivity.startWithSubject(CreateConversationActivity.this, conversationId, subject);
                        finish();
                    }
                });

        // The queue gets the application context, while the request itself was built with this
        // activity.
        RequestManager.getInstance().addRequest(getApplicationContext(), request);
    }
}
