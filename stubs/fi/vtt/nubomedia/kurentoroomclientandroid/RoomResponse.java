/* SKELETON: room client replacement (helper fills). */
package fi.vtt.nubomedia.kurentoroomclientandroid;

import java.util.List;
import java.util.Map;

public class RoomResponse {
    public KurentoRoomAPI.Method getMethod() {
        return null;
    }

    public int getId() {
        return 0;
    }

    public Map<String, Boolean> getUsers() {
        return null;
    }

    public List<String> getValue(String key) {
        return null;
    }
}
