/*
 * Keeps a map from connection id to NBMPeerConnection, plus the local stream, and sends each call
 * to the connection with that id. initialize should come before generateOffer with local media,
 * because localStream is null until then and the offer would be made without it. processAnswer and
 * addRemoteIceCandidate need a connection that generateOffer has already made; for an unknown id
 * they report an error to the observer. After close, every connection has ended and the local
 * stream is gone, so startLocalMedia and stopLocalMedia do nothing.
 */
package com.calvevo.kurento;

import android.content.Context;
import android.util.Log;

import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The WebRTC side of a call: the local camera stream and one NBMPeerConnection per connection id.
 * Offers, candidates and remote streams reach the observer on the engine's thread, after the call
 * that caused them has returned.
 */
public class NBMWebRTCPeer {
    private static final String TAG = "NBMWebRTCPeer";

    public interface Observer {
        void onInitialize();

        void onLocalSdpOfferGenerated(SessionDescription localSdpOffer, NBMPeerConnection connection);

        void onLocalSdpAnswerGenerated(SessionDescription localSdpAnswer, NBMPeerConnection connection);

        void onIceCandidate(IceCandidate localIceCandidate, NBMPeerConnection connection);

        void onIceStatusChanged(PeerConnection.IceConnectionState state, NBMPeerConnection connection);

        void onRemoteStreamAdded(MediaStream stream, NBMPeerConnection connection);

        void onRemoteStreamRemoved(MediaStream stream, NBMPeerConnection connection);

        void onPeerConnectionError(String error);

        void onDataChannel(DataChannel dataChannel, NBMPeerConnection connection);

        void onBufferedAmountChange(long l, NBMPeerConnection connection, DataChannel channel);

        void onStateChange(NBMPeerConnection connection, DataChannel channel);

        void onMessage(DataChannel.Buffer buffer, NBMPeerConnection connection, DataChannel channel);
    }

    private final NBMMediaConfiguration config;
    private final SurfaceViewRenderer localRenderer;
    private final Observer observer;
    /**
     * A ConcurrentHashMap, so close can remove entries while it walks the key set.
     */
    private final Map<String, NBMPeerConnection> connections = new ConcurrentHashMap<>();
    private MediaStream localStream;
    /**
     * The current camera, only BACK or FRONT once initialize has run, and null before that.
     */
    private NBMMediaConfiguration.NBMCameraPosition camera;

    public NBMWebRTCPeer(NBMMediaConfiguration config, Context context, SurfaceViewRenderer localRenderer,
                         Observer observer, EglBase.Context eglContext) {
        this.config = config;
        this.localRenderer = localRenderer;
        this.observer = observer;
    }

    /** Opens the camera stream, shows it in the local renderer, then calls onInitialize. */
    public void initialize() {
        // Only BACK picks the back camera; ANY and FRONT both give FRONT.
        camera = config.cameraPosition == NBMMediaConfiguration.NBMCameraPosition.BACK
                ? NBMMediaConfiguration.NBMCameraPosition.BACK : NBMMediaConfiguration.NBMCameraPosition.FRONT;
        localStream = new MediaStream("local");
        localRenderer.setStream(localStream);
        observer.onInitialize();
    }

    /** Offers on the connection of that id (made when new), sending our camera stream when asked. */
    public void generateOffer(String connectionId, boolean includeLocalMedia) {
        NBMPeerConnection connection = connections.get(connectionId);
        // A second offer on a known id reuses its connection instead of making a new one.
        if (connection == null) {
            connection = new NBMPeerConnection(connectionId, observer);
            connections.put(connectionId, connection);
        }
        connection.createOffer(includeLocalMedia ? localStream : null);
    }

    public void processAnswer(SessionDescription remoteAnswer, String connectionId) {
        NBMPeerConnection connection = connections.get(connectionId);
        if (connection == null) {
            // An unknown id gives an error such as "No connection bob"; the answer is dropped.
            observer.onPeerConnectionError("No connection " + connectionId);
        } else {
            connection.setRemoteDescription(remoteAnswer);
        }
    }

    public void addRemoteIceCandidate(IceCandidate remoteIceCandidate, String connectionId) {
        NBMPeerConnection connection = connections.get(connectionId);
        if (connection == null) {
            observer.onPeerConnectionError("No connection " + connectionId);
        } else {
            connection.addIceCandidate(remoteIceCandidate);
        }
    }

    public void closeConnection(String connectionId) {
        // Removed before closing, so a second call with the same id finds nothing and does
        // nothing.
        NBMPeerConnection connection = connections.remove(connectionId);
        if (connection != null) {
            connection.close();
        }
    }

    public void close() {
        // Each closeConnection removes the entry being visited; the concurrent map's iterator
        // tolerates this.
        for (String id : connections.keySet()) {
            closeConnection(id);
        }
        if (localStream != null) {
            // Disabled before the reference is dropped, so the stream stops sending even if a
            // renderer still holds it.
            localStream.setEnabled(false);
            localStream = null;
        }
    }

    /** Switches between the front and the back camera; only the front one is shown mirrored. */
    public void switchCameraPosition() {
        // FRONT becomes BACK with mirroring off, and BACK becomes FRONT with mirroring on; if
        // called before initialize, null becomes BACK. Only the field and the renderer change, not
        // the stream.
        camera = camera == NBMMediaConfiguration.NBMCameraPosition.FRONT
                ? NBMMediaConfiguration.NBMCameraPosition.BACK : NBMMediaConfiguration.NBMCameraPosition.FRONT;
        localRenderer.setMirror(camera == NBMMediaConfiguration.NBMCameraPosition.FRONT);
        Log.i(TAG, "camera " + camera);
    }

    public void startLocalMedia() {
        // Before initialize or after close there is no stream, and the call does nothing.
        if (localStream != null) {
            localStream.setEnabled(true);
        }
    }

    public void stopLocalMedia() {
        if (localStream != null) {
            localStream.setEnabled(false);
        }
    }

    public void attachRendererToRemoteStream(SurfaceViewRenderer remoteRender, MediaStream remoteStream) {
        // The peer keeps no record of remote renderers, so the caller must detach or reuse them
        // itself.
        remoteRender.setStream(remoteStream);
    }
}
