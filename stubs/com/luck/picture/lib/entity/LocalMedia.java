/* SKELETON: picture picker replacement (helper fills). */
package com.luck.picture.lib.entity;

public class LocalMedia {
    public String getPath() {
        return null;
    }
}
