/*
 * Feeds the rows of a database Cursor to a RecyclerView, with stable ids taken from a string key
 * column of each row. swapCursor replaces the shared cursor and refreshes the whole list.
 * onBindViewHolder optionally sets an alternating background, then hands the load of that position
 * to RxHelper. It binds the result through a callback that drops it if the holder was given
 * another item meanwhile. Positioning and reading the cursor are synchronized on the adapter, as
 * is swapCursor, so they don't interleave.
 */
package com.teltarel.rxpharmacy.database;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.rx.RxHelper;

import java.util.concurrent.Callable;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder, D> extends RecyclerView.Adapter<VH> {
    private Cursor cursor;

    public CursorRecyclerAdapter() {
        super();
        // Required so that holder.getItemId returns the key-based id, which the bind callback
        // compares to spot a recycled holder.
        setHasStableIds(true);
    }

    public synchronized void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (cursor == null) ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        String key = getItemKey(position);
        if (TextUtils.isEmpty(key)) {
            // A missing cursor, a closed cursor, an unreachable position or an empty key gives -1
            // (RecyclerView.NO_ID); otherwise the key's String hash is the id, e.g. key "A" gives
            // 65.
            return -1;
        }

        return key.hashCode();
    }

    private synchronized String getItemKey(int position) {
        if (cursor == null || cursor.isClosed() ||
                !cursor.moveToPosition(position)) {
            return null;
        }

        return ColumnUtils.getString(cursor, getKeyColumn());
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (hasAlternatingRowColors()) {
            int colorResId = CommonUtils.getListItemBackground(getItemCount(), position);
            holder.itemView.setBackgroundResource(colorResId);
        }

        // Load the row off the cursor asynchronously, then bind it
        RxHelper.runSingle(loadItemCallable(position, cursor),
                createBindCallback(holder));
    }

    private Callable<D> loadItemCallable(final int position, final Cursor cursor) {
        return new Callable<D>() {
            @Override
            public D call() {
                return loadItemAt(position, cursor);
            }
        };
    }

    private io.reactivex.functions.Consumer<D> createBindCallback(final VH holder) {
        // Captured at bind time; if the holder is rebound to another row before the load finishes,
        // its id no longer matches and the late result is discarded.
        final long boundItemId = holder.getItemId();
        return new io.reactivex.functions.Consumer<D>() {
            @Override
            public void accept(D date) {
                if (holder.getItemId() != boundItemId) {
                    return;
                }
                bindRow(date, holder);
            }
        };
    }

    @Override
    public VH onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                     .inflate(getLayoutResId(), viewGroup, false);
        return createViewHolder(v);
    }

    protected abstract int getLayoutResId();
    protected abstract String getKeyColumn();
    protected abstract boolean hasAlternatingRowColors();
    protected abstract VH createViewHolder(View v);
    protected abstract void bindRow(D data, VH holder);

    protected abstract D readItem(Cursor cursor);

    protected synchronized D loadItemAt(int position, Cursor cursor) {
        // Returns null when there is no cursor or the position is out of range, so readItem only
        // ever sees a cursor already moved to the row.
        return cursor == null || !cursor.moveToPosition(position) ? null : readItem(cursor);
    }
}
