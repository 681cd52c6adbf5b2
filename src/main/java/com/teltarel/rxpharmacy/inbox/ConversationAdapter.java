/*
 * Plugs conversation rows into the generic cursor-backed list adapter: each cursor row is read
 * into a Conversation and shown through a ConversationViewHolder built from the conversation_item
 * layout. Rows are keyed by the ConversationId column and drawn without alternating row colors.
 */
package com.teltarel.rxpharmacy.inbox;

import android.database.Cursor;
import android.view.View;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.database.CursorRecyclerAdapter;
import com.teltarel.rxpharmacy.model.Conversation;

public class ConversationAdapter extends CursorRecyclerAdapter<ConversationViewHolder, Conversation>
{
	@Override
	protected int getLayoutResId()
	{
		return R.layout.conversation_item;
	}

	@Override
	protected String getKeyColumn()
	{
		return "ConversationId";
	}

	@Override
	protected boolean hasAlternatingRowColors()
	{
		return false;
	}

	@Override
	protected void bindRow(Conversation item, ConversationViewHolder viewHolder)
	{
		viewHolder.bind(item);
	}

	@Override
	protected Conversation readItem(Cursor cursor)
	{
		return new Conversation(cursor);
	}

	@Override
	protected ConversationViewHolder createViewHolder(View view)
	{
		return new ConversationViewHolder(view);
	}
}
