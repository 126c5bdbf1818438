package com.jalverex.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Jalverex server and the far contact's device, which can't be had here. It
 * listens on loopback and speaks the SDK's link: one JSON object a line, both ways.
 * - {"type":"token","id","contact"} gets a new session id with the ICE servers it was started
 *   with, as {"type":"token","id","servers":{"id","iceServers"}}, or an "error" for an empty
 *   contact id.
 * - {"type":"request","contact","request"} gets {"type":"response","response":{"id"}}. As the far
 *   device it answers an "sdp" offer with an "sdp" answer holding the offer's media kinds, then
 *   one "ice" candidate, both sent as requests named by the offer's request name (the session id).
 * - push sends a request from a contact to every connected SDK.
 * Every line it receives is kept in received.
 */
public class JalverexServerStandIn {
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final JSONArray iceServers = new JSONArray();
    private final List<PrintWriter> clients = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;

    public JalverexServerStandIn(String... iceServerUrls) {
        for (String url : iceServerUrls) {
            iceServers.put(url);
        }
    }

    /**
     * Listens on a free loopback port, which it returns.
     */
    public int start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "server-stand-in-client").start();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "server-stand-in").start();
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    public void push(String contactID, JSONObject request) throws JSONException {
        JSONObject message = new JSONObject().put("type", "request").put("contact", contactID).put("request", request);
        for (PrintWriter client : clients) {
            client.println(message);
        }
    }

    private void serve(Socket socket) {
        PrintWriter out = null;
        try {
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            clients.add(out);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject message = new JSONObject(line);
                received.add(message);
                String type = message.optString("type");
                if (type.equals("token")) {
                    JSONObject reply = new JSONObject().put("type", "token").put("id", message.optString("id"));
                    if (message.optString("contact").isEmpty()) {
                        reply.put("error", "no contact");
                    } else {
                        reply.put("servers", new JSONObject().put("id", UUID.randomUUID().toString()).put("iceServers", iceServers));
                    }
                    out.println(reply);
                } else if (type.equals("request")) {
                    JSONObject request = message.getJSONObject("request");
                    out.println(new JSONObject().put("type", "response").put("response", new JSONObject().put("id", request.optString("id"))));
                    answerOffer(out, message.optString("contact"), request, socket.getLocalAddress());
                }
            }
        } catch (IOException | JSONException e) {
            // the SDK left, or sent what is not a JSON line
        } finally {
            clients.remove(out);
        }
    }

    private void answerOffer(PrintWriter out, String contactID, JSONObject request, InetAddress address) throws JSONException {
        JSONObject payload = request.optJSONObject("payload");
        JSONObject sdp = payload != null && "sdp".equals(payload.optString("code")) ? payload.optJSONObject("sdp") : null;
        if (sdp == null || !"offer".equals(sdp.optString("type"))) {
            return;
        }
        StringBuilder answer = new StringBuilder("v=0\r\n");
        for (String line : sdp.optString("sdp").split("\r\n")) {
            if (line.startsWith("m=")) {
                answer.append(line).append("\r\n");
            }
        }
        String session = request.optString("name");
        JSONObject answerPayload = new JSONObject().put("code", "sdp").put("sdp", new JSONObject().put("type", "answer").put("sdp", answer.toString()));
        JSONObject candidate = new JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", "candidate:1 1 udp 2122260223 " + address.getHostAddress() + " 9 typ host");
        for (JSONObject reply : new JSONObject[]{answerPayload, new JSONObject().put("code", "ice").put("candidate", candidate)}) {
            JSONObject message = new JSONObject().put("type", "request").put("contact", contactID)
                    .put("request", new JSONObject().put("id", UUID.randomUUID().toString()).put("name", session).put("payload", reply));
            out.println(message);
        }
    }
}
