/*
 * Binds one notification to a result row. The rx number and name come from its payload
 * prescription, the icon and colours from its type code, and the message string from its priority.
 * bind works out every value first, then calls setEditable so the subclass can switch editing on
 * or off, then calls the onBindLabels hook, and applies visibility last. The private lookups are
 * plain switches from a code to a resource or colour, each with a fallback for null and unknown
 * codes.
 */
package com.teltarel.rxpharmacy.refill;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.Notification;
import com.teltarel.rxpharmacy.model.Prescription;

public abstract class ConfirmedMedicationViewHolder extends RecyclerView.ViewHolder {

	protected View itemView;
	private ImageView iconView;
	private TextView rxNumberView;
	private TextView rxNameView;
	private TextView messageView;

	/**
	 * Set at the start of every bind, so subclasses reading it on a click get the notification the
	 * row shows now, even after recycling.
	 */
	protected Notification medication;

	public ConfirmedMedicationViewHolder(View view) {
		super(view);

		itemView = view;
		iconView = view.findViewById(R.id.icon);
		rxNumberView = view.findViewById(R.id.rx_number);
		rxNameView = view.findViewById(R.id.rx_name);
		messageView = view.findViewById(R.id.message);
	}

	public void bind(Notification notification, boolean allowEditing) {
		medication = notification;

		// These defaults describe an empty row: no texts, the icon hidden but still taking space,
		// the message removed and editing off. A null notification keeps all of them.
		String rxNumber = null;
		String rxName = null;
		boolean editable = false;
		int iconResId = 0;
		int iconColor = 0;
		int messageColor = 0xFF323232;
		int iconVisibility = View.INVISIBLE;
		int messageVisibility = View.GONE;

		if(notification != null) {
			Prescription prescription = notification.getPayload();
			if(prescription != null) {
				rxName = prescription.getRxName();
				rxNumber = prescription.getRxNumber();
			}

			Integer typeCode = notification.getTypeCode();
			int priority = notification.getPriority();
			// A row is editable only when the adapter allows editing and this notification is
			// urgent.
			editable = allowEditing && notification.isUrgent();

			// A null type code gives 0, which skips the icon block, so the icon stays INVISIBLE
			// and its image and tint are not set. Any non-null code gets a drawable, because
			// unknown codes fall through to the exclamation icon.
			iconResId = getIconResId(typeCode);
			if(iconResId > 0) {
				iconColor = getIconColor(typeCode);
				messageColor = getMessageColor(typeCode);

				iconView.setImageResource(iconResId);
				iconView.setColorFilter(iconColor);
				iconVisibility = View.VISIBLE;
			}

			// The message text is chosen by priority, not by type code. For example, priority 504
			// selects refill_message_code_ready_for_pickup, and any unlisted value selects
			// unknown_error_try_again. The message shows whenever a notification exists, in the
			// default text colour when there is no icon.
			messageView.setText(getMessageResId(priority));
			messageView.setTextColor(messageColor);
			messageVisibility = View.VISIBLE;

		}

		// Called on every bind, including with false, so a recycled holder drops the editing state
		// of its previous row.
		setEditable(editable);

		rxNumberView.setText(rxNumber);
		rxNameView.setText(rxName);
		// Hook run after both labels have their text; either value may be null.
		onBindLabels(rxNumber, rxName);

		// An empty or null name removes the name line, while the number view stays visible even
		// when blank.
		rxNameView.setVisibility( TextUtils.isEmpty(rxName) ?
				View.GONE : View.VISIBLE );
		iconView.setVisibility(iconVisibility);
		messageView.setVisibility(messageVisibility);

	}

	protected void onBindLabels(String rxNumber, String rxName) {}


	/**
	 * Codes 1101, 1102 and 1103 share one drawable, and every non-null code not listed gets the
	 * exclamation icon, so only null returns 0.
	 */
	private int getIconResId(Integer resultCode) {
		if(resultCode == null) return 0;
		int iconResId;
		switch(resultCode) {
			case 1001:
				iconResId = R.drawable.vector_icon_check_circle_black;
				break;

			case 1101:
			case 1102:
			case 1103:
				iconResId = R.drawable.vector_icon_cancel_black;
				break;

			case 1002:
				iconResId = R.drawable.vector_icon_info_black;
				break;

			default:
				iconResId = R.drawable.vector_icon_exclamation_black;
				break;
		}

		return iconResId;
	}

