/*
 * A long-running Android service keeps one websocket to the chat server and links it to the app's
 * screens through local broadcasts. Screens send ACTION_ADD_MESSAGE, ACTION_CONNECT, ACTION_MENU
 * and ACTION_RATE intents, and the registered receivers turn these into JSON ChatMessage frames
 * for send. send writes a frame to the open socket, or stores it in ChatDb's queue and starts a
 * reconnect. Incoming frames are parsed in the socket's string callback and dispatched on their
 * type. They are stored, written to Prefs or acknowledged, then announced with ACTION_STATUS,
 * ACTION_NEW_MESSAGE, ACTION_ERROR or ACTION_RATING broadcasts, and queued frames are replayed
 * once a connect attempt leaves the socket open. onCreate must run first, because it builds the
 * mapper, the connect callback and the receivers that every later call depends on.
 */
package com.evberel.ignoto.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.WebSocket;
import com.evberel.ignoto.IgnotoApp;
import com.evberel.ignoto.db.ChatDb;
import com.evberel.ignoto.dto.ChatMessage;
import com.evberel.ignoto.dto.Rating;
import com.evberel.ignoto.utils.Prefs;
import com.evberel.ignoto.utils.Urls;
import com.evberel.ignoto.utils.Utils;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class MessageService extends Service {

    /**
     * The menu, add-message, connect and rate actions are received by this service, and the
     * status, new-message, error and rating actions are broadcast by it.
     */
    public final static String ACTION_ADD_MESSAGE = "com.evberel.ignoto.ACTION_ADD_MESSAGE";
    public final static String ACTION_MENU = "com.evberel.ignoto.ACTION_MENU";
    public final static String ACTION_NEW_MESSAGE = "com.evberel.ignoto.ACTION_NEW_MESSAGE";
    public final static String ACTION_STATUS = "com.evberel.ignoto.ACTION_STATUS";
    public final static String ACTION_CONNECT = "com.evberel.ignoto.ACTION_CONNECT";
    public final static String ACTION_ERROR = "com.evberel.ignoto.ACTION_ERROR";
    public final static String ACTION_RATE = "com.evberel.ignoto.ACTION_RATE";
    public final static String ACTION_RATING = "com.evberel.ignoto.ACTION_RATING";
    /**
     * Intent extra keys: EXTRA_NOTIFY is set (to true) only for an incoming chat message while the
     * app is in the foreground, and EXTRA_ERROR carries either "network" or "unsupported".
     */
    public final static String EXTRA_BODY = "body";
    public final static String EXTRA_NOTIFY = "notify";
    public final static String EXTRA_RECONNECT = "reconnect";
    public final static String EXTRA_STATUS = "status";
    public final static String EXTRA_STATUS_TEXT = "statusText";
    public final static String EXTRA_OPTION = "option";
    public final static String EXTRA_ERROR = "errorType";
    public final static String EXTRA_RATING = "rating";
    public final static String EXTRA_RATING_LEFT = "ratingLeft";
    public final static String EXTRA_RATING_RIGHT = "ratingRight";

    /**
     * Stored as the sender of each chat row: SENDER_YOU for messages typed on this device,
     * SENDER_OTHER for those arriving over the socket.
     */
    public final static String SENDER_YOU = "You";
    public final static String SENDER_OTHER = "Other";
    /**
     * Header names added to the handshake request built in connect.
     */
    private final static String HEADER_SENDER = "ig-sender";
    private final static String HEADER_TIMESTAMP = "ig-time";
    private final static String HEADER_KEY = "ig-key";
    private final static String HEADER_VERSION = "ig-ver";

    public final static String TAG = MessageService.class.getName();

    /**
     * All of these are set in onCreate except mWebSocket, which stays null until the first
     * successful handshake and is replaced by the connect callback on each later one.
     */
    LocalBroadcastManager mBroadcastManager;
    ChatDb mChatDb;
    Prefs mPrefs;
    Tracker mTracker;
    Utils mUtils;
    WebSocket mWebSocket;
    AsyncHttpClient.WebSocketConnectCallback mWebSocketConnectCallback;

    private BroadcastReceiver mAddMessageReceiver;
    private BroadcastReceiver mConnectReceiver;
    private BroadcastReceiver mMenuReceiver;
    private BroadcastReceiver mRateReceiver;
    private ObjectMapper mObjectMapper;

    /**
     * Values of a frame's type field. getType matches the constant name exactly and
     * case-sensitively and returns null for anything else, so a frame of unknown type matches no
     * branch of the string callback and is ignored.
     */
    public enum MessageType {
        message, connect, disconnect, status, ack, error, rate, ratings;

        public static MessageType getType(String type) {
            for (MessageType mt : MessageType.values()) {
                if (mt.toString().equals(type)) {
                    return mt;
                }
            }
            return null;
        }
    }

    /**
     * Status names arrive in status frames and are rebroadcast under EXTRA_STATUS; getStatus
     * returns null when nothing matches.
     */
    public enum ConnectionStatus {
        connecting, connected, waiting, disconnected, rate;

        public static ConnectionStatus getStatus(String status) {
            for (ConnectionStatus cs : ConnectionStatus.values()) {
                if (cs.toString().equals(status)) {
                    return cs;
                }
            }
            return null;
        }
    }

    /**
     * Carried in EXTRA_OPTION of ACTION_MENU; a missing or unknown option yields null, and the
     * menu receiver then does nothing.
     */
    public enum MenuOption {
        connect, disconnect, clear;

        public static MenuOption getOption(String option) {
            for (MenuOption mo : MenuOption.values()) {
                if (mo.toString().equals(option)) {
                    return mo;
                }
            }
            return null;
        }
    }

    /**
     * Read from the body of an ack frame; each value moves the stored message to the matching
     * state in ChatDb.
     */
    public enum AckType {
        sent, delivered;

        public static AckType getAckType(String type) {
            for (AckType at : AckType.values()) {
                if (at.toString().equals(type)) {
                    return at;
                }
            }
            return null;
        }
    }

    /**
     * Both incoming and outgoing messages are stored through this, keyed by the same msgId that
     * acks later refer to.
     */
    final void addChat(String sender, String body, String msgId) {
        mChatDb.addMessage(sender, body, msgId);
    }

    /**
     * Returning null means the service cannot be bound; clients reach it only by starting it and
     * by local broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Any current socket is closed before the attempt, so isConnected reads false from here until
     * the connect callback installs the new socket.
     */
    final void connect() {
        if (mWebSocket != null) {
            mWebSocket.close();
        }

        Intent intent = new Intent(ACTION_STATUS);
        intent.putExtra(EXTRA_STATUS, ConnectionStatus.connecting.toString());
        intent.putExtra(EXTRA_STATUS_TEXT, "Connecting...");
        mBroadcastManager.sendBroadcast(intent);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("service")
                .setAction("ws_connect")
                .build());

        // The background task blocks for up to 60 seconds on the handshake future. onPostExecute
        // therefore runs on the main thread only after the handshake has finished, failed or timed
        // out, and queued frames are replayed only if a socket is open by then.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    // The websocket handshake is an HTTP request carrying the signed auth headers
                    AsyncHttpGet request = new AsyncHttpGet(Urls.getWsUrl().replace("wss://", "https://"));
                    // The HMAC is computed from the same millisecond string sent in ig-time and
                    // the protocol version sent in ig-ver, so its inputs travel in the request
                    // next to it.
                    request.addHeader(HEADER_SENDER, mPrefs.userId());
                    // toMillis(true) is called twice on the same unchanged Time, so the ig-time
                    // header and the HMAC input are the same UTC epoch-millisecond value.
                    Time time = new Time(Time.TIMEZONE_UTC);
                    time.setToNow();
                    request.addHeader(HEADER_TIMESTAMP, String.valueOf(time.toMillis(true)));
                    request.addHeader(HEADER_KEY, mUtils.hmac(String.valueOf(time.toMillis(true)), Urls.getProtocolVersion()));
                    request.addHeader(HEADER_VERSION, Urls.getProtocolVersion());
                    // get(60, SECONDS) throws a TimeoutException if the handshake takes longer,
                    // and the catch below turns that into a "network" error broadcast.
                    AsyncHttpClient.getDefaultInstance().websocket(request, null, mWebSocketConnectCallback).get(60, TimeUnit.SECONDS);
                } catch (Exception e) {
                    Log.e(TAG, "Can't connect to websocket", e);
                    Intent intent = new Intent(ACTION_ERROR);
                    intent.putExtra(EXTRA_ERROR, "network");
                    mBroadcastManager.sendBroadcast(intent);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("service")
                            .setAction("ws_error")
                            .build());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // A failed handshake leaves mWebSocket null or closed, so the queue is left for a
                // later connect.
                if (isConnected()) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("service")
                            .setAction("ws_connected")
                            .build());
                    sendQueuedMessages();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Builds the one callback shared by every connect call. On a handshake error it only logs; the
     * failure is reported to screens by connect's catch block, when the future's get throws.
     */
    private void createWebSocketCallback() {
        mWebSocketConnectCallback = new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception e, WebSocket webSocket) {
                if (e != null) {
                    Log.e(TAG, "Error connecting to websocket", e);
                    return;
                }
                if (mWebSocket != null) {
                    // Closed on the serial executor, after a send that has already taken it
                    final WebSocket earlier = mWebSocket;
                    // AsyncTask.execute runs tasks one at a time on SERIAL_EXECUTOR, so send tasks
                    // queued before this close finish with the old socket first.
                    AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            earlier.close();
                        }
                    });
                }
                // From here isConnected reflects the new socket, and send writes to it.
                mWebSocket = webSocket;

                // Each text frame is parsed into a ChatMessage and checked against every type
                // branch in turn; because a frame has one type, at most one branch runs.
                mWebSocket.setStringCallback(new WebSocket.StringCallback() {
                    public void onStringAvailable(String json) {
                        Log.d(TAG, "Received over websocket : " + json);
                        ChatMessage cm = (ChatMessage) fromJson(json, ChatMessage.class);

                        MessageType type = MessageType.getType(cm.getType());
                        // Status and its text are kept in Prefs as well as broadcast. A
                        // disconnected status empties the queue that sendQueuedMessages would
                        // otherwise replay.
                        if (MessageType.status.equals(type)) {
                            mPrefs.setStatus(cm.getStatus());
                            ConnectionStatus status = ConnectionStatus.getStatus(cm.getStatus());
                            if (ConnectionStatus.disconnected.equals(status)) {
                                mChatDb.clearQueuedMessages();
                            }

                            Intent intent = new Intent(ACTION_STATUS);
                            intent.putExtra(EXTRA_STATUS, status.toString());
                            mPrefs.setStatusText(cm.getBody());
                            intent.putExtra(EXTRA_STATUS_TEXT, cm.getBody());
                            mBroadcastManager.sendBroadcast(intent);
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("service")
                                    .setAction("received_status")
                                    .build());
                        }

                        // The msgId check stores a resent message only once, but every copy is
                        // still acked. For example, the same id arriving twice adds one row and
                        // sends two acks.
                        if (MessageType.message.equals(type)) {
                            if (!mChatDb.isMessageAdded(cm.getMsgId())) {
                                addChat(SENDER_OTHER, cm.getBody(), cm.getMsgId());
                            }
                            // The ack reuses the sender's msgId instead of a new random one, so
                            // the sender can match it to its stored row.
                            ChatMessage ack = newAckMessage(cm.getMsgId());
                            send(ack);
                            if (mPrefs.isForeground()) {
                                Intent intent = new Intent(ACTION_NEW_MESSAGE);
                                intent.putExtra(EXTRA_NOTIFY, true);
                                mBroadcastManager.sendBroadcast(intent);
                            } else {
                                mUtils.createNewMessageNotification();
                            }
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("service")
                                    .setAction("received_message")
                                    .build());
                        }

                        // The body says whether the message was sent or delivered.
                        // ACTION_NEW_MESSAGE is broadcast in both cases, so the screen can reload
                        // message states.
                        if (MessageType.ack.equals(type)) {
                            AckType ackType = AckType.getAckType(cm.getBody());
                            if (AckType.sent.equals(ackType)) {
                                mChatDb.messageSent(cm.getMsgId());
                            }
                            if (AckType.delivered.equals(ackType)) {
                                mChatDb.messageDelivered(cm.getMsgId());
                            }
                            Intent intent = new Intent(ACTION_NEW_MESSAGE);
                            mBroadcastManager.sendBroadcast(intent);
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("service")
                                    .setAction("received_ack")
                                    .build());
                        }

                        // A server error frame is always reported to screens as the "unsupported"
                        // error type.
                        if (MessageType.error.equals(type)) {
                            Intent intent = new Intent(ACTION_ERROR);
                            intent.putExtra(EXTRA_ERROR, "unsupported");
                            mBroadcastManager.sendBroadcast(intent);
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("service")
                                    .setAction("error_unsupported")
                                    .build());
                        }

                        // The frame body is itself JSON and is parsed a second time into a Rating.
                        // Both values go into the intent and into Prefs as Float, and the right
                        // side's user id becomes connectedUserId, which the rate receiver later
                        // puts in front of the rating it sends.
                        if (MessageType.ratings.equals(type)) {
                            Intent intent = new Intent(ACTION_RATING);
                            Rating rating = (Rating) fromJson(cm.getBody(), Rating.class);
                            intent.putExtra(EXTRA_RATING_LEFT, rating.getLeft().getValue());
                            intent.putExtra(EXTRA_RATING_RIGHT, rating.getRight().getValue());
                            mPrefs.setRatingLeft(Float.valueOf(rating.getLeft().getValue()));
                            mPrefs.setRatingRight(Float.valueOf(rating.getRight().getValue()));
                            mPrefs.setConnectedUserId(rating.getRight().getUserId());
                            mBroadcastManager.sendBroadcast(intent);
                        }
                    }
                });
            }
        };
    }

    /**
     * Logs and returns null when reading fails; callers cast the result and use it directly.
     */
    final Object fromJson(String json, Class type) {
        Object instance = null;
        try {
            instance = mObjectMapper.readValue(json, type);
        } catch (IOException e) {
            Log.e(TAG, "Failed to read json", e);
        }
        return instance;
    }

    /**
     * Needs both a socket and an open one: false before the first handshake, after a close, and
     * while connect is waiting on a new handshake.
     */
    final boolean isConnected() {
        return mWebSocket != null && mWebSocket.isOpen();
    }

    /**
     * The body is left null, and the NON_EMPTY inclusion set in onCreate drops it from the JSON,
     * so an ack carries only its type and msgId.
     */
    final ChatMessage newAckMessage(String msgId) {
        ChatMessage ack = new ChatMessage(MessageType.ack.toString(), null);
        ack.setMsgId(msgId);
        return ack;
    }

    /**
     * The id is the first 8 characters of a random UUID string, which is its first group of hex
     * digits, for example "3f2a9c1e" from "3f2a9c1e-7b1d-...".
     */
    final ChatMessage newChatMessage(MessageType type, String body) {
        ChatMessage cm = new ChatMessage(type.toString(), body);
        cm.setMsgId(UUID.randomUUID().toString().substring(0, 8));
        return cm;
    }

    /**
     * mBroadcastManager must be set before registerReceivers, which registers through it. mTracker
     * is assigned afterwards, which works because the receivers use it only when a broadcast
     * arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mPrefs = new Prefs(this);
        mUtils = new Utils(this);
        mChatDb = new ChatDb(this);

        mObjectMapper = new ObjectMapper();
        // Output is indented, null or empty fields are left out, and unknown incoming fields are
        // ignored instead of making readValue throw.
        mObjectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        mObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        createWebSocketCallback();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        registerReceivers();
        mTracker = ((IgnotoApp) getApplication()).getTracker();
    }

    /**
     * Closes the socket and unregisters the four receivers that registerReceivers created, before
     * the tracker event and the superclass call.
     */
    @Override
    public void onDestroy() {
        if (mWebSocket != null) {
            mWebSocket.close();
        }
        mBroadcastManager.unregisterReceiver(mAddMessageReceiver);
        mBroadcastManager.unregisterReceiver(mConnectReceiver);
        mBroadcastManager.unregisterReceiver(mMenuReceiver);
        mBroadcastManager.unregisterReceiver(mRateReceiver);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("service")
                .setAction("stop")
                .build());
        super.onDestroy();
    }

    private void registerReceivers() {
        // The row is stored as SENDER_YOU under the same id the frame is sent with, so the later
        // sent and delivered acks find it.
        mAddMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Received new message");
                String body = intent.getStringExtra(EXTRA_BODY);
                ChatMessage cm = newChatMessage(MessageType.message, body);
                addChat(SENDER_YOU, body, cm.getMsgId());
                send(cm);
                Intent ni = new Intent(ACTION_NEW_MESSAGE);
                mBroadcastManager.sendBroadcast(ni);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("service")
                        .setAction("send_message")
                        .build());
            }
        };
        mBroadcastManager.registerReceiver(mAddMessageReceiver, new IntentFilter(ACTION_ADD_MESSAGE));

        mConnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With EXTRA_RECONNECT true, an open socket is kept. Without it, connect always
                // runs, closing the current socket and making a new one.
                if (intent.getBooleanExtra(EXTRA_RECONNECT, false)) {
                    if (!isConnected()) {
                        connect();
                    }
                } else {
                    connect();
                }
            }
        };
        mBroadcastManager.registerReceiver(mConnectReceiver, new IntentFilter(ACTION_CONNECT));

        mMenuReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MenuOption option = MenuOption.getOption(intent.getStringExtra(EXTRA_OPTION));

                // Connect asks the server for a new partner, sending the talkTo value from Prefs
                // as the body, and wipes the local chat history.
                if (MenuOption.connect.equals(option)) {
                    ChatMessage cm = newChatMessage(MessageType.connect, mPrefs.talkTo());
                    send(cm);
                    mChatDb.clearMessages();
                    Intent ni = new Intent(ACTION_NEW_MESSAGE);
                    mBroadcastManager.sendBroadcast(ni);
                }

                // Disconnect drops queued frames so they are not sent after the chat ends.
                if (MenuOption.disconnect.equals(option)) {
                    ChatMessage cm = newChatMessage(MessageType.disconnect, null);
                    send(cm);
                    mChatDb.clearQueuedMessages();
                }

                if (MenuOption.clear.equals(option)) {
                    mChatDb.clearMessages();
                    Intent ni = new Intent(ACTION_NEW_MESSAGE);
                    mBroadcastManager.sendBroadcast(ni);
                }
            }
        };
        mBroadcastManager.registerReceiver(mMenuReceiver, new IntentFilter(ACTION_MENU));

        mRateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Received new message");
                String rating = intent.getStringExtra(EXTRA_RATING);
                // The body joins the partner id and the rating with a comma, for example "u1" and
                // "4.5" give "u1,4.5".
                ChatMessage cm = newChatMessage(MessageType.rate, mPrefs.connectedUserId() + "," + rating);
                send(cm);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("service")
                        .setAction("rate")
                        .build());
            }
        };
        mBroadcastManager.registerReceiver(mRateReceiver, new IntentFilter(ACTION_RATE));
    }

    /**
     * JSON is built on the caller's thread, and the write happens in a background task. When no
     * socket is open, the task starts a reconnect and stores the JSON under its msgId, and
     * connect's onPostExecute replays it once the socket opens.
     */
    final void send(final ChatMessage cm) {
        final String json = toJson(cm);
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                if (!isConnected()) {
                    connect();
                    mChatDb.queueMessage(cm.getMsgId(), json);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("service")
                            .setAction("message_queued")
                            .build());
                } else {
                    mWebSocket.send(json);
                }
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Each queued JSON string is parsed back and passed to send, and its entry is deleted at once.
     * send's own task checks the socket later and queues the frame again if it is closed by then.
     */
    final void sendQueuedMessages() {
        Map<String, String> msgs = mChatDb.queuedMessages();
        if (!msgs.isEmpty()) {
            for (String msgId : msgs.keySet()) {
                ChatMessage cm = (ChatMessage) fromJson(msgs.get(msgId), ChatMessage.class);
                send(cm);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("service")
                        .setAction("send_queued_message")
                        .build());
                mChatDb.deleteQueuedMessage(msgId);
            }
        }
    }

    /**
     * Returns null when writing fails, and send passes that on as the frame.
     */
    private String toJson(Object o) {
        String json = null;
        try {
            json = mObjectMapper.writeValueAsString(o);
        } catch (Exception e) {
            Log.e(TAG, "Failed to write json", e);
        }
        return json;
    }

    /**
     * Every start command reconnects, even when a socket is already open. START_STICKY lets the
     * system recreate the service after it is killed, and the null intent it may then pass is
     * never read here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        connect();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("service")
                .setAction("start")
                .build());
        return START_STICKY;
    }
}
