/*
 * Downloads the news articles for one category, or for all, and replaces the stored articles with
 * them. getUrl builds the address from the category when the request runs. parseResponse clears
 * the article table and turns each entry of the data array into an Article. It skips unsupported
 * types, unparsable times and malformed entries one at a time, then notifies NewsFeedLoader. The
 * class extends JsonRequest directly, so no account authorization is attached.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.database.NewsDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.NewsFeedLoader;
import com.teltarel.rxpharmacy.logging.RemoteLogger;
import com.teltarel.rxpharmacy.model.Article;
import com.teltarel.rxpharmacy.model.Category;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsArticleRequest extends JsonRequest<Void> {
	private Category category;

	public NewsArticleRequest(Context context, Category category,
			JsonRequest.ResponseListener<Void> listener) {
		// The URL is passed as null here because getUrl is overridden and builds it from the
		// category.
		super(context, Request.Method.GET, null, listener);
		this.category = category;
	}

	/**
	 * Only the type news_story is accepted; null and empty types are rejected.
	 */
	private boolean isSupportedType(String type) {
		if (TextUtils.isEmpty(type)) {
			return false;
		}

		return "news_story".equals(type);
	}

	/**
	 * Parses creation times laid out as short day name, MM/dd/yyyy, a dash and 24-hour HH:mm, read
	 * as America/Chicago local time, and returns epoch millis. An empty uuid returns null without
	 * parsing. A ParseException is logged with the uuid and the raw text, and also yields null.
	 */
	private Long parseArticleTime(String uuid, String created) {
		if (TextUtils.isEmpty(uuid)) {
			return null;
		}

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"EEE, MM/dd/yyyy - HH:mm", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
			return sdf.parse(created).getTime();
		} catch (ParseException e) {
			// We could not parse the created time
			RemoteLogger logger = RemoteLogger.getInstance();
			logger.logError("NewsArticleRequest",
					"Unable to parse article time for : " + uuid + " time: "
							+ created);
		}

		return null;
	}

	/**
	 * Returns true, opting this request into the base class's performance tracking.
	 */
	@Override
	protected boolean isPerformanceTracked() {
		return true;
	}

	@Override
	protected Void parseResponse(String response) throws JSONException {
		JSONObject jsonObject = new JSONObject(response);
		// A missing data array throws JSONException here, before the delete below, so the stored
		// articles survive a malformed reply.
		JSONArray list = jsonObject.getJSONArray("data");

		SQLiteOpenHelper helper = RxDatabaseHelper.getInstance(context);
		SQLiteDatabase db = helper.getWritableDatabase();

		// Delete all previous articles
		NewsDao.deleteAllArticles(db);
		// Every inserted article gets this category id, or null when no category was given. A
		// category with an empty id is stored with that empty id, while getUrl requests all.
		String categoryId = category != null ? category.getCategoryId() : null;

		for (int i = 0; i < list.length(); i++) {
			// Declared outside the try so the catch can log which article failed; it stays null if
			// reading the uuid itself threw.
			String uuid = null;

			try {
				JSONObject articleObject = list.getJSONObject(i);
				// A missing uuid throws here and lands in the catch, which skips only this entry.
				uuid = articleObject.getString("uuid");
				String type = JsonUtils
						.getRequiredString(articleObject, "type");

				// Verify that we currently support an article of this type
				if (!isSupportedType(type)) {
					RemoteLogger logger = RemoteLogger.getInstance();
					logger.logVerbose("NewsArticleRequest",
							"Article type not supported: " + uuid + " type: "
									+ type);
					continue;
				}

				Article article = new Article(uuid);
				article.setCategoryId(categoryId);
				article.setTitle(JsonUtils.getRequiredString(articleObject,
						"title"));
				article.setSubtitle(JsonUtils.getRequiredString(articleObject,
						"field_sub_title"));
				article.setUrlPath(JsonUtils.getRequiredString(articleObject,
						"url"));
				article.setThumbIconUrl(JsonUtils.getRequiredString(
						articleObject, "field_photo"));
				article.setType(type);

				String articleCreated = JsonUtils.getRequiredString(
						articleObject, "created");
				Long createdTime = parseArticleTime(uuid, articleCreated);
				// Articles without a parsable time are dropped rather than stored without a
				// created time.
				if (createdTime == null) {
					continue;
				}

				article.setCreatedMillis(createdTime);

				NewsDao.insertArticle(db, article);
			} catch (JSONException e) {
				// This was a parse error for this article. Log the message and
				// move on
				RemoteLogger logger = RemoteLogger.getInstance();
				logger.logVerbose("NewsArticleRequest", "Skipped article: "
						+ uuid + " msg: " + e.getMessage());
			}
		}

		// Fires once after the loop, even if every entry was skipped and the table is now empty.
		NewsFeedLoader.notifyNewsFeedChanged(context);

		return null;
	}

	@Override
	public String getUrl() {
		// With no category or an empty id the path uses all, giving
		// rx_news_url/frag/mobile-list/all/news_story.
		String categoryId = category != null ? category.getCategoryId() : null;

		// ex: frag/mobile-list/all/news_story
		if (TextUtils.isEmpty(categoryId)) {
			categoryId = "all";
		}

		Uri uri = Uri
				.parse(context.getString(R.string.rx_news_url))
				.buildUpon()
				.appendPath("frag")
				.appendPath("mobile-list")
				.appendPath(categoryId)
				.appendPath("news_story").build();
		return uri.toString();
	}
}
