/* Replacement for the picture-picker library (com.luck.picture.lib): the system picker (ACTION_GET_CONTENT) for the mime type; picked file Uris come back as LocalMedia. */
package com.luck.picture.lib.entity;

public class LocalMedia {
    private final String path;

    public LocalMedia(String path) {
        this.path = path;
    }

    /** The picked file's path (a file Uri's path, else the Uri text). */
    public String getPath() {
        return path;
    }
}
