/* Replacement for the picture-picker library (com.luck.picture.lib): the system picker (ACTION_GET_CONTENT) for the mime type; picked file Uris come back as LocalMedia. */
package com.luck.picture.lib.tools;

import android.content.Context;

import java.io.File;

public class PictureFileUtils {
    /** Deletes the picker's cache folder, cacheDir/picture_cache. */
    public static void deleteCacheDirFile(Context context) {
        delete(cacheDir(context));
    }

    /** The picker's cache folder (copies of picked content Uris). */
    public static File cacheDir(Context context) {
        return new File(context.getCacheDir(), "picture_cache");
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
