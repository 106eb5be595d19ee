/* SKELETON: picture picker replacement (helper fills). */
package com.luck.picture.lib.tools;

public class DebugUtil {
    public static void i(String tag, String msg) {
    }
}
