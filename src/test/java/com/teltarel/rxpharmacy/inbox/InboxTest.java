/*
 * Drives the secure inbox end to end under Robolectric, starting each test from a fresh, signed-in
 * app and reaching screens the way a user does: MainActivity, the Inbox tab, a profile row, then a
 * conversation. Screens are built by show, which registers each controller in screens so
 * closeScreens can tear them down. follow turns the intent a screen started into the next built
 * activity. Assertions read the views, found by their text through row and shows, and the JSON
 * records held by the server from TestSupport, looked up through messages, message and profile.
 * Every wait goes through idleUntil with a named condition.
 */
package com.teltarel.rxpharmacy.inbox;

import static com.teltarel.rxpharmacy.TestSupport.idleUntil;
import static com.teltarel.rxpharmacy.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.common.ImageViewerActivity;
import com.teltarel.rxpharmacy.model.SurveyNavigation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

/** The secure inbox, driven from the app's start: Inbox tab, a profile, its conversations and messages. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    /** The screens built here; destroyed after each test so their polling stops with them. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /**
     * Resets the app and then signs in; signing in comes second so that it applies to the freshly
     * reset app.
     */
    @Before
    public void signIn() throws Exception {
        TestSupport.freshApp();
        TestSupport.signIn();
    }

    @After
    public void closeScreens() {
        // Walks the list backwards so that screens opened later, often from an earlier screen, go
        // down before the screen that opened them; each one is paused, stopped and destroyed in
        // lifecycle order.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
    }

    @Test
    public void inboxListsTheProfilesSeededConversations() {
        Activity inbox = openInbox("Pat");
        RecyclerView list = inbox.findViewById(R.id.conversation_list);
        // row lays the list out again on each call, so every check of the condition sees freshly
        // bound rows until both seeded subjects are shown.
        idleUntil("seeded conversations", () -> row(list, "Your refill is ready") != null && row(list, "Tell us how we did") != null);
        // The survey call-to-action shows its action title as the snippet.
        assertEquals("Take our short survey", text(row(list, "Tell us how we did"), R.id.snippet));
    }

    @Test
    public void actionMessagesOpenTheSurveyOrTheirBackupPage() {
        Activity messages = openConversation(openInbox("Pat"), "Tell us how we did");
        RecyclerView list = messages.findViewById(R.id.message_list);
        idleUntil("action messages", () -> row(list, "Take our short survey") != null && row(list, "See this month's coupons") != null);
        // Opening the conversation marks its newest pharmacist message, and so all earlier ones, viewed.
        idleUntil("viewed on the stand-in", () -> message("conv-2", "msg-4").optInt("viewed") == 1);
        // msg-5 is read right after msg-4 turned viewed, with no wait of its own.
        assertEquals(1, message("conv-2", "msg-5").optInt("viewed"));

        // A survey navigation is a card that opens the survey.
        row(list, "Take our short survey").findViewById(R.id.survey_container).performClick();
        // The card click starts the survey screen directly, and its intent is decoded through
        // SurveyNavigation to check which content it targets.
        Intent survey = shadowOf(messages).getNextStartedActivity();
        assertEquals("survey-1", SurveyNavigation.fromIntent(survey).getContentId());

        // A destination this app does not know shows the backup text, which opens the backup page with the user's token.
        row(list, "See this month's coupons").findViewById(R.id.click_to_open_button).performClick();
        // follow drops any other started intents until it reaches MessageWebActivity.
        Activity web = follow(messages, MessageWebActivity.class);
        WebView page = web.findViewById(R.id.webview);
        // The expected page is the backup URL stored with msg-5 on the server, so the URL is read
        // rather than written into the test.
        String url = message("conv-2", "msg-5").optString("content_backup_url");
        idleUntil("page requested", () -> url.equals(shadowOf(page).getLastLoadedUrl()));
        // Only the presence of a UserToken= entry in the Authorization header is checked, not its
        // value.
        assertTrue(shadowOf(page).getLastAdditionalHttpHeaders().get("Authorization").contains("UserToken="));
    }

    @Test
    public void sendsATypedMessageButNotAnEmptyOne() {
        Activity messages = openConversation(openInbox("Pat"), "Your refill is ready");
        RecyclerView list = messages.findViewById(R.id.message_list);
        View spinner = messages.findViewById(R.id.loading_spinner);
        idleUntil("seeded messages", () -> row(list, "your Metformin refill is ready") != null && spinner.getVisibility() != View.VISIBLE);
        // The count before sending is also the index the new message takes in the stored array,
        // which the checks below rely on.
        int before = messages("conv-1").length();

        // An empty message is not sent: no request goes out, so nothing shows progress.
        messages.findViewById(R.id.send_button).performClick();
        // No request is observed directly; the spinner not being visible is taken as the sign that
        // none went out.
        assertNotEquals(View.VISIBLE, spinner.getVisibility());

        // The nanoTime suffix makes the text unique, so both the row lookup and the stored content
        // can match only this send.
        String text = "Can I pick it up at 5? " + System.nanoTime();
        EditText input = messages.findViewById(R.id.message_input);
        input.setText(text);
        messages.findViewById(R.id.send_button).performClick();
        idleUntil("sent message in the list", () -> row(list, text) != null);
        JSONArray stored = messages("conv-1");
        assertEquals(before + 1, stored.length());
        assertEquals(text, stored.optJSONObject(before).optString("content"));
        assertEquals("patient", stored.optJSONObject(before).optString("user_type"));
        // After a successful send the input box is emptied.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void sendsAnImageAndOpensItInTheViewer() throws Exception {
        Activity messages = openConversation(openInbox("Pat"), "Your refill is ready");
        View spinner = messages.findViewById(R.id.loading_spinner);
        RecyclerView list = messages.findViewById(R.id.message_list);
        idleUntil("seeded messages", () -> row(list, "your Metformin refill is ready") != null && spinner.getVisibility() != View.VISIBLE);
        int before = messages("conv-1").length();

        // The gallery pick (no camera here) hands back a PNG picture.
        messages.findViewById(R.id.add_image_button).performClick();
        // The picker was started for a result, and its intent is needed to route the result back
        // to the same request.
        Intent picker = shadowOf(messages).getNextStartedActivityForResult().intent;
        File picture = new File(TestSupport.context().getCacheDir(), "picked.png");
        // A 40 by 30 RGB image with one red pixel at (3, 4), written as a PNG with the JVM's
        // ImageIO because the test runs on the JVM rather than on a device.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 4, 0xff0000);
        ImageIO.write(image, "png", picture);
        // RESULT_OK with the file URI as data is what a gallery returns; the screen then shows its
        // preview container.
        shadowOf(messages).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idleUntil("attachment preview", () -> messages.findViewById(R.id.image_preview_container).getVisibility() == View.VISIBLE);

        messages.findViewById(R.id.send_button).performClick();
        // The wait is on the server's array length rather than on the list, because the list shows
        // the attachment only after a refetch.
        idleUntil("attachment stored", () -> messages("conv-1").length() == before + 1);
        JSONObject stored = messages("conv-1").optJSONObject(before);
        assertEquals("attachment", stored.optString("content_type"));
        assertEquals("image/png", stored.optString("mime_type"));
        idleUntil("preview cleared", () -> messages.findViewById(R.id.image_preview_container).getVisibility() == View.GONE);

        // The refetch brings the attachment into the list, whose image loads from the stand-in.
        idleUntil("attachment row", () -> lastAttachment(list) != null
                && lastAttachment(list).findViewById(R.id.image).getVisibility() == View.VISIBLE);
        // Clicking the message container of the newest attachment row opens the image viewer.
        lastAttachment(list).findViewById(R.id.messageContainer).performClick();
        Activity viewer = follow(messages, ImageViewerActivity.class);
        // The viewer receives the attachment URL as a string extra; only its tail,
        // /conv-1/message/<id>/attachment, is checked, using the id the server gave the stored
        // message.
        assertTrue(viewer.getIntent().getStringExtra("rxpharmacy.common.EXTRA_IMAGE_URL")
                .endsWith("/conv-1/message/" + stored.optString("inbox_message_id") + "/attachment"));
        idleUntil("image in the viewer", () -> viewer.findViewById(R.id.image).getVisibility() == View.VISIBLE);
        // Once the image view is visible, the placeholder must be gone.
        assertEquals(View.GONE, viewer.findViewById(R.id.image_placeholder).getVisibility());
    }

    @Test
    public void createsAConversation() {
        Activity inbox = openInbox("Pat");
        // The add button shows only once the inbox has loaded, so the wait comes before the click.
        idleUntil("add button", () -> inbox.findViewById(R.id.add_button).getVisibility() == View.VISIBLE);
        inbox.findViewById(R.id.add_button).performClick();
        Activity create = follow(inbox, CreateConversationActivity.class);
        TestSupport.idleFor(1000);

        String subject = "Question about Lisinopril " + System.nanoTime();
        ((EditText) create.findViewById(R.id.subject_input)).setText(subject);
        ((EditText) create.findViewById(R.id.message_input)).setText("Can I take it with food?");
        create.findViewById(R.id.send_button).performClick();
        // Sending finishes the create screen; the wait ends as soon as it is finishing, before it
        // is destroyed.
        idleUntil("conversation opened", create::isFinishing);

        JSONObject conversation = null;
        // Scans every conversation on the server and keeps the last one whose subject matches; the
        // nanoTime suffix keeps the matches to one.
        for (JSONObject c : server().conversations()) {
            if (subject.equals(c.optString("subject"))) conversation = c;
        }
        assertNotNull("conversation not on the stand-in", conversation);
        // The new conversation carries Pat's profile id and the location loc1.
        assertEquals("prof-1", conversation.optString("patient_profile_id"));
        assertEquals("loc1", conversation.optString("location_id"));
        // Its first message is the body typed on the create screen.
        assertEquals("Can I take it with food?", conversation.optJSONArray("messages").optJSONObject(0).optString("content"));
        // The create screen hands off to the message list of the new conversation and passes the
        // server's id in the CONVERSATION_ID extra.
        Activity messages = follow(create, MessageListActivity.class);
        assertEquals(conversation.optString("inbox_conversation_id"), messages.getIntent().getStringExtra("rxpharmacy.inbox.CONVERSATION_ID"));
        // The inbox screen is still alive, and its list must pick up the new conversation without
        // being reopened.
        RecyclerView list = inbox.findViewById(R.id.conversation_list);
        idleUntil("new conversation in the inbox", () -> row(list, subject) != null);
    }

    @Test
    public void verifiesTheProfilePhoneWithTheSentCodeThenTakesConsent() throws Exception {
        Activity inbox = openInbox("Sam");
        // For Sam the inbox shows its add-phone state rather than a conversation list.
        idleUntil("add phone state", () -> inbox.findViewById(R.id.add_phone_state).getVisibility() == View.VISIBLE);
        inbox.findViewById(R.id.add_phone_button).performClick();
        Activity phone = follow(inbox, ProfilePhoneActivity.class);
        TestSupport.idleFor(1000);

        // Four random digits from 1000 to 9999 (nextInt(9000) gives 0 to 8999, plus 1000) follow a
        // six-digit prefix, so the number always has ten digits, for example 2175551234.
        String number = "217555" + (1000 + new Random().nextInt(9000));
        EditText input = phone.findViewById(R.id.input);
        input.setText(number);
        phone.findViewById(R.id.next_fab).performClick();
        // The resend button appears once the number has been accepted and the screen is asking for
        // the code.
        idleUntil("code step", () -> phone.findViewById(R.id.resend_verification_code_button).getVisibility() == View.VISIBLE);
        // The server records the code it sent to each number; null means no code went out.
        String code = server().lastPhoneCode(number);
        assertNotNull("no code sent to " + number, code);
        // This patient object is read once and checked again later, so those later checks see the
        // server's changes only if they land in this same object.
        JSONObject patient = profile("prof-2").getJSONObject("patient");
        // The number is stored on the profile before it is verified.
        assertEquals(number, patient.optString("phoneNumber"));

        // A wrong code is refused: an error dialog, and the phone stays unverified.
        input.setText("0");
        phone.findViewById(R.id.next_fab).performClick();
        // newDialog waits for a dialog other than the one passed in; here that is whichever dialog
        // was latest before, so the wrong-code error counts as new.
        Dialog error = newDialog(ShadowDialog.getLatestDialog());
        assertFalse(patient.optBoolean("phoneNumberVerified"));
        error.dismiss();
        // So is a code too long for a number, and the screen stays.
        input.setText("99999999999");
        phone.findViewById(R.id.next_fab).performClick();
        // Passing the dismissed error makes the wait require a newer dialog, not the old one.
        error = newDialog(error);
        error.dismiss();
        assertFalse(phone.isFinishing());

        // The code the server recorded passes, and the phone screen finishes.
        input.setText(code);
        phone.findViewById(R.id.next_fab).performClick();
        idleUntil("phone verified", () -> patient.optBoolean("phoneNumberVerified") && phone.isFinishing());

        // With the phone verified the inbox asks for message consent; accepting it reaches the stand-in.
        ((AlertDialog) newDialog(error)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each check does a fresh profile lookup, so the consent flag is read from the current
        // record.
        idleUntil("consent stored", () -> profile("prof-2").optBoolean("messageConsent"));
    }

    @Test
    public void countsNewPharmacistMessagesOnTheInboxTab() {
        String text = "Please bring your insurance card " + System.nanoTime();
        // The pharmacist message is added before MainActivity starts, so the first load already
        // finds it unread.
        server().addPharmacistMessage("conv-1", text);
        MainActivity main = show(MainActivity.class, null);
        BottomNavigationView nav = main.findViewById(R.id.bottomNav);
        // The badge may not exist yet, so it is looked up before its visibility is read.
        idleUntil("unread badge on the inbox tab", () -> nav.findViewById(R.id.inboxUnreadBadge) != null
                && nav.findViewById(R.id.inboxUnreadBadge).getVisibility() == View.VISIBLE);
        RecyclerView profiles = profileList(main);
        idleUntil("profiles", () -> row(profiles, "Pat") != null && row(profiles, "Sam") != null);
        // Only Pat, whose inbox holds conv-1, gets the unread badge, and Sam's stays gone.
        assertEquals(View.VISIBLE, row(profiles, "Pat").findViewById(R.id.unreadBadge).getVisibility());
        assertEquals(View.GONE, row(profiles, "Sam").findViewById(R.id.unreadBadge).getVisibility());

        row(profiles, "Pat").performClick();
        RecyclerView list = follow(main, InboxActivity.class).findViewById(R.id.conversation_list);
        // The newest message shows as the conversation's snippet, so its text locates the row.
        idleUntil("new message as snippet", () -> row(list, text) != null);
        assertEquals(View.VISIBLE, row(list, text).findViewById(R.id.unreadBadge).getVisibility());
    }

    /** Waits for a dialog shown after the given one. */
    private static Dialog newDialog(Dialog before) {
        // Compares identity against the previous dialog and also requires isShowing, so a
        // dismissed or earlier dialog never ends the wait.
        idleUntil("dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Linear scan of the server's conversations by inbox_conversation_id; an unknown id fails the
     * test with an AssertionError instead of returning null.
     */
    private static JSONArray messages(String conversationId) {
        for (JSONObject c : server().conversations()) {
            if (conversationId.equals(c.optString("inbox_conversation_id"))) return c.optJSONArray("messages");
        }
        throw new AssertionError("no conversation " + conversationId);
    }

    private static JSONObject message(String conversationId, String messageId) {
        JSONArray messages = messages(conversationId);
        // Messages are matched on inbox_message_id, and a missing one fails the test in the same
        // way.
        for (int i = 0; i < messages.length(); i++) {
            if (messageId.equals(messages.optJSONObject(i).optString("inbox_message_id"))) return messages.optJSONObject(i);
        }
        throw new AssertionError("no message " + messageId);
    }

    private static JSONObject profile(String profileId) {
        // Profiles hang off the account stored under TestSupport.EMAIL and are matched on
        // patientProfileIdentifier.
        JSONArray profiles = server().account(TestSupport.EMAIL).optJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            if (profileId.equals(profiles.optJSONObject(i).optString("patientProfileIdentifier"))) return profiles.optJSONObject(i);
        }
        throw new AssertionError("no profile " + profileId);
    }

    private static View lastAttachment(RecyclerView list) {
        // Called only for the measure-and-layout pass it performs; its result is unused.
        row(list, "");
        // Scans from the bottom, so it returns the last row with a visible image container, or
        // null if there is none.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            if (list.getChildAt(i).findViewById(R.id.image_container).getVisibility() == View.VISIBLE) return list.getChildAt(i);
        }
        return null;
    }

    private Activity openConversation(Activity inbox, String subject) {
        RecyclerView list = inbox.findViewById(R.id.conversation_list);
        // Waits for the subject to show, clicks its row, then builds the MessageListActivity that
        // the click started.
        idleUntil("conversation " + subject, () -> row(list, subject) != null);
        row(list, subject).performClick();
        return follow(inbox, MessageListActivity.class);
    }

    private Activity openInbox(String firstName) {
        // Each call builds a new MainActivity and reaches the profile through its Inbox tab.
        MainActivity main = show(MainActivity.class, null);
        RecyclerView profiles = profileList(main);
        idleUntil("profile " + firstName, () -> row(profiles, firstName) != null);
        row(profiles, firstName).performClick();
        return follow(main, InboxActivity.class);
    }

    /** Taps the Inbox tab; with two profiles it lists them. */
    private RecyclerView profileList(MainActivity main) {
        BottomNavigationView nav = main.findViewById(R.id.bottomNav);
        // The Inbox tab item is not visible at once, so the wait comes before the click.
        idleUntil("inbox tab", () -> nav.getMenu().findItem(R.id.menuInbox).isVisible());
        // Clicks the tab's item view as a user would, rather than setting the selected id.
        nav.findViewById(R.id.menuInbox).performClick();
        // The fragment and its view appear only after the transaction runs, so both are awaited.
        idleUntil("inbox fragment", () -> fragment(main) != null && fragment(main).getView() != null);
        return fragment(main).getView().findViewById(R.id.recycler_view);
    }

    private static Fragment fragment(MainActivity main) {
        // Looks the fragment up by its tag rather than by container id.
        return main.getSupportFragmentManager().findFragmentByTag("rxpharmacy.INBOX_FRAG_TAG");
    }

    /** Builds the activity of the given type that the screen started last, as Android would. */
    private <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next;
        do {
            // Each pass takes one started intent. Intents for other activity types are dropped,
            // and running out of intents fails with the missing type's name.
            next = shadowOf(from).getNextStartedActivity();
            assertNotNull("no " + type.getSimpleName() + " started", next);
        } while (!type.getName().equals(next.getComponent().getClassName()));
        return show(type, next);
    }

    private <T extends Activity> T show(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume; the controller is kept so
        // that closeScreens can tear it down.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The list's row that shows the text somewhere, after a layout pass; null if none. */
    private static View row(RecyclerView list, String text) {
        // An exact 1080 by 4000 measure and layout makes the RecyclerView attach rows; only rows
        // laid out within that height are children and can match.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Searches depth-first with a substring match, so "your Metformin refill is ready" also finds
     * a row whose message holds longer text.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
