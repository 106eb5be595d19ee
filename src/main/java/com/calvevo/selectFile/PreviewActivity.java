/*
 * Streams live camera video and microphone audio to the FFmpeg target passed in the intent as FLV
 * with H.264 video. CameraViews drives preview and hands each frame to onRecordImage, which
 * rotates it when in portrait, copies it into a shared IplImage and encodes it with a timestamp. A
 * separate AudioRecordRunnable thread reads microphone samples into the same recorder.
 * startRecording and stopRecording manage the recorder, the audio thread and the static recording
 * flag that gates both paths. A frame that fails to encode triggers a full stop and restart of the
 * recorder.
 */
package com.calvevo.selectFile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvevo.etcast.utils.TranferYUVUtil;
import com.calvevo.selectFile.utils.DeviceUtils;
import com.calvevo.selectFile.view.CameraViews;
import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.FrameRecorder;
import com.googlecode.javacv.cpp.opencv_core;

import java.nio.Buffer;
import java.nio.ShortBuffer;

import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

/**
 * 预览录制类
 */
public class PreviewActivity extends Activity implements
		View.OnClickListener, CameraViews.OnPreparedListener {

	private final static String LOG_TAG = "PreviewActivity";
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Static, so its value outlives this activity instance; onDestroy resets it to false.
	 */
	public static boolean recording = false;
	
	/**
	 * Static target frame size, overwritten by initData from the scale extra and used to size the
	 * recorder and the fallback image.
	 */
	public static int imageWidth = 300;
	public static int imageHeight = 520;
	
	private String scale;
	private String ffmpegLink;
	
	private SurfaceView mSurfaceView;
	private ImageView mCameraSwitch;
	private Chronometer recording_timer;
	private ImageView mRecordLed;
	private ImageView record_complete;
	private RelativeLayout mBottomLayout,title_layout;
	private ImageView mRecord_close;
	private TextView mRecordController;
	
	long startTime = 0;

	/**
	 * Volatile because the audio thread and the camera callback read it while stopRecording sets
	 * it to null.
	 */
	private volatile FFmpegFrameRecorder recorder;

	private int sampleAudioRateInHz = 44100;

	private Thread audioThread;
	/**
	 * Written by the UI thread and polled by the audio loop, hence volatile; false ends the loop.
	 */
	volatile boolean runAudioThread = true;
	private AudioRecord audioRecord;
	private AudioRecordRunnable audioRecordRunnable;

	CameraViews cameraViews;
	/**
	 * Frame buffer shared by the camera callback and the recorder: 8-bit depth with 2 channels, so
	 * 2 bytes per pixel.
	 */
	private opencv_core.IplImage yuvIplimage = null;
	private boolean isLandSpace = false;
	
	// FFMPEG视频编码相关
	private int profile = 77;
	private int frameRate = 30;
	/**
	 * 2048 * 175 = 358400 bits per second.
	 */
	private int bitrate = 2048 * 175;
	private String profile_s;

	 /**
	  * Presentation time of the current video frame in microseconds, measured from startTime.
	  */
	 protected long videoTimestamp;
	private String uploadResult;
	protected boolean isUpload = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//屏幕常亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(EUExUtil.getResLayoutID("plugin_media_recorder"));
		Intent intent = getIntent();
		scale=intent.getStringExtra("scale");
		// The extra key is spelled "ffpemgLink" and must match whatever the launching code puts in
		// the intent.
		ffmpegLink=intent.getStringExtra("ffpemgLink");
		// initData must run before initLayout, because initLayout starts recording with the image
		// size that initData sets.
		initData();
		initLayout();
	}
	
	/**
	 * 根据分辨率设置画面的大小
	 */
	private void initData(){
		// A null scale throws here. Any value other than "1", "2" or "3" keeps the current static
		// size, which is 300x520 at first or whatever an earlier instance left.
		if (scale.equals("1")) {
			imageHeight=384;
			imageWidth=240;
		} else if (scale.equals("2")) {
			imageHeight=576;
			imageWidth=360;
		} else if (scale.equals("3")) {
			imageHeight=960;
			imageWidth=600;
		}
	}

	/**
	 * 设置不锁屏
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The null check stops a second acquire; onPause releases the lock and clears it, so each
		// onResume gets a fresh lock.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, LOG_TAG);
			mWakeLock.acquire();
		}
	}

	/**
	 * onPause 方法里释放
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.w(LOG_TAG, "Stop Button Pushed");
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	/**
	 * 当Activity被销毁的时候，销毁流程
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops an active stream first so the recorder and audio thread are shut down before the
		// camera is released.
		if (recording) {
			stop_live();
		}
		
		if (cameraViews != null) {
			cameraViews.release();
		}

		System.gc();
		recording = false;
	}

	private void initLayout() {
		mSurfaceView = (SurfaceView) this.findViewById(EUExUtil.getResIdID("record_preview"));
		mCameraSwitch = (ImageView) this.findViewById(EUExUtil.getResIdID("record_camera_switcher"));
		this.recording_timer = (Chronometer) this.findViewById(EUExUtil.getResIdID("record_timer"));
		this.mRecordLed = (ImageView) this.findViewById(EUExUtil.getResIdID("record_camera_led"));
		this.mRecordController=(TextView) this.findViewById(EUExUtil.getResIdID("record_controller"));
		this.mBottomLayout = (RelativeLayout) this.findViewById(EUExUtil.getResIdID("bottom_layout"));
		this.recording_timer.setTextColor(getResources().getColor(EUExUtil.getResColorID("lawngreen")));
		this.title_layout= (RelativeLayout) this.findViewById(EUExUtil.getResIdID("title_layout"));
		this.mRecord_close= (ImageView) this.findViewById(EUExUtil.getResIdID("record_close"));
		
		
			// Anonymous subclass that sends each preview frame to onRecordImage and rebuilds
			// yuvIplimage when the surface size changes.
			cameraViews = new CameraViews() {

				@Override
				public void recordImage(byte[] data, int currentCamear,
										int camearWidth, int camearHeight, int newImgWith,
										int newImgHeight) {
					onRecordImage(data, currentCamear, camearWidth, camearHeight, newImgWith, newImgHeight);

				}

				@Override
				public void surfaceChanged(int newImgHeight,
										   int newImgWith) {

					// In portrait, width and height are swapped because frames are turned 90 or
					// 270 degrees before they are stored. For example, a 640x480 callback gives a
					// 480x640 image.
					if (!isLandSpace) {

						yuvIplimage = opencv_core.IplImage.create(newImgHeight, newImgWith, opencv_core.IPL_DEPTH_8U, 2);

					} else {
						yuvIplimage = opencv_core.IplImage.create(newImgWith, newImgHeight, opencv_core.IPL_DEPTH_8U, 2);
					}

				}
			};
	
		// The listener is set before prepare(), so onPrepared can size the views once the camera
		// is ready.
		cameraViews.setOnPreparedListener(this);
		cameraViews.setSurfaceHolder(mSurfaceView.getHolder());
		cameraViews.prepare();
		
		mRecordController.setOnClickListener(this);
		mRecord_close.setOnClickListener(this);
		if (CameraViews.isSupportFrontCamera()) {
			mCameraSwitch.setOnClickListener(this);
		} else {
			mCameraSwitch.setVisibility(View.GONE);
		}
		if (DeviceUtils.isSupportCameraLedFlash(getPackageManager())) {
			mRecordLed.setOnClickListener(this);
		} else {
			mRecordLed.setVisibility(View.GONE);
		}
		// Streaming begins as soon as the layout is built, with no user action needed.
		start_live();
	}

	private void initSurfaceView() {
		
		int w = DeviceUtils.getScreenWidth(this);
		RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams)mBottomLayout.getLayoutParams();
		// The bottom bar's top margin equals the screen width divided by the video aspect ratio,
		// so the bar starts just below a preview area of that shape.
		params.topMargin = (int)((float)w / ((float)CameraViews.SMALL_VIDEO_WIDTH / (float)CameraViews.SMALL_VIDEO_HEIGHT));

		// The surface height scales the screen width by mSupportedPreviewWidth /
		// SMALL_VIDEO_WIDTH.
		int h = (int)(w * (1.0f * CameraViews.mSupportedPreviewWidth / CameraViews.SMALL_VIDEO_WIDTH));
		FrameLayout.LayoutParams rl = (FrameLayout.LayoutParams)mSurfaceView.getLayoutParams();
		rl.width = w;
		rl.height = h;
		mSurfaceView.setLayoutParams(rl);

		
	}
	
	/**
	 * Runs after a frame fails to encode. stop_live stops and clears the running recorder,
	 * initRecorder builds a new one and start_live starts it.
	 */
	private void restartFFmpeg() {
		stop_live();
		initRecorder();
		
		start_live();
	}

	private void initRecorder() {
		Log.w(LOG_TAG, "initRecorder");

		// Only fills in an image if surfaceChanged has not made one; it uses the unrotated
		// imageWidth x imageHeight.
		if (yuvIplimage == null) {
			yuvIplimage = opencv_core.IplImage.create(imageWidth, imageHeight, opencv_core.IPL_DEPTH_8U, 2);
			Log.v(LOG_TAG, "IplImage.create");
		}
		profile_s = "Profile_Mine";
			// The last argument gives one audio channel, matching the mono AudioRecord in the
			// audio thread.
			recorder = new FFmpegFrameRecorder(ffmpegLink, imageWidth, imageHeight,1);
		Log.v(LOG_TAG,
				"FFmpegFrameRecorder: " + ffmpegLink + " imageWidth: " + imageWidth + " imageHeight " + imageHeight
						+ " VideoBitrate: " + bitrate);
		recorder.setFormat("flv");
		recorder.setSampleRate(sampleAudioRateInHz);
		recorder.setFrameRate(frameRate);

		recorder.setVideoBitrate(bitrate);
		recorder.setVideoOption("preset", "superfast");

		// H.264
		recorder.setVideoCodec(28);
		// Create audio recording thread
		audioRecordRunnable = new AudioRecordRunnable();
		// A Thread can be started only once, so each new recorder gets a new thread that
		// startRecording then starts.
		audioThread = new Thread(audioRecordRunnable);

	}

	@SuppressWarnings("deprecation")
	private void start_live() {
		this.recording_timer.setVisibility(View.VISIBLE);
		// The timer is started even when startRecording fails and leaves recording false.
		startRecording();
		recording_timer.setBase(SystemClock.elapsedRealtime());
		recording_timer.start();
		recording_timer.setTextColor(getResources().getColor(EUExUtil.getResColorID("lawnred")));
		Log.e(LOG_TAG, "Start Button Pushed");
	}

	private void stop_live() {
		this.recording_timer.stop();
		stopRecording();
		Log.e(LOG_TAG, "Stop Button Pushed");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (recording) {
				stop_live();
			}

			if (cameraViews != null) {
				cameraViews.release();
			}

			finish();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// ---------------------------------------------
	// audio thread, gets and encodes audio data
	// ---------------------------------------------
	class AudioRecordRunnable implements Runnable {

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			// Audio
			int bufferSize;
			short[] audioData;
			int bufferReadResult;

			// getMinBufferSize returns a size in bytes; that figure is used here as the length of
			// the short array.
			bufferSize = AudioRecord.getMinBufferSize(sampleAudioRateInHz,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					sampleAudioRateInHz,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);

			audioData = new short[bufferSize];

			Log.e(LOG_TAG, "audioRecord.startRecording()");
			audioRecord.startRecording();

			/* ffmpeg_audio encoding loop */
			while (runAudioThread) {
				bufferReadResult = audioRecord.read(audioData, 0,
						audioData.length);
				// Negative error codes from read and any samples taken while not recording are
				// dropped.
				if (bufferReadResult > 0 && recording) {
					try {
						if (null != recorder) {

							// Wraps only the samples actually read, so a short read never encodes
							// stale data from the end of the array.
							Buffer[] buffer = {ShortBuffer.wrap(audioData, 0,
									bufferReadResult)};

							recorder.record(buffer);
						} // bufferReadResult代表传入数据包大小
					} catch (FrameRecorder.Exception e) {
						Log.v(LOG_TAG, e.getMessage());
						e.printStackTrace();
					}

				}
			}
			Log.v(LOG_TAG, "AudioThread Finished");

			/* encoding finished, release audio recorder */
			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
				Log.v(LOG_TAG, "audioRecord released");
			}

		}
	}


	public void startRecording() {
		try {
			// After stopRecording sets recorder to null, this builds a new recorder and audio
			// thread. In restartFFmpeg, initRecorder has already done so, which means this step is
			// skipped.
			if (recorder == null) {
				initRecorder();
			}
			
			
				// The flags are set before the thread starts, so its loop runs and its samples
				// pass the recording check from the first read.
				runAudioThread = true;
				recorder.start();
				startTime = System.currentTimeMillis();

				recording = true;

			audioThread.start();

		} catch (FrameRecorder.Exception e) {
			// On failure recording is false and the audio thread is not started.
			recording = false;
			Toast.makeText(getApplicationContext(), "服务器连接失败", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	public void stopRecording() {

		// Stops the audio loop and waits for that thread, which stops and releases AudioRecord
		// itself, so a start right after cannot set the flag again before the old thread sees it.
		runAudioThread = false;
		try {
			audioThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Only shuts down a recorder that is live. If recorder.start() failed, recording is false
		// and the recorder object is kept.
		if (recorder != null && recording) {
			recording = false;
			try {
				recorder.stop();
				recorder.release();
			} catch (FrameRecorder.Exception e) {
				e.printStackTrace();
			}
			recorder = null;
		}
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		// Resource ids are looked up by name at runtime, so an if-else chain is used and not a
		// switch.
		if (vid == EUExUtil.getResIdID("record_camera_switcher")) {
			if (cameraViews != null) {
				cameraViews.switchCamera();
			}
			
			// The flash control is disabled while the front camera is active; the flash branch
			// also ignores taps in that state.
			if (cameraViews.isFrontCamera()) {
				mRecordLed.setEnabled(false);
			} else {
				mRecordLed.setEnabled(true);
			}
			
		} else if (vid == EUExUtil.getResIdID("record_camera_led")) {
			if (cameraViews != null && cameraViews.isFrontCamera()) {
			} else {
				if (cameraViews != null) {
					cameraViews.toggleFlashMode();
				}
			}
		} else if (vid == EUExUtil.getResIdID("title_next")) {

		} else if (vid == EUExUtil.getResIdID("record_controller")) {
			//开始/暂停录制
			if(recording){
				mRecordController.setBackgroundDrawable(getResources().getDrawable(EUExUtil.getResDrawableID("video_record")));
				stop_live();
				recording = false;
			}else{
				// recording is set true before start_live; startRecording sets it again, or clears
				// it if the connection fails.
				recording = true;
				mRecordController.setBackgroundDrawable(getResources().getDrawable(EUExUtil.getResDrawableID("video_pause")));
				start_live();
			}
		}else if(vid == EUExUtil.getResIdID("record_complete")){
		}else if(vid == EUExUtil.getResIdID("record_close")){
			/** 关闭 */
			stop_live();
			finish();
		}

	}


	@Override
	public void onPrepared() {
		this.initSurfaceView();
	}

	/**
	 * 由 CameraViews 调用的
	 *
	 * @param data
	 * @param currentCamear
	 * @param newImgHeight
	 * @param newImgWith
	 */
	public void onRecordImage(byte[] data, int currentCamear, int camearWidth,
							  int camearHeight, int newImgWith, int newImgHeight) {

		// Frames are dropped until the recorder exists, streaming is on and a target image has
		// been created.
		if (yuvIplimage != null && recording && recorder != null) {

			// Milliseconds converted to microseconds: a frame 2 s after start gets 2,000,000.
			videoTimestamp = 1000 * (System.currentTimeMillis() - startTime);

			if (isLandSpace) {
				yuvIplimage.getByteBuffer().put(data);
			} else {
				// Camera 1 is rotated 270 degrees and any other camera 90 degrees, to turn sensor
				// frames upright in portrait.
				if (currentCamear == 1) {
					byte[] newData = TranferYUVUtil.getTranferYUVUtil(newImgWith, newImgHeight).ratateYUVDegree270(data);

					yuvIplimage.getByteBuffer().put(newData);
				} else {

					byte[] newData = TranferYUVUtil.getTranferYUVUtil(newImgWith, newImgHeight).ratateYUVDegree90(data);

					yuvIplimage.getByteBuffer().put(newData);
				}
			}

				try {
					recorder.setTimestamp(videoTimestamp);
					recorder.record(yuvIplimage);

				} catch (FrameRecorder.Exception e) {
					// On an encoding error the whole recorder is rebuilt; the failed frame is not
					// retried.
					restartFFmpeg();
				}

		}
	}
}
