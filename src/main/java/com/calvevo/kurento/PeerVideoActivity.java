/*
 * Runs a multi-party video call in a Kurento room: it opens a WebSocket through KurentoRoomAPI,
 * publishes the front camera through NBMWebRTCPeer, and subscribes to each other participant that
 * publishes. Room responses and notifications (RoomListener) and peer events
 * (NBMWebRTCPeer.Observer) drive a CallState machine. They share publishVideoRequestId,
 * videoRequestUserMapping and the static userPublishList, which flags users still waiting for an
 * offer. startCall must run before the WebSocket connects, because onRoomConnected builds the peer
 * from the EGL context and media settings that startCall creates. Remote videos become tiles on a
 * grid chosen by the type string "2", "3" or "4", with the local tile in the first slot, and
 * endCall releases peer, socket, renderers and audio.
 */
package com.calvevo.kurento;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fi.vtt.nubomedia.kurentoroomclientandroid.KurentoRoomAPI;
import fi.vtt.nubomedia.kurentoroomclientandroid.RoomError;
import fi.vtt.nubomedia.kurentoroomclientandroid.RoomListener;
import fi.vtt.nubomedia.kurentoroomclientandroid.RoomNotification;
import fi.vtt.nubomedia.kurentoroomclientandroid.RoomResponse;
import fi.vtt.nubomedia.utilitiesandroid.LooperExecutor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

