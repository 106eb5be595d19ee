/*
 * Wraps one PeerConnection and serves as both its event observer and its SDP observer, so every
 * result of this connection comes back to one object. An offer takes three steps: createOffer,
 * then onCreateSuccess keeps the offer and sets it as the local description, then onSetSuccess
 * passes it to the observer. A remote answer goes through setRemoteDescription and also ends in
 * onSetSuccess, but with no offer pending, so nothing is reported.
 */
package com.calvevo.kurento;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * One peer connection of NBMWebRTCPeer, named by its connection id ("local" for our own stream, the
 * remote user's name for a subscription). It relays its PeerConnection's events to the observer, on
 * the engine's thread.
 */
public class NBMPeerConnection implements PeerConnection.Observer, PeerConnection.SdpObserver {
    private final String connectionId;
    private final NBMWebRTCPeer.Observer observer;
    final PeerConnection peerConnection;
    /**
     * The offer made but not yet confirmed as set; it is only non-null between onCreateSuccess and
     * the next onSetSuccess, and both read it under this object's lock.
     */
    private SessionDescription pendingOffer;

    NBMPeerConnection(String connectionId, NBMWebRTCPeer.Observer observer) {
        this.connectionId = connectionId;
        this.observer = observer;
        peerConnection = new PeerConnection(this);
    }

    public String getConnectionId() {
        return connectionId;
    }

    void createOffer(MediaStream localStream) {
        // A null stream gives an offer that sends no local media, as for a subscription to a
        // remote user.
        if (localStream != null) {
            peerConnection.addStream(localStream);
        }
        peerConnection.createOffer(this);
    }

    void setRemoteDescription(SessionDescription answer) {
        peerConnection.setRemoteDescription(this, answer);
    }

    void addIceCandidate(IceCandidate candidate) {
        // A refused candidate is not retried; the observer only gets an error naming this
        // connection.
        if (!peerConnection.addIceCandidate(candidate)) {
            observer.onPeerConnectionError("Candidate refused by " + connectionId + ": " + candidate);
        }
    }

    void close() {
        peerConnection.close();
    }

    @Override
    public synchronized void onCreateSuccess(SessionDescription sdp) {
        // Stored before setLocalDescription is called, so the onSetSuccess that follows finds it.
        pendingOffer = sdp;
        peerConnection.setLocalDescription(this, sdp);
    }

    @Override
    public void onSetSuccess() {
        SessionDescription offer;
        // Taking and clearing the offer in one locked step reports each offer once, and the
        // observer call runs outside the lock.
        synchronized (this) {
            offer = pendingOffer;
            pendingOffer = null;
        }
        if (offer != null) {
            // the local offer is set: hand it on (a remote answer being set needs no report)
            observer.onLocalSdpOfferGenerated(offer, this);
        }
    }

    @Override
    public void onCreateFailure(String error) {
        // Errors carry the connection id as a prefix, e.g. "local: " followed by the library's
        // message.
        observer.onPeerConnectionError(connectionId + ": " + error);
    }

    @Override
    public void onSetFailure(String error) {
        observer.onPeerConnectionError(connectionId + ": " + error);
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        observer.onIceCandidate(candidate, this);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        observer.onIceStatusChanged(state, this);
    }

    @Override
    public void onAddStream(MediaStream stream) {
        observer.onRemoteStreamAdded(stream, this);
    }
}
