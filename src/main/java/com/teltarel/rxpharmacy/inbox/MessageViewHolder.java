/*
 * Renders one conversation message as a text bubble, an image attachment loaded with an
 * authorization header, an action card, a backup link or an error for unknown message types.
 * bind() sets the message and account fields that the click listeners and image loaders read
 * later. bind() also refreshes the analytics contexts that are sent when the action or update
 * buttons are tapped. Tapping the bubble either retries a failed attachment or opens it in the
 * image viewer; the other buttons run the message's action, open the store page or open the backup
 * URL.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.text.util.LinkifyCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.contexts.InboxMessageContext;
import com.teltarel.rxpharmacy.analytics.contexts.LocationContext;
import com.teltarel.rxpharmacy.analytics.contexts.ProfileContext;
import com.teltarel.rxpharmacy.analytics.UserEvent;
import com.teltarel.rxpharmacy.common.ImageViewerActivity;
import com.teltarel.rxpharmacy.database.ImageLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Announcement;
import com.teltarel.rxpharmacy.model.ConversationMessage;
import com.teltarel.rxpharmacy.model.MessageRow;
import com.teltarel.rxpharmacy.network.DateFormats;

import java.util.regex.Pattern;

public class MessageViewHolder extends RecyclerView.ViewHolder {
    private ViewGroup messageContainer;
    private ViewGroup imageContainer;
    private TextView messageText;
    private TextView timeText;

    private ImageView image;
    private View imagePlaceholder;
    private View imageLoadingSpinner;
    private TextView imageMessage;
    private View imagePlaceholderIcon;

    private View surveyContainer;
    private TextView actionTitle;
    private TextView actionText;
    private ImageView actionImage;

    private View unknownMessageErrorContainer;


    private View backupMessageContainer;
    private TextView backupText;
    private View clickToOpenButton;

    private TextView softUpdateMessage;
    private View softUpdateButton;

    /**
     * The application context is used for resources, strings and image loading. Any code that
     * needs an Activity takes it from the clicked view.
     */
    private Context context;
    /**
     * Both fields are null until bind() first runs. The listeners check the message before using
     * it.
     */
    private ConversationMessage message;
    private Account account;

    /**
     * These analytics contexts are created once and reused. bind() overwrites their ids on each
     * bind, so a tracked tap reports the message currently shown.
     */
    private ProfileContext userContext;
    private LocationContext sessionContext;
    private InboxMessageContext messageContext;

    /**
     * Matches a run of at least six characters that starts with a digit or '(' and ends with a
     * digit. Digits, spaces, tabs, dots, hyphens and parentheses are among the allowed middle
     * characters, so "555-123-4567" matches.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("([\\d|\\(][\\t\\p{Zs}|\\(\\d{3}\\)|\\.|\\-|\\d]{4,}\\d)", Pattern.CASE_INSENSITIVE);



    //constructor
    public MessageViewHolder(View view) {
        super(view);
        context = view.getContext().getApplicationContext();
        messageContainer = view.findViewById(R.id.messageContainer);
        imageContainer = view.findViewById(R.id.image_container);
        messageText = view.findViewById(R.id.message);
        timeText = view.findViewById(R.id.time);

        image = view.findViewById(R.id.image);
        imagePlaceholder = view.findViewById(R.id.image_placeholder);
        imageLoadingSpinner = view.findViewById(R.id.image_loading_spinner);
        imageMessage = view.findViewById(R.id.image_message);
        imagePlaceholderIcon = view.findViewById(R.id.image_placeholder_icon);

        surveyContainer = view.findViewById(R.id.survey_container);
        actionTitle = view.findViewById(R.id.action_title);
        actionText = view.findViewById(R.id.action_text);
        actionImage = view.findViewById(R.id.action_image);

        unknownMessageErrorContainer = view.findViewById(R.id.unknown_message_error_container);

        backupMessageContainer=view.findViewById(R.id.backupMessageContainer);
        backupText = view.findViewById(R.id.backupText);
        clickToOpenButton = view.findViewById(R.id.click_to_open_button);

        View softUpdateContainer = view.findViewById(R.id.softUpdateContainer);
        softUpdateMessage = view.findViewById(R.id.softUpdateMessage);
        softUpdateButton = view.findViewById(R.id.softUpdateButton);


        // The soft-update text depends only on the app name, so it is set once here rather than on
        // every bind.
        softUpdateMessage.setText(context.getString(R.string.inbox_soft_update_message, context.getString(R.string.app_name)));


        userContext = new ProfileContext();
        sessionContext = new LocationContext();
        messageContext = new InboxMessageContext();


        //retry a failed attachment, otherwise open it in the image viewer
        messageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                if (!(context instanceof Activity) || (message == null)) {
                    return;
                }

                Activity activity = (Activity) context;
                if (!message.isAttachment()) {
                    return;
                }

                // The placeholder icon is visible only after showAttachmentError. So a tap on a
                // failed attachment starts a new load, and any other tap opens the viewer.
                if (imagePlaceholderIcon.getVisibility() == View.VISIBLE) {
                    loadAttachmentImage(message.getMessage());
                } else {
                    openImageViewer(activity);
                }
            }
        });


        //perform the message's action
        surveyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                if (!(context instanceof Activity) || (message == null)) {
                    return;
                }

                Activity activity = (Activity) context;

                // A message without the nav-to-action flag is ignored even if it carries an action
                // object.
                if (!message.hasNavToAction()) {
                    return;
                }
                Announcement action = message.getAction();

                if (action != null) {
                    //track the tap before performing the action
                    AnalyticsTracker.getInstance().trackScreenViewWithContexts(
                            UserEvent.USER_SURVEY_CTA, userContext, sessionContext, messageContext);
                    action.performAction(activity);
                }
            }
        });


        //onClick listener to update the app version when prompted
        softUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                if (!(context instanceof Activity)) {
                    return;
                }

                // The contexts hold the ids from the most recent bind. The event is tracked before
                // the store activity starts.
                AnalyticsTracker.getInstance().trackScreenViewWithContexts(
                        UserEvent.USER_SOFT_UPDATE, userContext, sessionContext, messageContext);

                Activity activity = (Activity) context;
                // Uses ACTION_VIEW with a market-scheme URI for the app's own package, which opens
                // its store listing.
                Intent intent =
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.teltarel.a1587993880"));
                activity.startActivity(intent);
            }
        });


        //open the backup url of the message
        clickToOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               Context context = view.getContext();
               if (!(context instanceof Activity) || (message == null)) {
                   return;
               }
                Activity activity = (Activity) context;
                // A null or empty backup URL makes the tap do nothing.
                String backupUrl = message.getBackupUrl();
                if (TextUtils.isEmpty(backupUrl)) {
                    return;
                }

                MessageWebActivity.start(activity,backupUrl);
           }
        });
    }



    //open the attachment image in the image viewer
    private void openImageViewer(Activity activity) {
        if (message == null) {
            return;
        }

        String imageUrl = message.getMessage();
        if (TextUtils.isEmpty(imageUrl) || !message.isAttachment()) {
            return;
        }

        String authorization = DateFormats.buildAuthorizationHeader(context, account);
        Intent intent = new Intent(activity, ImageViewerActivity.class);
        intent.putExtra("rxpharmacy.common.EXTRA_IMAGE_URL", imageUrl);
        intent.putExtra("rxpharmacy.common.EXTRA_AUTHORIZATION_HEADER", authorization);
        activity.startActivity(intent);
    }


    //load the image of the message's action
    private void loadActionImage(String actionImageUrl) {
        // The image is hidden first so a recycled row doesn't show the previous action's image
        // while the new one loads. With no URL it simply stays hidden.
        actionImage.setVisibility(View.INVISIBLE);
        if (TextUtils.isEmpty(actionImageUrl)) {
            return;
        }

        ImageLoader
                .with(context)
                .load(actionImageUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                     Target<Drawable> target, boolean isFirstResource) {
                        actionImage.setBackground(null);
                        actionImage.setVisibility(View.INVISIBLE);
                        // Returning false leaves Glide's default handling in place.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                     DataSource dataSource, boolean isFirstResource) {
                        actionImage.setVisibility(View.VISIBLE);
                        // Returning false lets Glide set the drawable into the target, so only
                        // visibility is handled here.
                        return false;
                    }
                })
                .into(actionImage);
    }


    //load the attachment image with the account's authorization header
    private void loadAttachmentImage(String action) {
        // Every call first resets to the placeholder state with no spinner or message. This way
        // each outcome below starts from the same views, including when a failed load is retried.
        imagePlaceholder.setVisibility(View.VISIBLE);
        image.setVisibility(View.INVISIBLE);
        imagePlaceholderIcon.setVisibility(View.GONE);
        imageLoadingSpinner.setVisibility(View.GONE);
        imageMessage.setVisibility(View.GONE);

        // A request is never started without an account or URL. The error state is shown at once.
        if ((account == null) || TextUtils.isEmpty(action)) {
            showAttachmentError();
            return;
        }

        String authorization = DateFormats.buildAuthorizationHeader(context, account);
        if (TextUtils.isEmpty(authorization)) {
            showAttachmentError();
            return;
        }

        LazyHeaders.Builder headerBuilder = new LazyHeaders.Builder();
        headerBuilder.addHeader("Authorization", authorization);
        LazyHeaders headers = headerBuilder.build();
        // Wrapping the URL in a GlideUrl with these headers makes Glide send the Authorization
        // header with the image request.
        GlideUrl imageUrl = new GlideUrl(action, headers);

        // The spinner appears only once a request is really made. Either callback hides it again
        // through showAttachmentError or showAttachmentImage.
        imageLoadingSpinner.setVisibility(View.VISIBLE);
        ImageLoader
                .with(context)
                .load(imageUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        showAttachmentError();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        showAttachmentImage();
                        return false;
                    }
                })
                .into(image);
    }


    //handle showing error message when image cannot be loaded
    private void showAttachmentError() {
        // Making the placeholder icon visible also marks the attachment as retryable for the
        // messageContainer click listener.
        image.setBackground(null);
        image.setVisibility(View.INVISIBLE);

        imageMessage.setText(R.string.attachment_load_failure);

        imagePlaceholder.setVisibility(View.VISIBLE);
        imagePlaceholderIcon.setVisibility(View.VISIBLE);
        imageLoadingSpinner.setVisibility(View.GONE);
        imageMessage.setVisibility(View.VISIBLE);
    }

    //handle showing image when its loaded successfully
    private void showAttachmentImage() {
        image.setVisibility(View.VISIBLE);
        imagePlaceholder.setVisibility(View.GONE);
        imagePlaceholderIcon.setVisibility(View.GONE);
        imageLoadingSpinner.setVisibility(View.GONE);
        imageMessage.setVisibility(View.GONE);
    }


    //align the layout to the right for outgoing messages, otherwise to the left
    private void applyBubbleLayout(boolean outgoing) {
        // The margins swap by direction. An outgoing bubble gets the small collapsed margin on the
        // left and the normal margin on the right, which pushes it right; incoming is the mirror
        // image. The casts assume these views sit in FrameLayout or LinearLayout parents; changing
        // the row layout's parents would throw a ClassCastException here.
        Resources resources = context.getResources();
        int normalMargin = resources.getDimensionPixelSize(R.dimen.form_horizontalMargin);
        int collapsedMargin = resources.getDimensionPixelSize(R.dimen.message_item_horizontalSpacing);

        int gravity = outgoing ? Gravity.RIGHT : Gravity.LEFT;
        int leftMargin = outgoing ? collapsedMargin : normalMargin;
        int rightMargin = outgoing ? normalMargin : collapsedMargin;
        int resourceId = outgoing
                ? R.color.inbox_outgoing_message_background : R.color.inbox_incoming_message_background;
        // One tint is shared by the text bubble, the unknown-message error container and the
        // attachment container, so all of them match the direction.
        ColorStateList colorStateList = ColorStateList.valueOf(resources.getColor(resourceId));

        //alignment of the message container and the time-stamp
        LayoutParams layoutParams = (LayoutParams) messageContainer.getLayoutParams();
        layoutParams.gravity = gravity;
        layoutParams.rightMargin = rightMargin;
        layoutParams.leftMargin = leftMargin;
        messageContainer.setLayoutParams(layoutParams);
        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) timeText.getLayoutParams();
        layoutParams2.gravity = gravity;
        timeText.setLayoutParams(layoutParams2);


        //where the message text will align i.e. to the left or to the right
        LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) messageText.getLayoutParams();
        layoutParams3.gravity = gravity;
        messageText.setLayoutParams(layoutParams3);
        messageText.setBackgroundTintList(colorStateList);


        //alignment of the backup message
        LayoutParams layoutParams4 =
                (LayoutParams) backupMessageContainer.getLayoutParams();
        layoutParams4.gravity = gravity;
        layoutParams4.rightMargin = rightMargin;
        layoutParams4.leftMargin = leftMargin;
        backupMessageContainer.setLayoutParams(layoutParams4);

        LinearLayout.LayoutParams layoutParams5 =
                (LinearLayout.LayoutParams) backupText.getLayoutParams();
        layoutParams5.gravity = gravity;
        backupText.setLayoutParams(layoutParams5);


        //alignment of the error shown for an unknown message
        LayoutParams layoutParams6 =
                (LayoutParams) unknownMessageErrorContainer.getLayoutParams();
        layoutParams6.gravity = gravity;
        layoutParams6.rightMargin = rightMargin;
        layoutParams6.leftMargin = leftMargin;
        unknownMessageErrorContainer.setLayoutParams(layoutParams6);
        unknownMessageErrorContainer.setBackgroundTintList(colorStateList);


        //tint the attachment bubble as well
        imageContainer.setBackgroundTintList(colorStateList);
    }


    /**
     * The defaults cover a null row or message: empty text, left alignment, no attachment, no
     * action and the time shown. Every view is set on every call, because a recycled holder keeps
     * whatever the last message left on it.
     */
    public void bind(Account patient, MessageRow row, String selectedId) {
        String profileId = null;
        String conversationId = null;
        String messageId = null;
        String time = "";
        String text = "";
        String attachmentUrl = null;
        boolean displayAsPatient = false;
        boolean hasHeader = true;
        boolean hasAttachment = false;

        boolean hasNavToAction= false;
        boolean isCallToAction = false;
        boolean isUnknown = false;

        String actionTitle = "";
        String actionText = "";
        String actionImageUrl = null;
        String backupText = "";
        String backupUrl = null;

        ConversationMessage message = (row == null) ? null :  row.getMessage();
        account = patient;
        this.message = message;

        if (this.message != null) {
            profileId = message.getProfileId();
            conversationId = message.getConversationId();
            messageId = message.getMessageId();

            text = message.getText();
            time = message.getFormattedDate(context, true);

            displayAsPatient = message.isPatient();
            hasAttachment = message.isAttachment();
            attachmentUrl = message.getMessage();

            hasNavToAction = message.hasNavToAction();
            isCallToAction = message.isCallToAction();
            isUnknown = message.isUnknown();

            Announcement action = message.getAction();
            if (action != null) {
                actionTitle = action.getActionTitle();
                actionText = action.getActionText();
                actionImageUrl = action.getActionPublicImageUrl();
            }

            backupText = message.getBackupText();
            backupUrl = message.getBackupUrl();
        }

        //whether the time is shown for this row
        if (row != null) {
            hasHeader = row.isShowTime();
        }

        userContext.setProfileId(profileId);
        sessionContext.setLocationId(selectedId);
        messageContext.setConversationId(conversationId);
        messageContext.setMessageId(messageId);

        //time and message text, with links
        timeText.setText(time);
        messageText.setText(text);
        LinkifyCompat.addLinks(messageText, Linkify.ALL);
        LinkifyCompat.addLinks(messageText, PHONE_PATTERN, "tel://", null, null, null);

        // Patient messages count as outgoing and are aligned right.
        applyBubbleLayout(displayAsPatient);

        //visibility of the message text, the attachment and the action
        int textVisibility = hasAttachment ? View.GONE : View.VISIBLE;
        if (isCallToAction) {
            textVisibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        }
        imageContainer.setVisibility(hasAttachment ? View.VISIBLE : View.GONE);
        messageText.setVisibility(textVisibility);
        surveyContainer.setVisibility(hasNavToAction ? View.VISIBLE : View.GONE);
        // This runs for every row. For rows without an attachment the container is hidden, so the
        // error state set by a missing URL is not seen.
        loadAttachmentImage(attachmentUrl);


        //title, text and image of the action
        int actionTitleVisibility = View.VISIBLE;
        int actionTextVisibility = View.VISIBLE;

        // Empty or null values become "" and their views are hidden. This keeps a recycled row
        // from showing an older action's title or text.
        if (TextUtils.isEmpty(actionTitle)) {
            actionTitle = "";
            actionTitleVisibility = View.GONE;
        }
        if (TextUtils.isEmpty(actionText)) {
            actionText = "";
            actionTextVisibility = View.GONE;
        }
        this.actionTitle.setText(actionTitle);
        this.actionText.setText(actionText);
        loadActionImage(actionImageUrl);
        this.actionTitle.setVisibility(actionTitleVisibility);
        this.actionText.setVisibility(actionTextVisibility);



        //an unknown message shows the backup message when it has a url, otherwise an error
        boolean hasBackupMessage = false;
        boolean hasErrorMessageText = false;
        if (isUnknown) {
            // Null backup values are normalised to "" before the checks below.
            backupText = TextUtils.isEmpty(backupText) ? "" : backupText;
            backupUrl = TextUtils.isEmpty(backupUrl) ? "" : backupUrl;

            // An unknown message with a backup URL shows the backup container. With an empty URL
            // it shows the error container instead. Messages that are not unknown show neither.
            hasBackupMessage = !TextUtils.isEmpty(backupUrl);
            hasErrorMessageText = !hasBackupMessage;
        }
        backupMessageContainer.setVisibility(hasBackupMessage ? View.VISIBLE : View.GONE);
        this.backupText.setText(backupText);
        unknownMessageErrorContainer.setVisibility(hasErrorMessageText ? View.VISIBLE : View.GONE);


        // An unknown message hides the main bubble entirely, leaving only the backup or error
        // container.
        messageContainer.setVisibility(isUnknown ? View.GONE : View.VISIBLE);
        // Whether the time shows comes from the adapter's showTime decision; a null row keeps the
        // default of true.
        timeText.setVisibility(hasHeader ? View.VISIBLE : View.GONE);
    }
}
