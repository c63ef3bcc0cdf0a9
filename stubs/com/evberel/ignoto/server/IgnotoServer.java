// Stand-in for the Ignoto server, which can't be had here: a small working server that speaks
// the client's protocol on one port, the websocket /chat over TLS (JSON messages of MessageService)
// and POST /registerGcm/<userId> over plain HTTP (GcmUtils). Its certificate, for server.example,
// is the keystore that the build makes with keytool (pom.xml). It pairs users who ask for the
// same talk mode, passes their messages and acks on, and keeps everyone's average rating.
// State lives in memory.
package com.evberel.ignoto.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.server.DetectorConnectionFactory;
import org.eclipse.jetty.server.FormFields;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.ServerUpgradeRequest;
import org.eclipse.jetty.websocket.server.ServerUpgradeResponse;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.X509ExtendedKeyManager;

public class IgnotoServer {

	public final static String DEFAULT_VERSION = "2.2";
	// The key string that the client's Utils.hmac signs the handshake with.
	private final static String HMAC_KEY = "HMAC_KEY_PLACEHOLDER";
	private final static String GCM_PATH = "/registerGcm/";
	private final static String KEYSTORE = "target/stub-server.p12";
	private final static String KEYSTORE_PASSWORD = "ignoto";
	public final static Map<String, String> STATUS_TEXTS = Map.of(
			"disconnected", "Not connected. Choose Connect to meet a stranger.",
			"waiting", "Waiting for a stranger...",
			"connected", "Connected to a stranger. Say hi!",
			"rate", "The chat has ended. Rate the stranger.");

	// The form fields (regId, address) of each user's GCM registration.
	public final Map<String, Fields> gcmRegistrations = new ConcurrentHashMap<String, Fields>();

	private final int mPort;
	private final String mSupportedVersion;
	private final ObjectMapper mMapper = new ObjectMapper();
	private final Map<String, User> mUsers = new HashMap<String, User>();
	private final Map<String, String> mSenders = new HashMap<String, String>();
	private Server mServer;

	private static class User {
		final String id;
		Session session;
		String status = "disconnected";
		String mode;
		User partner;
		float ratingSum;
		int ratingCount;

		User(String id) {
			this.id = id;
		}

		String rating() {
			return String.valueOf(ratingCount == 0 ? 0f : ratingSum / ratingCount);
		}
	}

	public IgnotoServer(int port, String supportedVersion) {
		mPort = port;
		mSupportedVersion = supportedVersion;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 994;
		new IgnotoServer(port, args.length > 1 ? args[1] : DEFAULT_VERSION).start();
	}

	public void start() throws Exception {
		mServer = new Server();
		// TLS and plain HTTP on the one port: a connection that starts with a TLS hello gets TLS.
		SslContextFactory.Server tls = new SslContextFactory.Server() {
			// One certificate, no SNI choice: Jetty's SNI key manager fails under Conscrypt (Robolectric's TLS).
			@Override
			protected X509ExtendedKeyManager newSniX509ExtendedKeyManager(X509ExtendedKeyManager keyManager) {
				return keyManager;
			}
		};
		tls.setKeyStorePath(KEYSTORE);
		tls.setKeyStorePassword(KEYSTORE_PASSWORD);
		HttpConnectionFactory http = new HttpConnectionFactory();
		ServerConnector connector = new ServerConnector(mServer,
				new DetectorConnectionFactory(new SslConnectionFactory(tls, http.getProtocol())), http);
		connector.setPort(mPort);
		mServer.addConnector(connector);
		WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(mServer, c -> c.addMapping("/chat", this::upgrade));
		ws.setHandler(new Handler.Abstract() {
			@Override
			public boolean handle(Request request, Response response, Callback callback) throws Exception {
				String path = Request.getPathInContext(request);
				if (!"POST".equals(request.getMethod()) || !path.startsWith(GCM_PATH))
					return false;
				gcmRegistrations.put(path.substring(GCM_PATH.length()), FormFields.getFields(request));
				response.setStatus(200);
				callback.succeeded();
				return true;
			}
		});
		mServer.setHandler(ws);
		mServer.start();
	}

	public void stop() throws Exception {
		mServer.stop();
	}

