/*
 * Tests VideoActivity, which EUExVideoRecord.setPlayerInfo starts with a uri. open registers
 * ShadowMediaPlayer media info for that uri, runs the activity, stops its checking Timer and
 * returns the CustomVideoView inside the container. Tests then call the activity's TimerTask
 * fields by hand through run, which makes the stuck-playback check and the resume task
 * deterministic: checks repeat without time passing, network state is switched on the shadow
 * ConnectivityManager, and position and playing state are read after each step. Other tests cover
 * the back button, the layout size on a landscape screen, cancelling the Timer on close, and a uri
 * that cannot be opened.
 */
package com.calvevo.selectFile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.ViewGroup;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.calvevo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.zywx.wbpalmstar.engine.EBrowserView;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * The activity opened by the latest open call; run reads its tasks from here.
     */
    private VideoActivity video;

    /** setPlayerInfo as the engine calls it, then runs the started player with its Timer stopped (tests drive its tasks). */
    private CustomVideoView open(String uri, MediaInfo info) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new EUExVideoRecord(host, new EBrowserView(host)).setPlayerInfo(new String[]{"{\"uri\":\"" + uri + "\"}"});
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        // MediaInfo gives the duration and the preparation delay in ms; with null, no info is
        // added for the uri, which the error test relies on.
        if (info != null) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, Uri.parse(uri)), info);
        video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        Timer timer = ReflectionHelpers.getField(video, "timeForCheckVideoPlay");
        CountDownLatch stopped = new CountDownLatch(1);
        // A Timer runs its tasks one at a time on a single thread, so this zero-delay task cancels
        // the Timer from that thread and releases the latch once it has run; after that, the
        // activity's tasks run only when a test calls run.
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel(); // the last run of this Timer
                stopped.countDown();
            }
        }, 0);
        stopped.await();
        // Lets the player preparation and UI work posted during setup run.
        ShadowLooper.idleMainLooper();
        ViewGroup box = video.findViewById(R.id.video_lay_container);
        // The video view sits one level below the container's first child.
        return (CustomVideoView) ((ViewGroup) box.getChildAt(0)).getChildAt(0);
    }

    private void run(String task) {
        // Runs the task on the test thread, then idles the main looper so any work it posts takes
        // effect.
        ReflectionHelpers.<TimerTask>getField(video, task).run();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void setPlayerInfoPlaysReloadsAtEndAndClosesByBack() throws Exception {
        // A 2000 ms clip that takes 100 ms to prepare.
        CustomVideoView view = open("http://127.0.0.1/live.mp4", new MediaInfo(2000, 100));
        // Once the 100 ms preparation has passed, playback has started.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(view.isPlaying());
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS); // ends, is loaded again and plays
        assertTrue(view.isPlaying());
        ViewGroup root = (ViewGroup) video.findViewById(R.id.video_lay_container).getParent();
        root.getChildAt(1).performClick(); // the button bound to Tv_Player_back
        assertTrue(video.isFinishing());
    }

    @Test
    public void stuckPositionReloadsWhileNetworkIsUp() throws Exception {
        // A one-minute clip that prepares at once, so it is still playing after 2 seconds.
        CustomVideoView view = open("file:///sdcard/a.mp4", new MediaInfo(60000, 0));
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        long at = view.getCurrentPosition();
        run("taskForCheckVideoPlay");
        run("taskForCheckVideoPlay"); // no time passed: stuck
        ConnectivityManager cm = (ConnectivityManager) video.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        // With no active network, the resume task leaves the player where it was.
        shadowOf(cm).setActiveNetworkInfo(null);
        run("taskForPlayerResume");
        assertEquals(at, view.getCurrentPosition());
        shadowOf(cm).setActiveNetworkInfo(up);
        // With the network back, the same task reloads the clip.
        run("taskForPlayerResume");
        assertTrue(view.isPlaying());
        assertEquals(0, view.getCurrentPosition()); // loaded again from the start
    }

    @Test
    public void pausedPlayerIsNotReloaded() throws Exception {
        CustomVideoView view = open("file:///sdcard/a.mp4", new MediaInfo(60000, 0));
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        ReflectionHelpers.<android.media.MediaPlayer>getField(view, "mPlayer").pause(); // as the media controller does
        long at = view.getCurrentPosition();
        run("taskForCheckVideoPlay");
        run("taskForCheckVideoPlay");
        // Neither the check nor the resume task reloads a player that was paused, so it stays
        // paused at the same position.
        run("taskForPlayerResume");
        assertFalse(view.isPlaying());
        assertEquals(at, view.getCurrentPosition());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp")
    public void boxFitsLandscapeScreen() throws Exception {
        open("file:///sdcard/a.mp4", null);
        ViewGroup.LayoutParams box = video.findViewById(R.id.video_lay_container).getLayoutParams();
        assertArrayEquals(new int[]{1920, 1080}, new int[]{box.width, box.height});
    }

    @Test
    public void closingStopsTheTimer() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new EUExVideoRecord(host, new EBrowserView(host)).setPlayerInfo(new String[]{"{\"uri\":\"file:///sdcard/a.mp4\"}"});
        ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup();
        c.get().onBackPressed();
        // Runs the rest of the lifecycle through to destroy.
        c.pause().stop().destroy();
        Timer timer = ReflectionHelpers.getField(c.get(), "timeForCheckVideoPlay");
        // Timer.schedule throws IllegalStateException once the Timer has been cancelled, which
        // shows that closing the activity cancelled it.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() {} }, 0));
    }

    @Test
    public void unopenableUriReportsErrorAndStaysOpen() throws Exception {
        // No media info is registered for this uri.
        CustomVideoView view = open("file:///sdcard/missing.mp4", null);
        // The activity logs the player error under its own tag.
        assertTrue(ShadowLog.getLogsForTag("VideoActivity").stream().anyMatch(l -> l.msg.startsWith("Player Get an Error")));
        assertFalse(view.isPlaying());
        assertFalse(video.isFinishing());
    }
}
