/* SKELETON: room client replacement (helper fills). */
package fi.vtt.nubomedia.kurentoroomclientandroid;

public class RoomError {
    public int getCode() {
        return 0;
    }
}
