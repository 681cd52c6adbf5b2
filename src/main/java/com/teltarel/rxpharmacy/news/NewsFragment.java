package com.teltarel.rxpharmacy.news;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.database.loader.NewsFeedLoader;
import com.teltarel.rxpharmacy.model.Category;
import com.teltarel.rxpharmacy.model.NewsFeed;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.NewsArticleRequest;
import com.teltarel.rxpharmacy.network.NewsCategoryRequest;
import com.teltarel.rxpharmacy.network.RequestManager;

import java.util.ArrayList;

/**
 * The fragment containing the news articles (and possible Category filter).
 */
public class NewsFragment extends Fragment
{
	/** The maximum number of times that the fragment should attempt fetching from the network. */
	private static final int MAX_RETRY_LIMIT = 5;

	/** The feed containing the news articles. */
	private NewsFeed articleResult;
	/** The list view of all the articles. */
	private RecyclerView articleList;
	/** The empty state view. */
	private View emptyView;
	/** The view with the loading spinner. */
	private View loadingView;
	/** The adapter associated with the news list. */
	private NewsAdapter adapter;
	/** The application context. */
	private Context context;
	/** The number of fetch attempts made. */
	private int retryCount;
	/** The selected news category. */
	private Category selectedCategory;

	/**
	 * Loader callbacks for loader id 8, which onActivityCreated starts and restartLoader restarts.
	 */
	LoaderManager.LoaderCallbacks<NewsFeed> loaderCallbacks = new LoaderManager.LoaderCallbacks<NewsFeed>()
	{
		// Creates the news feed loader for the selected category.
		@Override
		public Loader<NewsFeed> onCreateLoader(int id, Bundle args)
		{
			// Reads selectedCategory when the loader is created, so a restart picks up a new
			// filter.
			return new NewsFeedLoader(context, selectedCategory);
		}//End onCreateLoader() method

		// Receives the loaded news feed.
		@Override
		public void onLoadFinished(Loader<NewsFeed> loader, NewsFeed newsFeed)
		{
			articleResult = newsFeed;
			// A null feed still counts toward MAX_RETRY_LIMIT; after five attempts fetchNews stops
			// requesting.
			if(newsFeed == null)
			{
				// Retry the fetch when nothing was loaded.
				retryCount++;
				// fetchNews answers nothing to its listener, so retries rely on this loader being
				// delivered new data.
				fetchNews();
				// Clears the list so a failed load shows the empty state instead of stale
				// articles.
				adapter.setArticles(null);
			}//End if
			else
			{
				if(CommonUtils.isEmptyCollection(newsFeed.getCategories()))
				{
					// Retry the fetch when no categories were loaded.
					retryCount++;
					fetchNews();
				}//End if
				// Articles are shown even when categories are missing and a retry is pending.
				adapter.setArticles(newsFeed.getArticles());
			}//End else

			updateVisibility();
		}//End onLoadFinished() method

		@Override
		public void onLoaderReset(Loader<NewsFeed> loader)
		{
			// Intentionally blank.
		}//End onLoaderReset() method
	};//End loaderCallbacks variable


	/**
	 * Hides the loading spinner view.
	 */
	private void hideLoading()
	{
		// loadingView must be set first; it is assigned in onCreateView, so this is only valid after the
		// view exists.
		this.loadingView.setVisibility(View.GONE);
		updateVisibility();
	}//End hideLoading() method


	/**
	 * Shows the loading spinner and makes a network request for the selected category,
	 * hiding the spinner once the request finishes.
	 */
	private void fetchCategories()
	{
		this.loadingView.setVisibility(View.VISIBLE);
		NewsArticleRequest request = new NewsArticleRequest(this.context, this.selectedCategory, new JsonRequest.ResponseListener<Void>()
		{
			@Override
			public void onError(VolleyError error)
			{
				hideLoading();
			}//End onError() method

			@Override
			public void onResponse(Void response)
			{
				hideLoading();
			}//End onResponse() method
		});
		RequestManager.getInstance().addRequest(NewsFragment.this.context, request);
	}//End fetchCategories() method


	/**
	 * Makes a network request unless the retry limit has been reached.
	 */
	private void fetchNews()
	{
		// retryCount is reset only in onCreate, so the limit applies for the whole life of the fragment.
		if(this.retryCount >= MAX_RETRY_LIMIT) return;
		NewsCategoryRequest request = new NewsCategoryRequest(this.context, new JsonRequest.ResponseListener<Void>()
		{
			@Override
			public void onError(VolleyError error)
			{

			}//End onError() method

			@Override
			public void onResponse(Void response)
			{

			}//End onResponse() method
		});

		RequestManager.getInstance().addRequest(this.context, request);
	}//End fetchNews() method


