/*
 * Lets the user pick one to nine images, scales each by the requested quality, stamps optional
 * watermark images, writes each as a JPEG under an external-storage folder and passes the list to
 * UploadService; the activity then returns the uploaded paths and each file's height and width.
 * onCreate reads the UploadInfo, asks for storage permission, opens the gallery, registers the
 * broadcast receiver and starts background downloads of the watermarks. onActivityResult runs
 * editorPic on a worker thread, which waits for those downloads and calls saveAndUploadBitmapFile
 * per image to fill fileInfos and ImageFileSize before starting the service. The receiver counts
 * finished uploads against fileInfos, and both completion and failure delete the working folder
 * and close the activity.
 */
package com.calvevo.selectFile;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvevo.selectFile.model.SerializableMap;
import com.calvevo.selectFile.model.UploadInfo;
import com.calvevo.selectFile.uploadFile.FileInfo;
import com.calvevo.selectFile.uploadFile.UploadService;
import com.calvevo.selectFile.utils.BitmapUtil;
import com.calvevo.selectFile.utils.Utils;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.compress.Luban;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.permissions.RxPermissions;
import com.luck.picture.lib.tools.PictureFileUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

public class ImageSelectActivity extends BaseActivity {
    /**
     * Handed to the picker as the preselection while still empty, then replaced by the picker's
     * result.
     */
    private List<LocalMedia> selectList = new ArrayList<>();
    Intent upIntent;
    /**
     * Server paths from ACTION_FINISH broadcasts in arrival order, returned under "data".
     */
    private ArrayList<String> paths = new ArrayList<String>();
    
