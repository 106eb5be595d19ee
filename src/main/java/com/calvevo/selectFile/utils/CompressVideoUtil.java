package com.calvevo.selectFile.utils;

import android.content.Context;
import android.util.Log;

import com.calvevo.selectFile.interfaces.CompressVideoListener;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.util.Scanner;
import java.util.regex.Pattern;

public class CompressVideoUtil{
    public static void compress(final Context context, String inputFile, String outputFile, String imgUrl, String imgUrl2,
                               String quality, final int duration, final String disting, boolean isNormal ,
                                final CompressVideoListener callback){
        StringBuffer waterMark = new StringBuffer();
        StringBuffer scale = new StringBuffer();
        if (isNormal){
            if (imgUrl != null && imgUrl2 != null){
                waterMark.append(" -i ");
                waterMark.append(imgUrl);
                waterMark.append(" -i ");
                waterMark.append(imgUrl2);

                scale.append(" -filter_complex");
                scale.append(" [0:v][1:v]overlay=10:10[bkg];[bkg][2:v]overlay=main_w-overlay_w-10:main_h-overlay_h-10");
            }else if (imgUrl != null && imgUrl2 == null){
                waterMark.append(" -i ");
                waterMark.append(imgUrl);

                scale.append(" -filter_complex");
                scale.append(" overlay=10:10");
            }else if (imgUrl == null && imgUrl2 != null){
                waterMark.append(" -i ");
                waterMark.append(imgUrl2);

                scale.append(" -filter_complex");
                scale.append(" overlay=main_w-overlay_w-10:main_h-overlay_h-10");
            }
        }else {
            scale.append(" -s " + disting);
            if (imgUrl != null && imgUrl2 != null){
                waterMark.append(" -i ");
                waterMark.append(imgUrl);
                waterMark.append(" -i ");
                waterMark.append(imgUrl2);

                scale.append(" -filter_complex");
                scale.append(" [1:v]scale=120:62[img1];[2:v]scale=120:62[img2];[0:v][img1]overlay=10:10[bkg];[bkg][img2]overlay=main_w-overlay_w-10:main_h-overlay_h-10");
            }else if (imgUrl != null && imgUrl2 == null){
                waterMark.append(" -i ");
                waterMark.append(imgUrl);

                scale.append(" -filter_complex");
                scale.append(" [1:v]scale=120:62[s];[0:v][s]overlay=10:10");
            }else if (imgUrl == null && imgUrl2 != null){
                waterMark.append(" -i ");
                waterMark.append(imgUrl2);

                scale.append(" -filter_complex");
                scale.append(" [1:v]scale=120:62[s];[0:v][s]overlay=main_w-overlay_w-10:main_h-overlay_h-10");
            }
        }

        StringBuffer commands = new StringBuffer();
        commands.append("-i ");
        commands.append(inputFile);
        commands.append(waterMark);
        commands.append(" -strict");
        commands.append(" -2");
        commands.append(" -vcodec");
        commands.append(" libx264");
        commands.append(" -preset");
        commands.append(" veryfast");
        commands.append(" -acodec");
        commands.append(" copy");
        commands.append(" -ar");
        commands.append(" 44100");
        commands.append(" -ac");
        commands.append(" 2");
        commands.append(" -b:v ");
        commands.append(quality);
        commands.append(scale);
        commands.append(" -y ");
        commands.append(outputFile);

        try {
            FFmpeg.getInstance(context).execute(commands.toString().split(" "), new ExecuteBinaryResponseHandler(){
                @Override
                public void onFailure(String message) {
                    Log.e("3333" ,message);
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

                    Pattern timePattern = Pattern.compile("(?<=time=)[\\d:.]+");
                    Scanner sc = new Scanner(message);
                    String match = sc.findWithinHorizon(timePattern, 0);

                    if (match != null){
                        String[] matchSplit = match.split(":");
                        if (duration != 0){
                            float progress = (Integer.parseInt(matchSplit[0]) * 3600 + Integer.parseInt(matchSplit[1]) * 60 + Float.parseFloat(matchSplit[2])) / duration;
                            float showProgress = progress * 100 ;
                            if (showProgress > 100){
                                showProgress = 100;
                            }
                            callback.onProgress(String.format("%.2f",showProgress) + "%");
                        }
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {

            e.printStackTrace();
        }

    }


}
