/*
 * Holds the views of one inbox conversation row, fills them from a Conversation and opens that
 * conversation's message list when tapped. bind stores the conversation in a field that the click
 * listener set up in the constructor reads later, so a tap acts on the row's latest binding.
 * Binding null blanks the texts, shows the read styling and makes taps do nothing.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.Conversation;

public class ConversationViewHolder extends RecyclerView.ViewHolder
{
	private Context appContext;
	private Conversation conversation;
	private TextView subjectView;
	private TextView snippetView;
	private TextView timeView;
	private ImageView senderIcon;
	private View unreadBadge;

	public ConversationViewHolder(View itemView)
	{
		super(itemView);

		// Kept for resource lookups and date formatting in bind.
		appContext = itemView.getContext().getApplicationContext();
		TextView senderOrb = itemView.findViewById(R.id.senderOrb);
		senderIcon = itemView.findViewById(R.id.senderIcon);
		subjectView = itemView.findViewById(R.id.subject);
		snippetView = itemView.findViewById(R.id.snippet);
		timeView = itemView.findViewById(R.id.receivedTime);
		unreadBadge = itemView.findViewById(R.id.unreadBadge);

		itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Context context = view.getContext();

				// Starting the message list needs an Activity, so a view whose context is not an
				// Activity makes the tap a no-op.
				if (!(context instanceof Activity))
					return;

				Activity activity = (Activity) context;

				if (activity.isFinishing())
					return;

				// Covers a tap before the first bind or after bind(null).
				if (conversation == null)
					return;

				String conversationId = conversation.getConversationId();

				MessageListActivity.start(activity, conversationId);
			}
		});
	}

	public void bind(Conversation conversation)
	{
		this.conversation = conversation;

		String subjectText = "";
		String snippetText = "";
		String timeText = "";
		String contentType = null;

		boolean hasUnread = false;

		if (conversation != null)
		{
			subjectText = conversation.getSubjectText();
			snippetText = conversation.getSnippetText();
			hasUnread = conversation.isUnread();
			timeText = conversation.getActivityDateText(appContext);
			contentType = conversation.getLatestMessageContentType();
		}

		subjectView.setText(subjectText);
		snippetView.setText(snippetText);
		timeView.setText(timeText);

		// Unread rows use form_text for both subject and snippet; read rows fall back to two gray
		// shades, the second of which is applied to the snippet.
		int subjectTextColorId = hasUnread ? R.color.form_text : R.color.text_gray;
		int timeTextColorId = hasUnread ? R.color.form_text : R.color.text_gray_secondary;
		int subjectTextColor = appContext.getResources().getColor(subjectTextColorId);
		int timeTextColor = appContext.getResources().getColor(timeTextColorId);

		int visibility = hasUnread ? View.VISIBLE : View.GONE;
		Typeface typeface = Typeface.create(hasUnread ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL);
		// Only a content type equal to "unknown" shows the error icon; null or any other value
		// shows the pharmacy icon.
		int imageResId = "unknown".equals(contentType) ? R.drawable.vector_icon_error_outline_black : R.drawable.vector_icon_local_pharmacy_black;

		subjectView.setTypeface(typeface);
		subjectView.setTextColor(subjectTextColor);
		snippetView.setTextColor(timeTextColor);
		unreadBadge.setVisibility(visibility);
		senderIcon.setImageResource(imageResId);
	}
}
