package com.calvevo.selectFile.model;

import java.io.Serializable;

/**
 * Parameters of the player: the uri to play.
 */
public class VideoBean implements Serializable {
    private String uri;

    public String getUri() {
        return uri;
    }
}
