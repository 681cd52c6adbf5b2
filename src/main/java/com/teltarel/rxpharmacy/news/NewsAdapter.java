package com.teltarel.rxpharmacy.news;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.Article;

import java.util.ArrayList;

/**
 * An adapter of news articles.
 */
public class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/** The current list of articles. */
	private ArrayList<Article> articles;

	// Returns the number of articles.
	@Override
	public int getItemCount()
	{
		// A null list reports zero items, which updateVisibility treats as empty.
		return this.articles == null ? 0 : this.articles.size();
	}//End getItemCount() method


	// Binds the article at the given position to an article holder.
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		// Other holder types are left unbound.
		if(holder instanceof NewsArticleHolder) bindArticle((NewsArticleHolder)holder, position);
	}//End onBindViewHolder() method


	// Inflates a news article item and wraps it in a holder.
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_article_item, parent, false);
		return new NewsArticleHolder(itemView);
	}//End onCreateViewHolder() method


	/**
	 * Binds the data at the given index.
	 * @param holder a {@link NewsArticleHolder} instance.
	 * @param position an index in the list.
	 */
	private void bindArticle(NewsArticleHolder holder, int position)
	{
		// articles is non-null here, since the count is zero when it is null.
		Article article = this.articles.get(position);
		holder.bind(article);
	}//End bindArticle() method


	/**
	 * Set the articles that will be displayed in the adapter.
	 * @param articles a (possibly {@code null}) list of articles.
	 */
	public void setArticles(ArrayList<Article> articles)
	{
		// The list is stored as given, not copied, so changes by the caller show up on the next
		// bind.
		this.articles = articles;
		notifyDataSetChanged();
	}//End setArticles() method
}//End NewsAdapter class
