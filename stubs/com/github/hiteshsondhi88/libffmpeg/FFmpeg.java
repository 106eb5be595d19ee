/*
 * Replacement for the ffmpeg-runner library (com.github.hiteshsondhi88.libffmpeg): runs the ffmpeg program
 * shipped in the served org.bytedeco:ffmpeg (gpl build, with libx264) as a process, one command at a time,
 * each output line (stderr merged) to onProgress, success or failure by exit code, callbacks on the main thread.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;
    private static String binary;
    private boolean running;

    /**
     * The context is ignored here, unlike the library, which keeps it to find and install its
     * ffmpeg binary in the app's files folder.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Path of the bundled ffmpeg program, extracted by JavaCPP on first use. */
    private static synchronized String binary() {
        if (binary == null) {
            binary = org.bytedeco.javacpp.Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
        }
        return binary;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        final String path;
        try {
            path = binary();
        } catch (Throwable e) {
            throw new FFmpegNotSupportedException("no ffmpeg for this platform: " + e);
        }
        post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
                if (path != null && new File(path).canExecute()) {
                    handler.onSuccess();
                } else {
                    handler.onFailure();
                }
                handler.onFinish();
            }
        });
    }

    public synchronized void execute(final String[] cmd, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        running = true;
        post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder out = new StringBuilder();
                int code = -1;
                try {
                    List<String> args = new ArrayList<>();
                    args.add(binary());
                    args.addAll(Arrays.asList(cmd));
                    Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line;
                    // ffmpeg ends its progress lines with '\r': readLine splits on it as well
                    while ((line = reader.readLine()) != null) {
                        out.append(line).append('\n');
                        final String l = line;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(l);
                            }
                        });
                    }
                    code = p.waitFor();
                } catch (Throwable e) {
                    out.append(e);
                }
                synchronized (FFmpeg.this) {
                    running = false;
                }
                final boolean ok = code == 0;
                final String output = out.toString();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            handler.onSuccess(output);
                        } else {
                            handler.onFailure(output);
                        }
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }
}
