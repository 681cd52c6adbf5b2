/*
 * Turns cursor rows of conversation messages into MessageRow items and hands them to
 * MessageViewHolder. The patient and selected id are stored here and passed to every holder on
 * bind. For each row it also decides whether a timestamp is shown by comparing the message with
 * the one before it.
 */
package com.teltarel.rxpharmacy.inbox;

import android.database.Cursor;
import android.view.View;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.database.CursorRecyclerAdapter;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.ConversationMessage;
import com.teltarel.rxpharmacy.model.MessageRow;

public class MessageAdapter
        extends CursorRecyclerAdapter<MessageViewHolder, MessageRow> {
    /**
     * Both fields are passed to every row on bind. Their setters refresh the whole list so visible
     * rows pick up the new value.
     */
    private Account patient;
    private String selectedId;

    public void setPatient(Account patient) {
        this.patient = patient;
        notifyDataSetChanged();
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }

    @Override
    protected void bindRow(MessageRow item, MessageViewHolder viewHolder) { viewHolder.bind(patient, item, selectedId); }

    @Override
    protected String getKeyColumn() { return "MessageId"; }

    @Override
    protected int getLayoutResId() { return R.layout.message_item; }

    @Override
    protected boolean hasAlternatingRowColors() { return false; }

    @Override
    protected MessageViewHolder createViewHolder(View view) {
        return new MessageViewHolder(view);
        }

    @Override
    protected synchronized MessageRow loadItemAt(int position, Cursor cursor) {
        MessageRow messageRow = new MessageRow();

        ConversationMessage message = null;
        // Stays true when the cursor is null, the position can't be reached, or the row is the
        // first one, so those rows always show a time.
        boolean showTime = true;

        if ((cursor != null) && cursor.moveToPosition(position)) {
            message = new ConversationMessage(cursor);
            if ((position >= 1) && cursor.moveToPrevious()) {
                ConversationMessage previous = new ConversationMessage(cursor);
                // The time is hidden only for a message from the same user type within five
                // minutes of the previous one. For example, the previous message at 1,000,000 ms
                // and this one at 1,240,000 ms differ by 240,000 ms, which is under 300,000, so no
                // time is shown.
                showTime = !message.getUserType().equals(previous.getUserType()) ||
                        ((message.getCreatedDateMillis() - previous.getCreatedDateMillis()) >= (5 * 60 * 1000));
            }
        }

        messageRow.setShowTime(showTime);
        messageRow.setMessage(message);
        return messageRow;
    }

    @Override
    protected MessageRow readItem(Cursor cursor) {
        return null;
    }
}
