/*
 * Shows one pharmacy banner in a list row and routes taps on it. bind reads the banner's HTML,
 * sets the isSurveyLink and isInboxLink flags and the survey contentId, renders the text and
 * starts the icon load. The single click listener made in the constructor reads those fields when
 * the tap happens, so it acts on the banner bound most recently. A tap opens the survey when there
 * is one, otherwise the inbox profile list when allowed, otherwise the promotions screen when
 * promotions are enabled.
 */
package com.teltarel.rxpharmacy.landing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.RemoteLogger;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.database.ImageLoader;
import com.teltarel.rxpharmacy.model.PharmacyBanner;
import com.teltarel.rxpharmacy.model.SurveyNavigation;
import com.teltarel.rxpharmacy.inbox.InboxProfileListActivity;
import com.teltarel.rxpharmacy.settings2.AppSettings;

public class PromotionHolder extends RecyclerView.ViewHolder {
    private boolean promotionsEnabled;
    private TextView displayText;
    private ImageView promotionImage;
    private Context appContext;
    private String recordId;
    private String contentId;
    private boolean isSurveyLink = false;
    private boolean isInboxLink = false;

    /**
     * Promotions count as enabled unless the two-argument constructor says otherwise.
     */
    public PromotionHolder(View itemView) {
        this(itemView, true);
    }

    public PromotionHolder(View itemView, boolean promotionsEnabled) {
        super(itemView);
        // The application context outlives any one activity, so the click handler gets its
        // activity from the tapped view instead.
        appContext = itemView.getContext().getApplicationContext();
        promotionImage = itemView.findViewById(R.id.promotion_image);
        displayText = itemView.findViewById(R.id.display_text);
        this.promotionsEnabled = promotionsEnabled;

        // One listener serves the row, the text and the image, so a tap anywhere on the banner
        // takes the same route.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                // Starting an activity and showing a snackbar both need an Activity. An activity
                // that is finishing is skipped, so nothing is launched from a screen on its way
                // out.
                if (!(context instanceof Activity)) {
                    return;
                }

                Activity activity = (Activity) context;
                if (activity.isFinishing()) {
                    return;
                }

                if (isSurveyLink) {
                    // contentId stays empty when bind found no closing quote after the survey
                    // marker. The user then sees an unavailable message, and the record id is
                    // logged remotely so the banner can be traced.
                    if (TextUtils.isEmpty(contentId)) {
                        SnackbarUtils.showShort(activity,
                                displayText,
                                R.string.ahf_urac_error_unavailable);
                        RemoteLogger.getInstance().logError(
                                "PromotionHolder",
                                "No content id found for ahf urac survey. RecordId: " +
                                        recordId);
                    } else {
                        SurveyNavigation surveyNavigation = new SurveyNavigation();
                        surveyNavigation.setUracContent(appContext, contentId);
                        surveyNavigation.navigate(activity, null);
                    }
                } else {
                    Intent intent;
                    // The inbox route also needs the app configuration to be loaded. Otherwise the
                    // tap falls through to the promotions screen, or does nothing when promotions
                    // are disabled.
                    if (isInboxLink && AppSettings.getInstance().isConfigLoaded()) {
                        intent = new Intent(activity, InboxProfileListActivity.class);
                    } else if (promotionsEnabled) {
                        intent = new Intent(activity, PromotionsActivity.class);
                    } else {
                        return;
                    }

                    activity.startActivity(intent);
                }
            }
        };

        itemView.setOnClickListener(clickListener);
        displayText.setOnClickListener(clickListener);
        promotionImage.setOnClickListener(clickListener);

        // LinkMovementMethod makes links inside the rendered HTML text respond to taps.
        displayText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Checks that startIndex to endIndex is a usable substring range of value. Example: if no
     * quote follows the marker, indexOf returns -1, so endIndex is -1, the computed length is
     * negative and the method returns false.
     */
    private boolean isRangeValid(String value, int startIndex, int endIndex) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        if (startIndex < 0) {
            return false;
        }

        if (endIndex > value.length()) {
            return false;
        }

        int substringLength = endIndex - startIndex;
        return (substringLength >= 0);
    }

    public void bind(PharmacyBanner pharmacyBanner) {
        // A null banner leaves the row showing whatever was bound before.
        if (pharmacyBanner == null) {
            return;
        }

        recordId = pharmacyBanner.getRecordId();

        String html = pharmacyBanner.getDisplayHtml();
        boolean isHtmlEmpty = TextUtils.isEmpty(html);
        // Both flags are worked out again on every bind because holders are recycled between
        // banners.
        isSurveyLink = (!isHtmlEmpty && html.contains("uracsurvey.com?contentId="));
        isInboxLink = (!isHtmlEmpty && html.contains("inbox://"));

        Spanned displayText = isHtmlEmpty ? null : Html.fromHtml(html);
        this.displayText.setText(displayText);

        // Clearing the image first keeps a recycled row from showing the previous banner's icon
        // while the new one loads, or when this banner has no icon.
        promotionImage.setBackground(null);
        promotionImage.setImageDrawable(null);

        if (isSurveyLink) {
            // The content id runs from the end of the marker up to the next double quote.
            int contentStart = "uracsurvey.com?contentId=".length();
            // Example: if the marker starts at index 20, its 25 characters put startIndex at 45. A
            // quote at index 50 then makes contentId the five characters from 45 to 49.
            int startIndex = html.indexOf("uracsurvey.com?contentId=") + contentStart;
            int endIndex = html.indexOf('"', startIndex);
            if (isRangeValid(html, startIndex, endIndex)) {
                contentId = html.substring(startIndex, endIndex);
            }
        }

        String iconUrl = pharmacyBanner.getIconUrl();
        if (!TextUtils.isEmpty(iconUrl)) {
            ImageLoader.with(appContext).loadFromString(iconUrl).applyListener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    promotionImage.setBackground(null);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(promotionImage);
        }
    }
}
