/*
 * Exercises the EUExVideoRecord plug-in end to end under Robolectric. Each test makes a media file
 * with the bundled ffmpeg, and upload then calls a plug-in method by reflection with JSON that
 * points at a local UploadServer. It answers the picker with that file, starts any UploadService
 * the activity asks for and returns the URL from the callback script that the plug-in loads into a
 * recording EBrowserView. A fresh server runs for each test, and its port is read through
 * getAddress. The ff, red, serveSlowly and waitFor helpers come from CompressVideoUtilTest.
 */
package com.calvevo.selectFile;

import static android.media.MediaMetadataRetriever.*;
import static com.calvevo.selectFile.utils.CompressVideoUtilTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.Uri;

import com.calvevo.selectFile.uploadFile.UploadService;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.util.DataSource;
import org.zywx.wbpalmstar.engine.EBrowserView;

import server.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class VideoUploadTest {
    /**
     * Every URL the plug-in loads into the web view, in order; upload takes the first one as the
     * callback and reads an empty list as no callback at all.
     */
    private final List<String> scripts = new ArrayList<>();
    private HttpServer server;
    /**
     * The imgUrl sent to the plug-in; it stays empty unless a test sets it, as the overlay test
     * does with its slow /slow/ address.
     */
    private String imgUrl = "";

    /**
     * Uploads land in the temp folder's srv directory, where the overlay test reads the uploaded
     * video back.
     */
    @Before
    public void setUp() throws Exception { server = UploadServer.start(0, new File(System.getProperty("java.io.tmpdir"), "srv")); }

    @After
    public void tearDown() { server.stop(0); }

    @Test
    public void videoUploadCallsBackTheCompressedMp4() throws Exception {
        // Two seconds of 320x240 test pattern with a sine track, encoded as H.264 and AAC.
        File v = ff("v.mp4", "-f lavfi -i testsrc=size=320x240 -f lavfi -i sine -t 2 -c:v libx264 -pix_fmt yuv420p -c:a aac");
        try (InputStream in = new URL(upload("videoUpload", v, 2)).openStream()) {
            // ISO-8859-1 maps each byte to one char, so the binary MP4 can be searched as text and
            // char 4 is byte 4, where the ftyp box type sits.
            String mp4 = new String(in.readAllBytes(), "ISO-8859-1");
            // libx264 writes its settings in the stream; quality "2" = 300K
            assertTrue(mp4.startsWith("ftyp", 4) && mp4.contains("avc1") && mp4.contains("bitrate=300"));
        }
    }

    @Test
    public void musicUploadCallsBackTheUploadedFile() throws Exception {
        // Music goes up as picked, so the served bytes must match the file exactly; its callback
        // type is 3.
        File a = ff("a.m4a", "-f lavfi -i sine -t 1 -c:a aac");
        try (InputStream in = new URL(upload("musicUpload", a, 3)).openStream()) {
            assertArrayEquals(Files.readAllBytes(a.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void unreadableVideoToastsAndSendsNothing() throws Exception {
        // With +faststart the moov box comes before mdat, so zeroing everything from 4 bytes past
        // the mdat tag wipes the frames but leaves the header readable.
        File v = ff("v.mp4", "-f lavfi -i testsrc -t 1 -c:v libx264 -movflags +faststart");
        byte[] b = Files.readAllBytes(v.toPath());
        Arrays.fill(b, new String(b, "ISO-8859-1").indexOf("mdat") + 4, b.length, (byte) 0); // undecodable frames
        Files.write(v.toPath(), b);
        // A failed compression sends no script to the web view, so upload returns null and the
        // toast is the only sign of the failure.
        assertNull(upload("videoUpload", v, 2));
        assertEquals("Compress video failed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getDistingFitsTheLongSideTo800() throws Exception {
        // getDisting is private, so it is reached by reflection; each case string is also used as
        // the fake path, so getDisting finds that case's own metadata.
        Method m = VideoSelectActivity.class.getDeclaredMethod("getDisting", String.class);
        m.setAccessible(true);
        // Each case is width, height, rotation and the expected result: 1280x720 fits to 800x450
        // (720*800/1280 = 450), a 90-degree rotation swaps the sides to 450x800, and a 1000x1000
        // square becomes 800x800.
        for (String c : new String[]{"1280 720 0 800x450", "720 1280 0 450x800", "1280 720 90 450x800", "720 1280 90 800x450", "1000 1000 0 800x800"}) {
            meta(c, c);
            assertEquals(c.split(" ")[3], m.invoke(new VideoSelectActivity(), c));
        }
    }

    @Test
    public void videoUploadWaitsForTheOverlayDownload() throws Exception {
        File srv = new File(System.getProperty("java.io.tmpdir"), "srv");
        // A 64x32 red PNG in srv, the overlay the plug-in has to download.
        ff("srv/u.png", "-f lavfi -i color=red:size=64x32 -frames:v 1");
        // The overlay is served one second late through /slow/.
        serveSlowly(server, srv);
        imgUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow/u.png";
        String url = upload("videoUpload", ff("b.mp4", "-f lavfi -i color=blue:size=320x240 -t 1 -c:v libx264"), 2);
        // The last segment of the reported URL names the uploaded video in srv; red must show at
        // (278, 214) near the bottom-right corner and not at (20, 20).
        assertEquals("10", red(new File(srv, url.substring(url.lastIndexOf('/'))).getPath(), 320, 240, 278, 214, 20, 20));
    }

    /**
     * Registers width, height and rotation, the first three space-separated fields of whr, as the
     * shadow retriever's metadata for path; any further field is ignored.
     */
    private static void meta(String path, String whr) {
        int[] keys = {METADATA_KEY_VIDEO_WIDTH, METADATA_KEY_VIDEO_HEIGHT, METADATA_KEY_VIDEO_ROTATION};
        for (int i = 0; i < 3; i++) {
            ShadowMediaMetadataRetriever.addMetadata(path, keys[i], whr.split(" ")[i]);
        }
    }

    /** Runs the plug-in method, the picker answering with file; returns the URL of the script's type, or null. */
    private String upload(String method, File file, int type) throws Exception {
        // A plain activity hosts the plug-in, so the activity the plug-in starts can be captured
        // from the host's shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The web view records each URL instead of loading it; these URLs are the plug-in's
        // JavaScript callbacks.
        EUExVideoRecord plugin = new EUExVideoRecord(host, new EBrowserView(host) {
            @Override
            public void loadUrl(String url) { scripts.add(url); }
        });
        // Robolectric's MediaPlayer needs media info for a path before it can prepare it; this
        // gives 2000 ms of duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Every picked file reports 320x240 with no rotation, whatever its real size.
        meta(file.getPath(), "320 240 0");
        // The cast to Object makes invoke pass the String[] as the one argument instead of
        // spreading its items; the JSON always asks for quality "2".
        EUExVideoRecord.class.getMethod(method, String[].class).invoke(plugin, (Object) new String[]{
                "{\"quality\":\"2\",\"imgUrl\":\"" + imgUrl + "\",\"serverPath\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/\"}"});
        // The plug-in's activity for result is rebuilt from its intent and set up as a real
        // activity.
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Activity act = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(Activity.class), started.intent).setup().get();
        Intent data = new Intent().setData(Uri.fromFile(file));
        // That activity starts the picker in turn, and answering with RESULT_OK and the file's Uri
        // acts as the user's choice.
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        // Each poll runs one startCommand on any newly started service, until the activity is
        // finishing; waitFor idles the main looper between polls and fails after 30 seconds.
        waitFor(() -> {
            Intent service = shadowOf(act.getApplication()).getNextStartedService();
            if (service != null) {
                Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
            }
            return act.isFinishing() ? act : null;
        });
        // The finished activity's result code and intent go to the plug-in's onActivityResult with
        // the request code the plug-in used.
        plugin.onActivityResult(started.requestCode, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
        if (scripts.isEmpty()) {
            return null;
        }
        String js = scripts.get(0);
        // The callback quotes its JSON between (' and '); cutting that out and turning double
        // backslashes into single ones gives text JSONObject can parse.
        JSONObject json = new JSONObject(js.substring(js.indexOf("('") + 2, js.lastIndexOf("')")).replace("\\\\", "\\"));
        assertEquals(type, json.getInt("type"));
        // The first entry of the path array carries the uploaded file's URL.
        return json.getJSONArray("path").getJSONObject(0).getString("url");
    }
}
