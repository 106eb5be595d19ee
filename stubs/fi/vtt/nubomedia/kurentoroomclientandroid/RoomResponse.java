/*
 * Replacement for the nubomedia room client's RoomResponse: the result of one request, with the
 * method of that request.
 */
package fi.vtt.nubomedia.kurentoroomclientandroid;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomResponse {
    private final int id;
    private final KurentoRoomAPI.Method method;
    private final JsonObject result;

    RoomResponse(int id, KurentoRoomAPI.Method method, JsonObject result) {
        this.id = id;
        this.method = method;
        this.result = result;
    }

    public KurentoRoomAPI.Method getMethod() {
        return method;
    }

    public int getId() {
        return id;
    }

    /** The users already in the room (joinRoom's "value"), each mapped to whether it publishes. */
    public Map<String, Boolean> getUsers() {
        Map<String, Boolean> users = new HashMap<>();
        if (result.has("value")) {
            for (JsonElement user : result.getAsJsonArray("value")) {
                JsonObject u = user.getAsJsonObject();
                users.put(u.get("id").getAsString(), u.has("streams") && u.getAsJsonArray("streams").size() > 0);
            }
        }
        return users;
    }

    /** The result's value for key as a list of strings (empty when missing). */
    public List<String> getValue(String key) {
        List<String> values = new ArrayList<>();
        JsonElement value = result.get(key);
        if (value instanceof JsonArray) {
            for (JsonElement v : (JsonArray) value) {
                values.add(v.getAsString());
            }
        } else if (value != null && !value.isJsonNull()) {
            values.add(value.getAsString());
        }
        return values;
    }

    @Override
    public String toString() {
        return "RoomResponse " + method + " (request " + id + "): " + result;
    }
}
