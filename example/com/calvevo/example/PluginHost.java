package com.calvevo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.calvevo.selectFile.view.CameraViews;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bytedeco.javacpp.Loader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

import server.UploadServer;

/**
 * The example host: does the engine's and Android's part for one plug-in, under Robolectric.
 *
 * <pre>
 * mvn -q test -Dtest=PluginHost -Dplugin=uexCloudVcr -Dcalls='imgUpload:{"quality":"2",...}:7' -Dseconds=20
 * </pre>
 * Options: plugin (uexCloudVcr or uexLive); calls, separated by '|', each 'method[:json[:callback id]]', one second
 * apart; seconds to run after the last call (default 10); files the system picker answers with (comma separated;
 * the media framework is told each one's duration, width, height and rotation, as the bundled ffmpeg reads them);
 * click, comma separated view id names or button texts ('back' presses back), each followed by two seconds;
 * uploadServer, 'port[:folder]', starts the upload server (stubs/server/UploadServer) for the run;
 * frames, a raw NV21 file of preview-size frames that the open camera gives, looping, 15 a second (the device
 * has a back camera with a flash and a front camera; the microphone gives a 440 Hz tone).
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /** Running activities, the top one last, each with who started it and the request code. */
    private final List<Running> running = new ArrayList<>();
    private Activity host;
    private EUExBase plugin;
    private int toasts;
    private Dialog dialog;
    /** Picker requests waiting for their answer, due at pickDue. */
    private final List<Runnable> picks = new ArrayList<>();
    private long pickDue;
    private RandomAccessFile frames;
    private long nextFrame;
    private String tiles = "[]";

    private static class Running {
        ActivityController<? extends Activity> controller;
        Activity requester;
        Intent intent;
        int requestCode;
    }

    @Test
    public void run() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        HttpServer uploadServer = startUploadServer();
        cameraAndMicrophone();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        EBrowserView page = new EBrowserView(host) {
            @Override
            public void loadUrl(String url) {
                log("script " + url);
            }
        };
        String name = System.getProperty("plugin", "uexCloudVcr");
        String cls = name.equals("uexLive") ? "com.calvevo.kurento.EUExLive" : "com.calvevo.selectFile.EUExVideoRecord";
        plugin = (EUExBase) Class.forName(cls).getConstructor(android.content.Context.class, EBrowserView.class)
                .newInstance(host, page);
        for (String call : System.getProperty("calls", "").split("\\|")) {
            if (call.isEmpty()) {
                continue;
            }
            int colon = call.indexOf(':');
            String method = colon < 0 ? call : call.substring(0, colon);
            String[] params = colon < 0 ? new String[]{""} : split(call.substring(colon + 1));
            log("call " + name + "." + method + " " + String.join(" ", params));
            if (method.equals("setPlayerInfo")) {
                tellMedia(params[0]);
            }
            plugin.getClass().getMethod(method, String[].class).invoke(plugin, (Object) params);
            startActivities(host);
            pump(1);
        }
        pump(Double.parseDouble(System.getProperty("seconds", "10")));
        for (String target : System.getProperty("click", "").split(",")) {
            if (!target.isEmpty()) {
                click(target);
                pump(2);
            }
        }
        showWindow();
        if (uploadServer != null) {
            uploadServer.stop(0);
        }
    }

    /** -DuploadServer=port[:folder] (folder default target/upload-files): the upload server for the run. */
    private static HttpServer startUploadServer() throws Exception {
        String option = System.getProperty("uploadServer", "");
        if (option.isEmpty()) {
            return null;
        }
        String[] parts = option.split(":", 2);
        HttpServer server = UploadServer.start(Integer.parseInt(parts[0]),
                new File(parts.length > 1 ? parts[1] : "target/upload-files").getAbsoluteFile());
        log("upload server on http://127.0.0.1:" + server.getAddress().getPort() + "/ folder "
                + (parts.length > 1 ? parts[1] : "target/upload-files"));
        return server;
    }

    /**
     * setPlayerInfo: tells Robolectric's media player the duration of the uri given, -Dduration (ms) or else read
     * from the file when the uri is a local one; each time a player starts it from the beginning, that is logged.
     */
    private void tellMedia(String json) throws Exception {
        String given = new org.json.JSONObject(json).optString("uri");
        Uri uri = Uri.parse(given);
        long ms = Long.getLong("duration", -1);
        File file = new File(uri.getPath() == null ? given : uri.getPath());
        if (ms < 0 && (uri.getScheme() == null || uri.getScheme().equals("file")) && file.isFile()) {
            ms = durationMs(probe(file.getPath()));
        }
        if (ms < 0) {
            log("media " + given + ": no duration known (give -Dduration=ms), the player can't open it");
            return;
        }
        String line = "media " + given + " plays, " + ms + " ms long";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) ms, 200);
        Object[] last = {null};
        info.scheduleEventAtOffset(1, (mp, shadow) -> {
            if (mp != last[0]) { // once for each player
                last[0] = mp;
                log(line);
            }
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), info);
    }

    /** JSON, then an optional callback id after the JSON's closing brace. */
    private static String[] split(String rest) {
        int end = rest.lastIndexOf('}');
        if (end >= 0 && end + 1 < rest.length() && rest.charAt(end + 1) == ':') {
            return new String[]{rest.substring(0, end + 1), rest.substring(end + 2)};
        }
        return new String[]{rest};
    }

    /** Runs the main looper, in step with the clock, and plays Android's part, for the given seconds. */
    private void pump(double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            startActivities(top());
            answerPicks();
            startServices();
            feedCamera();
            finishActivities();
            report();
            reportTiles();
        } while (System.currentTimeMillis() < end);
    }

    /** A back camera with a flash, a front camera, and a microphone that gives a tone in real time. */
    private void cameraAndMicrophone() {
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean block) {
                try {
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 44100));
                }
                return size;
            }
        });
    }

    /** Hands the next frame of the frames file to the top activity's open camera, 15 a second. */
    private void feedCamera() throws Exception {
        String path = System.getProperty("frames");
        if (path == null || System.currentTimeMillis() < nextFrame) {
            return;
        }
        nextFrame = System.currentTimeMillis() + 66;
        for (Field field : top().getClass().getDeclaredFields()) {
            if (!CameraViews.class.isAssignableFrom(field.getType())) {
                continue;
            }
            field.setAccessible(true);
            Field cameraField = CameraViews.class.getDeclaredField("mCamera");
            cameraField.setAccessible(true);
            Object views = field.get(top());
            Camera camera = views == null ? null : (Camera) cameraField.get(views);
            if (camera == null) {
                return;
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            if (frames == null) {
                frames = new RandomAccessFile(path, "r");
            }
            if (frames.read(frame) < frame.length) {
                frames.seek(0);
                frames.readFully(frame);
            }
            shadowOf(camera).invokePreviewCallback(frame);
        }
    }

    private void startActivities(Activity requester) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            IntentForResult forResult = shadowOf(host).peekNextStartedActivityForResult();
            int requestCode = -1;
            if (forResult != null && forResult.intent == intent) {
                requestCode = shadowOf(host).getNextStartedActivityForResult().requestCode;
            }
            if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
                Activity from = requester;
                Intent request = intent;
                picks.add(() -> answerPicker(from, request));
                pickDue = System.currentTimeMillis() + 1000;
                continue;
            }
            String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            log("start " + cls + (requestCode >= 0 ? " for result " + requestCode : ""));
            Running same = find(cls);
            if (same != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                // CLEAR_TOP: the activities above it finish and the running one gets the intent
                for (int i = running.size() - 1; running.get(i) != same; i--) {
                    running.get(i).controller.get().finish();
                }
                same.controller.newIntent(intent);
                continue;
            }
            Running r = new Running();
            r.requester = requester;
            r.intent = intent;
            r.requestCode = requestCode;
            running.add(r);
            r.controller = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent);
            r.controller.setup();
            requester = r.controller.get(); // what starts next in this loop, it started (e.g. its picker)
        }
    }

    /** Answers the picker requests a second after the last, as a user picks (the activity meanwhile gets ready). */
    private void answerPicks() {
        if (!picks.isEmpty() && System.currentTimeMillis() >= pickDue) {
            List<Runnable> due = new ArrayList<>(picks);
            picks.clear();
            due.forEach(Runnable::run);
        }
    }

    /** The system picker: answers with the given files, or cancels when none are given. */
    private void answerPicker(Activity requester, Intent request) {
        String files = System.getProperty("files", "");
        log("picker " + request.getType() + " answers " + (files.isEmpty() ? "cancel" : files));
        Intent data = new Intent();
        for (String file : files.split(",")) {
            if (file.isEmpty()) {
                continue;
            }
            Uri uri = Uri.fromFile(new File(file).getAbsoluteFile());
            tellPickedMedia(uri.getPath());
            if (data.getClipData() == null) {
                data.setData(uri);
                data.setClipData(ClipData.newRawUri("files", uri));
            } else {
                data.getClipData().addItem(new ClipData.Item(uri));
            }
        }
        shadowOf(requester).receiveResult(request, files.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /**
     * Tells the media framework (what MediaPlayer and MediaMetadataRetriever read) a picked file's duration,
     * width, height and rotation, as the bundled ffmpeg reads them from the file.
     */
    private static void tellPickedMedia(String path) {
        try {
            String info = probe(path);
            int ms = durationMs(info);
            Matcher v = Pattern.compile("Video: .*?, (\\d+)x(\\d+)").matcher(info);
            Matcher r = Pattern.compile("rotation of (-?[\\d.]+) degrees").matcher(info);
            if (ms >= 0) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
                log("media " + path + " duration " + ms + " ms");
            }
            if (v.find()) {
                // ffmpeg shows the anticlockwise display rotation; Android's is clockwise
                String rotation = String.valueOf(r.find() ? (360 - Math.round(Double.parseDouble(r.group(1)))) % 360 : 0);
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, v.group(1));
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, v.group(2));
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, rotation);
                log("media " + path + " " + v.group(1) + "x" + v.group(2) + " rotation " + rotation);
            }
        } catch (Exception e) {
            log("media " + path + " not read: " + e);
        }
    }

    /** What the bundled ffmpeg prints of a media file. */
    private static String probe(String path) throws Exception {
        Process p = new ProcessBuilder(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class), "-hide_banner", "-i", path)
                .redirectErrorStream(true).start();
        String info = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return info;
    }

    /** The duration in ms in what ffmpeg printed, -1 when it gives none. */
    private static int durationMs(String info) {
        Matcher d = Pattern.compile("Duration: (\\d+):(\\d+):([\\d.]+)").matcher(info);
        return d.find() ? (int) (1000 * (Integer.parseInt(d.group(1)) * 3600 + Integer.parseInt(d.group(2)) * 60
                + Double.parseDouble(d.group(3)))) : -1;
    }

    private void startServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            log("service " + intent.getComponent().getClassName() + " " + intent.getAction());
            Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
        }
    }

    /** Closes finished activities and hands each result to whoever asked for it. */
    private void finishActivities() {
        for (int i = running.size() - 1; i >= 0; i--) {
            Running r = running.get(i);
            Activity activity = r.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            running.remove(i);
            int code = shadowOf(activity).getResultCode();
            Intent data = shadowOf(activity).getResultIntent();
            log("finished " + activity.getClass().getName() + " result " + code + (data == null ? "" : " " + data.getExtras()));
            r.controller.pause().stop().destroy();
            if (r.requestCode < 0) {
                continue;
            }
            if (r.requester == host) {
                plugin.onActivityResult(r.requestCode, code, data);
            } else {
                shadowOf(r.requester).receiveResult(r.intent, code, data);
            }
        }
    }

    private void report() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            log("toast " + ShadowToast.getTextOfLatestToast());
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            log("dialog " + (latest instanceof AlertDialog ? shadowOf((AlertDialog) latest).getTitle() + ": "
                    + shadowOf((AlertDialog) latest).getMessage() : latest));
        }
    }

    /** uexLive: logs the names on the remote tiles in the top activity's "live" view when they change. */
    private void reportTiles() {
        Activity activity = top();
        View live = activity.findViewById(activity.getResources().getIdentifier("live", "id", activity.getPackageName()));
        if (!(live instanceof ViewGroup)) {
            return;
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) live).getChildCount(); i++) {
            View tile = ((ViewGroup) live).getChildAt(i);
            if (tile instanceof com.calvevo.kurento.PercentFrameLayout && tile.getId() == View.NO_ID) {
                for (int j = 0; j < ((ViewGroup) tile).getChildCount(); j++) {
                    if (((ViewGroup) tile).getChildAt(j) instanceof TextView) {
                        names.add(((TextView) ((ViewGroup) tile).getChildAt(j)).getText().toString());
                    }
                }
            }
        }
        if (!names.toString().equals(tiles)) {
            tiles = names.toString();
            log("tiles " + tiles);
        }
    }

    private Running find(String cls) {
        for (Running r : running) {
            if (r.controller.get().getClass().getName().equals(cls)) {
                return r;
            }
        }
        return null;
    }

    private Activity top() {
        return running.isEmpty() ? host : running.get(running.size() - 1).controller.get();
    }

    private void click(String target) {
        Activity activity = top();
        log("click " + target + " in " + activity.getClass().getName());
        if (target.equals("back")) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
        int id = activity.getResources().getIdentifier(target, "id", activity.getPackageName());
        View view = id != 0 ? activity.findViewById(id) : findText(activity.getWindow().getDecorView(), target);
        if (view == null) {
            log("no view " + target);
        } else {
            view.performClick();
        }
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints the texts and images visible in the top activity's window. */
    private void showWindow() {
        Activity activity = top();
        log("window of " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        showViews(activity.getWindow().getDecorView(), "  ");
    }

    private void showViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            log(indent + "text " + name + " \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            ImageView image = (ImageView) view;
            log(indent + "image " + name + " " + image.getDrawable().getClass().getSimpleName() + " "
                    + image.getDrawable().getIntrinsicWidth() + "x" + image.getDrawable().getIntrinsicHeight());
        } else if (!name.isEmpty()) {
            log(indent + view.getClass().getSimpleName() + " " + name);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showViews(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static void log(String line) {
        System.out.println("[host] " + line);
    }
}
