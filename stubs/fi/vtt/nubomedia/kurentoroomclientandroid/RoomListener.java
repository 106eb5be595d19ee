/* SKELETON: room client replacement (helper fills). */
package fi.vtt.nubomedia.kurentoroomclientandroid;

public interface RoomListener {
    void onRoomResponse(RoomResponse response);

    void onRoomError(RoomError error);

    void onRoomNotification(RoomNotification notification);

    void onRoomConnected();

    void onRoomDisconnected();
}