    private TextView loading_txt;
    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts are only handled while
     * the activity exists.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_UPDATE".equals(intent.getAction())) {
                loading_txt.setText("正在上传.......");
            } else if ("ACTION_FINISH".equals(intent.getAction())) {
                Log.e("ImageSelectActivity", intent.getStringExtra("path"));

                paths.add(intent.getStringExtra("path"));
                // Completion is counted, not matched by file: with three JPEGs queued, the third
                // ACTION_FINISH builds the result.
                if(paths.size() == fileInfos.size())
                {
                    // Sizes are keyed by saved file name, each value holding height then width.
                    SerializableMap mymap = new SerializableMap();
                    mymap.setMap(ImageFileSize);
                    Intent intent1 = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("sizes", mymap);
                    bundle.putStringArrayList("data", paths);
                    intent1.putExtras(bundle);
                    ImageSelectActivity.this.setResult(RESULT_OK, intent1);
    
                    // The saved JPEGs are needed only until every upload reports back.
                    File file = new File(fileRoot);
                    Utils.RecursionDeleteFile(file);
                    ImageSelectActivity.this.finish();
                }
            } else if ("ACTION_FAIL".equals(intent.getAction())) {
                // One failed upload abandons the whole batch, deleting all saved images.
                File file = new File(fileRoot);
                Utils.RecursionDeleteFile(file);
                Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_SHORT)
                        .show();
                ImageSelectActivity.this.finish();
            }
        }
    };
    /**
     * Supplies the quality, both watermark URLs and the server path.
     */
    private UploadInfo info;
    /**
     * Theme watermark, written by wbitmapThread and read in editorPic only after joining it.
     */
    Bitmap wbitmap;
    private Bitmap wbitmapUser;
    private Thread wbitmapThread;
    private Thread wbitmapUserThread;

    /**
     * Ends with a slash so file names can be appended directly.
     */
    private String fileRoot = Environment.getExternalStorageDirectory()
            .getPath() + "/editorImg/";
    /**
     * Filled on the worker thread; its size is the number of ACTION_FINISH broadcasts needed
     * before returning.
     */
    private ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();
    private HashMap<String, ArrayList<Integer>> ImageFileSize =
            new HashMap<String, ArrayList<Integer>>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(EUExUtil.getResLayoutID("select_result_deal"));
        loading_txt = (TextView) findViewById(EUExUtil.getResIdID("loading_text_tv"));
        // The launching intent must carry a "data" bundle holding an UploadInfo under "bean".
        Bundle bundle = getIntent().getBundleExtra("data");
        info = (UploadInfo) bundle.getSerializable("bean");
        // Later parsed with Integer.valueOf, so it must hold a decimal integer.
        quality = info.getQuality();

        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/editorImg");
        if (!file.exists())
            file.mkdirs();
        // The gallery opens right after subscribing, without waiting for this answer; a denial
        // only shows a toast, a grant clears the picker's cache folder.
        RxPermissions permissions = new RxPermissions(this);
        permissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        if (aBoolean) {
                            PictureFileUtils.deleteCacheDirFile(ImageSelectActivity.this);

                        } else {
                            Toast.makeText(ImageSelectActivity.this,
                                    "读取内存卡权限被拒绝", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
        // Returns one to nine images, or a camera shot, through onActivityResult with
        // CHOOSE_REQUEST.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .theme(EUExUtil.getResStyleID("picture.QQ.style"))
                .maxSelectNum(9)
                .minSelectNum(1)
                .imageSpanCount(4)
                .selectionMode(PictureConfig.MULTIPLE)
                .previewImage(true)
                .previewVideo(false)
                .enablePreviewAudio(false)
                .compressGrade(Luban.THIRD_GEAR)
                .isCamera(true)
                .isZoomAnim(true)
                .compress(true)
                .compressMode(PictureConfig.LUBAN_COMPRESS_MODE)
                .glideOverride(160, 160)
                .isGif(false)
                .openClickSound(false)
                .selectionMedia(selectList)
                .forResult(PictureConfig.CHOOSE_REQUEST);

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UPDATE");
        filter.addAction("ACTION_FINISH");
        filter.addAction("ACTION_FAIL");
        // Uploads start only after the picker returns, so the receiver is in place before any
        // broadcast can arrive.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        // Watermark images are fetched in the background while the user picks photos
        if (info.getImgUrl() != null && !info.getImgUrl().equals("")) {
            // Because editorPic joins this thread before reading wbitmapUser, the assignment made
            // here is visible there.
            wbitmapUserThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    wbitmapUser = BitmapUtil.getBitmapForUrl(info.getImgUrl());
                }
            });
            wbitmapUserThread.start();
        } else {
            // A null watermark picks the matching branch in editorPic.
            wbitmapUser = null;
        }

        if (info.getThemeImgUrl() != null && !info.getThemeImgUrl().equals("")) {
            wbitmapThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    wbitmap = BitmapUtil.getBitmapForUrl(info.getThemeImgUrl());
                }
            });
            wbitmapThread.start();
        } else {
            wbitmap = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }
    private ProgressDialog mProgressDialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code leaves the activity open on its loading text.
        if (resultCode == RESULT_OK) {

            loading_txt.setText("正在处理中.......");
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    selectList = PictureSelector.obtainMultipleResult(data);

                    // Decoding, scaling and writing run off the main thread; toasts are posted
                    // back through runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            editorPic(selectList);
                        }
                    }).start();
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            ImageSelectActivity.this.finish();
        }
    }

    private String quality;

    /**
     * Processes images in order and stops at the first unreadable file or memory error, finishing
     * without starting the upload, so nothing from the batch is sent.
     */
    private void editorPic(List<LocalMedia> pathList) {
        // the watermarks may still be downloading
        try {
            if (wbitmapUserThread != null) wbitmapUserThread.join();
            if (wbitmapThread != null) wbitmapThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        upIntent = new Intent(getApplicationContext(), UploadService.class);
        upIntent.setAction("START_UPLOAD_IMG");
        Bitmap map = null;
        Bitmap tmap = null;
        for (LocalMedia localMedia : pathList) {
            try {
                FileInputStream fis = new FileInputStream(localMedia.getPath());
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inTempStorage = new byte[100 * 1024];
                // RGB_565 uses 2 bytes per pixel instead of 4, so a 4000×3000 photo decodes to
                // about 24 MB rather than 48 MB.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                options.inInputShareable = true;
                Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
                fis.close();
                // decodeStream yields null for data it cannot decode; such an image is skipped
                // without a message.
                if (bitmap != null) {
                    // Width below height counts as portrait; square images take the landscape fit.
                    if (bitmap.getWidth() < bitmap.getHeight()) {
                        tmap = BitmapUtil.fitBitmapForPortrait(bitmap, Integer.valueOf(quality));
                    } else if (bitmap.getWidth() >= bitmap.getHeight()) {
                        tmap = BitmapUtil.fitBitmapForLand(bitmap, Integer.valueOf(quality));
                    }
                    // No watermarks keeps the scaled image; only the user image uses
                    // WaterMarkForRight; only the theme image uses WatermarkForIcon; both use
                    // Watermark.
                    if (wbitmap == null) {
                        if (wbitmapUser == null) {
                            map = tmap;
                        } else {
                            map = BitmapUtil.WaterMarkForRight(tmap, wbitmapUser);
                        }
                    } else {
                        if (wbitmapUser == null) {
                            map = BitmapUtil.WatermarkForIcon(tmap, wbitmap);
                        } else {
                            map = BitmapUtil.Watermark(tmap, wbitmap, wbitmapUser);
                        }
                    }

                    saveAndUploadBitmapFile(map);
                }

                // Recycling each iteration keeps roughly one image in memory; when map is tmap,
                // the isRecycled check stops a second recycle.
                if (map != null && !map.isRecycled()) {
                    map.recycle();
                    map = null;
                }
                if (tmap != null && !tmap.isRecycled()) {
                    tmap.recycle();
                    tmap = null;
                }
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ImageSelectActivity.this, "文件损坏或不存在。", Toast.LENGTH_LONG).show();
                    }
                });
                ImageSelectActivity.this.finish();
                return;
            } catch (OutOfMemoryError el) {
                el.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ImageSelectActivity.this, "系统内存不够。", Toast.LENGTH_LONG).show();
                    }
                });
                ImageSelectActivity.this.finish();
                return;
            } catch (IOException ee) {
                ee.printStackTrace();
                ImageSelectActivity.this.finish();
                return;
            }
        }
        // The watermarks are freed only after the loop because every image reuses them.
        if (wbitmap != null && !wbitmap.isRecycled()) {
            wbitmap.recycle();
            wbitmap = null;
        }
        if (wbitmapUser != null && !wbitmapUser.isRecycled()) {
            wbitmapUser.recycle();
            wbitmapUser = null;
        }

        // The service receives every queued file and the destination in one intent.
        upIntent.putExtra("fileInfo", fileInfos);
        upIntent.putExtra("serverPath", info.getServerPath());
        getApplicationContext().startService(upIntent);

    }

    private ImageView img;

    /**
     * Only writes the JPEG and queues a FileInfo; uploading happens in UploadService once
     * editorPic sends the list.
     */
    public void saveAndUploadBitmapFile(Bitmap bitmap) {
        Date d = new Date();
        // Names take the form img_<milliseconds>.jpg, shared by the file and its size entry.
        String timestamp = String.valueOf(d.getTime());
        BufferedOutputStream bos = null;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        ArrayList<Integer> sizeList = new ArrayList<Integer>();
        sizeList.add(height);
        sizeList.add(width);
        String imgPath = fileRoot + "img_" + timestamp + ".jpg";
        ImageFileSize.put("img_"+timestamp+".jpg", sizeList);
        File file = new File(imgPath);
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            // Full JPEG quality, since the bitmap was already sized from the requested quality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write returns before queuing, so the image is left out of the upload and
            // the completion count, though its size entry stays.
            return;
        } finally {
            try {
                if (bos != null) bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileInfo fileInfo = new FileInfo();
        fileInfo.setFilePath(file.getPath());
        fileInfo.setName(file.getName());
        // Read after the stream is closed so the length covers the whole file.
        fileInfo.setSize(file.length());
        // Every file queued here is flagged as chunked for the service.
        fileInfo.setIsChunk(true);
        fileInfos.add(fileInfo);
    }
}
