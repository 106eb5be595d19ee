/*
 * Lets the user pick one audio file with PictureSelector, asks UploadService to upload it to the
 * server path from the launching bundle, then waits for local broadcasts to end the screen.
 * onCreate opens the picker and registers the receiver. onActivityResult builds a FileInfo from
 * the chosen file and starts the service. The receiver shows progress text, returns the
 * broadcast's "path" extra as the result's "data" on ACTION_FINISH, or shows a toast and finishes
 * on ACTION_FAIL; a cancelled pick finishes without a result.
 */
package com.calvevo.selectFile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.calvevo.selectFile.model.UploadInfo;
import com.calvevo.selectFile.uploadFile.FileInfo;
import com.calvevo.selectFile.uploadFile.UploadService;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.List;

import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

/**
 * Picks one audio file and uploads it as it is through UploadService; returns its URL under "data".
 */
public class MusicSelectActivity extends BaseActivity {

    private TextView loading_txt;
    /**
     * Upload parameters from the launching intent; only the server path is read here.
     */
    private UploadInfo info;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(EUExUtil.getResLayoutID("select_result_deal"));
        loading_txt = (TextView) findViewById(EUExUtil.getResIdID("loading_text_tv"));

        // The caller must put an UploadInfo under "bean" inside a bundle extra named "data".
        Bundle bundle = getIntent().getBundleExtra("data");
        info = (UploadInfo) bundle.getSerializable("bean");

        // maxSelectNum(1) caps the result list at one entry, which onActivityResult reads as index
        // 0.
        PictureSelector.create(MusicSelectActivity.this)
                .openGallery(PictureMimeType.ofAudio())
                .maxSelectNum(1)
                .selectionMode(PictureConfig.MULTIPLE)
                .forResult(PictureConfig.CHOOSE_REQUEST);

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UPDATE");
        filter.addAction("ACTION_FINISH");
        filter.addAction("ACTION_FAIL");
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity, from before the pick is made until the screen closes.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();
            if ("ACTION_UPDATE".equals(str)) {
                loading_txt.setText("正在上传.......");
            } else if ("ACTION_FINISH".equals(str)) {
                // The uploaded file's location comes from the broadcast's "path" extra and goes
                // back to the caller unchanged under "data".
                MusicSelectActivity.this.setResult(RESULT_OK, new Intent().putExtra("data", intent.getStringExtra("path")));
                finish();
            } else if ("ACTION_FAIL".equals(str)) {
                Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with this request code starts an upload; a cancel of any request
        // finishes the activity, and other results are ignored.
        if (resultCode == RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
            loading_txt.setText("正在处理中.......");
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
            File file = new File(selectList.get(0).getPath());
            FileInfo fileInfo = new FileInfo();
            fileInfo.setFilePath(file.getPath());
            fileInfo.setName(file.getName());
            fileInfo.setSize(file.length());
            fileInfo.setIsChunk(true);
            Intent upIntent = new Intent(getApplicationContext(), UploadService.class);
            upIntent.setAction("START_UPLOAD");
            upIntent.putExtra("fileInfo", fileInfo);
            upIntent.putExtra("serverPath", info.getServerPath());
            // The service is started from the application context; this activity stays open,
            // showing status text, until a finish or fail broadcast arrives.
            getApplicationContext().startService(upIntent);
        } else if (resultCode == RESULT_CANCELED) {
            finish();
        }
    }
}
