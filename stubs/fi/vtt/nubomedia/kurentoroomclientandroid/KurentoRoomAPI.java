/*
 * Replacement for the nubomedia room client (fi.vtt.nubomedia.kurentoroomclientandroid): JSON-RPC 2.0
 * over a WebSocket (the served Java-WebSocket). Connecting, sending and closing run on the
 * LooperExecutor, and so do the listener's calls, in arrival order, but for onRoomConnected and
 * onRoomError, which come on the main thread (after the screen is set up; dialogs are shown there). Trusted
 * certificates, or any certificate when self-signed ones are accepted, apply to wss:// addresses.
 */
package fi.vtt.nubomedia.kurentoroomclientandroid;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import fi.vtt.nubomedia.utilitiesandroid.LooperExecutor;

import java.net.URI;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class KurentoRoomAPI {
    private static final String TAG = "KurentoRoomAPI";
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    public enum Method {
        JOIN_ROOM("joinRoom"), PUBLISH_VIDEO("publishVideo"), UNPUBLISH_VIDEO("unpublishVideo"),
        RECEIVE_VIDEO("receiveVideoFrom"), STOP_RECEIVE_VIDEO("unsubscribeFromVideo"),
        ON_ICE_CANDIDATE("onIceCandidate"), LEAVE_ROOM("leaveRoom"), SEND_MESSAGE("sendMessage"),
        CUSTOM_REQUEST("customRequest");

        final String rpcName;

        Method(String rpcName) {
            this.rpcName = rpcName;
        }
    }

    private final LooperExecutor executor;
    private final String uri;
    private final RoomListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The method of each request still waiting for its answer, by request id. */
    private final Map<Integer, Method> pending = new ConcurrentHashMap<>();
    private KeyStore trusted;
    private boolean selfSigned;
    private WebSocketClient socket;
    private volatile boolean connected;
    private volatile boolean closing;

    public KurentoRoomAPI(LooperExecutor executor, String uri, RoomListener listener) {
        this.executor = executor;
        this.uri = uri;
        this.listener = listener;
    }

    public void addTrustedCertificate(String alias, Certificate cert) {
        try {
            if (trusted == null) {
                trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                trusted.load(null, null);
            }
            trusted.setCertificateEntry(alias, cert);
        } catch (Exception e) {
            Log.e(TAG, "certificate " + alias + " not added", e);
        }
    }

    public void useSelfSignedCertificate(boolean use) {
        selfSigned = use;
    }

    public boolean isWebSocketConnected() {
        return connected && !closing;
    }

    public void connectWebSocket() {
        closing = false;
        executor.execute(new Runnable() {
            public void run() {
                try {
                    socket = new Client(new URI(uri));
                    if (uri.startsWith("wss:")) {
                        socket.setSocketFactory(sslContext().getSocketFactory());
                    }
                    socket.connect();
                } catch (Exception e) {
                    Log.e(TAG, "cannot connect to " + uri, e);
                    listener.onRoomDisconnected();
                }
            }
        });
    }

    /** Closes the socket; a close asked for here is not reported as a disconnection. */
    public void disconnectWebSocket() {
        closing = true;
        executor.execute(new Runnable() {
            public void run() {
                if (socket != null) {
                    socket.close();
                }
            }
        });
    }

    public void sendJoinRoom(String userId, String roomId, boolean dataChannelsEnabled, int id) {
        send(Method.JOIN_ROOM, id, "user", userId, "room", roomId, "dataChannels", dataChannelsEnabled);
    }

    public void sendLeaveRoom(int id) {
        send(Method.LEAVE_ROOM, id);
    }

    public void sendPublishVideo(String sdpOffer, boolean doLoopback, int id) {
        send(Method.PUBLISH_VIDEO, id, "sdpOffer", sdpOffer, "doLoopback", doLoopback);
    }

    /** Subscribes to the stream streamId of user sender (the server names it sender_streamId). */
    public void sendReceiveVideoFrom(String sender, String streamId, String sdpOffer, int id) {
        send(Method.RECEIVE_VIDEO, id, "sender", sender + "_" + streamId, "sdpOffer", sdpOffer);
    }

    public void sendOnIceCandidate(String endpointName, String candidate, String sdpMid, String sdpMLineIndex, int id) {
        send(Method.ON_ICE_CANDIDATE, id, "endpointName", endpointName, "candidate", candidate, "sdpMid", sdpMid,
                "sdpMLineIndex", sdpMLineIndex);
    }

    private void send(Method method, int id, Object... namesAndValues) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("jsonrpc", "2.0");
        request.put("method", method.rpcName);
        request.put("params", params);
        request.put("id", id);
        final String text = GSON.toJson(request);
        pending.put(id, method);
        executor.execute(new Runnable() {
            public void run() {
                if (socket != null && socket.isOpen()) {
                    socket.send(text);
                } else {
                    Log.w(TAG, "socket closed, not sent: " + text);
                }
            }
        });
    }

    private SSLContext sslContext() throws Exception {
        TrustManager[] managers;
        if (selfSigned) {
            managers = new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
        } else {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trusted);
            managers = factory.getTrustManagers();
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, managers, null);
        return context;
    }

    private void received(String text) {
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        if (message.has("method")) {
            Map<String, Object> params = message.has("params")
                    ? GSON.<Map<String, Object>>fromJson(message.get("params"), new TypeToken<Map<String, Object>>() {
                    }.getType())
                    : new LinkedHashMap<String, Object>();
            final RoomNotification notification = new RoomNotification(message.get("method").getAsString(), params);
            executor.execute(() -> listener.onRoomNotification(notification));
            return;
        }
        int id = message.get("id").getAsInt();
        Method method = pending.remove(id);
        if (message.has("error")) {
            JsonObject error = message.getAsJsonObject("error");
            final RoomError roomError = new RoomError(id, error.get("code").getAsInt(),
                    error.has("message") ? error.get("message").getAsString() : "");
            Log.w(TAG, roomError.toString());
            main.post(() -> listener.onRoomError(roomError));
        } else {
            JsonObject result = message.get("result") instanceof JsonObject ? message.getAsJsonObject("result") : new JsonObject();
            final RoomResponse response = new RoomResponse(id, method, result);
            executor.execute(() -> listener.onRoomResponse(response));
        }
    }

    private class Client extends WebSocketClient {
        Client(URI uri) {
            super(uri);
        }

        @Override
        protected void onSetSSLParameters(SSLParameters parameters) {
            if (!selfSigned) {
                super.onSetSSLParameters(parameters); // checks the host name
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            connected = true;
            main.post(listener::onRoomConnected);
        }

        @Override
        public void onMessage(String message) {
            try {
                received(message);
            } catch (RuntimeException e) {
                Log.e(TAG, "bad message " + message, e);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            connected = false;
            if (!closing) {
                executor.execute(listener::onRoomDisconnected);
            }
        }

        @Override
        public void onError(Exception e) {
            Log.e(TAG, "socket error", e);
        }
    }
}
