/*
 * Holds a category's id and display name. They are read from a Cursor and written back to
 * ContentValues under the same column names, CategoryId and Name.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.teltarel.rxpharmacy.database.ColumnUtils;

public class Category {
    private String categoryId;
    private String name;

    /**
     * Values are read through ColumnUtils by column name, while toContentValues writes them
     * directly, including null.
     */
    public Category(Cursor cursor) {
        categoryId = ColumnUtils.getString(cursor, "CategoryId");
        name = ColumnUtils.getString(cursor, "Name");
    }

    public Category(String categoryId, String name) {
        this.categoryId = categoryId;
        this.name = name;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("CategoryId", categoryId);
        values.put("Name", name);
        return values;
    }
}
