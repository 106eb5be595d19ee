package com.calvevo.kurento;

import java.io.Serializable;

/**
 * Parameters of the room call: room, user name, layout type "2", "3" or "4" and the room server's url.
 */
public class LiveBean implements Serializable {
    private String roomId;
    private String username;
    private String type;
    private String url;

    public String getRoomId() {
        return roomId;
    }

    public String getUsername() {
        return username;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
