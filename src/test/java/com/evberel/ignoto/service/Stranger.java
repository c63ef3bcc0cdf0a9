/*
 * Acts as a second chat participant in tests. The constructor opens a signed websocket to the
 * server, and onText parses each incoming JSON frame into a map and queues it. expect drains that
 * queue until a matching message arrives or ten seconds pass with nothing new. send writes a type,
 * body and msgId map as one JSON text frame and waits for it to go out, and close aborts the
 * socket.
 */
package com.evberel.ignoto.service;

import static org.junit.Assert.fail;

import com.evberel.ignoto.utils.Urls;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The other side of a chat: a second websocket client of the server, driven by a test. */
class Stranger implements WebSocket.Listener {
	final String id;
	private final ObjectMapper mMapper = new ObjectMapper();
	private final BlockingQueue<Map<String, String>> mReceived = new LinkedBlockingQueue<Map<String, String>>();
	private final WebSocket mSocket;

	Stranger(String id) throws Exception {
		this.id = id;
		String time = String.valueOf(System.currentTimeMillis());
		String version = Urls.getProtocolVersion();
		// The handshake key is an HmacMD5 hex digest of id, time and protocol version, and only
		// its first four characters are sent as ig-key.
		String key = new HmacUtils(HmacAlgorithms.HMAC_MD5, "HMAC_KEY_PLACEHOLDER").hmacHex(id + time + version);
		mSocket = HttpClient.newHttpClient().newWebSocketBuilder().header("ig-sender", id).header("ig-time", time)
				.header("ig-key", key.substring(0, 4)).header("ig-ver", version)
				.buildAsync(URI.create(Urls.getWsUrl()), this).get(10, TimeUnit.SECONDS);
	}

	@Override
	public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
		try {
			mReceived.add(mMapper.readValue(data.toString(), Map.class));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Asks for the next frame, because java.net.http WebSocket delivers only as many messages
		// as have been requested.
		socket.request(1);
		return null;
	}

	void send(String type, String body, String msgId) throws Exception {
		Map<String, String> msg = new HashMap<String, String>();
		msg.put("type", type);
		msg.put("body", body);
		msg.put("msgId", msgId);
		mSocket.sendText(mMapper.writeValueAsString(msg), true).get(10, TimeUnit.SECONDS);
	}

	/** The next message of that type (and status, for a status message); those before it are skipped. */
	Map<String, String> expect(String type, String status) throws InterruptedException {
		// The ten-second limit applies to each poll, not to the whole search, so a stream of
		// unrelated messages keeps the loop going; a null from poll ends it.
		for (Map<String, String> msg; (msg = mReceived.poll(10, TimeUnit.SECONDS)) != null;) {
			if (type.equals(msg.get("type")) && (status == null || status.equals(msg.get("status"))))
				return msg;
		}
		fail("no " + type + " " + status + " came to " + id);
		return null;
	}

	void close() {
		mSocket.abort();
	}
}
