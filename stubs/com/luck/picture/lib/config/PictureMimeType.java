/* SKELETON: picture picker replacement (helper fills). */
package com.luck.picture.lib.config;

public class PictureMimeType {
    public static int ofImage() { return 1; }
    public static int ofVideo() { return 2; }
    public static int ofAudio() { return 3; }
}
