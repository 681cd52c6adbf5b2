/*
 * Lets RecyclerView rows be swiped left, drawing a red strip with a white trash icon behind the
 * row as it slides and handing each finished swipe to a listener. Dragging is disabled; removing
 * the item from the adapter is left to the listener.
 */
package com.teltarel.rxpharmacy.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;

public class SwipeDeleteCallback extends androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback {

    public interface SwipeListener {
        public void onSwiped(RecyclerView.ViewHolder viewHolder);
    }

    private Drawable deleteIcon;
    private int iconWidth;
    private int iconHeight;

    private ColorDrawable background;
    private SwipeListener listener;

    public SwipeDeleteCallback(Context context, SwipeListener listener) {
        // No drag directions, swipe to the left only
        super(0, 4);
        this.listener = listener;

        background = new ColorDrawable(0xFFE53935);
        deleteIcon = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.vector_icon_swipe_trash_black);
        // When the drawable is missing, the icon sizes stay zero and onChildDraw draws only the
        // background.
        if (deleteIcon != null) {
            deleteIcon = androidx.core.graphics.drawable.DrawableCompat.wrap(deleteIcon);
            androidx.core.graphics.drawable.DrawableCompat.setTint(deleteIcon, Color.WHITE);
            iconWidth = deleteIcon.getIntrinsicWidth();
            iconHeight = deleteIcon.getIntrinsicHeight();
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onSwiped(viewHolder);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        View itemView = viewHolder.itemView;
        int height = itemView.getHeight();

        // Draw Background
        int backgroundLeft = (int) (itemView.getRight() + dX);
        int backgroundWidth = itemView.getWidth() - backgroundLeft;
        background.setBounds(backgroundLeft, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        background.draw(c);

        if (deleteIcon != null) {
            // Draw Icon
            int inset = ((height - iconHeight) / 2);
            int iconLeft = itemView.getRight() - inset - iconWidth;

            // Is the icon visible?
            if (backgroundWidth > (itemView.getWidth() - iconLeft)) {
                int iconRight = iconLeft + iconWidth;
                int iconTop = (itemView.getTop() + ((height / 2) - (iconHeight / 2)));
                int iconBottom = iconTop + iconHeight;

                deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
                deleteIcon.draw(c);
            }
        }


        // The super call translates the row by dX, uncovering the strip drawn above.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

}
