/*
 * Replacement for the nubomedia room client's RoomError: the JSON-RPC error a request got.
 */
package fi.vtt.nubomedia.kurentoroomclientandroid;

public class RoomError {
    private final int id;
    private final int code;
    private final String message;

    RoomError(int id, int code, String message) {
        this.id = id;
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "RoomError " + code + " (request " + id + "): " + message;
    }
}
