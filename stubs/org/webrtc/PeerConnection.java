/*
 * Stand-in for WebRTC's PeerConnection (a native media engine can't be had here). It negotiates in
 * plain SDP text and moves no media: an offer has an audio and a video section, sendrecv when a
 * local stream was added and recvonly otherwise; setting a local description gathers one host
 * candidate on 127.0.0.1; an answer that sends media to us brings a remote stream, and a remote
 * candidate after it connects ICE. Like the real engine, it changes its state during the call and
 * reports on its own signalling thread, some time after the call has returned.
 */
package org.webrtc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    public enum IceConnectionState {NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED}

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState state);

        void onAddStream(MediaStream stream);
    }

    public interface SdpObserver {
        void onCreateSuccess(SessionDescription sdp);

        void onSetSuccess();

        void onCreateFailure(String error);

        void onSetFailure(String error);
    }

    /** How long the engine takes before it reports (creating, applying, gathering). */
    private static final long LATENCY_MS = 100;
    private static final ScheduledExecutorService SIGNALLING = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "signalling");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicInteger ports = new AtomicInteger(50000);

    private final Observer observer;
    private final int port = ports.getAndIncrement();
    private MediaStream localStream;
    private SessionDescription remoteDescription;
    private boolean offering;
    private IceConnectionState iceState = IceConnectionState.NEW;

    public PeerConnection(Observer observer) {
        this.observer = observer;
    }

    private static void report(Runnable event) {
        SIGNALLING.schedule(event, LATENCY_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void addStream(MediaStream stream) {
        localStream = stream;
    }

    public synchronized void createOffer(final SdpObserver sdpObserver) {
        if (iceState == IceConnectionState.CLOSED) {
            report(() -> sdpObserver.onCreateFailure("PeerConnection is closed"));
            return;
        }
        String direction = localStream != null ? "a=sendrecv\r\n" : "a=recvonly\r\n";
        final String sdp = "v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio " + port + " UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 127.0.0.1\r\na=mid:audio\r\n" + direction
                + "a=rtpmap:111 opus/48000/2\r\n"
                + "m=video " + port + " UDP/TLS/RTP/SAVPF 100\r\nc=IN IP4 127.0.0.1\r\na=mid:video\r\n" + direction
                + "a=rtpmap:100 VP8/90000\r\n";
        report(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp)));
    }

    public synchronized void setLocalDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        if (iceState == IceConnectionState.CLOSED || sdp.type != SessionDescription.Type.OFFER) {
            report(() -> sdpObserver.onSetFailure("Cannot set local " + sdp.type));
            return;
        }
        offering = true;
        report(sdpObserver::onSetSuccess);
        final IceCandidate candidate = new IceCandidate("audio", 0,
                "candidate:1 1 UDP 2122260223 127.0.0.1 " + port + " typ host");
        report(() -> observer.onIceCandidate(candidate));
    }

    public synchronized void setRemoteDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        if (!offering || sdp.type != SessionDescription.Type.ANSWER) {
            report(() -> sdpObserver.onSetFailure("Cannot set remote " + sdp.type + " without a local offer"));
            return;
        }
        remoteDescription = sdp;
        offering = false;
        report(sdpObserver::onSetSuccess);
        setIceState(IceConnectionState.CHECKING);
        if (sdp.description.contains("a=sendrecv") || sdp.description.contains("a=sendonly")) {
            String label = "remote";
            for (String line : sdp.description.split("\r?\n")) {
                if (line.startsWith("s=")) {
                    label = line.substring(2); // the answer's session name tells whose media it is
                }
            }
            final MediaStream stream = new MediaStream(label);
            report(() -> observer.onAddStream(stream));
        }
    }

    /** Takes a remote candidate; false while there is no remote description or when closed. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || iceState == IceConnectionState.CLOSED) {
            return false;
        }
        setIceState(IceConnectionState.CONNECTED);
        return true;
    }

    public synchronized void close() {
        setIceState(IceConnectionState.CLOSED);
    }

    private void setIceState(final IceConnectionState state) {
        if (iceState != state) {
            iceState = state;
            report(() -> observer.onIceConnectionChange(state));
        }
    }
}
