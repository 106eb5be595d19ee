/* SKELETON: room client replacement (helper fills). */
package fi.vtt.nubomedia.kurentoroomclientandroid;

import fi.vtt.nubomedia.utilitiesandroid.LooperExecutor;

import java.security.cert.Certificate;

public class KurentoRoomAPI {
    public enum Method {JOIN_ROOM, PUBLISH_VIDEO, UNPUBLISH_VIDEO, RECEIVE_VIDEO, STOP_RECEIVE_VIDEO, ON_ICE_CANDIDATE, LEAVE_ROOM, SEND_MESSAGE, CUSTOM_REQUEST}

    public KurentoRoomAPI(LooperExecutor executor, String uri, RoomListener listener) {
    }

    public void addTrustedCertificate(String alias, Certificate cert) {
    }

    public void useSelfSignedCertificate(boolean use) {
    }

    public boolean isWebSocketConnected() {
        return false;
    }

    public void connectWebSocket() {
    }

    public void disconnectWebSocket() {
    }

    public void sendJoinRoom(String userId, String roomId, boolean dataChannelsEnabled, int id) {
    }

    public void sendLeaveRoom(int id) {
    }

    public void sendPublishVideo(String sdpOffer, boolean doLoopback, int id) {
    }

    public void sendReceiveVideoFrom(String sender, String streamId, String sdpOffer, int id) {
    }

    public void sendOnIceCandidate(String endpointName, String candidate, String sdpMid, String sdpMLineIndex, int id) {
    }
}
