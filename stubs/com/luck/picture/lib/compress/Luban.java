/* SKELETON: picture picker replacement (helper fills). */
package com.luck.picture.lib.compress;

public class Luban {
    public static final int THIRD_GEAR = 3;
}