	/**
	 * Some codes share a string, such as 500 with 501 and 560 with 561. Null and any unlisted code
	 * share the retry fallback.
	 */
	private int getMessageResId(Integer resultCode) {
		if(resultCode == null) return R.string.unknown_error_try_again;
		int messageResId;
		switch(resultCode) {

			case 550:
				messageResId = R.string.refill_message_code_email_update;
				break;

			case 560:
			case 561:
				messageResId = R.string.refill_message_code_unable_to_reach_pharmacy;
				break;

			case 564:
				messageResId = R.string.refill_message_code_unable_to_reach_pharmacy_try_again;
				break;

			case 569:
				messageResId = R.string.refill_message_code_prescription_not_active;
				break;

			case 500:
			case 501:
				messageResId = R.string.refill_message_code_success;
				break;

			case 502:
				messageResId = R.string.refill_message_code_already_in_queue;
				break;

			case 503:
				messageResId = R.string.refill_message_code_being_filled;
				break;

			case 504:
				messageResId = R.string.refill_message_code_ready_for_pickup;
				break;

			case 505:
				messageResId = R.string.refill_message_code_ready_for_delivery;
				break;

			case 506:
				messageResId = R.string.refill_message_code_on_delivery_vehicle;
				break;

			case 507:
				messageResId = R.string.refill_message_code_ready_for_mail;
				break;

			case 508:
				messageResId = R.string.refill_message_code_already_picked_up;
				break;

			case 509:
				messageResId = R.string.refill_message_code_already_delivered;
				break;


			case 510:
				messageResId = R.string.refill_message_code_filled;
				break;

			case 520:
				messageResId = R.string.refill_message_code_too_soon;
				break;

			case 521:
				messageResId = R.string.refill_message_code_rx_number_expired;
				break;

			case 522:
				messageResId = R.string.refill_message_code_no_refills_available;
				break;

			case 523:
				messageResId = R.string.refill_message_code_doctor_approval;
				break;

			case 524:
				messageResId = R.string.refill_message_code_doctor_contact;
				break;

			case 525:
				messageResId = R.string.refill_message_code_verify_insurance;
				break;

			case 526:
				messageResId = R.string.refill_message_code_rx_number_on_hold;
				break;

			case 527:
				messageResId = R.string.refill_message_code_partial_fill;
				break;

			case 528:
				messageResId = R.string.refill_message_code_out_of_stock;
				break;

			case 529:
				messageResId = R.string.refill_message_code_special_order;
				break;

			case 530:
				messageResId = R.string.refill_message_code_rx_number_not_found;
				break;

			case 540:
				messageResId = R.string.refill_message_code_no_online;
				break;

			case 541:
				messageResId = R.string.refill_message_code_transferred;
				break;

			case 542:
				messageResId = R.string.refill_message_code_deleted;
				break;

			case 543:
				messageResId = R.string.refill_message_code_verify_personal_info;
				break;

			case 544:
				messageResId = R.string.refill_message_code_address_not_found;
				break;

			case 545:
				messageResId = R.string.refill_message_code_doctor_reject;
				break;

			default:
				messageResId = R.string.unknown_error_try_again;
				break;
		}

		return messageResId;
	}

	private int getIconColor(Integer resultCode) {
		if(resultCode == null) return 0xFFFBC02D;
		int iconColor;
		switch(resultCode) {
			case 1001:
				iconColor = 0xFF388E3C;
				break;

			case 1101:
			case 1102:
			case 1103:
				iconColor = 0xFFD32F2F;
				break;

			default:
				iconColor = 0xFFFBC02D;
				break;
		}

		return iconColor;
	}

	/**
	 * Unlike the icon colour, code 1002 has its own message colour here. Null and unlisted codes
	 * return the same value bind uses as its default.
	 */
	private int getMessageColor(Integer resultCode) {
		if(resultCode == null) return 0xFF323232;
		int messageColor;
		switch(resultCode) {
			case 1001:
				messageColor = 0xFF388E3C;
				break;

			case 1002:
				messageColor = 0xFFE5B029;
				break;

			case 1101:
			case 1102:
			case 1103:
				messageColor = 0xFFD32F2F;
				break;

			default:
				messageColor = 0xFF323232;
				break;
		}

		return messageColor;
	}

	/**
	 * Receives the flag combined in bind, not the adapter's raw setting.
	 */
	protected abstract void setEditable(boolean allowEditing);
}
