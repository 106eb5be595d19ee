/*
 * Runs CompressVideoUtil.compress on a 2-second 320x240 blue H.264 clip that ffmpeg makes before
 * each test, then waits for the listener callbacks. Tests check the progress text, where the
 * overlays land in the output, and that a second compression started while one runs fails. The
 * public static helpers here are shared with VideoUploadTest. waitFor idles the main looper while
 * it polls, so callbacks posted there are delivered.
 */
package com.calvevo.selectFile.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvevo.selectFile.interfaces.CompressVideoListener;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;

import org.bytedeco.javacpp.Loader;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompressVideoUtilTest {
    /**
     * Every compress call writes here, so each run overwrites the last one's output.
     */
    private final File out = new File(System.getProperty("java.io.tmpdir"), "cvu.mp4");
    private File v;

    @Before
    public void setUp() throws Exception {
        v = ff("v.mp4", "-f lavfi -i color=blue:size=320x240:rate=10 -t 2 -c:v libx264");
    }

    @Test
    public void progressIsTimeOverDurationCappedAt100() throws Exception {
        assertEquals("45.00%", compress(null, true, "", 4)); // ffmpeg's last line has time=00:00:01.80
        // Over a duration of 1 second, the same 1.80 s would be 180%, which is capped to 100.00%.
        assertEquals("100.00%", compress(null, true, "", 1));
    }

    @Test
    public void overlaysAreScaledOnlyWhenNotNormal() throws Exception {
        String logo = ff("a logo.png", "-f lavfi -i color=red:size=64x32 -frames:v 1").getPath(); // a space in its path
        // The pattern 1010 means red at (20,20) and (300,225) but not at the inner points, as a
        // 64x32 logo left unscaled 10 pixels inside the top-left and bottom-right corners gives.
        compress(logo, true, "320x240", 1);
        assertEquals("1010", red(out.getPath(), 320, 240, 20, 20, 100, 55, 300, 225, 200, 180));
        compress(logo, false, "160x120", 1); // overlays 120x62, then all to 160x120
        // The 120x62 overlays span x 10-129, y 10-71 and x 190-309, y 168-229 of 320x240; halved
        // to 160x120, they cover (50,27) and (100,90) but not the centre (80,60).
        assertEquals("110", red(out.getPath(), 160, 120, 50, 27, 100, 90, 80, 60));
    }

    @Test
    public void compressWhileAnotherRunsFails() throws Exception {
        // The second call is made while the first one still runs; it must report failure while the
        // first finishes normally.
        String[] r = new String[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            CompressVideoUtil.compress(RuntimeEnvironment.getApplication(), v.getPath(), out.getPath(), null, null,
                    "300K", 1, "", true, new CompressVideoListener() {
                        @Override public void onFailure(String message) { r[n] = message; }
                        // onFinish keeps a failure message that is already set, and otherwise
                        // records done.
                        @Override public void onFinish() { r[n] = r[n] == null ? "done" : r[n]; }
                    });
        }
        assertEquals("done", waitFor(() -> r[0]));
        assertEquals("Compress video failed!", waitFor(() -> r[1]));
    }

    /** Returns the last progress. */
    private String compress(String img, boolean normal, String disting, int duration) throws Exception {
        // r[0] holds the success message, r[1] is set on finish and r[2] holds the latest progress
        // line.
        String[] r = new String[3];
        // The same image goes into both overlay slots.
        CompressVideoUtil.compress(RuntimeEnvironment.getApplication(), v.getPath(), out.getPath(), img, img, "300K",
                duration, disting, normal, new CompressVideoListener() {
                    @Override public void onProgress(String message) { r[2] = message; }
                    @Override public void onSuccess(String message) { r[0] = message; }
                    @Override public void onFinish() { r[1] = ""; }
                });
        // Waits for onFinish before checking that the run succeeded.
        waitFor(() -> r[1]);
        assertEquals("Compress video successed!", r[0]);
        return r[2];
    }

    /** 1 for each (x, y) of the first frame of video that is red, else 0. */
    public static String red(String video, int w, int h, int... xy) throws Exception {
        // Decodes the first frame to raw RGB, 3 bytes per pixel, row by row, so the file must be
        // exactly w*h*3 bytes.
        byte[] f = Files.readAllBytes(ff("f.raw", "-i " + video + " -frames:v 1 -f rawvideo -pix_fmt rgb24").toPath());
        assertEquals(w * h * 3, f.length);
        String s = "";
        for (int i = 0; i < xy.length; i += 2) {
            // Byte offset of pixel (x, y): (20, 20) in a 320-wide frame starts at (20*320+20)*3 =
            // 19260.
            int p = (xy[i + 1] * w + xy[i]) * 3;
            // Red means R above 200 and B below 60; G is not checked.
            s += (f[p] & 0xff) > 200 && (f[p + 2] & 0xff) < 60 ? "1" : "0";
        }
        return s;
    }

    /** Serves dir's files under /slow/ a second late, as a slow network does. */
    public static void serveSlowly(HttpServer server, File dir) {
        server.createContext("/slow/", x -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            // substring(6) drops the leading /slow/, which leaves the file's name inside dir.
            byte[] b = Files.readAllBytes(new File(dir, x.getRequestURI().getPath().substring(6)).toPath());
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
    }

    /** Runs the bundled ffmpeg; writes name in the temp folder. */
    public static File ff(String name, String args) throws Exception {
        // Loader.load gives the path of the ffmpeg program bundled by JavaCPP; -y overwrites an
        // existing output, and -v error keeps only errors.
        List<String> cmd = new ArrayList<>(Arrays.asList(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class), "-y", "-v", "error"));
        // args is split on single spaces, so no argument may contain one; name is added whole and
        // may.
        cmd.addAll(Arrays.asList(args.split(" ")));
        File f = new File(System.getProperty("java.io.tmpdir"), name);
        cmd.add(f.getPath());
        // A non-zero exit fails the test; inheritIO shows ffmpeg's errors in the test output.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return f;
    }

    /**
     * Calls check every 20 ms, idling the main looper after each null, and returns the first
     * non-null value; it fails with timed out after 30 seconds.
     */
    public static <T> T waitFor(Callable<T> check) throws Exception {
        T t;
        for (long end = System.currentTimeMillis() + 30000; (t = check.call()) == null; Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return t;
    }
}
