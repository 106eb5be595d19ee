/* SKELETON (helper fills). */
package com.calvevo.kurento;

import android.content.Context;

import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

public class NBMWebRTCPeer {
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

    public NBMWebRTCPeer(NBMMediaConfiguration config, Context context, SurfaceViewRenderer localRenderer,
                         Observer observer, EglBase.Context eglContext) {
    }

    public void initialize() {
    }

    public void generateOffer(String connectionId, boolean includeLocalMedia) {
    }

    public void processAnswer(SessionDescription remoteAnswer, String connectionId) {
    }

    public void addRemoteIceCandidate(IceCandidate remoteIceCandidate, String connectionId) {
    }

    public void closeConnection(String connectionId) {
    }

    public void close() {
    }

    public void switchCameraPosition() {
    }

    public void startLocalMedia() {
    }

    public void stopLocalMedia() {
    }

    public void attachRendererToRemoteStream(SurfaceViewRenderer remoteRender, MediaStream remoteStream) {
    }
}
