/*
 * Opens and shows a single inbox conversation. The static start helpers put the conversation id
 * and an optional subject into intent extras under fixed keys and launch the activity. In
 * onCreate, after the base class has set up the layout from getLayoutRes and the title,
 * showConversation reads those extras back and passes them to the MessageListFragment declared in
 * the layout. setupToolbar installs a white chevron as the up indicator, and selecting it finishes
 * the activity.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;

// Shows the messages of one conversation.
public class MessageListActivity extends ThemedToolbarActivity {
    // The conversation id is required; the subject is optional.
    public static void start(Activity activity, String conversationId) {
        // Passes a null subject, so no subject extra is added.
        startWithSubject(activity, conversationId, null);
    }

    // Launches the MessageListActivity.
    public static void startWithSubject(Activity activity, String conversationId, String subject) {
        // A missing id or activity makes the call a silent no-op, with no error and no screen.
        if (TextUtils.isEmpty(conversationId) || activity == null) {
            return;
        }
        Intent messageListIntent = new Intent(activity, MessageListActivity.class);
        // The extra keys must match those read in showConversation or the fragment receives nulls.
        messageListIntent.putExtra("rxpharmacy.inbox.CONVERSATION_ID", conversationId);
        if (!TextUtils.isEmpty(subject)) {
            // An empty subject is not stored, so showConversation then reads null for it.
            messageListIntent.putExtra("rxpharmacy.inbox.SUBJECT", subject);
        }
        activity.startActivity(messageListIntent);
    }

    /**
     * Exits quietly when there is no intent or no fragment with id message_list_frag; otherwise it
     * casts that fragment to MessageListFragment and passes both values, the subject possibly
     * null.
     */
    private void showConversation() {
        // Hand the conversation id and subject from the intent to the message list fragment.
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.message_list_frag);
        if (fragment == null) {
            return;
        }
        String conversationId = intent.getStringExtra("rxpharmacy.inbox.CONVERSATION_ID");
        String subject = intent.getStringExtra("rxpharmacy.inbox.SUBJECT");
        ((MessageListFragment) fragment).setInbox(conversationId, subject);
    }

    /**
     * With no action bar or no chevron drawable it returns early, leaving the default indicator
     * and the up button off.
     */
    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // Set up the back arrow.
        Drawable backArrow = ResourcesCompat.getDrawable(getResources(), R.drawable.vector_icon_chevron_left_black, null);
        if (backArrow == null) {
            return;
        }
        int color = getResources().getColor(android.R.color.white);
        // Wrapping first lets DrawableCompat apply the white tint on older platform versions as
        // well.
        backArrow = DrawableCompat.wrap(backArrow);
        DrawableCompat.setTint(backArrow, color);
        actionBar.setHomeAsUpIndicator(backArrow);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected int getLayoutRes() {
        // Read by ThemedToolbarActivity; this layout has to contain the message_list_frag fragment
        // that showConversation looks up.
        return R.layout.activity_message_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(R.string.messages_title);
        // Runs after super.onCreate, by which point the layout and its fragment should be in
        // place.
        showConversation();
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Up just finishes this activity and returns to whatever started it; every other item
            // goes to the base class.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
