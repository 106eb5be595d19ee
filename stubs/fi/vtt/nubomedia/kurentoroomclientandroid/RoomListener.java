/*
 * Replacement for the nubomedia room client's RoomListener: what the room socket reports.
 * onRoomConnected and onRoomError come on the main thread, the others on the LooperExecutor's thread.
 */
package fi.vtt.nubomedia.kurentoroomclientandroid;

public interface RoomListener {
    void onRoomResponse(RoomResponse response);

    void onRoomError(RoomError error);

    void onRoomNotification(RoomNotification notification);

    void onRoomConnected();

    void onRoomDisconnected();
}