	/**
	 * Stops the current loader and starts a new one.
	 */
	private void restartLoader()
	{
		// Uses the same id 8 as onActivityCreated so the existing loader is replaced, not duplicated.
		getLoaderManager().restartLoader(8, null, this.loaderCallbacks);
	}//End restartLoader() method


	/**
	 * Displays a dialog with the selectable news categories.
	 */
	private void showCategoryDialog()
	{
		FragmentActivity context = getActivity();
		if(context == null) return;
		// With no loaded feed there are no categories to list, so the menu action does nothing.
		if(this.articleResult == null) return;

		// Get the categories from the category result.
		ArrayList<Category> categories = this.articleResult.getCategories();
		if(CommonUtils.isEmptyCollection(categories))
		{
			SnackbarUtils.showShort(context, this.articleList, R.string.categories_not_found_message);
			return;
		}//End if

		// Build an array of the category names.
		ArrayAdapter<String> nameAdapter = new ArrayAdapter<>(this.context, R.layout.rx_spinner_dropdown_item);
		// Index 0 is always the "all" entry, so category i sits at dialog index i + 1.
		nameAdapter.add(this.context.getString(R.string.news_category_all));
		for(Category category : categories)
		{
			nameAdapter.add(category.getName());
		}//End for

		AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog);
		builder.setTitle(R.string.news_category_dialog_title);
		builder.setAdapter(nameAdapter, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(which == 0)
				{
					// A "null" category represents the lack of a filter.
					NewsFragment.this.selectedCategory = null;
				}//End if
				else
				{
					// The feed is read again because it may have been replaced while the dialog
					// was open.
					if(NewsFragment.this.articleResult == null) return;

					// Get the corresponding category at the index.
					ArrayList<Category> categories = NewsFragment.this.articleResult.getCategories();
					if(CommonUtils.isEmptyCollection(categories)) return;
					// Ignore the "Select All" item.
					int categoryIndex = which - 1;
					// Guards against the category list shrinking after the dialog was built.
					if(categoryIndex < 0 || categoryIndex >= categories.size()) return;
					NewsFragment.this.selectedCategory = categories.get(categoryIndex);
				}//End else

				// Restart the loader to get articles for the given category.
				restartLoader();
				// Shows the spinner and refetches for the new selection; hideLoading restores the
				// empty state or list when it ends.
				fetchCategories();
			}//End onClick() method
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Close the dialog.
			}//End onClick() method
		});

		Dialog dialog = builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_NEWS_CATEGORIES);
	}//End showCategoryDialog() model


	/**
	 * Shows the article list when it has items, and the empty state when it has none
	 * and nothing is loading.
	 */
	private void updateVisibility()
	{
		// With no articles but loading visible, both the list and the empty view are hidden,
		// leaving only the spinner.
		boolean hasArticles = this.adapter.getItemCount() > 0;
		boolean isLoading = this.loadingView.getVisibility() == View.VISIBLE;
		int listVisibility, emptyVisibility;
		emptyVisibility = (isLoading || hasArticles) ? View.GONE : View.VISIBLE;
		listVisibility = hasArticles ? View.VISIBLE : View.GONE;
		this.emptyView.setVisibility(emptyVisibility);
		this.articleList.setVisibility(listVisibility);
	}//End updateVisibility() method


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Start the news feed loader.
		getLoaderManager().initLoader(8, null, this.loaderCallbacks);
	}//End onActivityCreated() method


	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The application context is kept so network requests and loaders never hold the activity.
		this.context = context.getApplicationContext();
	}//End onAttach() method


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Reset on each creation so a recreated fragment gets a full set of retries.
		this.retryCount = 0;
		// Request a refresh of news articles.
		fetchNews();
	}//End onCreate() method


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
	{
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.news_menu, menu);
		// Tint the icon elements.
		ThemeManager themeManager = ThemeManager.getInstance();
		Integer color = themeManager.getForegroundColor();
		// Falls back to white when the theme gives no icon color.
		int outputColor = (color != null) ? color : Color.WHITE;
		for(int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			// The icon is wrapped before tinting so the tint applies to the wrapper.
			Drawable icon = DrawableCompat.wrap(item.getIcon());
			DrawableCompat.setTint(icon, outputColor);
			item.setIcon(icon);
		}//End for
	}//End onCreateOptionsMenu() method


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_news, container, false);
		this.articleList = rootView.findViewById(R.id.article_list);
		this.emptyView = rootView.findViewById(R.id.empty_state);
		this.loadingView = rootView.findViewById(R.id.loading_spinner);
		this.articleList.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false));
		this.adapter = new NewsAdapter();
		this.articleList.setAdapter(this.adapter);
		// Download categories.
		fetchCategories();
		return rootView;
	}//End onCreateView() method


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.action_filter:
				showCategoryDialog();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}//End switch()
	}//End onOptionsItemSelected() method


	@Override
	public void onResume()
	{
		super.onResume();
		AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_NEWS_FEED);
	}//End onResume() method

}//End NewsFragment class