	// The handshake: ig-key must be the first 4 hex digits of HmacMD5(sender + time + version).
	private Object upgrade(ServerUpgradeRequest request, ServerUpgradeResponse response, Callback callback) {
		HttpFields headers = request.getHeaders();
		String sender = headers.get("ig-sender");
		String version = headers.get("ig-ver");
		String signed = sender + headers.get("ig-time") + version;
		String key = new HmacUtils(HmacAlgorithms.HMAC_MD5, HMAC_KEY).hmacHex(signed).substring(0, 4);
		if (sender == null || sender.isEmpty() || !key.equals(headers.get("ig-key"))) {
			Response.writeError(request, response, callback, 403);
			return null;
		}
		return new Endpoint(sender, version);
	}

	// Jetty calls the listener's methods through method handles: the class must be public.
	public class Endpoint implements Session.Listener.AutoDemanding {
		private final String mSender;
		private final String mVersion;
		private Session mSession;

		Endpoint(String sender, String version) {
			mSender = sender;
			mVersion = version;
		}

		@Override
		public void onWebSocketOpen(Session session) {
			mSession = session;
			if (!mSupportedVersion.equals(mVersion)) {
				send(session, message("error", "Unsupported protocol version " + mVersion, null));
				session.close();
				return;
			}
			opened(mSender, session);
		}

		@Override
		public void onWebSocketText(String json) {
			try {
				received(mSender, mMapper.readValue(json, Map.class));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onWebSocketClose(int statusCode, String reason) {
			closed(mSender, mSession);
		}
	}

	private synchronized User user(String id) {
		User user = mUsers.get(id);
		if (user == null) {
			user = new User(id);
			mUsers.put(id, user);
		}
		return user;
	}

	private synchronized void opened(String id, Session session) {
		User user = user(id);
		user.session = session;
		setStatus(user, user.status);
	}

	private synchronized void closed(String id, Session session) {
		User user = user(id);
		if (user.session == session)
			user.session = null;
	}

	private synchronized void received(String id, Map<String, String> msg) throws Exception {
		User user = user(id);
		String body = msg.get("body");
		String msgId = msg.get("msgId");
		switch (msg.get("type")) {
		case "connect":
			if (user.partner != null)
				endPair(user);
			for (User other : mUsers.values()) {
				if (other != user && "waiting".equals(other.status) && body.equals(other.mode)) {
					user.partner = other;
					other.partner = user;
					setStatus(user, "connected");
					setStatus(other, "connected");
					sendRatings(user);
					sendRatings(other);
					return;
				}
			}
			user.mode = body;
			setStatus(user, "waiting");
			break;
		case "message":
			if (user.partner == null) {
				setStatus(user, "disconnected");
				return;
			}
			mSenders.put(msgId, id);
			send(user.partner, message("message", body, msgId));
			send(user, message("ack", "sent", msgId));
			break;
		case "ack":
			String sender = mSenders.remove(msgId);
			if (sender != null)
				send(user(sender), message("ack", "delivered", msgId));
			break;
		case "disconnect":
			if (user.partner != null)
				endPair(user);
			else
				setStatus(user, "disconnected");
			break;
		case "rate":
			String[] rating = body.split(",");
			User rated = user(rating[0]);
			rated.ratingSum += Float.parseFloat(rating[1]);
			rated.ratingCount++;
			if ("rate".equals(user.status))
				user.status = "disconnected";
			break;
		}
	}

	private void endPair(User user) {
		User partner = user.partner;
		user.partner = null;
		partner.partner = null;
		setStatus(user, "rate");
		setStatus(partner, "rate");
	}

	private void setStatus(User user, String status) {
		user.status = status;
		Map<String, String> msg = message("status", STATUS_TEXTS.get(status), null);
		msg.put("status", status);
		send(user, msg);
	}

	// Left is the receiver's own rating, right the stranger's.
	private void sendRatings(User user) throws Exception {
		Map<String, Object> ratings = Map.of(
				"left", Map.of("value", user.rating(), "userId", user.id),
				"right", Map.of("value", user.partner.rating(), "userId", user.partner.id));
		send(user, message("ratings", mMapper.writeValueAsString(ratings), null));
	}

	private static Map<String, String> message(String type, String body, String msgId) {
		Map<String, String> msg = new HashMap<String, String>();
		msg.put("type", type);
		msg.put("body", body);
		if (msgId != null)
			msg.put("msgId", msgId);
		return msg;
	}

	private void send(User user, Map<String, String> msg) {
		if (user.session != null)
			send(user.session, msg);
	}

	private void send(Session session, Map<String, String> msg) {
		try {
			session.sendText(mMapper.writeValueAsString(msg), org.eclipse.jetty.websocket.api.Callback.NOOP);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
