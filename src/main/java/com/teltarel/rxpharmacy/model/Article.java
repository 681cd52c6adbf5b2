/*
 * Represents one article row, read from a Cursor by column name and written back to ContentValues
 * under the same names. The URL path is stored in the ArticleUrlPath column. Besides plain
 * accessors, it formats the creation time as a date in a fixed zone and maps the type code to a
 * localized label.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.database.ColumnUtils;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Article model object.
 */
public class Article {
    private String articleId;
    private String categoryId;
    private String title;
    private String subtitle;
    private String urlPath;
    private String thumbIconUrl;
    private String type;
    /**
     * Epoch milliseconds. Zero or a negative value means there is no date, and getFormattedDate
     * then returns an empty string.
     */
    private long createdMillis;

    public Article(Cursor cursor) {
        articleId = ColumnUtils.getString(cursor, "ArticleId");
        categoryId = ColumnUtils.getString(cursor, "CategoryId");
        title = ColumnUtils.getString(cursor, "Title");
        subtitle = ColumnUtils.getString(cursor, "Subtitle");
        urlPath = ColumnUtils.getString(cursor, "ArticleUrlPath");
        thumbIconUrl = ColumnUtils.getString(cursor, "ThumbIconUrl");
        type = ColumnUtils.getString(cursor, "Type");
        createdMillis = ColumnUtils.getLong(cursor, "CreatedMillis");
    }

    /**
     * Only the id is set. createdMillis stays 0, so the formatted date is empty until
     * setCreatedMillis is called.
     */
    public Article(String articleId) {
        this.articleId = articleId;
    }

    public String getArticleId() {
        return articleId;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getThumbIconUrl() {
        return thumbIconUrl;
    }

    /**
     * Returns the published date in a pretty format.
     */
    public String getFormattedDate() {
        if (createdMillis <= 0) {
            return "";
        }

        // The zone and locale are fixed, so the same millis give the same date on every device. A
        // time just after midnight UTC falls on the previous day here, because this zone is behind
        // UTC.
        TimeZone tz = TimeZone.getTimeZone("America/Chicago");
        Locale locale = Locale.US;

        Calendar c = Calendar.getInstance(tz, locale);
        c.setTimeInMillis(createdMillis);
        // The dd pattern keeps two digits, so day 5 shows as 05.
        return DateFormat.format("MMM dd, yyyy", c).toString();
    }

    public String getTitle() {
        return title;
    }

    /**
     * Get the display name for the article type
     */
    public String getTypeLabel(Context context) {
        String label = "";
        if (context == null || TextUtils.isEmpty(type)) {
            return label;
        }

        Resources res = context.getResources();
        // Only the news_story code has a label. Any other non-empty type returns an empty string,
        // as does a null context.
        switch (type) {
            case "news_story":
                label = res.getString(R.string.news_type);
        }

        return label;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setCreatedMillis(long createdMillis) {
        this.createdMillis = createdMillis;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setThumbIconUrl(String thumbIconUrl) {
        this.thumbIconUrl = thumbIconUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Return a new ContentValues for this article object.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("ArticleId", articleId);
        values.put("CategoryId", categoryId);
        values.put("Title", title);
        values.put("Subtitle", subtitle);
        values.put("ArticleUrlPath", urlPath);
        // Optional columns go through ColumnUtils helpers, while the key and text columns are put
        // directly.
        ColumnUtils.putString(values, "ThumbIconUrl", thumbIconUrl);
        ColumnUtils.putString(values, "Type", type);
        // CreatedMillis is a primitive, so 0 is stored when no time was set.
        values.put("CreatedMillis", createdMillis);
        return values;
    }
}
