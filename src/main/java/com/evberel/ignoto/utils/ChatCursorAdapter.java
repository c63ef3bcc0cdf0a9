/*
 * Binds chat message rows from a cursor into chat bubbles. newView inflates one row layout, and
 * bindView, which the adapter calls again whenever a row view is reused, reads the sender and
 * delivery flags. It uses them to align the bubble right or left, choose its background and
 * padding, and set a status icon on the user's own messages.
 */
package com.evberel.ignoto.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.evberel.ignoto.R;
import com.evberel.ignoto.service.MessageService;

public class ChatCursorAdapter extends CursorAdapter {

	private Context mContext;
	private String mName;

	public ChatCursorAdapter(Context context, Cursor cursor) {
		super(context, cursor, 0);
		mContext = context;
	}

	public ChatCursorAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, flags);
		mContext = context;
	}

	/**
	 * Converts density-independent pixels to whole pixels by scaling with the display density and
	 * truncating, e.g. 18 dp at density 1.5 gives 27 px.
	 */
	private int getPixels(int dp) {
		Resources r = mContext.getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());

		return (int) px;
	}

	/**
	 * The cursor must hold sender, message, sent, delivered and failed columns, and sender must
	 * not be null because equals is called on it.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String sender = cursor.getString(cursor.getColumnIndex("sender"));
		TextView message = (TextView) view.findViewById(R.id.message_text);
		message.setText(cursor.getString(cursor.getColumnIndex("message")));
		String sent = cursor.getString(cursor.getColumnIndex("sent"));
		String delivered = cursor.getString(cursor.getColumnIndex("delivered"));
		String failed = cursor.getString(cursor.getColumnIndex("failed"));

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		int noMargin = getPixels(0);
		int smallPadding = getPixels(4);
		int topPadding = getPixels(6);
		int sidePadding = getPixels(8);
		int tailPadding = getPixels(18);
		int wideMargin = getPixels(64);

		// Own messages sit on the right with a wide left margin, and the larger 18 dp padding goes
		// on the right side; other messages mirror this on the left.
		if (sender.equals(MessageService.SENDER_YOU)) {
			params.gravity = Gravity.RIGHT;
			params.setMargins(wideMargin, noMargin, noMargin, noMargin);

			message.setLayoutParams(params);
			message.setBackgroundResource(R.drawable.message_bubble_right);
			message.setPadding(sidePadding, topPadding, tailPadding, smallPadding);
			message.setCompoundDrawablePadding(smallPadding);

			// Later checks override earlier ones, so failed beats delivered, which beats sent;
			// with sent and delivered both Y and failed not Y, the delivered icon shows.
			int icon = R.drawable.ic_msg_not_sent;

			if ("Y".equals(sent)) {
				icon = R.drawable.ic_msg_sent;
			}

			if ("Y".equals(delivered)) {
				icon = R.drawable.ic_msg_delivered;
			}

			if ("Y".equals(failed)) {
				icon = R.drawable.ic_msg_error;
			}

			message.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
		} else {
			params.gravity = Gravity.LEFT;
			message.setLayoutParams(params);

			params.setMargins(noMargin, noMargin, wideMargin, noMargin);

			message.setBackgroundResource(R.drawable.message_bubble_left);
			message.setPadding(tailPadding, topPadding, sidePadding, smallPadding);

			// Row views are reused, so a status icon left over from an own message must be cleared
			// here.
			message.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.message_item, parent, false);
	}

}
