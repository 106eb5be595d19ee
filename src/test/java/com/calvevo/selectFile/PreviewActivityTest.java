/*
 * Tests the camera preview screens. start calls an EUExVideoRecord method by name with a scale and
 * a link, then runs the PreviewActivity it starts. ShadowAudioRecord sources feed microphone
 * samples, and shadow camera callbacks feed hand-built frames. recordsFlv writes to a local FLV
 * file and reads it back with FFmpegFrameGrabber to check codec, size, rotation and duration.
 * Other tests read private fields through reflection to follow the recorder and audio thread
 * across a dropped link, a pause and resume, and two scales, and tearDown clears the audio source
 * so one test's microphone does not remain for the next.
 */
package com.calvevo.selectFile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import com.calvevo.selectFile.view.CameraViews;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /** Calls the plug-in method and runs the PreviewActivity it starts. */
    private PreviewActivity start(String method, String scale, String link) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EUExVideoRecord plugin = new EUExVideoRecord(host, new EBrowserView(host));
        String json = "{\"scale\":\"" + scale + "\",\"ffpemgLink\":\"" + link + "\"}";
        // Reflection lets one helper serve both startRtmpPush and startCloudVcr, which take the
        // same JSON.
        EUExVideoRecord.class.getMethod(method, String[].class).invoke(plugin, (Object) new String[]{json});
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
    }

    private static Camera camera(PreviewActivity activity) throws Exception {
        // mCamera is private in CameraViews and is read reflectively to reach the shadow camera's
        // preview callback.
        Field f = CameraViews.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        return (Camera) f.get(activity.cameraViews);
    }

    /** Records 1.5 s of camera frames (preview top half white) and microphone samples, closes, checks the FLV. */
    private void recordsFlv(String method) throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean block) {
                // Sleeping size/44100 seconds paces reads at 44100 samples per second; for
                // example, 4410 samples take 100 ms, so the recorded audio length follows
                // wall-clock time.
                try { Thread.sleep(size * 1000L / 44100); } catch (InterruptedException e) { return 0; }
                // A sine wave, so the audio is not silent.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(i * 0.06));
                return size;
            }
        });
        File out = File.createTempFile("push", ".flv");
        PreviewActivity activity = start(method, "1", out.getPath());
        long started = System.currentTimeMillis();
        // One 384×240 frame in a 4:2:0 layout: a full-size luma plane followed by half as many
        // chroma bytes, 384×240×3/2 = 138240 bytes.
        byte[] frame = new byte[384 * 240 * 3 / 2];
        // Luma 235 on the first 120 rows makes the top half white and 16 on the other rows makes
        // the bottom half black, while chroma 128 leaves both without colour.
        Arrays.fill(frame, 0, 384 * 120, (byte) 235);
        Arrays.fill(frame, 384 * 120, 384 * 240, (byte) 16);
        Arrays.fill(frame, 384 * 240, frame.length, (byte) 128);
        // 23 frames about 66 ms apart come to roughly 1.5 seconds.
        for (int i = 0; i < 23; i++) {
            shadowOf(camera(activity)).invokePreviewCallback(frame);
            Thread.sleep(66);
        }
        activity.findViewById(EUExUtil.getResIdID("record_close")).performClick();
        assertTrue(activity.isFinishing());
        double seconds = (System.currentTimeMillis() - started) / 1e3;

        FFmpegFrameGrabber g = new FFmpegFrameGrabber(out);
        g.start();
        assertEquals("flv", g.getFormat());
        assertEquals(avcodec.AV_CODEC_ID_H264, g.getVideoCodec());
        // The 384-wide preview comes out 240 wide and 384 high.
        assertEquals(240, g.getImageWidth());
        assertEquals(384, g.getImageHeight());
        assertEquals(1, g.getAudioChannels());
        assertEquals(44100, g.getSampleRate());
        // rotated 90 degrees clockwise: the preview's top is the video's right side
        Frame image = g.grabImage();
        ByteBuffer bgr = (ByteBuffer) image.image[0];
        // Row 192 is the vertical middle; in the BGR bytes, x = 200 is near the right edge and
        // must be bright, while x = 40 is near the left and must be dark.
        assertTrue((bgr.get(192 * image.imageStride + 200 * 3) & 0xff) > 200);
        assertTrue((bgr.get(192 * image.imageStride + 40 * 3) & 0xff) < 40);
        long last = 0;
        while (g.grabImage() != null) last = g.getTimestamp();
        // The file's duration must match the recording's wall-clock span within half a second.
        assertEquals(seconds, last / 1e6, 0.5);
        g.stop();
    }

    @Test
    public void startRtmpPushRecordsFlv() throws Exception {
        recordsFlv("startRtmpPush");
    }

    @Test
    public void startCloudVcrRecordsFlv() throws Exception {
        recordsFlv("startCloudVcr");
    }

    @Test
    public void unreachableLinkShowsToast() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once gives a local port with no listener, so
        // the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        PreviewActivity activity = start("startRtmpPush", "1", "rtmp://127.0.0.1:" + port + "/live/x");
        // The toast is already shown after start, before any frame is fed.
        assertEquals("服务器连接失败", ShadowToast.getTextOfLatestToast());
        activity.findViewById(EUExUtil.getResIdID("record_close")).performClick();
    }

    /** The microphone gives a silent buffer every ms milliseconds. */
    private static void mic(long ms) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean block) {
                try { Thread.sleep(ms); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
    }

    /** The link drops while pushing: a frame fails to encode and the recorder restarts. */
    @Test
    public void droppedLinkRestartStopsOldRecorder() throws Exception {
        // Silent reads every 20 ms keep the audio thread running throughout the test.
        mic(20);
        try (ServerSocket server = new ServerSocket(0)) {
            PreviewActivity activity = start("startRtmpPush", "1", "tcp://127.0.0.1:" + server.getLocalPort());
            Object old = ReflectionHelpers.getField(activity, "recorder");
            Thread oldAudio = ReflectionHelpers.getField(activity, "audioThread");
            Socket s = server.accept();
            // A linger of zero makes close send a reset instead of a normal shutdown, so the
            // recorder's next write on this link fails.
            s.setSoLinger(true, 0);
            s.close();
            // Feeds blank frames for up to about 2 seconds until the activity replaces its
            // recorder.
            for (int i = 0; i < 100 && ReflectionHelpers.getField(activity, "recorder") == old; i++) {
                shadowOf(camera(activity)).invokePreviewCallback(new byte[384 * 240 * 3 / 2]);
                Thread.sleep(20);
            }
            assertNotSame(old, ReflectionHelpers.getField(activity, "recorder"));
            assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(old, "r"), "oc")); // stopped and released
            // The old audio thread has ended as well.
            assertFalse(oldAudio.isAlive());
            activity.findViewById(EUExUtil.getResIdID("record_close")).performClick();
        }
    }

    /** Pause and go on at once: the first audio thread must end before the second starts. */
    @Test
    public void pauseAndGoOnKeepsOneAudioThread() throws Exception {
        // Each read blocks for 500 ms, so the first audio thread is inside a read when the two
        // clicks arrive.
        mic(500);
        PreviewActivity activity = start("startCloudVcr", "1", File.createTempFile("goon", ".flv").getPath());
        Thread first = ReflectionHelpers.getField(activity, "audioThread");
        View button = activity.findViewById(EUExUtil.getResIdID("record_controller"));
        // Pause, then resume immediately.
        button.performClick();
        button.performClick();
        // By the time the resume click returns, the first thread has already ended.
        assertFalse(first.isAlive());
        activity.findViewById(EUExUtil.getResIdID("record_close")).performClick();
    }

    @Test
    public void sizesPerScale() throws Exception {
        // For scales "2" and "3": the expected output width and height, then the camera preview's
        // height and width, which must equal them, so the landscape preview maps onto the portrait
        // output.
        int[][] sizes = {{360, 576, 360, 576}, {600, 960, 600, 960}};
        for (int i = 0; i < 2; i++) {
            File out = File.createTempFile("scale", ".flv");
            PreviewActivity activity = start("startRtmpPush", String.valueOf(i + 2), out.getPath());
            Camera.Size preview = camera(activity).getParameters().getPreviewSize();
            // imageWidth and imageHeight are static fields on PreviewActivity, read after each
            // start.
            assertArrayEquals(sizes[i], new int[]{PreviewActivity.imageWidth, PreviewActivity.imageHeight,
                    preview.height, preview.width});
            // Closes each activity before the next scale starts.
            activity.findViewById(EUExUtil.getResIdID("record_close")).performClick();
        }
    }
}
