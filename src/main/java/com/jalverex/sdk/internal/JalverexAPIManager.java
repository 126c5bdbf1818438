/*
 * Sends JSON messages, one per line, to the server through a single background executor, which
 * connects lazily on the first send. Replies are read on a dedicated thread per connection, which
 * parses each line and posts it to the main thread. Outgoing token and protocol requests are
 * stored in maps by id, and receive() removes the matching entry when the reply arrives, so each
 * callback fires at most once. Incoming requests for the current contact are answered at once by
 * sending a response over the same link. Every message carries a top-level type of token, request
 * or response, and receive() dispatches on it.
 */
package com.jalverex.sdk.internal;

import android.os.Handler;
import android.os.Looper;

import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.protocol.JalverexProtocolRequest;
import com.jalverex.sdk.model.protocol.JalverexProtocolResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns the SDK's link to the server: one TCP connection carrying one JSON object a line, both
 * ways. Its address is the setting jalverex.server.host (default localhost) and
 * jalverex.server.port (default 7400), read when the link connects. Callbacks run on the main
 * thread.
 */
public class JalverexAPIManager {
    /**
     * At most one of these runs per token request, always on the main thread: success with the
     * reply's servers object, failure when that object is missing or the send fails.
     */
    public interface JalverexWebRTCTokenCallback {
        void onTokenSuccess(JSONObject servers);
        void onTokenFailure();
    }

    private static JalverexAPIManager sInstance;

    /**
     * A single worker keeps sends in order, and it is the only thread that checks the socket and
     * calls connect(), so two connects never overlap.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the UUID placed in the token message; an entry leaves when its reply arrives or
     * when the send fails.
     */
    private final HashMap<String, JalverexWebRTCTokenCallback> tokenCallbacks = new HashMap<>();
    /**
     * Keyed by request.id and paired with pendingCallbacks under the same key, so the callback can
     * get the original request back with its response. A duplicate id replaces the earlier
     * entries.
     */
    private final HashMap<String, JalverexProtocolRequest> pendingRequests = new HashMap<>();
    private final HashMap<String, JalverexContact.JalverexProtocolCallBack> pendingCallbacks = new HashMap<>();
    private Socket socket;
    private PrintWriter writer;

    public static JalverexAPIManager manager() {
        if (sInstance == null) {
            sInstance = new JalverexAPIManager();
        }
        return sInstance;
    }

    /**
     * Asks the server for a session: its id and ICE servers.
     */
    public void asyncRequestWebRTCToken(String contactID, JalverexWebRTCTokenCallback callback) {
        // A fresh id per call lets replies to several concurrent token requests each find their
        // own callback.
        final String id = JalverexUtils.getRandomUUID();
        // Stored before sending, so both the reply path and the failure path can find the callback
        // by id.
        tokenCallbacks.put(id, callback);
        JSONObject message = message("token");
        JalverexUtils.putJSONString(message, "id", id);
        JalverexUtils.putJSONString(message, "contact", contactID);
        send(message, new Runnable() {
            @Override
            public void run() {
                // Because of remove, failure and a late reply exclude each other: whichever runs
                // first takes the callback, and the other finds null.
                JalverexWebRTCTokenCallback failed = tokenCallbacks.remove(id);
                if (failed != null) {
                    failed.onTokenFailure();
                }
            }
        });
    }

    /**
     * Package-private route used by JalverexContactCore. The response is matched later in
     * receive() by request.id.
     */
    void sendProtocolRequest(String contactID, JalverexProtocolRequest request, JalverexContact.JalverexProtocolCallBack callback) {
        pendingRequests.put(request.id, request);
        pendingCallbacks.put(request.id, callback);
        JSONObject message = message("request");
        JalverexUtils.putJSONString(message, "contact", contactID);
        // The request is nested as its own JSON object, with the contact id beside it at top
        // level. No failure runnable is passed, so on a failed send the pending entries stay until
        // a response with that id arrives.
        JalverexUtils.putObjectToJSON(message, "request", request.toJSON());
        send(message, null);
    }

    private JSONObject message(String type) {
        JSONObject message = new JSONObject();
        JalverexUtils.putJSONString(message, "type", type);
        return message;
    }

