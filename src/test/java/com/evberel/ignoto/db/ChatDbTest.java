/*
 * Checks ChatDb on the Robolectric application: adding and finding messages, marking them, keeping
 * the queue in insertion order, failing what is still queued, and clearing.
 */
package com.evberel.ignoto.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatDbTest {
	private final ChatDb mChatDb = new ChatDb(RuntimeEnvironment.getApplication());

	/** Each row as sender:message:sent,delivered,failed. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		Cursor c = mChatDb.allMessages();
		while (c.moveToNext())
			rows.add(c.getString(c.getColumnIndex("sender")) + ":" + c.getString(c.getColumnIndex("message")) + ":"
					+ c.getString(c.getColumnIndex("sent")) + "," + c.getString(c.getColumnIndex("delivered")) + ","
					+ c.getString(c.getColumnIndex("failed")));
		c.close();
		return rows;
	}

	@Test
	public void marksQueueAndClears() {
		assertFalse(mChatDb.isMessageAdded("a"));
		mChatDb.addMessage("You", "first", "a");
		mChatDb.addMessage("You", "second", "b");
		mChatDb.addMessage("Other", "third", "c");
		assertTrue(mChatDb.isMessageAdded("a"));
		mChatDb.messageSent("a");
		mChatDb.messageDelivered("a");
		mChatDb.messageSent("b");

		mChatDb.queueMessage("z", "{\"type\":\"connect\"}");
		mChatDb.queueMessage("b", "{\"body\":\"second\"}");
		mChatDb.queueMessage("y", "{\"type\":\"ack\"}");
		// Keys come back in insertion order, not sorted: z, b, y.
		assertEquals(List.of("z", "b", "y"), new ArrayList<String>(mChatDb.queuedMessages().keySet()));
		mChatDb.deleteQueuedMessage("z");
		assertEquals("{\"body\":\"second\"}", mChatDb.queuedMessages().get("b"));
		mChatDb.clearQueuedMessages();
		assertTrue(mChatDb.queuedMessages().isEmpty());
		// a was sent and delivered; b was sent and still queued, so it is failed; c was never
		// touched; y was queued but has no chat row, so nothing marks it.
		assertEquals(List.of("You:first:Y,Y,null", "You:second:Y,null,Y", "Other:third:null,null,null"), rows());

		mChatDb.clearMessages();
		assertTrue(rows().isEmpty());
		// After clearMessages the id is gone, as before the first insert.
		assertFalse(mChatDb.isMessageAdded("a"));
	}
}
