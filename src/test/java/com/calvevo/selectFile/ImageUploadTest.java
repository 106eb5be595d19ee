/*
 * Drives the image-upload flow end to end under Robolectric. A local UploadServer serves two
 * watermark pictures and receives the uploads. EUExVideoRecord.imgUpload starts
 * ImageSelectActivity, and pick hands that activity the chosen files as a picker result. upload
 * then runs the UploadService the activity starts and routes the activity's result back into the
 * plug-in. The plug-in answers through EBrowserView.loadUrl, which the tests capture as JavaScript
 * strings in scripts, and waitFor idles the main looper while polling because the work finishes on
 * other threads.
 */
package com.calvevo.selectFile;

import static com.calvevo.selectFile.utils.CompressVideoUtilTest.serveSlowly;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.calvevo.selectFile.uploadFile.UploadService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.*;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.zywx.wbpalmstar.engine.EBrowserView;

import server.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class ImageUploadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JavaScript URLs the plug-in loads, in order; in the success test the first carries the
     * upload result JSON and the second the callback for id 7.
     */
    private final List<String> scripts = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * Set by pick and read by upload, which passes the activity's result back to this same
     * instance.
     */
    private EUExVideoRecord plugin;
    /**
     * The start request for ImageSelectActivity; its request code must match when upload hands the
     * result back to the plug-in.
     */
    private IntentForResult started;

    @Before
    public void setUp() throws Exception {
        File dir = tmp.newFolder("srv");
        // Port 0 lets the system choose a free port, so base is built from the port actually
        // bound.
        server = UploadServer.start(0, dir);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Solid colours make the watermarks easy to find in the uploads: a red 40×20 theme picture
        // and a blue 30×30 user picture.
        png(new File(dir, "theme.png"), 40, 20, Color.RED);
        png(new File(dir, "user.png"), 30, 30, Color.BLUE);
        serveSlowly(server, dir); // the watermarks come after the pick
    }

    @After
    public void tearDown() { server.stop(0); }

    @Test
    public void imgUploadCallsBackTheUploadedPictures() throws Exception {
        // Both sources have a longer side of 1200, which comes back as 960 with the other side in
        // proportion: 600×1200 gives 480×960 and 1200×300 gives 960×240.
        upload(base, png(tmp.newFile("a.png"), 600, 1200, Color.GREEN), png(tmp.newFile("b.png"), 1200, 300, Color.GREEN));
        String js = scripts.get(0);
        // The JSON sits between the "('" and "')" of the script call with its backslashes doubled,
        // and these are undone before parsing.
        JSONObject json = new JSONObject(js.substring(js.indexOf("('") + 2, js.lastIndexOf("')")).replace("\\\\", "\\"));
        assertEquals(1, json.getInt("type"));
        JSONArray path = json.getJSONArray("path");
        Set<String> sizes = new HashSet<>();
        for (int i = 0; i < path.length(); i++) {
            JSONObject o = path.getJSONObject(i);
            Bitmap b;
            try (InputStream in = new URL(o.getString("url")).openStream()) {
                b = BitmapFactory.decodeStream(in);
            }
            assertEquals(o.getInt("w") + "x" + o.getInt("h"), b.getWidth() + "x" + b.getHeight());
            sizes.add(b.getWidth() + "x" + b.getHeight());
            // Point (20,15) lies inside a 40×20 theme mark at the top-left corner, so it must read
            // red rather than the green background.
            assertTrue(Color.red(b.getPixel(20, 15)) > 200 && Color.green(b.getPixel(20, 15)) < 60);
            // A point 20 pixels in from the bottom-right corner must be blue, where the user
            // picture is placed.
            assertTrue(Color.blue(b.getPixel(b.getWidth() - 20, b.getHeight() - 20)) > 200);
        }
        assertEquals(new HashSet<>(Arrays.asList("480x960", "960x240")), sizes);
        assertTrue(scripts.get(1).startsWith("javascript:uexCallback.callback(7,0,0,{\"type\":1"));
    }

    @Test
    public void wrongServerPathToastsAndSendsNothing() throws Exception {
        // A path the server has no handler for makes the upload fail.
        Activity act = upload(base + "nope", png(tmp.newFile("a.png"), 100, 50, Color.GREEN));
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
        assertTrue(scripts.isEmpty());
    }

    @Test
    public void missingPictureToastsAndUploadsNothing() throws Exception {
        // The first file is never created, so the selection holds an absent picture ahead of a
        // valid one.
        ImageSelectActivity act = pick(base, new File(tmp.getRoot(), "gone.png"), png(tmp.newFile("a.png"), 100, 50, Color.GREEN));
        assertEquals("文件损坏或不存在。", waitFor(ShadowToast::getTextOfLatestToast));
        // Gives the activity time to finish after showing the toast.
        Thread.sleep(500);
        assertTrue(act.isFinishing());
        // Confirms that no UploadService was started.
        assertNull(shadowOf(act.getApplication()).getNextStartedService());
    }

    private Activity upload(String serverPath, File... pics) throws Exception {
        ImageSelectActivity act = pick(serverPath, pics);
        // The activity only starts the service; the test builds and runs it itself so the upload
        // happens inside Robolectric.
        Intent service = waitFor(() -> shadowOf(act.getApplication()).getNextStartedService());
        Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
        // The activity finishes once the service reports back, and its result code and intent are
        // final only then.
        waitFor(() -> act.isFinishing() ? act : null);
        plugin.onActivityResult(started.requestCode, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
        return act;
    }

    private ImageSelectActivity pick(String serverPath, File... pics) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted up front so the activity does not stop to ask for storage permission.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        plugin = new EUExVideoRecord(host, new EBrowserView(host) {
            @Override
            public void loadUrl(String url) { scripts.add(url); }
        });
        // Quality 2 and both watermark URLs on the server's slow path; the second argument, 7, is
        // the callback id that appears in the results.
        plugin.imgUpload(new String[]{"{\"quality\":\"2\",\"imgUrl\":\"" + base + "slow/user.png\",\"themeImgUrl\":\""
                + base + "slow/theme.png\",\"serverPath\":\"" + serverPath + "\"}", "7"});
        started = shadowOf(host).getNextStartedActivityForResult();
        ImageSelectActivity act = Robolectric.buildActivity(ImageSelectActivity.class, started.intent).setup().get();
        // Builds a multi-select picker result: the first file is both the data URI and the first
        // ClipData item, and the rest follow as further items.
        Intent data = new Intent().setData(Uri.fromFile(pics[0]));
        data.setClipData(ClipData.newRawUri("", Uri.fromFile(pics[0])));
        for (int i = 1; i < pics.length; i++) {
            data.getClipData().addItem(new ClipData.Item(Uri.fromFile(pics[i])));
        }
        // Delivers the picks as the answer to the picker the activity launched during setup.
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        return act;
    }

    private static <T> T waitFor(Callable<T> check) throws Exception {
        // Polls every 20 ms for at most 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Runs main-thread work posted from background threads, such as toasts and finish
            // calls, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            T t = check.call();
            if (t != null) {
                return t;
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Writes a w×h PNG filled with one colour and returns the same file, so calls can be nested as
     * arguments.
     */
    private static File png(File file, int w, int h, int colour) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