    /**
     * Writes off the main thread, connecting first when there is no open link; onFailure runs on
     * the main thread when the server can't be reached.
     */
    private void send(final JSONObject message, final Runnable onFailure) {
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // socket is null before the first send and closed after the reader thread
                    // ends, so either case makes a new link before writing.
                    if (socket == null || socket.isClosed()) {
                        connect();
                    }
                    // An auto-flushing PrintWriter sends each println at once. PrintWriter
                    // swallows IOExceptions, so checkError is the only way to notice a failed
                    // write.
                    writer.println(message.toString());
                    if (writer.checkError()) {
                        throw new IOException("write failed");
                    }
                } catch (IOException e) {
                    JalverexLog.VDLog("server link: " + e);
                    if (onFailure != null) {
                        mainHandler.post(onFailure);
                    }
                }
            }
        });
    }

    private void connect() throws IOException {
        // Both properties are read on every connect, so a change takes effect at the next
        // reconnect. Integer.getInteger falls back to 7400 when the port property is missing or
        // not a number.
        final Socket link = new Socket(System.getProperty("jalverex.server.host", "localhost"), Integer.getInteger("jalverex.server.port", 7400));
        // Set before the reader starts, so later sends see an open socket and reuse it.
        socket = link;
        writer = new PrintWriter(new OutputStreamWriter(link.getOutputStream(), StandardCharsets.UTF_8), true);
        final BufferedReader reader = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
        // One reader thread per connection. It runs until the stream ends or a line fails to
        // parse, then closes the socket, so the next send reconnects.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Each line must be a complete JSON object. One malformed line ends the
                        // loop and with it the whole link.
                        final JSONObject message = new JSONObject(line);
                        // Parsing happens on the reader thread and handling on the main thread, so
                        // receive() and every callback it triggers run one at a time.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                receive(message);
                            }
                        });
                    }
                } catch (IOException | JSONException e) {
                    JalverexLog.VDLog("server link: " + e);
                }
                // Closing marks the socket closed, which is the state send() checks when it
                // decides to reconnect.
                try {
                    link.close();
                } catch (IOException e) {
                    JalverexLog.VDLog("server link: " + e);
                }
            }
        }, "jalverex-server-link").start();
    }

    /**
     * Runs on the main thread: token replies and responses reach their callbacks, and requests
     * from the current contact are handed to it and answered.
     */
    private void receive(JSONObject message) {
        // A missing or unknown type matches none of the branches and is ignored.
        String type = JalverexUtils.getJSONString(message, "type");
        if ("token".equals(type)) {
            // A reply whose id has no stored callback, because it already failed or was never sent
            // here, is dropped.
            JalverexWebRTCTokenCallback callback = tokenCallbacks.remove(JalverexUtils.getJSONString(message, "id"));
            if (callback != null) {
                // optJSONObject gives null when servers is missing or is not an object, and that
                // counts as a failure.
                JSONObject servers = message.optJSONObject("servers");
                if (servers != null) {
                    callback.onTokenSuccess(servers);
                } else {
                    callback.onTokenFailure();
                }
            }
        } else if ("response".equals(type)) {
            JalverexProtocolResponse response = JalverexProtocolResponse.fromJSON(message.optJSONObject("response"));
            // Both maps are cleared for the id even when no callback is found; request may be null
            // if this side holds no entry for it.
            JalverexProtocolRequest request = pendingRequests.remove(response.id);
            JalverexContact.JalverexProtocolCallBack callback = pendingCallbacks.remove(response.id);
            if (callback != null) {
                callback.onProtocolCompleteEvent(request, response);
            }
        } else if ("request".equals(type)) {
            String contactID = JalverexUtils.getJSONString(message, "contact");
            JalverexContactCore contact = JalverexCore.getContactCore();
            // When no contact is set, or the id belongs to another contact, the request is dropped
            // without a reply.
            if (contact != null && contact.contactID.equals(contactID)) {
                // The contact answers synchronously, and its response goes straight back tagged
                // with the same contact id.
                JalverexProtocolResponse response = contact.onProtocolRequest(JalverexProtocolRequest.fromJSON(message.optJSONObject("request")));
                JSONObject reply = message("response");
                JalverexUtils.putJSONString(reply, "contact", contactID);
                JalverexUtils.putObjectToJSON(reply, "response", response.toJSON());
                send(reply, null);
            }
        }
    }
}
