/*
 * Shows one entry of the machine state's play list: a video played by a MediaPlayer onto an OpenGL
 * surface, or a still image decoded into an ImageView, chosen by whether the path contains ".mp4".
 * onStart builds a GLSurfaceView and GLSurfaceRenderer, and when the renderer hands its
 * SurfaceTexture back through SurfaceTextureHandler, surfaceReady wraps it in a Surface and
 * newMediaPlayer prepares and starts playback. Two helper threads share the player with the UI
 * thread: BarUpdateThread copies the position into the status bar every 500 ms, and FastSeekThread
 * steps the position for fast forward or rewind according to speedLevel. The synchronized play,
 * pause and stop methods keep mediaPlayer, pausedFlag, speedLevel and both threads consistent.
 * onStop tears all of this down and, if a snapshot was saved, reports a file change on the storage
 * that holds the file.
 */
package com.zalvetia.vcammini.activity.play;

import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalvetia.vcam.shared.media.gles.GLSurfaceRenderer;
import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.activity.UIUtilsActivity;
import com.zalvetia.vcammini.domian.MediaFile;
import com.zalvetia.vcammini.filegene.MediaGene;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.system.SDDriver;
import com.zalvetia.vcammini.system.USBDriver;
import com.zalvetia.vcammini.utils.Utils;
import com.zalvetia.vcammini.view.TouchView;
import com.zalvetia.vcammini.view.ValueIndicator;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Registered as an observer of machineState in onStart and removed in onStop, so update runs only
 * while the activity is started.
 */
public final class PlayActivity extends UIUtilsActivity implements Observer {

	private static final boolean DEBUG = false;

	public static final String PLAY_INDEX_KEY = "playactivity_filepath";

	private static final String TAG = "PlayActivity";

	ImageView imgView;
	private AudioManager mAudioManager;
	private ValueIndicator mValueIndicator;
	private ViewPlaybackStatus mBar;
	private List<MediaFile> playList;
	private String filePath;
	/**
	 * Index into playList; playNext wraps it to 0 after the last entry.
	 */
	private int playIndex;
	private FrameLayout mPlaySurfaceContainer;
	private GLSurfaceView mGLView;
	private GLSurfaceRenderer mGLRender;
	private MediaPlayer mediaPlayer;

	/**
	 * True only after pauseMediaPlayer; playMediaPlayer and stopMediaPlayer clear it.
	 */
	private boolean pausedFlag = false;
	private BarUpdateThread barUpdateThread;

	/**
	 * Set by the snapshot rename callback; onStop then reports a file change for the USB or SD
	 * card storage holding filePath.
	 */
	private boolean trigerBrowseLoadFiles = false;
	/**
	 * Time of the last accepted F7 press, used for the 3 second throttle.
	 */
	private long pictureTakenFreqControl = 0;
	private Thread pictureTakenThread = null;

	/**
	 * Kept within -5..5 by switchFastModle; 0 is normal playback and the sign gives the seek
	 * direction.
	 */
	private int speedLevel = 0;

	/**
	 * Surface from the first newMediaPlayer call; later players built with a null surface reuse
	 * it, and onStop releases it.
	 */
	private Surface mSurface = null;

