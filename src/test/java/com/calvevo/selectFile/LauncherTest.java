/*
 * Checks the splash launcher: EUExVideoRecord.startLauncher starts SplashActivity with a picture
 * URL that a local UploadServer serves under /files/. The shown helper polls until the picture's
 * drawable appears, and closeLauncher sends a CLEAR_TOP intent that finishes the splash once it is
 * delivered. One test serves a green PNG and expects a bitmap; the other serves a GIF with an
 * upper-case extension and expects an animation drawable.
 */
package com.calvevo.selectFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

import server.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /** A 1×1 GIF, one red pixel. */
    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xff, 0, 0, 0, 0, 0,
            ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private Activity host;
    private EUExVideoRecord plugin;

    @Before
    public void setUp() throws Exception {
        File dir = folder.getRoot();
        // A 40×30 solid green PNG, so any sampled pixel of the decoded picture is green.
        Bitmap green = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.png"))) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Saved with an upper-case extension, which the GIF test still expects to load as an
        // animation.
        Files.write(new File(dir, "b.GIF").toPath(), GIF);
        server = UploadServer.start(0, dir);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new EUExVideoRecord(host, new EBrowserView(host));
    }

    @After
    public void tearDown() {
        // Resets Glide's process-wide instance so loads from one test do not carry over into the
        // next.
        Glide.tearDown();
        server.stop(0);
    }

    /**
     * Builds the startLauncher JSON argument, then runs the SplashActivity that the plug-in
     * started for result through its full setup.
     */
    private ActivityController<SplashActivity> launch(String file) {
        plugin.startLauncher(new String[]{"{\"imgUrl\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + file + "\"}"});
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    private static Drawable shown(Activity activity) throws InterruptedException {
        ImageView image = activity.findViewById(EUExUtil.getResIdID("start_img"));
        // Image loads finish off the main thread, so the loop sleeps and idles the main looper up
        // to 200 times, about 4 seconds, and returns null if nothing is shown by then.
        for (int i = 0; i < 200 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return image.getDrawable();
    }

    @Test
    public void startLauncherShowsThePictureAndCloseLauncherClosesIt() throws Exception {
        ActivityController<SplashActivity> splash = launch("a.png");
        Drawable drawable = shown(splash.get());
        assertTrue(drawable instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Sampling the centre works whatever size the decoded bitmap has, since the whole picture
        // is green.
        assertEquals(Color.GREEN, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));

        plugin.closeLauncher(new String[]{""});
        Intent close = shadowOf(host).getNextStartedActivity();
        assertTrue((close.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The splash stays open until the close intent actually reaches it.
        assertFalse(splash.get().isFinishing());
        // Delivers the close intent the way an activity already on top receives a CLEAR_TOP
        // launch, through onNewIntent.
        splash.newIntent(close);
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void aGifUrlShowsAnAnimation() throws Exception {
        assertTrue(shown(launch("b.GIF").get()) instanceof GifDrawable);
    }
}
