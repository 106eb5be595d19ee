/* Replacement for the picture-picker library (com.luck.picture.lib): the system picker (ACTION_GET_CONTENT) for the mime type; picked file Uris come back as LocalMedia. */
package com.luck.picture.lib.config;

public class PictureConfig {
    public static final int MULTIPLE = 2;
    public static final int CHOOSE_REQUEST = 188;
    public static final int LUBAN_COMPRESS_MODE = 1;
}
