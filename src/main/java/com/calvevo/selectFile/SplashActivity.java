/*
 * Shows a full-screen start image whose URL comes from the UploadInfo in the launching intent. It
 * loads the image as an animated GIF when the URL ends in .gif in any letter case, and as a bitmap
 * otherwise. An "isExit" extra closes the activity instead, either at creation or when a later
 * intent is delivered to the running instance.
 */
package com.calvevo.selectFile;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calvevo.selectFile.model.UploadInfo;

import java.util.Locale;

import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

public class SplashActivity extends BaseActivity {
    private ImageView startImg;
    private UploadInfo info;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(EUExUtil.getResLayoutID("plugin_activity_start"));
        Intent intent = getIntent();
        // The exit check runs before any view or extra is read, so an exit intent needs no "data"
        // bundle.
        boolean isExit = intent.getBooleanExtra("isExit", false);
        if (isExit) {
            Log.e("SplashActivity", "Enter and Leave");
            finish();
            return;
        }
        startImg = (ImageView) findViewById(EUExUtil.getResIdID("start_img"));
        // Requires a "data" bundle holding an UploadInfo under "bean"; a missing bundle throws
        // here.
        info = (UploadInfo) intent.getBundleExtra("data").getSerializable("bean");
        // Uppercasing with Locale.ENGLISH makes ".gif" and ".Gif" match on any device locale.
        if (info.getImgUrl().toUpperCase(Locale.ENGLISH).endsWith(".GIF")) {
            Glide.with(this)
                    .asGif()
                    .load(info.getImgUrl())
                    .into(startImg);
        } else {
            Glide.with(this)
                    .asBitmap()
                    .load(info.getImgUrl())
                    .into(startImg);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("SplashActivity", "Enter and Leave");
        boolean isExit = intent.getBooleanExtra("isExit", false);

        if (isExit) {
            Log.e("SplashActivity", "Enter and Leave");
            finish();
        }
    }
}
