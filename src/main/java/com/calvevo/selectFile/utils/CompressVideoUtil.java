/*
 * Builds an ffmpeg argument list that re-encodes a video to H.264 at a given bitrate, then runs it
 * asynchronously. It can overlay one or two images and, when not normal, resize the output. The
 * FFmpeg callbacks are mapped onto the caller's listener: success or failure, each followed by
 * onFinish, and progress lines turned into a percentage of duration. When another command is
 * already running, the failure path is posted to the main thread instead.
 */
package com.calvevo.selectFile.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.calvevo.selectFile.interfaces.CompressVideoListener;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

public class CompressVideoUtil{
    /**
     * quality goes to -b:v and disting to -s; duration, in seconds, is the progress denominator.
     * With both image paths null, no overlay is added.
     */
    public static void compress(final Context context, String inputFile, String outputFile, String imgUrl, String imgUrl2,
                               String quality, final int duration, final String disting, boolean isNormal ,
                                final CompressVideoListener callback){
        List<String> waterMark = new ArrayList<>();
        List<String> scale = new ArrayList<>();
        // Normal mode keeps the video and image sizes. The other mode resizes the output to
        // disting and scales each image to 120x62 before overlaying.
        if (isNormal){
            // The video is input 0, the first image input 1 and the second image input 2. The
            // first image sits 10 px from the top-left corner and the second 10 px from the
            // bottom-right.
            if (imgUrl != null && imgUrl2 != null){
                waterMark.add("-i");
                waterMark.add(imgUrl);
                waterMark.add("-i");
                waterMark.add(imgUrl2);

                scale.add("-filter_complex");
                scale.add("[0:v][1:v]overlay=10:10[bkg];[bkg][2:v]overlay=main_w-overlay_w-10:main_h-overlay_h-10");
            }else if (imgUrl != null && imgUrl2 == null){
                waterMark.add("-i");
                waterMark.add(imgUrl);

                scale.add("-filter_complex");
                scale.add("overlay=10:10");
            }else if (imgUrl == null && imgUrl2 != null){
                waterMark.add("-i");
                waterMark.add(imgUrl2);

                scale.add("-filter_complex");
                scale.add("overlay=main_w-overlay_w-10:main_h-overlay_h-10");
            }
        }else {
            scale.add("-s");
            scale.add(disting);
            if (imgUrl != null && imgUrl2 != null){
                waterMark.add("-i");
                waterMark.add(imgUrl);
                waterMark.add("-i");
                waterMark.add(imgUrl2);

                scale.add("-filter_complex");
                scale.add("[1:v]scale=120:62[img1];[2:v]scale=120:62[img2];[0:v][img1]overlay=10:10[bkg];[bkg][img2]overlay=main_w-overlay_w-10:main_h-overlay_h-10");
            }else if (imgUrl != null && imgUrl2 == null){
                waterMark.add("-i");
                waterMark.add(imgUrl);

                scale.add("-filter_complex");
                scale.add("[1:v]scale=120:62[s];[0:v][s]overlay=10:10");
            }else if (imgUrl == null && imgUrl2 != null){
                waterMark.add("-i");
                waterMark.add(imgUrl2);

                scale.add("-filter_complex");
                scale.add("[1:v]scale=120:62[s];[0:v][s]overlay=main_w-overlay_w-10:main_h-overlay_h-10");
            }
        }

        List<String> commands = new ArrayList<>();
        commands.add("-i");
        commands.add(inputFile);
        // Image inputs follow the main input, so the stream numbers used in the filters match.
        commands.addAll(waterMark);
        commands.add("-strict");
        commands.add("-2");
        commands.add("-vcodec");
        commands.add("libx264");
        commands.add("-preset");
        commands.add("veryfast");
        commands.add("-acodec");
        commands.add("copy");
        commands.add("-ar");
        commands.add("44100");
        commands.add("-ac");
        commands.add("2");
        commands.add("-b:v");
        commands.add(quality);
        commands.addAll(scale);
        // -y overwrites an existing output file instead of prompting.
        commands.add("-y");
        commands.add(outputFile);

        try {
            FFmpeg.getInstance(context).execute(commands.toArray(new String[0]), new ExecuteBinaryResponseHandler(){
                @Override
                public void onFailure(String message) {
                    Log.e("CompressVideoUtil" ,message);
                    // The listener gets fixed messages; ffmpeg's own failure text is only logged.
                    callback.onFailure("Compress video failed!");
                    callback.onFinish();
                }

                @Override
                public void onSuccess(String message) {
                    callback.onSuccess("Compress video successed!");
                    callback.onFinish();
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onProgress(String message) {

                    // The lookbehind captures the value after "time=" in ffmpeg's status line,
                    // such as "00:01:30.50".
                    Pattern timePattern = Pattern.compile("(?<=time=)[\\d:.]+");
                    Scanner sc = new Scanner(message);
                    String match = sc.findWithinHorizon(timePattern, 0);

                    if (match != null){
                        String[] matchSplit = match.split(":");
                        // A zero duration reports no progress at all.
                        if (duration != 0){
                            // Assumes hours:minutes:seconds. 00:01:30.50 gives 0*3600 + 1*60 +
                            // 30.5 = 90.5 s, and with a duration of 181 that is 0.5.
                            float progress = (Integer.parseInt(matchSplit[0]) * 3600 + Integer.parseInt(matchSplit[1]) * 60 + Float.parseFloat(matchSplit[2])) / duration;
                            float showProgress = progress * 100 ;
                            // Clamped because the encoded time can run past the stated duration.
                            if (showProgress > 100){
                                showProgress = 100;
                            }
                            // Two decimals and a percent sign, e.g. "50.00%". String.format uses
                            // the default locale, so the separator may be a comma.
                            callback.onProgress(String.format("%.2f",showProgress) + "%");
                        }
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {

            e.printStackTrace();
            // the caller may be a worker thread; the callbacks run on the main thread, as ffmpeg's do
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Same fixed message and onFinish as the asynchronous failure path.
                    callback.onFailure("Compress video failed!");
                    callback.onFinish();
                }
            });
        }

    }


}
