/*
 * Stores the chat in SQLite: the messages table holds every shown row with sent, delivered and
 * failed flags, and the queue table holds outgoing JSON by msg_id until it is sent. Rows are found
 * by msg_id rather than _id, so marking, checking and deleting all take the server's message id.
 * clearQueuedMessages ties the two tables together by failing the chat rows of whatever is still
 * queued.
 */
package com.evberel.ignoto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public class ChatDb extends SQLiteOpenHelper {

	private static final String DB_NAME = "ignoto.db";
	private static final int DB_VERSION = 1;
	/**
	 * Flags are either this value or NULL; no method here sets one back.
	 */
	private static final String YES = "Y";

	public ChatDb(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The _id column is what CursorAdapter needs to show allMessages; msg_id has no unique
		// constraint.
		db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id TEXT, sender TEXT, "
				+ "message TEXT, sent TEXT, delivered TEXT, failed TEXT)");
		db.execSQL("CREATE TABLE queue (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id TEXT, json TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addMessage(String sender, String body, String msgId) {
		ContentValues values = new ContentValues();
		values.put("sender", sender);
		values.put("message", body);
		values.put("msg_id", msgId);
		getWritableDatabase().insert("messages", null, values);
	}

	public Cursor allMessages() {
		// Ordered by _id, which is insertion order; the caller must close the cursor.
		return getReadableDatabase().query("messages", null, null, null, null, null, "_id");
	}

	public boolean isMessageAdded(String msgId) {
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), "messages", "msg_id = ?", new String[] { msgId }) > 0;
	}

	public void messageSent(String msgId) {
		mark(msgId, "sent");
	}

	public void messageDelivered(String msgId) {
		mark(msgId, "delivered");
	}

	private void mark(String msgId, String column) {
		ContentValues values = new ContentValues();
		values.put(column, YES);
		// Every row with that msg_id is marked; an unknown id changes nothing.
		getWritableDatabase().update("messages", values, "msg_id = ?", new String[] { msgId });
	}

	public void clearMessages() {
		getWritableDatabase().delete("messages", null, null);
	}

	public void queueMessage(String msgId, String json) {
		ContentValues values = new ContentValues();
		values.put("msg_id", msgId);
		values.put("json", json);
		getWritableDatabase().insert("queue", null, values);
	}

	public Map<String, String> queuedMessages() {
		Map<String, String> msgs = new LinkedHashMap<String, String>();
		Cursor cursor = getReadableDatabase().query("queue", new String[] { "msg_id", "json" }, null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			// A repeated msg_id keeps its first position but takes the later JSON, since
			// LinkedHashMap keeps order on reinsertion.
			msgs.put(cursor.getString(0), cursor.getString(1));
		}
		cursor.close();
		return msgs;
	}

	public void deleteQueuedMessage(String msgId) {
		getWritableDatabase().delete("queue", "msg_id = ?", new String[] { msgId });
	}

	// Queued messages will never go: their rows in the chat are marked failed.
	public void clearQueuedMessages() {
		ContentValues values = new ContentValues();
		values.put("failed", YES);
		SQLiteDatabase db = getWritableDatabase();
		// The update must come first: its subquery reads the queue that the next line empties.
		db.update("messages", values, "msg_id IN (SELECT msg_id FROM queue)", null);
		db.delete("queue", null, null);
	}
}