	private FastSeekThread fastSeekThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);

		playList = machineState.getPlayFileList();
		// The extra under PLAY_INDEX_KEY carries a list index, not a path; the list must be
		// non-empty and the index in range or get throws.
		playIndex = getIntent().getIntExtra(PLAY_INDEX_KEY, 0);// pos in playing
		filePath = playList.get(playIndex).getFile().getAbsolutePath();
		Log.d("Playactivity", "pos: " + playIndex + " file path: " + filePath);
		mPlaySurfaceContainer = (FrameLayout) findViewById(R.id.play_surface_container);
		imgView = (ImageView) findViewById(R.id.act_image_view);
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mValueIndicator = (ValueIndicator) findViewById(R.id.value_indicator);
		mBar = (ViewPlaybackStatus) findViewById(R.id.play_status_bar);
		
		mValueIndicator.config(R.drawable.icon_voice, currentSoundLevel(), new TouchView.FadeOutCallback() {
					@Override
					public void postHide() {
					}
				}, null);

		mValueIndicator.setVisibility(View.GONE);

		((AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_MUSIC, false);
		
		// Any path not under the USB root is labelled as SD card.
		if (MachineState.getPlatformDepts().isUsbPathOrParent(filePath)) {
			statusSetLabel(R.drawable.icon_status_storage, R.string.usb, new File(filePath).getName());
		} else {
			statusSetLabel(R.drawable.icon_status_storage, R.string.sdcard, new File(filePath).getName());
		}

	}

	/**
	 * =============== lifecycle ==================
	 */
	@Override
	public void onStart() {
		super.onStart();
		initSondValue();
		machineState.disableSystemSound(false);
		setMenuStyle(1);
		// Rebuilt on every start because onStop removes the view and closes the renderer.
		createSurface();
		machineState.addObserver(this);
		
		// Video playback begins only once the renderer delivers its surface; an image is decoded
		// here synchronously. Menu level 0 serves video, level 1 images.
		if (filePath.contains(".mp4")) {
			imgView.setVisibility(View.INVISIBLE);
			mPlaySurfaceContainer.setVisibility(View.VISIBLE);
			mBar.setVisibility(View.VISIBLE);
			activeMenuLevel(0);
		} else {
			mPlaySurfaceContainer.setVisibility(View.INVISIBLE);
			mBar.setVisibility(View.INVISIBLE);
			activeMenuLevel(1);
			imgView.setImageDrawable(Drawable.createFromPath(filePath));//load image
			imgView.setVisibility(View.VISIBLE);
		}

	}

	private void createSurface() {
		log("Create Surface");
		final GLSurfaceView mGLView = new GLSurfaceView(this, null);
		// The handler holds this activity weakly; the stored defaults go into the parameters, and
		// the setters below then apply the current adjustments.
		final GLSurfaceRenderer mGLRender = new GLSurfaceRenderer(mGLView, new SurfaceTextureHandler(this), true, new GLSurfaceRenderer.RenderParameters(
				machineState.getDisplayHueDefault(),
				machineState.getDisplaySaturationDefault(),
				machineState.getDisplayLuminanceDefault(),
				machineState.getDisplayRedDefault(),
				machineState.getDisplayGreenDefault(),
				machineState.getDisplayBlueDefault()), false, -1, 1280, 720);
		mGLRender.setHue(machineState.getDisplayHue());
		mGLRender.setSaturation(machineState.getDisplaySaturation());
		mGLRender.setLuminance(machineState.getDisplayLuminance());
		mGLRender.setRedAdjustment(machineState.getDisplayRed());
		mGLRender.setGreenAdjustment(machineState.getDisplayGreen());
		mGLRender.setBlueAdjustment(machineState.getDisplayBlue());

		// Using OpenGL ES version 2.0.
		mGLView.setEGLContextClientVersion(2);
		// Set our renderer.
		mGLView.setRenderer(mGLRender);
		mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		mGLView.setKeepScreenOn(true);

		// Runs on the GL thread; the size stays 1920x1080 with both scales -1 (the value fitGLView
		// passes for an axis it leaves unscaled) until the player reports a real size.
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
					mGLRender.setVideoSize(1920, 1080, -1, -1);
			}});

		this.mGLView = mGLView;
		this.mGLRender = mGLRender;
		// Replaces the stored luminance applied a few lines above with 6.
		mGLRender.setLuminance(6);
		// Keeps a single GLSurfaceView in the container across restarts.
		mPlaySurfaceContainer.removeAllViews();
		mPlaySurfaceContainer.addView(mGLView);
	}

	/**
	 * Fixes the view at 800x600 and scales the picture to a 4:3 frame; a 1920x1080 video gives
	 * widthScale 1080*4/(1920*3) = 0.75, a 720x576 video gives heightScale 720*3/(576*4) = 0.9375,
	 * and 640x480 gives widthScale 1.0.
	 */
	private void fitGLView(final GLSurfaceView glView, final int videoWidth, final int videoHeight) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,  Gravity.CENTER);
		params.width = 800;
		params.height = 600;
		glView.setLayoutParams(params);
		glView.invalidate();
		
		 // A zero size leaves the layout applied but skips the ratio, which would divide by zero.
		 if (videoHeight == 0 ||videoWidth==0){
			 return;
		 }	

		if (videoWidth * 1.0 / videoHeight >= (double) 4 / 3) {
			final float widthScale = (float) ((videoHeight * 4.0) / (videoWidth * 3));
			glView.onResume();
			log("Fit view: " +videoWidth +"x" +  videoHeight + "@" + widthScale + "s" + "-1");
			glView.queueEvent(new Runnable() {
				@Override
				public void run() {
						mGLRender.setVideoSize(videoWidth,videoHeight, widthScale, -1);
				}});

		} else {
			float heightScale = (float) ((videoWidth * 3.0) / (videoHeight * 4));
			glView.onResume();
			log("Fit view: " +videoWidth +"x" +  videoHeight + "@-1s" + heightScale);
			glView.queueEvent(new Runnable() {
				@Override
				public void run() {
						mGLRender.setVideoSize(videoWidth, videoHeight,-1, heightScale);
				}});

		}

	}

	/**
	 * Runs on the UI thread via SurfaceTextureHandler; if prepare fails the error is logged and
	 * the failed player is released so a later play builds a new one.
	 */
	private void surfaceReady(SurfaceTexture surface) {
		log("Surface Ready");
		try {
			newMediaPlayer(new Surface(surface));
		} catch (IOException e) {
			Log.e(TAG, "newMediaPlayer exception", e);
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}

	/**
	 * The observer is removed first so update cannot call finish mid-teardown; the player is
	 * stopped before its views and renderer go away.
	 */
	@Override
	public void onStop() {
		machineState.deleteObserver(this);
		stopMediaPlayer();
		mPlaySurfaceContainer.removeAllViews();
		if (trigerBrowseLoadFiles) {
			if (MachineState.getPlatformDepts().isUsbPathOrParent(filePath)) {
				machineState.usbFileChange();
			} else if (MachineState.getPlatformDepts().isSdcardPathOrParent(filePath)) {
				machineState.sdcardFileChange();
			}
		}
		
		mGLRender.close();
		if (mSurface != null) {
			mSurface.release();
		}
			
		machineState.disableSystemSound(true);
		super.onStop();
	}

	private int currentSoundLevel() {
		return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Lowering from volume 6 or below drops straight to 0, raising from 5 or below jumps to 6,
	 * otherwise the volume moves by the argument. Example: 3 raised gives 6 via three ADJUST_RAISE
	 * calls; 6 lowered gives 0 via six ADJUST_LOWER calls; 8 raised gives 9, capped at the stream
	 * maximum.
	 */
	private void soundChange(int increaseOrDecrease) {
		if (increaseOrDecrease == 0) {
			return;
		}

		int currVal = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// deal with mute situation
		int userChangeValue = -1;
		if (increaseOrDecrease < 0 && currVal <= 6) {
			userChangeValue = 0;// mute
		} else if (increaseOrDecrease > 0 && (currVal <= 5)) {
			userChangeValue = 6;// unmute
		} else {
			userChangeValue = currVal + increaseOrDecrease;
		}

		final int streamMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (userChangeValue > streamMax) {
			userChangeValue = streamMax;
		}

		// One adjustStreamVolume call per unit of distance, direction chosen by comparing target
		// and current, flags 0.
		for (int i = 0; i < Math.abs(userChangeValue - currVal); i++) {
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					userChangeValue > currVal ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
		}

		mValueIndicator.touch();

	}

	/**
	 * =============== lifecycle completed==================
	 */

	@Override
	protected void setupSixButtons() {
		// The two volume buttons update both the indicator and the stream; the next button is
		// given levels 0 and 1, the levels activeMenuLevel switches between for video and image.
		setMenuStyle(1);

		menuBtnSetup(0, 0, null, R.drawable.icon_menu_voice_down, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mValueIndicator.decreaseValue();
				soundChange(-1);
			}
		});

		menuBtnSetup(0, 1, null, R.drawable.icon_menu_voice_up, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mValueIndicator.increaseValue();
				soundChange(1);
			}
		});

		menuBtnSetup(new int[] {0, 1}, 2, null, R.drawable.icon_menu_next, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playNext();
			}
		});

	}

	/**
	 * Only a video entry has a player to stop; a following video is then played by
	 * playMediaPlayer, which builds a new player on mSurface because stopMediaPlayer nulled the
	 * old one. With three entries, index 2 advances to 0.
	 */
	private void playNext() {
		if (filePath.contains(".mp4")) {
			stopMediaPlayer();
		}
		playIndex += 1;
		if (playIndex >= playList.size()) {
			playIndex = 0;
		}
		machineState.setPlayIndex(playIndex);
		filePath = playList.get(playIndex).getFile().getAbsolutePath();
		Log.d("Playactivity", "playNext pos: " + playIndex + " file path: " + filePath);
		if (filePath.contains(".mp4")) {
			imgView.setVisibility(View.INVISIBLE);
			mPlaySurfaceContainer.setVisibility(View.VISIBLE);
			mBar.setVisibility(View.VISIBLE);
			activeMenuLevel(0);
			playMediaPlayer();
		} else {
			mPlaySurfaceContainer.setVisibility(View.INVISIBLE);
			mBar.setVisibility(View.INVISIBLE);
			activeMenuLevel(1);
			imgView.setImageDrawable(Drawable.createFromPath(filePath));//load image
			imgView.setVisibility(View.VISIBLE);
		}

		if (MachineState.getPlatformDepts().isUsbPathOrParent(filePath)) {
			statusSetLabel(R.drawable.icon_status_storage, R.string.usb, new File(filePath).getName());
		} else {
			statusSetLabel(R.drawable.icon_status_storage, R.string.sdcard, new File(filePath).getName());
		}
	}

	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every handled key returns true, so it is consumed even when the entry is an image and
        // nothing happens.
        switch (keyCode) {

		case KeyEvent.KEYCODE_DPAD_UP:
			if (filePath.contains(".mp4")) {
				// Pauses only a player that is running and not already paused.
				if (!pausedFlag && mediaPlayer != null && mediaPlayer.isPlaying()) {
					pauseMediaPlayer();
				}
			}

			return true;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (filePath.contains(".mp4")) {
				if (mediaPlayer != null) {
					// Showing the first frame for 100 ms before pausing leaves the start of the
					// video on screen after stopMediaPlayer releases the player; NUMPAD_5 then
					// builds a new one.
					mediaPlayer.seekTo(0);// replay from the begining,
					mediaPlayer.start();
					try {// in case show previous frame
						Thread.sleep(100);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
					mediaPlayer.pause();
				}
				stopMediaPlayer();
				mBar.setProgress(0);
			}

			return true;

		// Runs off the UI thread; each press moves speedLevel one step within -5..5 and restarts
		// the seek thread at the new speed.
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (filePath.contains(".mp4")) {
				asyncSubmit(new Runnable() {
					@Override
					public void run() {
						switchFastModle(-1);
						startFastThread();
					}
				});
			}
			return true;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (filePath.contains(".mp4")) {
				asyncSubmit(new Runnable() {
					@Override
					public void run() {
						switchFastModle(1);
						startFastThread();
					}
				});

			}
			return true;

		case KeyEvent.KEYCODE_BREAK:

			// Dismisses the topmost overlay first: info message, then input field, then volume
			// indicator; finishes only when none is showing.
			if (isInfoMessageVisible()) {
				hideInfoMessage();
			} else if (inputWindowVisible()) {
				clearInputFieldFocus();
			} else if (mValueIndicator.getVisibility() == View.VISIBLE) {
				mValueIndicator.setVisibility(View.GONE);
			} else {
				finish();
			}

			return true;

		case KeyEvent.KEYCODE_INSERT:
			// For a video this key only clears input focus; for an image it closes an info message
			// or else finishes.
			if (filePath.contains(".mp4")) {
				if (inputWindowVisible()) {
					clearInputFieldFocus();
				}
			} else {
				if (isInfoMessageVisible()) {
					hideInfoMessage();
					return true;
				}
				finish();
			}

			return true;

		case KeyEvent.KEYCODE_NUMPAD_5:
			if (filePath.contains(".mp4")) {
				playMediaPlayer();
			}

			return true;

		case KeyEvent.KEYCODE_F7:

			if (filePath.contains(".mp4")) {

				// Presses within 3000 ms of the last accepted one are ignored; the timestamp is
				// set before the null-player check, so a press without a player still starts a new
				// window.
				if (System.currentTimeMillis() - pictureTakenFreqControl < 3000) {
					return true;
				}
				pictureTakenFreqControl = System.currentTimeMillis();

				log("mediaPlayer:" + mediaPlayer);
				if (mediaPlayer == null) {
					return true;
				}

				// Position taken at the key press, so the snapshot uses the frame shown then
				// rather than when the thread runs.
				final int currentPos = mediaPlayer.getCurrentPosition();

				if (mViewStatusBar != null) {
					mViewStatusBar.flashBackupLabelIfNNecessary();
				}

				// A previous snapshot thread is only interrupted and dropped, not awaited.
				if (pictureTakenThread != null) {
					try {
						pictureTakenThread.interrupt();
						pictureTakenThread = null;
					} catch (Exception r) {
					}
				}
				pictureTakenThread = new Thread(new Runnable() {

					@Override
					public void run() {

						final RenamedCallback renamedCallback = new RenamedCallback() {
							@Override
							public void renamed(final String fileBaseName) {
								hideInputField();
								hideLoadingWin();
								touchImageFlashInfoWin(R.drawable.icon_photo, fileBaseName);
								trigerBrowseLoadFiles = true;
							}
						};

						// With renaming on, the name prompt must be shown on the UI thread and the
						// extraction runs from its input callback; otherwise it runs on this
						// thread with a generated name.
						if (machineState.isRenamePicture()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									popupInputField(R.string.save_as, MediaGene.newFileName(), new GetValueCallback() {
										@Override
										public void inputed(final String newBaseName) {

											renamePhotosByFFmpeg(new File(filePath), currentPos, getSaveRoots(MediaType.PICTURE),
													newBaseName, renamedCallback);
										}
									});
								}
							});
						} else {
							renamePhotosByFFmpeg(new File(filePath), currentPos, getSaveRoots(MediaType.PICTURE),
									MediaGene.newFileName(), renamedCallback);
						}
					}

				});
				

				pictureTakenThread.start();

			}
			return true;
		}
		
        return super.onKeyDown(keyCode, event);
    }
		
	/**
	 * Out-of-range steps are dropped: level 5 plus 1 stays 5.
	 */
	private void switchFastModle(int to) {
		int preview = speedLevel + to;
		if (preview <= 5 && preview >= -5) {
			speedLevel = preview;
			log("speedLevel:" + speedLevel);
		}
	}

	/**
	 * Synchronized with play, pause and stop; a missing player is created first (which also kills
	 * any seek thread), otherwise the old seek thread is stopped so only one ever runs.
	 */
	private synchronized void startFastThread() {
	
		if (mediaPlayer == null) {
			playMediaPlayer();
		} else {
			killFastThread();
		}

		fastSeekThread = new FastSeekThread();
		fastSeekThread.start();
	}

	/**
	 * interrupt wakes the thread from sleep, then stopThread joins until run has finished.
	 */
	private synchronized void killFastThread() {
		if (fastSeekThread != null) {
			try {
				fastSeekThread.interrupt();
			} catch (Exception r) {
			}
			fastSeekThread.stopThread();
			fastSeekThread = null;
		}
	}

	/**
	 * join waits for the loop to end and for its final rewind, which needs a live player;
	 * stopMediaPlayer therefore calls this before releasing it.
	 */
	private synchronized void killBarUpdateThread() {
		if (barUpdateThread != null) {
			barUpdateThread.stopit();
			try {
				barUpdateThread.join();
			} catch (InterruptedException e) {
			}
			barUpdateThread = null;
		}
	}

	/**
	 * Fast forward / rewind by jumping between I-frame aligned positions,
	 * with larger jumps for higher speed levels.
	 */
	class FastSeekThread extends Thread {

		/**
		 * From level 4 on, jumps double per level.
		 */
		private static final int speedThreadhold = 4;
		/**
		 * Seek targets are rounded down to multiples of 2000 ms.
		 */
		private static final int IFrameInterval = 2000;

		private boolean stopped = false;

		/**
		 * Read when the thread object is built, so a player must exist by then; startFastThread
		 * creates one first when needed.
		 */
		private final int duration = mediaPlayer.getDuration();

		@Override
		public void run() {
			stopped = false;
			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mBar.setSpeed(speedLevel);
					}
				});
				mediaPlayer.pause();
				int begin = mediaPlayer.getCurrentPosition();
				long lastRefreshTime = System.currentTimeMillis();

				while (!stopped) {
					// Level 0 resumes normal playback and ends the thread.
					if (speedLevel == 0) {
						mediaPlayer.start();
						break;
					}

					int current = begin;

					int seekTo = 0;

					int jumpDelta = IFrameInterval;
					// Levels 1 to 3 jump 2000 ms; level 4 jumps 2^1*2000 = 4000 ms; level 5 jumps
					// 2^2*2000 = 8000 ms.
					if (Math.abs(speedLevel)
							- speedThreadhold >= 0) {
						jumpDelta = (int) Math.pow(2,
								Math.abs(speedLevel)
										- speedThreadhold + 1)
								* IFrameInterval;
					}

					if (speedLevel > 0) {
						// Example: current 7300 at level 2 gives 6000 + 2000 = 8000; at level -4
						// it gives 6000 - 4000 = 2000.
						seekTo = current / IFrameInterval
								* IFrameInterval + jumpDelta;
					} else if (speedLevel < 0) {
						seekTo = current / IFrameInterval
								* IFrameInterval - jumpDelta;
					} else if (speedLevel == 0) {
						break;
					}

					// The next step starts from this target, not from the player's actual
					// position.
					begin = seekTo;

					log("current: " + current + " seekTo:" + seekTo + " duration: " + duration + " speedLevel:" + speedLevel);
					
					// Stops once the target is at or below 0 or within two jumps of the end; with
					// duration 60000 at level 5 targets must stay under 44000. The stop is
					// submitted asynchronously because stopMediaPlayer joins this thread, which it
					// could not do from inside it.
					if (seekTo < (duration - jumpDelta * 2) && seekTo > 0) {
						mediaPlayer.seekTo(seekTo);
					} else {
						asyncSubmit(new Runnable() {
							@Override
							public void run() {
								stopMediaPlayer();
							}
						});
						break;
					}

					// Pause per step is jumpDelta shifted right by the level: 1000 ms at level 1,
					// 250 ms at levels 3, 4 and 5.
					int msToSleep = jumpDelta >> Math
							.abs(speedLevel);

					// Playing 200 ms after each seek lets a frame at the new position be shown
					// before pausing again.
					mediaPlayer.start();
					Thread.sleep(200);
					mediaPlayer.pause();
					
					// Elapsed time includes the 200 ms play, so only the remainder of msToSleep is
					// slept.
					long passed = System.currentTimeMillis() - lastRefreshTime;
					
					if ((msToSleep) > passed) {
						log("Sleep: " + (msToSleep - passed));
						Thread.sleep(msToSleep- passed);
					}

					lastRefreshTime = System.currentTimeMillis();

				}

			} catch (InterruptedException e) {
			} catch (Exception e) {
				Utils.e(e);
			} finally {
				// Resets the bar's speed display and marks the thread stopped so a later
				// stopThread returns at once.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mBar.setSpeed(0);
					}
				});
				stopped = true;
			}
		}

		/**
		 * Sets the loop flag and waits for run to end; a second call after the thread finished
		 * returns immediately.
		 */
		public synchronized void stopThread() {
			if (stopped) {
				return;
			}
			stopped = true;
			try {
				join();
			} catch (InterruptedException e) {
			}
		}

	}

	private void log(String msg) {
		// With DEBUG false nothing is logged.
		if (DEBUG) {
			android.util.Log
					.d(TAG, "--" + msg + "--");
		}
	}

	/**
	 * Stops fast seeking first; without a player a new one is built on mSurface, otherwise
	 * playback resumes at normal speed.
	 */
	private synchronized void playMediaPlayer() {
		log("killFastThread");
		killFastThread();
		try {
			if (mediaPlayer == null) {
				log("newMediaPlayer");
				newMediaPlayer(null);
			} else {
				if (!pausedFlag && fastSeekThread != null) {
					return;
				}
				speedLevel = 0;
				log("mediaPlayer.start()");
				mediaPlayer.start();
				log("mediaPlayer.start() end");
			}
		} catch (Exception e) {
			Utils.e(e);
		}
		pausedFlag = false;
		runOnUiThread(() -> {
			mBar.setIconRes(R.drawable.icon_player_pause);
		});

	}

	/**
	 * Any existing player is released; a null surface means reuse mSurface, a non-null one is
	 * remembered as mSurface for later players.
	 */
	private synchronized void newMediaPlayer(Surface surface) throws IOException {

		if (mediaPlayer != null) {
			mediaPlayer.release();
		}

		if (surface == null) {
			surface = mSurface;
		} else {
			mSurface = surface;
		}

		mediaPlayer = new MediaPlayer();

		// Finishing the file releases the player through stopMediaPlayer.
		mediaPlayer.setOnCompletionListener(mediaPlayer -> stopMediaPlayer());

		// Returning true marks the error handled, so MediaPlayer does not call the completion
		// listener afterwards.
		mediaPlayer.setOnErrorListener((mediaPlayer, i, i2) -> {
			log("on error i:" + i + " i2:" + i2);
			return true;
		});

		mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
			fitGLView(mGLView, width, height);
		});

		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setSurface(surface);
		mediaPlayer.reset();
		mediaPlayer.setDataSource(this, Uri.fromFile(new File(filePath)));

		log("mediaPlayer.prepare();");
		// Synchronous; blocks the caller (the UI thread from surfaceReady) and propagates
		// IOException.
		mediaPlayer.prepare();// 为准备播放媒体做准备
		
		log("mediaPlayer.getVideoWidth():" + mediaPlayer.getVideoWidth());
		log("mediaPlayer.getVideoHeight():" + mediaPlayer.getVideoHeight());

		mBar.setDuration(mediaPlayer.getDuration());

		log("mediaPlayer.start();");
		mediaPlayer.start();

		// At most one bar thread; it outlives player replacement and ends only through
		// stopMediaPlayer.
		if (barUpdateThread == null) {
			barUpdateThread = new BarUpdateThread();
			log("barUpdateThread.start");
			barUpdateThread.start();
		}
	}

	/**
	 * Reads the mediaPlayer field anew each pass, so it follows whichever player is current.
	 */
	class BarUpdateThread extends Thread {
		private boolean stopped = false;

		public void stopit() {
			stopped = true;
		}

		@Override
		public void run() {

			try {
				while (!stopped) {
					long begin = System.currentTimeMillis();

					if (mediaPlayer != null) {
						int _p = mediaPlayer.getCurrentPosition();
						runOnUiThread(() -> {
							mBar.setProgress(_p);
						});
					} else {
						runOnUiThread(() -> {
							mBar.setProgress(0);
						});
					}

					long end = System.currentTimeMillis();

					// Targets a 500 ms period; if a pass took longer than 500 ms the negative
					// sleep throws and the thread ends through the catch below.
					Thread.sleep(500l - (end - begin));

				}

				// After a stop request, rewinds to the first frame the same way DPAD_DOWN does.
				if (mediaPlayer != null) {
					mediaPlayer.seekTo(0);// replay from the begining,
					mediaPlayer.start();
					Thread.sleep(100);
					mediaPlayer.pause();
				}
				runOnUiThread(() -> {
					mBar.setProgress(0);
				});
			
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Requires a non-null mediaPlayer; the seek thread is stopped first so it cannot restart
	 * playback.
	 */
	private synchronized void pauseMediaPlayer() {

		killFastThread();
		speedLevel = 0;
		mediaPlayer.pause();
		pausedFlag = true;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBar.setIconRes(R.drawable.icon_player_play);
			}
		});

	}

	/**
	 * Threads are killed before the player is released, since the bar thread's final rewind still
	 * uses it.
	 */
	private synchronized void stopMediaPlayer() {

		speedLevel = 0;

		try {
			killFastThread();
			killBarUpdateThread();
		} catch (Exception r) {
		}

		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		pausedFlag = false;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBar.setIconRes(R.drawable.icon_player_play);
			}
		});
	}
	
	@Override
	public void update(Observable observable, Object data) {

		// Non-null data must be an Integer or the cast throws.
		if (data == null) {
			return;
		}

		Integer action = (Integer) data;
		// Action 20 always closes; actions 61 and 54 close only when the file's SD card or USB
		// storage is no longer mounted.
		if (action == 20) {
			finish();
			return;
		}

		if (action == 61) {
			if (MachineState.getPlatformDepts().isSdcardPathOrParent(filePath) && !SDDriver.getInstance().isMounted()) {
				finish();
			}
		}

		if (action == 54) {
			if (MachineState.getPlatformDepts().isUsbPathOrParent(filePath) && !USBDriver.getInstance().isMounted()) {
				finish();
			}
		}
	}

	/**
	 * Maps stream volume to indicator level as volume - 5, floored at 0: volume 8 shows 3, volume
	 * 6 (the unmute step in soundChange) shows 1.
	 */
	private void initSondValue() {
		int currValue = currentSoundLevel();
		int level = (currValue - 5);
		if (level < 0) {
			level = 0;
		}

		mValueIndicator.setValueLevel(level);
		mValueIndicator.invalidate();
	}

	/**
	 * Holds the activity weakly so pending messages do not keep a finished activity alive.
	 */
	static class SurfaceTextureHandler extends Handler {

		private WeakReference<PlayActivity> mWeakActivity;

		SurfaceTextureHandler(PlayActivity activity) {
			mWeakActivity = new WeakReference<PlayActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PlayActivity act = mWeakActivity.get();
			// Messages arriving after the activity was collected are ignored.
			if (act == null) {
				return;
			}

			// the renderer's surface texture is available
			if (msg.what == GLSurfaceRenderer.MSG_SET_SURFACE_TEXTURE) {
				// Moved to the UI thread because surfaceReady creates the player and touches
				// views.
				act.runOnUiThread(() -> act.surfaceReady((SurfaceTexture) msg.obj));
			}
		}

	}

}
