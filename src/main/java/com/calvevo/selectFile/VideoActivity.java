/*
 * Plays one video URI full screen in landscape with the Vitamio player and keeps reloading it when
 * playback stalls. onCreate reads the URI from the intent, measures the screen and builds the view
 * tree, and onResume forces landscape and calls play. Two TimerTasks on one Timer run off the main
 * thread: one compares the play position every 5 seconds to set videoPlayerStuck, the other reads
 * that flag every 12 seconds and, if a network connection exists, asks the Handler to reload and
 * restart the URI. The Handler does that player and view work on the main thread.
 */
package com.calvevo.selectFile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calvevo.selectFile.utils.NetWorkUtils;
import com.calvevo.selectFile.utils.Utils;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.MediaPlayer.OnCompletionListener;
import io.vov.vitamio.MediaPlayer.OnErrorListener;
import io.vov.vitamio.MediaPlayer.OnPreparedListener;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;

import java.util.Timer;
import java.util.TimerTask;

import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

/**
 * 播放视频
 */
public class VideoActivity extends Activity {
	private static final String TAG = "VideoActivity";
	/**
	 * Static reference to the current activity, set in onCreate before anything reads it and
	 * cleared in onDestroy; the static getWidthAndHight and all view construction depend on it.
	 */
	private static Context mContext;
	private FrameLayout onlineVideoPlayerMainContainer;
	private RelativeLayout videoPlayerMenu;
	private CustomVideoView onlineVideoPlayer;
	private ImageView mReturn;
	/**
	 * Screen size in pixels, filled by getWidthAndHight; DrawChannelView treats the larger of the
	 * two as the landscape width.
	 */
	private static int width;
	private static int height;
	/**
	 * Menu height in pixels, used to place the menu's top edge above the bottom of the player
	 * area.
	 */
	private int MenuHeight = 100;
	private Timer timeForCheckVideoPlay;
	private CheckVideoPlayTimerTask taskForCheckVideoPlay;
	private VideoPlayerResumeTimerTask taskForPlayerResume;
	private boolean showProgressBarSwitch = false;
	/**
	 * Written by the check task and read by the resume task; both run on the Timer's single
	 * thread, so the resume task sees the result of the latest 5-second check.
	 */
	private boolean videoPlayerStuck = false;
	/**
	 * Play position in ms from the previous check; starting at 0 means a player still at position
	 * 0 on the first check counts as stuck.
	 */
	private int videoOldPosition = 0;
	private String uri = "";
	private int mCurrentOrientation = Configuration.ORIENTATION_LANDSCAPE;
	/**
	 * Aspect ratio 4:3 for DrawChannelView, where the height is divided by ratio_y before
	 * multiplying, so the width is truncated to a multiple of 4.
	 */
	private int ratio_x = 4;
	private int ratio_y = 3;
	private boolean mPlayerNeedReconnect = true;
	ImageView imageView;
	AbsoluteLayout channel_frame_lay_video;
	/**
	 * Message codes for handler; the timer tasks and listeners send these so player and view calls
	 * run on the main thread.
	 */
	private static final int HANDLER_MSG_PLAYERRESUME_LOADING = 2;
	private static final int HANDLER_MSG_VIDEO_PLAY_STUCK = 4;
	private static final int HANDLER_MSG_VIDEO_PLAY_SMOOTH = 5;
	private static final int HANDLER_MSG_VIDEO_PLAY_ERROR = 6;
	private static final int HANDLER_MSG_HIDE_MENU_DELAY = 7;
	private static final int ACTION_SET_VIDEO_URI = 11;
	private static final int HANDLER_MSG_VIDEO_PLAY_T = 9;
	private MediaController mMediaController;
	public static final int GET_SHARE_PIC = 0X01;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Layout and view ids are looked up by name through EUExUtil, so the resource names must
		// exist in the host app.
		setContentView(EUExUtil.getResLayoutID("plugin_video_play"));
		// FLAG_FULLSCREEN就是全屏不显示Window标题组件
		mContext = this;
		channel_frame_lay_video = (AbsoluteLayout) findViewById(EUExUtil
				.getResIdID("video_lay_container"));
		Vitamio.isInitialized(mContext);
		Intent intent = getIntent();
		// The launching intent must carry a Bundle extra named "bundle" holding a "uri" string;
		// without the bundle, the next line throws.
		Bundle bundle = intent.getBundleExtra("bundle");
		uri = bundle.getString("uri");
		Log.e(TAG, "Enter and Leave with uri:" + uri);
		getWidthAndHight();
		initChannelLay();
	}

	/**
	 * 获取屏幕分辨率
	 */
	public static void getWidthAndHight() {
		DisplayMetrics dm = Utils.getDpi(mContext);
		// A zero width means the first lookup gave no usable metrics, so the alternative from
		// Utils.getUsualDpi is used instead.
		if (dm.widthPixels == 0) {
			dm = Utils.getUsualDpi(mContext);
		}
		width = dm.widthPixels;
		height = dm.heightPixels;
	}

	@Override
	protected void onResume() {
		// Landscape is requested before play; play runs on every resume, so coming back to the
		// activity sets the URI again.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		super.onResume();
		play();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The Timer made in onCreate would otherwise keep checking and reloading the player, and
		// mContext would keep this activity, after it is gone.
		timeForCheckVideoPlay.cancel();
		mContext = null;
	}

	/**
	 * 初始化界面
	 */
	private void initChannelLay() {
		onlineVideoPlayerMainContainer = new FrameLayout(mContext);
		imageView = new ImageView(mContext);
		imageView.setBackground(getResources().getDrawable(
				EUExUtil.getResDrawableID("return_icon")));

		videoPlayerMenu = new RelativeLayout(mContext);
		onlineVideoPlayer = new CustomVideoView(VideoActivity.this);
		onlineVideoPlayer.setBufferSize(1024);

		DrawChannelView(); // 层视图

		// One Timer runs both tasks on its single background thread, so they never overlap; both
		// first run 500 ms after creation, then every 5 s and 12 s.
		timeForCheckVideoPlay = new Timer();
		// 建立临时定时器对视频的检查
		taskForCheckVideoPlay = new CheckVideoPlayTimerTask();
		timeForCheckVideoPlay.schedule(taskForCheckVideoPlay, 500, 5000);

		// 建立视频播放暂停后，重新播放的定时器检查
		taskForPlayerResume = new VideoPlayerResumeTimerTask();
		timeForCheckVideoPlay.schedule(taskForPlayerResume, 500, 12000);

		// Returning true reports the error as handled; recovery comes later, when the check task
		// sees the position unchanged, flags the player as stuck and the resume task reloads it.
		onlineVideoPlayer.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.w(TAG, "Player Get an Error = " + what);
				Log.d(TAG, "sendMessage : HANDLER_MSG_VIDEO_PLAY_ERROR");
				showProgressBarSwitch = false;
				handler.obtainMessage(HANDLER_MSG_VIDEO_PLAY_ERROR)
				.sendToTarget();
				return true;
			}
		});

		// When playback ends, the same URI is set again, so a finished video or a dropped stream
		// is opened once more.
		onlineVideoPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.e(TAG,
						"sendMessage : HANDLER_MSG_VIDEO_PLAY_ERROR----setOnCompletionListener");
				onlineVideoPlayer.setVideoURI(Uri.parse(uri));
			}
		});
		onlineVideoPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setPlaybackSpeed(1.0f);
			}
		});

		onlineVideoPlayer.setOnTouchListener(playerTouchListener);

		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				System.gc();
				VideoActivity.this.finish();
			}
		});
	}

	/**
	 * 开始播放视频
	 */
	public void play() {
		try {
			// A player created here is never added to a container; this only guards the calls
			// below.
			if (onlineVideoPlayer == null) {
				Log.d(TAG, "VideoView 创建异常");
				onlineVideoPlayer = new CustomVideoView(VideoActivity.this);
				if (onlineVideoPlayer == null) {
					Log.d(TAG, "VideoView 创建异常");
					return;
				}
			}
			onlineVideoPlayer.setVideoURI(Uri.parse(uri));
			onlineVideoPlayer.start();
			// The handler hides the menu if it is shown and drops any pending hide message.
			handler.obtainMessage(ACTION_SET_VIDEO_URI).sendToTarget();
			Log.d(TAG, "onlineVideoPlayer first start()...");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void DrawChannelView() {
		/*
		 * 主布局容器，用于放置播放器视图和返回按钮
		 */
		if (onlineVideoPlayerMainContainer.getChildCount() > 0) {
			onlineVideoPlayerMainContainer.removeAllViews();
		}

		/*
		 * 播放窗口，设置播放窗口参数，并将播放视图加入到播放窗口内显示 播放窗口无固定尺寸，参数为-1，-1 播放窗口将以主布局尺寸大小为窗口大小
		 */
		Log.e(TAG, "channel:" + channel_frame_lay_video);
		if (channel_frame_lay_video.getChildCount() > 0) {
			channel_frame_lay_video.removeAllViews();
		}

		// 播放窗口
		FrameLayout.LayoutParams onlineVideoPlayerParam = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		onlineVideoPlayerParam.gravity = Gravity.CENTER;

		onlineVideoPlayer.setLayoutParams(onlineVideoPlayerParam);
		// 退出返回按钮
		FrameLayout.LayoutParams imgLayout = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(imgLayout);
		// 限制播放器宽高，按照4:3比例限定尺寸
		AbsoluteLayout.LayoutParams mainContainerParams = new AbsoluteLayout.LayoutParams(
				0, 0, 0, 0);
        RelativeLayout.LayoutParams channel_frame_layParams = new RelativeLayout.LayoutParams(
                0, 0);
		// 设定播放窗口位置，相对于父视图
		mainContainerParams.y = 0; // y轴高度始终为0

		// Example: a 1080x1920 screen gives height 1080, width (1080/3)*4 = 1440, x =
		// (1920-1440)>>1 = 240; a 1920x1080 screen gives the same values in the else branch.
		if (width < height) {
			mainContainerParams.height = width; // 基本逻辑：高度基准值
			mainContainerParams.width = (mainContainerParams.height / ratio_y)
					* ratio_x;
			mainContainerParams.x = (height - mainContainerParams.width) >> 1; // 右移位全屏居中，以x轴为基准进行寻址，左-->右，正数

            channel_frame_layParams.width=height;
            // The container gets the full long side and the player's height. Example: 1920x1080.
            channel_frame_layParams.height=mainContainerParams.height;
		} else {
			mainContainerParams.height = height; // 基本逻辑：高度基准值
			mainContainerParams.width = (mainContainerParams.height / ratio_y)
					* ratio_x;
			mainContainerParams.x = (width - mainContainerParams.width) >> 1;

            channel_frame_layParams.width=width;
            channel_frame_layParams.height=mainContainerParams.height;
		}
        channel_frame_lay_video.setLayoutParams(channel_frame_layParams);
		// 设置播放窗口的参数为-1，-1，以主布局容器的尺寸为标准
		onlineVideoPlayerMainContainer.setLayoutParams(onlineVideoPlayerParam);

		/*
		 * 播放器菜单，底部菜单为Relativelayout布局， 定义菜单的布局信息后， 可以定义菜单内容
		 */
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(0,
				0, 0, 0);
		params.x = mainContainerParams.x; // 播放器停留在播放窗口最底部，故：播放窗口的左边距
		// This puts the menu's top MenuHeight pixels above the bottom edge of the player area.
		// Example: 0 + 1080 - 100 = 980.
		params.y = (mainContainerParams.y + mainContainerParams.height)
				- MenuHeight; // 播放窗口左上角的y轴加上播放窗口的总高，在减去菜单栏的高就是菜单应停留的位置
		params.width = mainContainerParams.width;
		params.height = MenuHeight;
		// 设置菜单的重力为底部，在子View视图从底部向上渲染
		videoPlayerMenu.setGravity(Gravity.BOTTOM);

		// 将模块依次加入主容器，第一步将onlineVideoPlayers加入
		onlineVideoPlayerMainContainer.addView(onlineVideoPlayer);
		// 在将退出返回按钮加入
		onlineVideoPlayerMainContainer.addView(imageView);
		channel_frame_lay_video.addView(onlineVideoPlayerMainContainer);

		// The controller is attached to the player but starts hidden.
		mMediaController = new MediaController(this);
		onlineVideoPlayer.setMediaController(mMediaController);
		mMediaController.setVisibility(View.GONE);
	}

	/**
	 * 视频恢复播放定时器,定时检查视频的播放状态,当播放 卡住时调用
	 */
	private class VideoPlayerResumeTimerTask extends TimerTask {
		@Override
		public void run() {
			try {
				Log.e(TAG,
						"VideoPlayerResumeTimerTask : run() "
								+ Thread.currentThread().getId());
				Log.e(TAG,
						"VideoPlayerResumeTimerTask : mPlayerNeedReconnect = mPlayerNeedReconnect");
				Log.e(TAG, "VideoPlayerResumeTimerTask : videoPlayerStuck = "
						+ videoPlayerStuck);
				Log.e(TAG,
						"VideoPlayerResumeTimerTask : onlineVideoPlayer.isPlaying() = "
								+ onlineVideoPlayer.isPlaying());

				// The first step only raises showProgressBarSwitch and signals loading; the reload
				// itself is the second step.
				if (videoPlayerStuck) {
					// Check whether there is an active network connection
					if (NetWorkUtils.isNetworkConnection(getApplicationContext())) {
						showProgressBarSwitch = true;
						handler.obtainMessage(HANDLER_MSG_PLAYERRESUME_LOADING)
								.sendToTarget();
					}
				}
				// Reconnect when the video is stuck and the network is available
				if (mPlayerNeedReconnect) {
					if (NetWorkUtils
							.isNetworkConnection(getApplicationContext())
							&& videoPlayerStuck) {

						Log.e(TAG,
								"VideoPlayerResumeTimerTask : onlineVideoPlayer.resume()");
						// Reload and restart the video
						handler.obtainMessage(HANDLER_MSG_VIDEO_PLAY_T)
								.sendToTarget();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 检查视频播放定时器,定时检查视频的播放状态
	 */
	private class CheckVideoPlayTimerTask extends TimerTask {
		@Override
		public void run() {
			try {
				Log.e(TAG,
						"CheckVideoPlayTimerTask : run() "
								+ Thread.currentThread().getId());

				// Example: positions 42000 then 42000 while playing mark the player stuck; 42000
				// while paused is not stuck, because it is neither playing nor at 0.
				int videoCurrentPosition = (int) onlineVideoPlayer
						.getCurrentPosition();
				Log.d(TAG, "videoOldPosition = " + videoOldPosition);
				Log.d(TAG, "videoCurrentPosition = " + videoCurrentPosition);
				// Video stuck
				if (videoOldPosition == videoCurrentPosition
						&& (onlineVideoPlayer.isPlaying() || videoCurrentPosition == 0)) {
					// The position has not changed since the last check, and the player is not
					// paused (a player that failed or is still loading reports 0)
					videoPlayerStuck = true;
					handler.obtainMessage(HANDLER_MSG_VIDEO_PLAY_STUCK)
							.sendToTarget();
				} else {
					// when playing normally
					videoPlayerStuck = false;
					handler.obtainMessage(HANDLER_MSG_VIDEO_PLAY_SMOOTH)
							.sendToTarget();
				}
				// Stored on every tick, so each check compares against the position from 5 seconds
				// earlier.
				videoOldPosition = videoCurrentPosition;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created without a Looper argument during construction, it binds to the main thread, so
	 * messages from the Timer thread are handled where views may be touched.
	 */
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_MSG_PLAYERRESUME_LOADING:
				if (showProgressBarSwitch) {
					handler.postDelayed(new Runnable() {
						public void run() {
						}
					}, 5000);
				}
				break;
			case HANDLER_MSG_VIDEO_PLAY_STUCK:
				if (showProgressBarSwitch) {
				}
				break;
			// Reached 8 seconds after a touch; the hide itself runs through
			// videoPlayerMenuHideTask.
			case HANDLER_MSG_HIDE_MENU_DELAY:
				// Hiding the video player menu
				handler.post(videoPlayerMenuHideTask);
				break;
			case ACTION_SET_VIDEO_URI:
				if (videoPlayerMenu.isShown()) {
					videoPlayerMenu.setVisibility(View.GONE);
					handler.removeMessages(HANDLER_MSG_HIDE_MENU_DELAY);
				}
				if (showProgressBarSwitch) {
				}
				break;
			// Reload requested by the resume task; setting the URI again before start reopens the
			// stream instead of resuming the stalled one.
			case HANDLER_MSG_VIDEO_PLAY_T:
				onlineVideoPlayer.setVideoURI(Uri.parse(uri));
				onlineVideoPlayer.start();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Hides the menu; any exception is printed, not thrown, so a failure here cannot stop the
	 * handler.
	 */
	private Runnable videoPlayerMenuHideTask = new Runnable() {
		public void run() {

			try {
				Log.d(TAG, "Player menu colse by handler.postDelayed()");
				videoPlayerMenu.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 视频touch事件
	private OnTouchListener playerTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.e(TAG, "OnlineVideoPlayer : event onTouch()");
			showProgressBarSwitch = false;
			if (videoPlayerMenu.isShown()) {
				Log.d(TAG, "OnlineVideoPlayer is isShown, hide it...");
				videoPlayerMenu.setVisibility(View.GONE);
				handler.removeMessages(HANDLER_MSG_HIDE_MENU_DELAY);
				handler.sendMessageDelayed(handler
						.obtainMessage(HANDLER_MSG_HIDE_MENU_DELAY), 8000);
			} else {
				videoPlayerMenu.setVisibility(View.VISIBLE);
				videoPlayerMenu.requestFocusFromTouch();
				Log.d(TAG,
						"OnlineVideoPlayer : setSelection(videoPlayerMenuCurrentPos)");
				handler.removeMessages(HANDLER_MSG_HIDE_MENU_DELAY);
				handler.sendMessageDelayed(handler
						.obtainMessage(HANDLER_MSG_HIDE_MENU_DELAY), 8000);
			}
			return false;
		}
	};

	// 退出播放并返回之前的界面
	public void Tv_Player_back(View v) {
		// Has the public void (View) signature that a layout's android:onClick attribute needs; it
		// closes the activity like the return icon.
		System.gc();
		finish();
	}
}
