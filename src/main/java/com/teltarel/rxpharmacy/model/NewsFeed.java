package com.teltarel.rxpharmacy.model;

import java.util.ArrayList;

/**
 * The stored news: the articles, optionally filtered by category, and every category.
 */
public class NewsFeed {

    /**
     * Both lists stay null until set.
     */
    private ArrayList<Article> articles;
    private ArrayList<Category> categories;

    public ArrayList<Article> getArticles() {
        return articles;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    /**
     * This sets the articles returned by getArticles.
     */
    public void setItems(ArrayList<Article> articles) {
        this.articles = articles;
    }
}
