/* Replacement for the picture-picker library (com.luck.picture.lib): the system picker (ACTION_GET_CONTENT) for the mime type; picked file Uris come back as LocalMedia. */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.PictureFileUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class PictureSelector {
    /** maxSelectNum of the last forResult: obtainMultipleResult keeps at most that many. */
    static int maxSelectNum = Integer.MAX_VALUE;
    /** Application context of the last forResult, to copy content Uris into the picker's cache folder. */
    static Context appContext;
    final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(this, mimeType);
    }

    /** The picked files of a picker result: its ClipData items, else its data Uri. */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> list = new ArrayList<>();
        if (data == null) {
            return list;
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount() && list.size() < maxSelectNum; i++) {
                add(list, clip.getItemAt(i).getUri());
            }
        } else {
            add(list, data.getData());
        }
        return list;
    }

    private static void add(List<LocalMedia> list, Uri uri) {
        if (uri == null) {
            return;
        }
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
        if ("content".equals(uri.getScheme()) && appContext != null) {
            // the callers read a file path: copy the picked content into cacheDir/picture_cache
            try (InputStream in = appContext.getContentResolver().openInputStream(uri)) {
                File dir = PictureFileUtils.cacheDir(appContext);
                dir.mkdirs();
                File file = File.createTempFile("pick_", "_" + uri.getLastPathSegment().replaceAll("[^\\w.-]", "_"), dir);
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                path = file.getPath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        list.add(new LocalMedia(path));
    }
}
