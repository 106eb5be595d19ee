/*
 * Sends one chunk of a file as a multipart HTTP POST and reports the outcome through local
 * broadcasts. upToServer stores the chunk and its name, index, count and size in shared fields.
 * uploadFile then turns them into form parts plus a file part, broadcasts ACTION_UPDATE and posts
 * to serverPath plus "uploadfile". Its result decides whether upToServer broadcasts ACTION_FINISH
 * or ACTION_FAIL: the body on status 200, or the marker 上传失败 otherwise.
 */
package com.calvevo.selectFile.uploadFile;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class UpFileToServer {

    private Context context;
    /**
     * Set by upToServer and read by uploadFile and its progress listener, so upToServer must run
     * first for each chunk.
     */
    private ChunkInfo chunkInfo;
    /**
     * Reused across calls, so each upToServer call overwrites the same four keys rather than
     * adding to them.
     */
    private Map<String, String> params;

    public UpFileToServer(Context context){
        this.params = new HashMap<>();
        this.context = context;
    }

    /**
     * 上传文件的方法
     * chunkInfo 要上传文件分块信息
     * upSort 上传顺序标识
     * serverPath 上传路径
     * 上传完成后发送广播
     */
    public String upToServer(ChunkInfo chunkInfo, String upSort, String serverPath) {
        this.chunkInfo = chunkInfo;

        params.put("name", chunkInfo.getName());
        // Numbers become strings by concatenation, so chunk 0 of 1 in a 1000-byte file sends "0",
        // "1" and "1000".
        params.put("chunk", chunkInfo.getChunk()+"");
        params.put("chunks", chunkInfo.getChunks()+"");
        params.put("size", chunkInfo.getSize()+"");

        String resultStr = uploadFile(upSort, serverPath);
        Log.e("UpFileToServer", "serverPath:"+serverPath);

        /**
         * 广播，ACTION_FINISH指的是图片上传成功
         * ACTION_FAIL指的是图片上传失败
         */
        if(resultStr.startsWith("http") || resultStr.startsWith("https")) {   //基本上传类型放回
            Intent intent = new Intent();
            intent.putExtra("path", resultStr);
            intent.setAction("ACTION_FINISH");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            if(resultStr.contains("上传失败")){
                Intent intent = new Intent();
                intent.setAction("ACTION_FAIL");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
        return resultStr;
    }


    /**
     * Returns the joined response body for status 200 and the failure marker otherwise. The
     * client's connection manager is shut down before returning on both paths.
     */
    public String uploadFile(String upSort, String serverPath) {
        String strResult;
        //CustomMultipartEntity是自定义的一个类似于HttpMultipartEntity类，加入了获取上传进度的功能
        CustomMultipartEntity mpEntity = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
            @Override
            public void transferred(long num) {
                ChunkInfo chunkIntent = new ChunkInfo();
                chunkIntent.setChunks(chunkInfo.getChunks());
                chunkIntent.setChunk(chunkInfo.getChunk());
                chunkIntent.setProgress((int) num);
                Log.e("UpFileToServer", "progress:"+num);
            }
        });

        if (this.params != null && !this.params.isEmpty()) {
            for (Map.Entry<String, String> entry : this.params.entrySet()) {
                StringBody par = null;
                try {
                    // A null value is skipped, so no part is added for that key.
                    if (entry.getValue() == null) {
                        continue;
                    }
                    // Values are URL-encoded as UTF-8 before wrapping, so a name such as "a b.mp4"
                    // is sent as "a+b.mp4".
                    par = new StringBody(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                mpEntity.addPart(entry.getKey(), par);
            }
        }

        /**
         * 上传前发送ACTION_UPDATE广播
         */
        Intent intent = new Intent();
        // Sent before the request runs, so receivers hear of the start even when the upload later
        // fails.
        intent.setAction("ACTION_UPDATE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        CustomFileBody customFileBody = new CustomFileBody(chunkInfo);
        mpEntity.addPart("file", customFileBody);
        Log.e("UpFileToServer", "serverPath:"+serverPath);
        // The endpoint is appended with no separator, so serverPath must end in "/"; a base ending
        // ".../api/" posts to ".../api/uploadfile".
        HttpPost post = new HttpPost(serverPath + "uploadfile");
        post.setEntity(mpEntity);
        HttpResponse response;
        DefaultHttpClient dhc = new DefaultHttpClient();
        int statusCode;
        // Turns off Expect: 100-continue, so the body is sent without waiting for an interim reply
        // from the server.
        HttpProtocolParams.setUseExpectContinue(dhc.getParams(), false);

        //针对网络问题，稍微细化
        DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler() {
            /**
             * 自动请求的时候,判断异常请求
             */
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                // Do not retry if over max retry count
                boolean retryRequest = false;
                // executionCount counts the attempts so far, so at most five attempts are made.
                // Only NoHttpResponseException or ClientProtocolException is retried; other I/O
                // errors such as timeouts fail at once.
                if (executionCount < 5) {
                    if (exception instanceof NoHttpResponseException) {
                        // NoHttpResponseException异常 则重试
                        retryRequest = true;
                    } else if (exception instanceof ClientProtocolException) {
                        // ClientProtocolException异常 则重试
                        retryRequest = true;
                    }
                }
                return retryRequest;
            }
        };
        try {
            dhc.getParams().
                    setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 50000);//超时时间为50s
            dhc.setHttpRequestRetryHandler(retryHandler);//超时重试机制

            response = dhc.execute(post);
            statusCode = response.getStatusLine().getStatusCode();
            Log.e("图片上传返回相应码" ,statusCode + ",");
            // Only status 200 reads the body; 404, 405 and every other status give the same
            // failure marker.
            switch (statusCode) {
                case 200:
                    StringBuilder strBuilder = new StringBuilder();
                    BufferedReader bfReader = new BufferedReader(
                            new InputStreamReader(response.getEntity().getContent()));
                    // Lines are appended without separators, so a multi-line body becomes one
                    // string.
                    String line = bfReader.readLine();
                    while (line != null) {
                        strBuilder.append(line);
                        line = bfReader.readLine();
                    }
                    strResult = strBuilder.toString();
                    Log.e("UpFileToServer" ,strResult);
                    break;

                case 404:
                    strResult = "上传失败";
                    break;

                case 405:
                    strResult = "上传失败";
                    break;

                default:
                    strResult = "上传失败";
                    break;
            }

        } catch (ClientProtocolException e1) {
            e1.printStackTrace();

            // Exceptions also produce the marker, so upToServer broadcasts ACTION_FAIL for network
            // errors too.
            strResult = "上传失败";
        } catch (IOException e1) {
            e1.printStackTrace();

            strResult = "上传失败";
        }
        dhc.getConnectionManager().shutdown();

        return strResult;
    }


}
