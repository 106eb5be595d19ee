/* SKELETON (helper fills). */
package com.calvevo.kurento;

public class NBMPeerConnection {
    public String getConnectionId() {
        return null;
    }
}
