/*
 * Lets the user pick one video, shrinks it with FFmpeg through CompressVideoUtil, and hands the
 * result to UploadService, then reports the uploaded path back to the caller. onCreate starts up
 * to two background downloads of overlay images, loads the FFmpeg binary and opens the picker.
 * onActivityResult then runs getDuration, getDisting and compressVideo on a worker thread. The
 * download threads share imgUrl and leftImgUrl with compressVideo, which joins them before
 * reading. getDisting sets isNormal before compressVideo uses it, and compressVideo sets out,
 * which the broadcast receiver later deletes once the upload ends.
 */
package com.calvevo.selectFile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.calvevo.selectFile.interfaces.CompressVideoListener;
import com.calvevo.selectFile.model.UploadInfo;
import com.calvevo.selectFile.uploadFile.FileInfo;
import com.calvevo.selectFile.uploadFile.UploadService;
import com.calvevo.selectFile.utils.BitmapUtil;
import com.calvevo.selectFile.utils.CompressVideoUtil;
import com.calvevo.selectFile.utils.Utils;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.compress.Luban;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DebugUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

public class VideoSelectActivity extends BaseActivity {

    /**
     * Replaced by the picker's result in onActivityResult; only its first entry is processed.
     */
    private List<LocalMedia> selectList = new ArrayList<>();
    private TextView loading_txt;
    /**
     * FFmpeg target bitrate chosen from the quality code; a code other than "1", "2" or "3" leaves
     * it null.
     */
    private String quality;
    /**
     * Local path of the downloaded overlay image, written by imgUrlThread and null when there is
     * no URL or the download gave no bitmap.
     */
    private String imgUrl;
    private String leftImgUrl;
    private Thread imgUrlThread;
    private Thread leftImgUrlThread;
    private UploadInfo info;
    private String imgPath;
    File ImgFile;
    /**
     * Output video path, set by compressVideo and deleted by the receiver when the upload finishes
     * or fails.
     */
    String out =null;
    /**
     * True when the source fits under 800 pixels on both sides, as decided by getDisting.
     */
    private boolean isNormal =true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(EUExUtil.getResLayoutID("select_result_deal"));
        loading_txt = (TextView) findViewById(EUExUtil.getResIdID("loading_text_tv"));

        Bundle bundle = getIntent().getBundleExtra("data");
        info = (UploadInfo)bundle.getSerializable("bean");
        // Quality codes map as 1 to 600K, 2 to 300K and 3 to 150K.
        if (info.getQuality().equals("1") ) {
            quality = "600K";
        } else if(info.getQuality().equals("2")){
            quality = "300K";
        } else if(info.getQuality().equals("3")){
            quality = "150K";
        }


        // Working folder on external storage, removed recursively when the upload finishes or
        // fails.
        ImgFile = new File(Environment.getExternalStorageDirectory().getPath() +"/editorImg");

        if (!ImgFile.exists()){
            ImgFile.mkdirs();
        }

        //准备好叠加Image
       if(info.getImgUrl()!= null && !info.getImgUrl().equals("")){
           // The download runs off the main thread; compressVideo joins this thread so imgUrl is
           // final before compression reads it.
           imgUrlThread = new Thread(new Runnable() {
               @Override
               public void run() {
                   Bitmap bitmap = BitmapUtil.getBitmapForUrl(info.getImgUrl());
                   if (bitmap != null){
                       imgUrl = BitmapUtil.saveBitMapForUrl(bitmap);
                   }
               }
           });
           imgUrlThread.start();
       }else {
           imgUrl = null;
       }

       if (info.getThemeImgUrl()!=null && !info.getThemeImgUrl().equals("")){
           leftImgUrlThread = new Thread(new Runnable() {
               @Override
               public void run() {
                   Bitmap bitmap = BitmapUtil.getBitmapForUrl(info.getThemeImgUrl());
                   if (bitmap != null)
                      leftImgUrl = BitmapUtil.saveBitMapForUrl(bitmap);
               }
           });
           leftImgUrlThread.start();
       }else {
           leftImgUrl = null;
       }


        // The failure handler is empty and the exception is only logged, so a load failure is
        // silent here.
        initFFmpegBinary(this);
        imgPath = getAssetsCacheFile(VideoSelectActivity.this,"kubianzi.png");

