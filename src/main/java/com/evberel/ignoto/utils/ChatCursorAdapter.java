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

	private int getPixels(int unit) {
		Resources r = mContext.getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, unit, r.getDisplayMetrics());

		return (int) px;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String sender = cursor.getString(cursor.getColumnIndex("sender"));
		TextView message = (TextView) view.findViewById(R.id.message_text);
		message.setText(cursor.getString(cursor.getColumnIndex("message")));
		String sent = cursor.getString(cursor.getColumnIndex("sent"));
		String delivered = cursor.getString(cursor.getColumnIndex("delivered"));
		String failed = cursor.getString(cursor.getColumnIndex("failed"));

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		int __ = getPixels(0);
		int _s = getPixels(4);
		int s_ = getPixels(6);
		int ss = getPixels(8);
		int L_ = getPixels(18);
		int LL = getPixels(64);

		if (sender.equals("You")) {
			params.gravity = Gravity.RIGHT;
			params.setMargins(LL, __, __, __);

			message.setLayoutParams(params);
			message.setBackgroundResource(R.drawable.message_bubble_right);
			message.setPadding(ss, s_, L_, _s);
			message.setCompoundDrawablePadding(_s);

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

			params.setMargins(__, __, LL, __);

			message.setBackgroundResource(R.drawable.message_bubble_left);
			message.setPadding(L_, s_, ss, _s);

			message.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.message_item, parent, false);
		return view;
	}

}
