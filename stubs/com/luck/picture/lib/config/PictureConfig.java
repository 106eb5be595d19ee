/* SKELETON: picture picker replacement (helper fills). */
package com.luck.picture.lib.config;

public class PictureConfig {
    public static final int MULTIPLE = 2;
    public static final int CHOOSE_REQUEST = 188;
    public static final int LUBAN_COMPRESS_MODE = 1;
}
