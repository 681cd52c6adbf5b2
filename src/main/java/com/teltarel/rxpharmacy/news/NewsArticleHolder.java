/*
 * Shows one news article as a RecyclerView row and opens it when the row is tapped. The
 * constructor looks up the row's views once and installs a click listener. bind fills those views
 * from an Article and stores it in a field that the listener reads at click time, so a tap before
 * any bind, or after binding null, does nothing. A tap records a screen view and passes the
 * article's URL path to launchArticle, which either reports the missing path or opens the full
 * article address.
 */
package com.teltarel.rxpharmacy.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.logging.RemoteLogger;
import com.teltarel.rxpharmacy.analytics.UserEvent;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.database.ImageLoader;
import com.teltarel.rxpharmacy.model.Article;

public class NewsArticleHolder extends RecyclerView.ViewHolder {

    /**
     * Application context taken from the item view; used for string resources, type labels and
     * image loading.
     */
    private Context appContext;
    private TextView titleView, subtitleView, typeView, dateView;
    private ImageView thumbnailView;

    /**
     * Article from the last bind call; null until then or after binding null, and replaced
     * whenever the holder is reused for another row.
     */
    private Article article;

    public NewsArticleHolder(final View itemView) {
        super(itemView);
        appContext = itemView.getContext().getApplicationContext();
        titleView = itemView.findViewById(R.id.title);
        subtitleView = itemView.findViewById(R.id.subtitle);
        thumbnailView = itemView.findViewById(R.id.thumbnail);
        typeView = itemView.findViewById(R.id.type);
        dateView = itemView.findViewById(R.id.date);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (article == null)
                    return;

                Context context = view.getContext();
                // Launching needs an Activity, so the tap is ignored when the view's context is
                // not one or when the activity is finishing.
                if (!(context instanceof Activity))
                {
                    return;
                }
                Activity activity = (Activity) context;

                if (activity.isFinishing())
                {
                    return;
                }

                String urlPath = article.getUrlPath();

                // Tracked before the path is checked, so the event is recorded even when
                // launchArticle only shows the error.
                AnalyticsTracker.getInstance().trackScreenView(UserEvent.USER_NEWS_ARTICLE);

                launchArticle(urlPath, activity);
            }
        });
    }

    /**
     * With an empty path, shows a short snackbar anchored on the title view and logs the article
     * id remotely; that id is null if no article is bound.
     */
    private void launchArticle(String urlPath, final Activity activity)
    {
        if (TextUtils.isEmpty(urlPath))
        {
            SnackbarUtils.showShort(activity, titleView, R.string.news_article_launch_error);

            final String articleId = (article == null ? null : article.getArticleId());
            RemoteLogger.getInstance().logError("NewsArticleHolder", "Unable to launch news article: " + articleId);

        } else
        {
            // The base address comes from a string resource. appendPath adds urlPath as one
            // encoded segment, so a slash inside it is escaped rather than splitting it, and
            // hideBanner=true follows as a query, giving base/urlPath?hideBanner=true.
            Uri.Builder uriBuilder = Uri.parse(appContext.getString(R.string.rx_news_url)).buildUpon();
            uriBuilder.appendPath(urlPath);
            uriBuilder.appendQueryParameter("hideBanner", "true");
            String url = uriBuilder.build().toString();

            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public void bind(Article article) {
        this.article = article;

        String title = null;
        String subtitle = null;
        String thumbUrl = null;
        String typeLabel = null;
        String date = null;

        // Every value stays null for a null article, so binding null blanks all four text views
        // and hides the type view.
        if (article != null)
        {
            title = article.getTitle();
            subtitle = article.getSubtitle();
            thumbUrl = article.getThumbIconUrl();
            typeLabel = article.getTypeLabel(appContext);
            date = article.getFormattedDate();
        }

        titleView.setText(title);
        subtitleView.setText(subtitle);
        typeView.setText(typeLabel);
        dateView.setText(date);

        // Clear out the background image from the default image.
        thumbnailView.setBackground(null);

        // Set on every bind because holders are reused: a row with a label shows the view again
        // after one without hid it.
        typeView.setVisibility(TextUtils.isEmpty(typeLabel) ? View.GONE : View.VISIBLE);

        // With no thumbnail URL no request is made, so any pending load is cancelled and the
        // image view is cleared instead.
        if (!TextUtils.isEmpty(thumbUrl))
        {
            ImageLoader
                .with(appContext)
                .load(thumbUrl)
                .listener(new RequestListener<Drawable>() {
                    // Returning false from both callbacks keeps Glide's default handling, so the
                    // target still gets the failure or sets the loaded drawable.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        thumbnailView.setBackground(null); // Clear out the default image.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                     DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(thumbnailView);
        } else
        {
            ImageLoader.with(appContext).clear(thumbnailView);
            thumbnailView.setImageDrawable(null);
        }
    }
}