public class PeerVideoActivity extends Activity implements NBMWebRTCPeer.Observer, RoomListener {
    private final String TAG = "PeerVideoActivity";
    /**
     * Static, so the API object made by the latest onCreate replaces any earlier one.
     */
    private static KurentoRoomAPI kurentoRoomAPI;
    private NBMWebRTCPeer nbmWebRTCPeer;
    /**
     * Static map from user name to a flag: true means the user has published and still needs an
     * offer from us. offerWhenReady clears the flag after offering, JOIN_ROOM replaces the whole
     * map, and removeStream drops a user who left.
     */
    public static Map<String, Boolean> userPublishList = new ConcurrentHashMap<>();
    private String username;
    private String roomname;
    private boolean backPressed = false;
    private Thread backPressedThread = null;
    private String serverIP;
    private AppRTCAudioManager audioManager = null;
    /**
     * Maps the request id of each sendReceiveVideoFrom call to the user it subscribes to, so
     * onRoomResponse can route that answer to the right connection; entries are only added here.
     */
    private Map<Integer, String> videoRequestUserMapping;
    /**
     * Id of the latest offer sent, whether publish or subscribe; every new offer overwrites it.
     */
    private int publishVideoRequestId;
    /**
     * Id sent with the join request and reused by sendLeaveRoom in endCall.
     */
    private int roomId = 0;
    boolean isConnected = false;
    /**
     * Tile layout per remote connection id; its size decides whether removeStream re-lays the grid
     * or resets the local tile.
     */
    HashMap<String, PercentFrameLayout> maps = new HashMap<>();
    /**
     * Maps each remote tile's mId to its connection id; removeStream clears it whole.
     */
    HashMap<Integer, String> IdsMaps = new HashMap<>();
    /**
     * Flag per tile: key 0 is the local view, other keys are remote mIds, set only for type "3".
     */
    HashMap<Integer, Boolean> isBigMaps = new HashMap<>();
    HashMap<String, SurfaceViewRenderer> surfaceHashMap = new HashMap<>();
    HashMap<String, ImageView> imgHashMap = new HashMap<>();
    /**
     * Layout cursors: the X/Y where the next tile goes, in the same 0 to 100 units as the fixed
     * sizes. Type "2" splits the screen into halves side by side, "3" into thirds, "4" into a 2x2
     * grid.
     */
    private int LOCAL_TWO_X = 0;
    private int LOCAL_TWO_Y = 0;
    private final int LOCAL_TWO_WIDTH = 50;
    private final int LOCAL_TWO_HEIGHT = 100;
    private int LOCAL_THREE_X = 0;
    private int LOCAL_THREE_Y = 0;
    private final int LOCAL_THREE_WIDTH = 33;
    private final int LOCAL_THREE_HEIGHT = 100;
    private int LOCAL_FOUR_X = 0;
    private int LOCAL_FOUR_Y = 0;
    private final int LOCAL_FOUR_WIDTH = 50;
    private final int LOCAL_FOUR_HEIGHT = 50;
    EglBase rootEglBase;
    private RelativeLayout rx_layout;
    private SurfaceViewRenderer localView;
    private PercentFrameLayout localLayout;
    private Chronometer mTimer;
    private TextView mMessage;
    /**
     * Started in onCreate before KurentoRoomAPI receives it, runs offerWhenReady, and is stopped
     * in onDestroy.
     */
    private LooperExecutor executor;
    /**
     * The state order is PUBLISHING, then PUBLISHED, then WAITING_REMOTE_USER, then
     * RECEIVING_REMOTE_USER. Offers are routed by whether the state is still PUBLISHING/PUBLISHED;
     * ICE candidates by their endpoint, and answers by their request id.
     */
    private enum CallState {IDLE, PUBLISHING, PUBLISHED, WAITING_REMOTE_USER, RECEIVING_REMOTE_USER};
    NBMMediaConfiguration peerConnectionParameters;
    private CallState callState;
    private LiveBean liveBean;
    /**
     * Tag of the next remote tile. It starts at 1 because key 0 in isBigMaps is the local view,
     * and it only grows.
     */
    private int mId = 1;
    /**
     * Static callback that endCall tells "close"; it is set through setCall.
     */
    private static CallBackStartOrStop call;
    /**
     * Layout type from LiveBean, compared with "2", "3" and "4"; any other value skips every
     * positioning branch.
     */
    private String type;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title must be removed before setContentView, and the flags keep the screen on and
        // show the call over the lock screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(EUExUtil.getResLayoutID("plugin_call"));
        // The starting intent must carry a "data" bundle holding a serialized LiveBean under
        // "bean"; room, user name, layout type and server URL all come from it.
        Bundle bundle = getIntent().getBundleExtra("data");
        liveBean = (LiveBean) bundle.getSerializable("bean");
        roomname = liveBean.getRoomId();
        username = liveBean.getUsername();
        type = liveBean.getType();
        serverIP = liveBean.getUrl();
        executor = new LooperExecutor();
        executor.requestStart();
        kurentoRoomAPI = new KurentoRoomAPI(executor, serverIP, this);
        if (roomname == null) {
            Toast.makeText(this, "房间号为空", Toast.LENGTH_LONG).show();
            finish();
        }
        rx_layout = (RelativeLayout) findViewById(EUExUtil.getResIdID("live"));
        localView = (SurfaceViewRenderer) findViewById(EUExUtil.getResIdID("local_video_view"));
        localLayout = (PercentFrameLayout) findViewById(EUExUtil.getResIdID("local_video_layout"));
        mMessage = (TextView) findViewById(EUExUtil.getResIdID("message"));
        mTimer = (Chronometer) findViewById(EUExUtil.getResIdID("timer"));
        // The local view starts marked big; updateView clears the flag for the three grid types.
        isBigMaps.put(0, true);
        Context context = getApplicationContext();
        try {
            // Loads an X.509 certificate from the asset ccert.cer and adds it to the API under the
            // alias "ca". If reading or parsing fails, the error is only printed, and the
            // connection still goes ahead with self-signed certificates allowed.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = new BufferedInputStream(context.getAssets().open("ccert.cer"));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                // Closed in finally, so the asset stream is released even when parsing throws.
                caInput.close();
            }
            kurentoRoomAPI.addTrustedCertificate("ca", ca);
        } catch (CertificateException | IOException e) {
            e.printStackTrace();
        }
        kurentoRoomAPI.useSelfSignedCertificate(true);
        mTimer.start();
        // Must come before connectWebSocket, because onRoomConnected needs the rootEglBase and
        // peerConnectionParameters that startCall sets.
        startCall();
        if (!kurentoRoomAPI.isWebSocketConnected()) {
            kurentoRoomAPI.connectWebSocket();
        }
    }

    private void startCall() {
        // A single EGL context is shared by the local view and every remote renderer; endCall
        // releases the renderers before it.
        rootEglBase = EglBase.create();
        localView.init(rootEglBase.getEglBaseContext(), null);
        localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        // OPUS audio, VP8 video, a 640x480 format and the front camera; onRoomConnected builds the
        // peer from these settings.
        peerConnectionParameters = new NBMMediaConfiguration(
                NBMMediaConfiguration.NBMRendererType.OPENGLES, NBMMediaConfiguration.NBMAudioCodec.OPUS, 0,
                NBMMediaConfiguration.NBMVideoCodec.VP8, 0,
                new NBMMediaConfiguration.NBMVideoFormat(640, 480, PixelFormat.RGB_888, 20),
                NBMMediaConfiguration.NBMCameraPosition.FRONT);
        videoRequestUserMapping = new HashMap<Integer, String>();
        audioManager = AppRTCAudioManager.create(this, new Runnable() {
            public void run() {
                onAudioManagerChangedState();
            }
        });
        audioManager.init();
        // PUBLISHING sends the first local offer to sendPublishVideo and the first answer to the
        // "local" connection.
        callState = CallState.PUBLISHING;
        updateView();
    }

    private void updateView() {
        // Places the local tile in the first slot: left half for "2", left third for "3", top-left
        // quarter for "4". Example for "4": setPosition(0, 0, 50, 50). The X cursor is reset to 0
        // here, and callers move it past the local tile.
        if(type.equals("2")){
            LOCAL_TWO_X = 0;
            localLayout.setPosition(LOCAL_TWO_X, LOCAL_TWO_Y, LOCAL_TWO_WIDTH, LOCAL_TWO_HEIGHT);
            localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            // Media overlay order puts the local surface above the remote renderers, which use
            // false.
            localView.setZOrderMediaOverlay(true);
            isBigMaps.put(0, false);
        }else if(type.equals("3")){
            LOCAL_THREE_X = 0;
            localLayout.setPosition(LOCAL_THREE_X, LOCAL_THREE_Y, LOCAL_THREE_WIDTH, LOCAL_THREE_HEIGHT);
            localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            localView.setZOrderMediaOverlay(true);
            isBigMaps.put(0, false);
        }else if(type.equals("4")){
            LOCAL_FOUR_X = 0;
            LOCAL_FOUR_Y = 0;
            localLayout.setPosition(LOCAL_FOUR_X, LOCAL_FOUR_Y, LOCAL_FOUR_WIDTH, LOCAL_FOUR_HEIGHT);
            localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            localView.setZOrderMediaOverlay(true);
            isBigMaps.put(0, false);
        }
        localView.setMirror(true);
        localView.requestLayout();

    }

    private void onAudioManagerChangedState() {

    }

    /**
     * The join takes a fresh id from the shared Constant.id counter and is sent only while the
     * socket is up; nothing here retries it.
     */
    private void joinRoom() {
        Constant.id++;
        roomId = Constant.id;
        if (kurentoRoomAPI.isWebSocketConnected()) {
            kurentoRoomAPI.sendJoinRoom(username, roomname, true, roomId);
        }
    }

    /**
     * Runs from Hangup and from onDestroy, so after Hangup it runs twice. The null checks and
     * clears make the second pass skip what is already released, while callbackStop("close") fires
     * on both passes.
     */
    private void endCall() {
        callState = CallState.IDLE;
        mTimer.stop();
        try {
            if (nbmWebRTCPeer != null) {
                // Peer connections are closed before the room is left and the socket dropped.
                nbmWebRTCPeer.close();
                nbmWebRTCPeer = null;
            }
            if (kurentoRoomAPI.isWebSocketConnected()) {
                kurentoRoomAPI.sendLeaveRoom(roomId);
                kurentoRoomAPI.disconnectWebSocket();
            }
            // Renderers are released before rootEglBase, whose context they were initialized with.
            if (localView != null) {
                localView.release();
                localView = null;
            }
            if (surfaceHashMap != null && surfaceHashMap.size() > 0) {
                for (SurfaceViewRenderer view : surfaceHashMap.values()) {
                    view.release();
                }
                surfaceHashMap.clear();
            }
            if (rootEglBase != null) {
                rootEglBase.release();
                rootEglBase = null;
            }
            if (audioManager != null) {
                audioManager.close();
                audioManager = null;
            }
            call.callbackStop("close");
            maps.clear();
            isBigMaps.clear();
            imgHashMap.clear();
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a View so it can serve as a click handler.
     */
    public void Hangup(View view) {
        endCall();
    }

    public void SwitchCamera(View view) {
        // nbmWebRTCPeer is null until onRoomConnected; a tap before then does nothing.
        if (nbmWebRTCPeer != null) {
            nbmWebRTCPeer.switchCameraPosition();
        }
    }

    /**
     * Blocks the calling thread for 2000 ms before the offer. When run from offerWhenReady, that
     * thread is the executor's, not the UI thread. The state moves to
     * WAITING_REMOTE_USER even when remote_name is null.
     */
    private void GenerateOfferForRemote(String remote_name){
        try {
            Thread.sleep(2000);
            if (remote_name != null) {
                // The remote user's name becomes the connection id, which onLocalSdpOfferGenerated
                // reads back as the user to subscribe to.
                nbmWebRTCPeer.generateOffer(remote_name, false);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        callState = CallState.WAITING_REMOTE_USER;
    }

    /**
     * Offers to each user whose flag is true and then clears that flag, so a later run skips the
     * user. Example: {a=true, b=false} gives one offer, to a, after a 2000 ms pause, and leaves
     * {a=false, b=false}. With n flagged users the run takes about n times 2000 ms.
     */
    private Runnable offerWhenReady = new Runnable(){
        @Override
        public void run() {
            for (Map.Entry<String, Boolean> entry : userPublishList.entrySet()) {
                if(entry.getValue()){
                    GenerateOfferForRemote(entry.getKey());
                    Log.i(TAG,"I'm " + username + " DERP: Generating offer for peer "+entry.getKey());
                    entry.setValue(false);
                }

            }
        }
    };

    /**
     * Drops every trace of one remote user: tile, image, peer connection, publish flag and
     * renderer, keyed by the user name used as connection id. An unknown id does nothing. If tiles
     * remain, the grid is re-laid; otherwise the local tile is reset and the cursor moved past it,
     * so the next remote tile takes the second slot.
     */
    private void removeStream(String connectionID) {
        final PercentFrameLayout layout = maps.get(connectionID);
        if (layout != null) {
            maps.remove(connectionID);
            imgHashMap.remove(connectionID);
            nbmWebRTCPeer.closeConnection(connectionID);
            userPublishList.remove(connectionID);
            surfaceHashMap.remove(connectionID).release();
            // Both maps are cleared whole, not just this user's entry.
            isBigMaps.clear();
            IdsMaps.clear();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rx_layout.removeView(layout);
                }
            });
            if (maps.size() > 0) {
                updateVideoView();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateView();
                        if(type.equals("2")){
                            LOCAL_TWO_X = LOCAL_TWO_WIDTH;
                        }else if(type.equals("3")){
                            LOCAL_THREE_X = LOCAL_THREE_WIDTH;
                        }else if(type.equals("4")){
                            LOCAL_FOUR_X = LOCAL_FOUR_WIDTH;

                        }
                    }
                });
            }
        }
    }

    /**
     * 当用户数量发生变化时，重新布置屏幕
     */
    private void updateVideoView() {
        // Re-lays the remaining remote tiles from the slot after the local tile, in the HashMap
        // order of maps, which need not match join order. For "3" with two tiles: X 33, then 66,
        // leaving the cursor at 99.
        if(type.equals("2")){
            LOCAL_TWO_X = 0;

        }else if(type.equals("3")){
            LOCAL_THREE_X = LOCAL_THREE_WIDTH;
            for(PercentFrameLayout layout : maps.values()) {
                layout.setPosition(LOCAL_THREE_X, LOCAL_THREE_Y, LOCAL_THREE_WIDTH, LOCAL_THREE_HEIGHT);
                LOCAL_THREE_X += LOCAL_THREE_WIDTH;
            }
        }else if(type.equals("4")){
            // For "4" the cursor walks (50,0), then (0,50), then (50,50).
            LOCAL_FOUR_X = LOCAL_FOUR_WIDTH;
            LOCAL_FOUR_Y = 0;
            for(PercentFrameLayout layout : maps.values()) {
                layout.setPosition(LOCAL_FOUR_X, LOCAL_FOUR_Y, LOCAL_FOUR_WIDTH, LOCAL_FOUR_HEIGHT);
                if((LOCAL_FOUR_X == LOCAL_FOUR_WIDTH) && (LOCAL_FOUR_Y == 0)) {
                    LOCAL_FOUR_X = 0;
                    LOCAL_FOUR_Y = LOCAL_FOUR_HEIGHT;
                }else if((LOCAL_FOUR_X == 0) && (LOCAL_FOUR_Y == LOCAL_FOUR_HEIGHT)){
                    LOCAL_FOUR_X = LOCAL_FOUR_WIDTH;
                    LOCAL_FOUR_Y = LOCAL_FOUR_HEIGHT;
                }

            }
        }
    }

    /**
     * OK closes the dialog and finishes the activity, which leads to onDestroy and endCall.
     */
    private void showFinishingError(String title, String message) {
        new AlertDialog.Builder(PeerVideoActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        PeerVideoActivity.this.finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Static, so one callback serves every instance.
     */
    public static void setCall(CallBackStartOrStop calls) {
        call = calls;
    }

    /**
     * Notified with "close" each time endCall runs.
     */
    public interface CallBackStartOrStop {
        void callbackStop(String str);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // Landscape is requested on each resume unless it is already set.
        if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onResume();
        // The peer exists only after onRoomConnected; local capture restarts here and stops in
        // onPause.
        if (nbmWebRTCPeer != null) {
            nbmWebRTCPeer.startLocalMedia();
        }
    }

    @Override
    protected void onPause() {
        if (nbmWebRTCPeer != null) {
            nbmWebRTCPeer.stopLocalMedia();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The call is torn down before the executor is stopped.
        endCall();
        executor.requestStop();
        super.onDestroy();
    }

    @Override
    public void onInitialize() {
        // The "local" connection carries our own published stream; generateOffer gets true only
        // here, while remote offers pass false.
        nbmWebRTCPeer.generateOffer("local", true);
    }

    @Override
    public void onLocalSdpOfferGenerated(final SessionDescription sessionDescription,
                                         NBMPeerConnection connection) {
        // While publishing, this is our own offer. Otherwise it subscribes to a remote user. Both
        // take a fresh id into publishVideoRequestId; onRoomResponse matches our own answer only
        // against the latest value, and a remote answer by videoRequestUserMapping.
        if (callState == CallState.PUBLISHING || callState == CallState.PUBLISHED) {
            publishVideoRequestId = ++Constant.id;
            if (kurentoRoomAPI.isWebSocketConnected()) {
                kurentoRoomAPI.sendPublishVideo(sessionDescription.description, false, publishVideoRequestId);
            }
        } else {
            publishVideoRequestId = ++Constant.id;
            // This connection id is the remote user's name, set by GenerateOfferForRemote.
            String username = connection.getConnectionId();
            videoRequestUserMapping.put(publishVideoRequestId, username);

            if (kurentoRoomAPI.isWebSocketConnected()) {
                kurentoRoomAPI.sendReceiveVideoFrom(username, "webcam", sessionDescription.description, publishVideoRequestId);
            }
        }
    }

    @Override
    public void onLocalSdpAnswerGenerated(SessionDescription localSdpAnswer,
                                          NBMPeerConnection connection) {

    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate, NBMPeerConnection connection) {
        // Each candidate takes a new id. Ours goes out under our username and a remote
        // connection's under that user's name, so each candidate is tagged with the endpoint it
        // belongs to.
        final int sendIceCandidateRequestId = ++Constant.id;
        if (connection.getConnectionId().equals("local")) {
            if (kurentoRoomAPI.isWebSocketConnected()) {
                kurentoRoomAPI.sendOnIceCandidate(username, iceCandidate.sdp, iceCandidate.sdpMid,
                        Integer.toString(iceCandidate.sdpMLineIndex), sendIceCandidateRequestId);
            }
        } else {
            if (kurentoRoomAPI.isWebSocketConnected()) {
                kurentoRoomAPI.sendOnIceCandidate(connection.getConnectionId(), iceCandidate.sdp, iceCandidate.sdpMid,
                        Integer.toString(iceCandidate.sdpMLineIndex), sendIceCandidateRequestId);
            }
        }
    }

    @Override
    public void onIceStatusChanged(PeerConnection.IceConnectionState state, NBMPeerConnection connection) {
        // Only logged; no ICE state ends the call here.
        Log.e(TAG,"IceConnectionState:"+state+",   connection:"+connection.getConnectionId());
    }

    @Override
    public void onRemoteStreamAdded(final MediaStream stream, final NBMPeerConnection connection) {
        Log.i(TAG, "onRemoteStreamAdded");
        // In the publishing states the stream arrives on our own publishing connection, so no tile
        // is made; the cursor only moves past the local tile. Example for "3": X becomes 33, so
        // the first remote tile lands at 33.
        if (callState == CallState.PUBLISHING || callState == CallState.PUBLISHED) {
            Log.e(TAG,"-->onRemoteStreamAdded-->no");
            if(type.equals("2")){
                LOCAL_TWO_X = LOCAL_TWO_WIDTH;
            }else if(type.equals("3")){
                LOCAL_THREE_X = LOCAL_THREE_WIDTH;
            }else if(type.equals("4")){
                LOCAL_FOUR_X = LOCAL_FOUR_WIDTH;
            }
        } else {
            // Views are built on the UI thread; the renderer joins surfaceHashMap before it is set
            // up.
            runOnUiThread(new Runnable() {
                public void run() {
                    Log.e(TAG,"-->RemoteStreamAdded-->mId:"+mId);
                    mMessage.setVisibility(View.GONE);
                    isConnected = true;
                    final PercentFrameLayout layout = new PercentFrameLayout(PeerVideoActivity.this.getApplicationContext());
                    SurfaceViewRenderer remoteVideoView  = new SurfaceViewRenderer(getApplicationContext());
                    surfaceHashMap.put(connection.getConnectionId(), remoteVideoView);
                    layout.setPadding(1, 1, 1, 1);
                    // Type "2" has one remote slot, at X 50, and does not advance the cursor.
                    if(type.equals("2")){
                        layout.setPosition(LOCAL_TWO_X, LOCAL_TWO_Y, LOCAL_TWO_WIDTH, LOCAL_TWO_HEIGHT);
                        remoteVideoView.init(rootEglBase.getEglBaseContext(), null);
                        remoteVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        remoteVideoView.setZOrderMediaOverlay(false);
                        remoteVideoView.setMirror(true);
                        remoteVideoView.setTag(mId);

                    }else if(type.equals("3")){
                        layout.setPosition(LOCAL_THREE_X, LOCAL_THREE_Y, LOCAL_THREE_WIDTH, LOCAL_THREE_HEIGHT);
                        remoteVideoView.init(rootEglBase.getEglBaseContext(), null);
                        remoteVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        remoteVideoView.setZOrderMediaOverlay(false);
                        remoteVideoView.setMirror(true);
                        remoteVideoView.setTag(mId);
                        isBigMaps.put(mId, true);
                        LOCAL_THREE_X = LOCAL_THREE_X + LOCAL_THREE_WIDTH;
                    }else if(type.equals("4")){
                        layout.setPosition(LOCAL_FOUR_X, LOCAL_FOUR_Y, LOCAL_FOUR_WIDTH, LOCAL_FOUR_HEIGHT);
                        remoteVideoView.init(rootEglBase.getEglBaseContext(), null);
                        remoteVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        remoteVideoView.setZOrderMediaOverlay(false);
                        remoteVideoView.setMirror(true);
                        remoteVideoView.setTag(mId);
                        // Moves the 2x2 cursor: after (50,0) comes (0,50), and after (0,50) comes
                        // (50,50).
                        if((LOCAL_FOUR_X == LOCAL_FOUR_WIDTH) && (LOCAL_FOUR_Y == 0)) {
                            LOCAL_FOUR_X = 0;
                            LOCAL_FOUR_Y = LOCAL_FOUR_HEIGHT;
                        }else if((LOCAL_FOUR_X == 0) && (LOCAL_FOUR_Y == LOCAL_FOUR_HEIGHT)){
                            LOCAL_FOUR_X = LOCAL_FOUR_WIDTH;
                            LOCAL_FOUR_Y = LOCAL_FOUR_HEIGHT;
                        }
                    }
                    // The renderer was initialized with rootEglBase above, before the stream is
                    // attached to it.
                    nbmWebRTCPeer.attachRendererToRemoteStream(remoteVideoView, stream);
                    TextView txt = new TextView(getApplicationContext());
                    txt.setText(connection.getConnectionId());
                    txt.setTextColor(getResources().getColor(EUExUtil.getResColorID("red")));
                    layout.addView(remoteVideoView);
                    layout.addView(txt);
                    // The tile is stored under the connection id that removeStream and
                    // updateVideoView read.
                    maps.put(connection.getConnectionId(), layout);
                    IdsMaps.put(mId, connection.getConnectionId());
                    rx_layout.addView(layout);
                    // mId advances only after the tag, isBigMaps and IdsMaps have used it, so all
                    // three share one key per tile.
                    mId++;
                }
            });
        }
    }

    @Override
    public void onRemoteStreamRemoved(MediaStream stream, NBMPeerConnection connection) {
    }

    /**
     * Only logged; the call goes on.
     */
    @Override
    public void onPeerConnectionError(String error) {
        Log.e(TAG, "onPeerConnectionError:" + error);
    }

    @Override
    public void onDataChannel(DataChannel dataChannel, NBMPeerConnection connection) {
    }

    @Override
    public void onBufferedAmountChange(long amount, NBMPeerConnection connection, DataChannel channel) {
    }

    @Override
    public void onStateChange(NBMPeerConnection connection, DataChannel channel) {
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer, NBMPeerConnection connection, DataChannel channel) {
    }

    @Override
    public void onRoomResponse(RoomResponse response) {
        Log.e(TAG, "Enter with RoomResponse :" + response.getMethod());
        if (response.getMethod() == KurentoRoomAPI.Method.JOIN_ROOM) {
            // Users already in the room with their published flags. The new map replaces the
            // static one, including entries put there before this response.
            userPublishList = new ConcurrentHashMap<String, Boolean>(response.getUsers());
        } else {
            int id = response.getId();
            // Our own answer must match the latest request id; a remote user's answer matches the
            // id of the receive request made for that user. Other responses are ignored.
            if (id == publishVideoRequestId || videoRequestUserMapping.containsKey(id)) {
                // The answer SDP is the first value under "sdpAnswer".
                SessionDescription sd = new SessionDescription(SessionDescription.Type.ANSWER, response.getValue("sdpAnswer").get(0));
                if (callState == CallState.PUBLISHING) {
                    callState = CallState.PUBLISHED;
                    nbmWebRTCPeer.processAnswer(sd, "local");
                    // Offers to users who published before us run on the executor after our own
                    // answer is applied.
                    executor.execute(offerWhenReady);
                }else if (videoRequestUserMapping.containsKey(id)) {
                    callState = CallState.RECEIVING_REMOTE_USER;
                    nbmWebRTCPeer.processAnswer(sd, videoRequestUserMapping.get(id));
                }

            }
        }
    }

    @Override
    public void onRoomError(RoomError error) {
        if (error.getCode() == 104) { //Only consider this as fatal
            showFinishingError("Room error", "Username already taken");
        }
    }

    @Override
    public void onRoomNotification(RoomNotification notification) {
        Log.e(TAG, "Enter with onRoomNotification :" + notification.getMethod());
        Map<String, Object> map = notification.getParams();
        // A user already in the list keeps its flag, so one marked false after an offer is not
        // offered again.
        if (notification.getMethod().equals("participantPublished")) {
            final String user = map.get("id").toString();
            if(userPublishList.get(user) == null) {
                userPublishList.put(user, true);
            }
            Log.e(TAG, "I'm " +username+ " DERP: Other peer published already:"+notification.toString());
        } else if (notification.getMethod().equals("iceCandidate")) {
            String sdpMid = map.get("sdpMid").toString();
            // sdpMLineIndex arrives as text and is parsed to an int.
            int sdpMLineIndex = Integer.valueOf(map.get("sdpMLineIndex").toString());
            String sdp = map.get("candidate").toString();
            IceCandidate ic = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
            // A candidate for our own endpoint (our username) goes to our own connection, any other
            // to the sender's endpoint.
            if (notification.getParam("endpointName").toString().equals(username)) {
                nbmWebRTCPeer.addRemoteIceCandidate(ic, "local");
            } else {
                nbmWebRTCPeer.addRemoteIceCandidate(ic, notification.getParam("endpointName").toString());
            }
        } else if (notification.getMethod().equals("participantLeft")) {
            final String name = notification.getParam("name").toString();
            // The tiles and their maps belong to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    removeStream(name);
                }
            });
        } else if (notification.getMethod().equals("participantJoined")) {
            // A joining user is marked false and offered at once, and this callback blocks for the
            // 2000 ms pause in GenerateOfferForRemote.
            Log.e(TAG,"METHOD_PARTICIPANT_JOINED" + map.get("id").toString());
            String user = map.get("id").toString();
            userPublishList.put(user, false);
            GenerateOfferForRemote(user);
        }
    }

    @Override
    public void onRoomConnected() {
        // The peer is built from the local renderer and shared EGL context only while the socket
        // is up, then initialized before the room join is sent.
        if (kurentoRoomAPI.isWebSocketConnected()) {
            nbmWebRTCPeer = new NBMWebRTCPeer(peerConnectionParameters, this, localView, this, rootEglBase.getEglBaseContext());
            Log.i(TAG, "Initializing nbmWebRTCPeer...");
            nbmWebRTCPeer.initialize();
            joinRoom();
        }
    }
    @Override
    public void onRoomDisconnected() {
        // The dialog needs the UI thread; its OK button finishes the activity.
        runOnUiThread(new Runnable() {
            public void run() {
                showFinishingError("Disconnected", "You have been disconnected from room.");
            }
        });
    }

}
