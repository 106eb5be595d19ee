/* SKELETON: room client replacement (helper fills). */
package fi.vtt.nubomedia.kurentoroomclientandroid;

import java.util.Map;

public class RoomNotification {
    public String getMethod() {
        return null;
    }

    public Map<String, Object> getParams() {
        return null;
    }

    public Object getParam(String name) {
        return null;
    }
}
