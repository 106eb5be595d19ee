/*
 * Plugin bridge that turns JSON parameters from the web page into Intents for launcher, recorder,
 * player and media-picker activities, and turns picker results back into JavaScript. Each start
 * method parses parm[0] with DataHelper.gson, packs the data into extras and starts the activity
 * for a result under a request code. The upload methods store an optional callback id in a field,
 * and onActivityResult reads that field when it reports the picked files. The constructor installs
 * this object as BaseActivity's static listener, so callbackStop and the upload results reach the
 * same JS function.
 */
package com.calvevo.selectFile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.calvevo.selectFile.model.SerializableMap;
import com.calvevo.selectFile.model.UploadBean;
import com.calvevo.selectFile.model.UploadInfo;
import com.calvevo.selectFile.model.VideoBean;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zywx.wbpalmstar.engine.DataHelper;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class EUExVideoRecord extends EUExBase implements BaseActivity.CallBackStartOrStop {
    static final String func_push_result = "uexCloudVcr.onActivityResult";
    static final String func_push_callback = "uexCloudVcr.onCloseSelectFile";
    /**
     * Shared by the launcher, recorder, RTMP push and player. onActivityResult has no case for
     * this code, so their results produce no callback.
     */
    static final int mMyActivityRequestCode = 10003;
    /**
     * Codes 10000 to 10002 select the branches of the switch in onActivityResult.
     */
    public final static int REQUEST_UPLOAD_IMAGE = 10000;
    final static int REQUEST_UPLOAD_MUSIC = 10001;
    final static int REQUEST_UPLOAD_VIDEO = 10002;
    private Context context;
    /**
     * The ids are kept as strings and parsed with Integer.parseInt only when a result arrives.
     * Null means the caller gave no id.
     */
    private String imgUploadId;
    private String musicUploadId;
    private String videoUploadId;


    public EUExVideoRecord(Context context, EBrowserView eBrowserView) {
        super(context, eBrowserView);
        this.context = context;
        // BaseActivity.call is static, so the most recently constructed plugin replaces any
        // earlier one as the listener.
        BaseActivity.setCall(this);
    }

    public void startLauncher(String[] param) {
        // parm must hold at least one element, and parm[0] is the JSON for the bean.
        UploadInfo bean = DataHelper.gson.fromJson(param[0], UploadInfo.class);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("bean", bean);
        intent.putExtra("data", bundle);
        // false marks a normal start. closeLauncher sends the same activity with isExit set to
        // true.
        intent.putExtra("isExit",false);
        intent.setClass(mContext, SplashActivity.class);
        try {
            startActivityForResult(intent, mMyActivityRequestCode);
        } catch (Exception e) {
            Toast.makeText(mContext, "找不到此Activity!!", Toast.LENGTH_LONG).show();
        }
    }

    public void closeLauncher(String[] param) {

        Log.e("EUExVideoRecord", "---startAndExit--------------------");
        Intent intent = new Intent(mContext, SplashActivity.class);
        Log.e("EUExVideoRecord", "---startAndExit--------------------");
        ComponentName cmpName = intent.resolveActivity(mContext.getPackageManager());
        Log.e("EUExVideoRecord", "cmpName:" + cmpName.getClassName());
        boolean bIsExist=false;
        Log.e("EUExVideoRecord", "---onStartAndExit---bIsExist:"+bIsExist);
        // With CLEAR_TOP, if SplashActivity is already in the task, the activities above it are
        // finished and it receives this intent. The intent's isExit extra is true. It is started
        // without a result.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("isExit", true);
        startActivity(intent);
    }

    public void startCloudVcr(String[] parm) {
        UploadBean bean = DataHelper.gson.fromJson(parm[0], UploadBean.class);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("bean", bean);
        intent.putExtra("data", bundle);
        // PreviewActivity, the cloud recorder, reads these two plain extras.
        intent.putExtra("scale", bean.getScale());
        intent.putExtra("ffpemgLink", bean.getFfpemgLink());
        intent.setClass(mContext, PreviewActivity.class);
        try {
            startActivityForResult(intent, mMyActivityRequestCode);
        } catch (Exception e) {
            Toast.makeText(mContext, "找不到此Activity!!", Toast.LENGTH_LONG).show();
        }
    }

    public void startRtmpPush(String[] parm) {
        // Same target and extras as startCloudVcr, but without the "data" bundle that holds the
        // serialized bean.
        UploadBean bean = DataHelper.gson.fromJson(parm[0], UploadBean.class);
        Intent intent = new Intent();
        intent.putExtra("scale", bean.getScale());
        intent.putExtra("ffpemgLink", bean.getFfpemgLink());
        intent.setClass(mContext, PreviewActivity.class);
        try {
            startActivityForResult(intent, mMyActivityRequestCode);
        } catch (Exception e) {
            Toast.makeText(mContext, "找不到此Activity!!", Toast.LENGTH_LONG).show();
        }
    }

    public void setPlayerInfo(String[] parm) {
        // Only the uri travels, inside a bundle under the key "bundle" rather than "data".
        VideoBean bean = DataHelper.gson.fromJson(parm[0], VideoBean.class);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("uri", bean.getUri());
        intent.putExtra("bundle", bundle);
        intent.setClass(mContext, VideoActivity.class);
        try {
            startActivityForResult(intent, mMyActivityRequestCode);
        } catch (Exception e) {
            Toast.makeText(mContext, "找不到此Activity!!", Toast.LENGTH_LONG).show();
        }
    }

    public void imgUpload(String[] parm) {
        // The optional second parameter is a callback id; a one-argument call has none.
        imgUploadId = null;
        if (2 == parm.length) {
            imgUploadId = parm[1];
        }
        UploadInfo bean = DataHelper.gson.fromJson(parm[0], UploadInfo.class);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("bean", bean);
        intent.putExtra("data", bundle);
        intent.setClass(mContext, ImageSelectActivity.class);
        try {
            startActivityForResult(intent, REQUEST_UPLOAD_IMAGE);
        } catch (Exception e) {
            Toast.makeText(mContext, "找不到此Activity!!", Toast.LENGTH_LONG).show();
        }
    }

    public void videoUpload(String[] parm) {
        // Reset on every call, so an id left over from an earlier call is never reused. An id is
        // taken only when exactly two parameters are passed.
        videoUploadId = null;
        if (parm.length == 2) {
            videoUploadId = parm[1];
        }
        UploadInfo bean = DataHelper.gson.fromJson(parm[0], UploadInfo.class);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("bean", bean);
        intent.putExtra("data", bundle);
        intent.setClass(mContext, VideoSelectActivity.class);
        try {
            startActivityForResult(intent, REQUEST_UPLOAD_VIDEO);
        } catch (Exception e) {
            Toast.makeText(mContext, "找不到此Activity!!", Toast.LENGTH_LONG).show();
        }
    }

    public void musicUpload(String[] parm) {
        musicUploadId = null;
        if (parm.length == 2) {
            musicUploadId = parm[1];
        }
        UploadInfo bean = DataHelper.gson.fromJson(parm[0], UploadInfo.class);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("bean", bean);
        intent.putExtra("data", bundle);
        intent.setClass(mContext, MusicSelectActivity.class);
        try {
            startActivityForResult(intent, REQUEST_UPLOAD_MUSIC);
        } catch (Exception e) {
            Toast.makeText(mContext, "找不到此Activity!!", Toast.LENGTH_LONG).show();
        }
    }


    public void callBackPluginJs(String methodName, String jsonData) {
        // 转义后放入单引号字符串，避免数据改变脚本
        String escaped = jsonData == null ? null : jsonData.replace("\\", "\\\\").replace("'", "\\'");
        String js = "javascript:" + "if(" + methodName + "){"
                + methodName + "('" + escaped + "');}";
        onCallback(js);
    }

    @Override
    protected boolean clean() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A fresh object is built for each result. When the result is not RESULT_OK, nothing is
        // sent back, so cancelled pickers stay silent.
        JSONObject json=new JSONObject();

        if (resultCode == Activity.RESULT_OK) {
            int errorCode = 0;
            switch (requestCode) {
                case REQUEST_UPLOAD_IMAGE:
                    // Expects a "data" list of file paths and a "sizes" SerializableMap from a key
                    // to a two-item list.
                    Bundle bundle = data.getExtras();
                    ArrayList<String> pathList = bundle.getStringArrayList("data");
                    SerializableMap map = (SerializableMap) bundle.getSerializable("sizes");
                    HashMap<String,ArrayList<Integer>> mapValues=map.getMap();
                    try {
                        json.put("type", 1);
                        JSONArray array=new JSONArray();
                        for(String path:pathList){
                            JSONObject o=new JSONObject();
                            o.put("url",path);
                            // A size is matched by substring. For path /sdcard/a.jpg and key a.jpg
                            // with sizes [480, 640], this gives
                            // {"url":"/sdcard/a.jpg","h":480,"w":640}. If several keys match, the
                            // last one in HashMap order wins. If none match, the entry holds only
                            // url.
                            for(String key:mapValues.keySet()){
                                if (path.contains(key)){
                                    ArrayList<Integer> sizes=mapValues.get(key);
                                    // Index 0 of the size list is written as height, and index 1
                                    // as width.
                                    o.put("h",sizes.get(0));
                                    o.put("w",sizes.get(1));
                                }
                            }
                            array.put(o);
                        }
                        json.put("path",array);
                        Log.e("ImageSelectActivity",json.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Each result is sent twice: once as a JSON string to
                    // uexCloudVcr.onCloseSelectFile, and once through callbackToJs with the stored
                    // id when one exists. errorCode stays 0 on this path.
                    callBackPluginJs(func_push_callback, json.toString());
                    if (imgUploadId != null) {
                        callbackToJs(Integer.parseInt(imgUploadId), false, errorCode, json);
                    }

                    break;

                case REQUEST_UPLOAD_MUSIC:
                    try {
                        // The type codes are 1 for image, 2 for video and 3 for music. Music and
                        // video each send a single url, taken from the "data" string extra.
                        json.put("type", 3);
                        JSONObject o=new JSONObject();
                        o.put("url",data.getStringExtra("data"));
                        JSONArray array=new JSONArray();
                        array.put(o);
                        json.put("path", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callBackPluginJs(func_push_callback, json.toString());
                    if (musicUploadId != null) {
                        callbackToJs(Integer.parseInt(musicUploadId), false, errorCode, json);
                    }
                    break;

                case REQUEST_UPLOAD_VIDEO:
                    try {
                        json.put("type", 2);
                        JSONObject o=new JSONObject();
                        o.put("url",data.getStringExtra("data"));
                        JSONArray array=new JSONArray();
                        array.put(o);
                        json.put("path", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callBackPluginJs(func_push_callback, json.toString());
                    if (videoUploadId != null) {
                        callbackToJs(Integer.parseInt(videoUploadId), false, errorCode, json);
                    }
                    break;

            }
        }

    }

    @Override
    public void callbackStop(String status) {
        // Stop status strings go to the same JS function as the upload results, so the page must
        // tell them apart by content.
        callBackPluginJs(func_push_callback, status);
    }
}