        // Opens the gallery for exactly one video, with camera capture allowed and length limits
        // of 301 and 120 seconds passed to the picker. The choice arrives in onActivityResult with
        // CHOOSE_REQUEST.
        PictureSelector.create(VideoSelectActivity.this)
                .openGallery(PictureMimeType.ofVideo())
                .theme(EUExUtil.getResStyleID("picture.QQ.style"))
                .maxSelectNum(1)
                .minSelectNum(1)
                .imageSpanCount(4)
                .selectionMode(PictureConfig.MULTIPLE)
                .previewImage(false)
                .previewVideo(true)
                .enablePreviewAudio(false)
                .compressGrade(Luban.THIRD_GEAR)
                .isCamera(true)
                .isZoomAnim(true)
                .compress(true)
                .compressMode(PictureConfig.LUBAN_COMPRESS_MODE)
                .glideOverride(160,160)
                .isGif(false)
                .videoSecond(301)
                .recordVideoSecond(120)
                .openClickSound(false)
                .selectionMedia(selectList)
                .forResult(PictureConfig.CHOOSE_REQUEST);


        // Registered here and removed in onDestroy, so these actions only reach the activity while
        // it exists.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UPDATE");
        filter.addAction("ACTION_FINISH");
        filter.addAction("ACTION_FAIL");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    /**
     * The finish and fail branches read out, so they rely on compressVideo having set it first. On
     * finish, the broadcast's path extra is returned to the caller as "data" with RESULT_OK.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();
            if ("ACTION_UPDATE".equals(str)) {
                loading_txt.setText("正在上传.......");
            }else if ("ACTION_FINISH".equals(str)){
                Log.e("VideoSelectActivity", intent.getStringExtra("path"));
                File file = new File(out);
                Utils.RecursionDeleteFile(file);
                Utils.RecursionDeleteFile(ImgFile);
                VideoSelectActivity.this.setResult(RESULT_OK,new Intent().putExtra("data",intent.getStringExtra("path")));
                finish();
            } else if ("ACTION_FAIL".equals(str)){
                File file = new File(out);
                Utils.RecursionDeleteFile(file);
                Utils.RecursionDeleteFile(ImgFile);
                Toast.makeText(getApplicationContext(),"上传失败",Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    /**
     * Built on the main thread, so handleMessage can update the TextView. Code 3333 carries
     * compression progress text from compressVideo, and 11 shows the uploading text.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 11){
                loading_txt.setText("正在上传........");
            }else if(msg.what == 3333){
                loading_txt.setText(getResources().getString(EUExUtil.getResStringID("compressing")) + msg.obj);
            }
        }
    };

    private void initFFmpegBinary(Context context) {
        try {
            FFmpeg.getInstance(context).loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {

                }
            });
        }catch (FFmpegNotSupportedException e){
            e.printStackTrace();
        }
    }

    /**
     * Copies an asset into the app cache directory in 1 KB chunks, overwriting any earlier copy.
     * The absolute path is returned even when an IOException was only logged, so the file may be
     * missing or incomplete.
     */
    public String getAssetsCacheFile(Context context, String fileName) {
        File cacheFile = new File(context.getCacheDir(), fileName);
        try {
            InputStream inputStream = context.getAssets().open(fileName);
            try {
                FileOutputStream outputStream = new FileOutputStream(cacheFile);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buf)) > 0) {
                        outputStream.write(buf, 0, len);
                    }
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cacheFile.getAbsolutePath();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CANCELED closes the activity, while any other result code is ignored.
        if (resultCode == RESULT_OK){
            loading_txt.setText("正在处理中.......");
            switch (requestCode){
                case PictureConfig.CHOOSE_REQUEST:
                    // Video
                    selectList = PictureSelector.obtainMultipleResult(data);
                    // The work runs on a new thread because compressVideo blocks on join and media
                    // probing can be slow.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int duration = getDuration(selectList.get(0).getPath());
                            // getDisting must run before compressVideo because it sets isNormal,
                            // which compressVideo passes on.
                            String disting = getDisting(selectList.get(0).getPath());
                            compressVideo(duration,selectList.get(0).getPath(),disting);
                        }
                    }).start();
                    DebugUtil.i("VideoSelectActivity", "onActivityResult:" + selectList.size());
                    break;
            }

        }else if(resultCode == RESULT_CANCELED){
            finish();
        }
    }


    private void compressVideo(int duration,String in,String disting){
        // the overlays may still be downloading
        try {
            if (imgUrlThread != null) imgUrlThread.join();
            if (leftImgUrlThread != null) leftImgUrlThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Naming the output after the current time in milliseconds keeps runs from overwriting
        // each other, for example out_<millis>.mp4 under videoKit.
        Date date = new Date();
        String timeStamp = String.valueOf(date.getTime());
        File file = new File(Environment.getExternalStorageDirectory().getPath() +"/videoKit");
        if (!file.exists()){
            file.mkdirs();
        }
        out = Environment.getExternalStorageDirectory().getPath()+"/videoKit"+"/out_"+timeStamp+".mp4";
        // Both overlay paths may be null when no image was configured or none was downloaded.
        // quality, duration, size string and isNormal are all passed through unchanged.
        CompressVideoUtil.compress(this, in, out, leftImgUrl, imgUrl, quality,duration,disting,isNormal,new CompressVideoListener() {
            @Override
            public void onSuccess(String message) {
                Toast.makeText(getApplicationContext(),message,Toast.LENGTH_LONG).show();
                File file = new File(out);
                // Uploading is handed to the service as a chunked FileInfo with the caller's
                // serverPath. The activity stays open until the service's broadcast arrives.
                Intent upIntent = new Intent(getApplicationContext(),UploadService.class);
                upIntent.setAction("START_UPLOAD");
                FileInfo fileInfo = new FileInfo();
                fileInfo.setFilePath(out);
                fileInfo.setName(file.getName());
                fileInfo.setSize(file.length());
                fileInfo.setIsChunk(true);
                upIntent.putExtra("fileInfo",fileInfo);
                upIntent.putExtra("serverPath",info.getServerPath());
                getApplicationContext().startService(upIntent);

            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(getApplicationContext(),message,Toast.LENGTH_LONG).show();
                // Closes without deleting out, unlike the receiver's fail branch.
                finish();
            }

            @Override
            public void onProgress(String progress) {
                super.onProgress(progress);
                // Progress goes through the handler so the TextView is only touched on the main
                // thread.
                Message msg = handler.obtainMessage();
                msg.what = 3333;
                msg.obj = progress;
                handler.sendMessage(msg);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Returns the length in whole seconds, rounded. For example, 90500 ms becomes 90.5 and then
     * 91. An IOException from setDataSource or prepare is only logged.
     */
    public int getDuration(String audioPath) {
        MediaPlayer uri = new MediaPlayer();
        try {
            uri.setDataSource(audioPath);
            uri.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int duration = (int) Math.round(((double) uri.getDuration() / 1000));
        uri.release();
        return duration;
    }

    /**
     * Builds the "WxH" target size for FFmpeg. A source under 800 on both sides keeps its size, so
     * 640x480 gives "640x480". Otherwise the longer side is scaled to 800 and the other is
     * truncated. A 1000 wide, 700 high clip at rotation 0 gives "800x560", and the same clip at
     * rotation 90 gives "560x800". A rotation outside 0, 90, 180 and 270 returns an empty string.
     */
    private String getDisting(String Path){
        String result ="";
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(Path);
        // extractMetadata returns null for a missing key, and parseInt then throws.
        int height = Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));//视频高
        int width = Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));//视频宽
        int rotation = Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        try {
            media.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.e("VideoSelectActivity","height:"+height + ", width:"+ width+",rotation:"+rotation);

       if (height < 800 && width < 800){
           result = width + "x" + height;
           isNormal = true;
       }else {
           isNormal = false;
            if (rotation == 90 ||rotation == 270  ){
                if (height >= width){
                    float newWidth =  width *(800f/height);
                    result = 800 +"x" + (int)newWidth;
                }else if (height < width){
                    float newHeight =  height*(800f/width);
                    result = (int)newHeight +"x" +800;
                }
            } else if (rotation == 0 ||rotation == 180){
                if (height >= width){
                    float newWidth =  width *(800f/height);
                    result = (int)newWidth + "x" + 800 ;
                }else if (height < width){
                    float newHeight =  height*(800f/width);
                    result = 800 + "x" + (int)newHeight;
                }

            }
        }
        return result;
    }
}
