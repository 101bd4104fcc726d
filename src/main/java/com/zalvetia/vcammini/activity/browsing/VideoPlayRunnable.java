/*
 * Plays a video on the activity's surface after a debounce, using one MediaPlayer that all
 * instances share through a static field. run() drops itself if newer requests are queued or the
 * file is marked crashed, waits 300 ms and checks the queue again. It then shows a loading label
 * and builds a new player through excute(). On success it reveals the surface; on failure it shows
 * a grey placeholder. Player errors and setup failures mark the MediaFile as crashed, so later
 * requests for that file return at once.
 */
package com.zalvetia.vcammini.activity.browsing;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.domian.MediaFile;
import com.zalvetia.vcammini.utils.Utils;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

final class VideoPlayRunnable implements Runnable {

    private static final boolean DEBUG = false;
    /**
     * Works out to 10000000000 / 1000 = 10000000.
     */
    static final long PREVIOUS_LONG = 10000000000L / 1000;
    private MediaFile mMediaFile;
    private TextView mSurfaceFileInfo;
    private ImageView mImageView;
    private SurfaceView mSurfaceView;
    private BrowseActivity mCtx;
    private BlockingQueue mQueue;
    /**
     * Static, so starting any video always replaces the player of the previous one.
     */
    private static MediaPlayer mMediaPlayer;

    /**
     * Ignores release failures and always clears the field, so calling it twice or with no player
     * does nothing further.
     */
    static synchronized void release() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.release();
            } catch (Exception ignored) {}
        }

        mMediaPlayer = null;
    }

    private static synchronized void newMediaPlayer(Activity ctx, final MediaFile mediaFile, Surface surface) throws IOException {

        log(mediaFile, "1");
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.reset();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setLooping(true);
        log(mediaFile, "5");

        // Every error marks the file crashed; codes 100 and 1 also release the shared player.
        // Returning true tells MediaPlayer the error was handled, so no completion callback
        // follows.
        mMediaPlayer.setOnErrorListener((mediaPlayer, what, extra) -> {
            mediaFile.causeCrashed();
            log(mediaFile, "onError called");
            log(mediaFile, "What:" + what);
            try {
                log(mediaFile, "in on error listener:" + what);
                if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == what) {
                    Utils.e("!!![ERROR] mediaPlayer crashed!!!! MEDIA_ERROR_SERVER_DIED");
                    VideoPlayRunnable.release();
                } else if (MediaPlayer.MEDIA_ERROR_UNKNOWN == what) {
                    Utils.e("!!![ERROR] mediaPlayer crashed!!!! MEDIA_ERROR_UNKNOWN");
                    VideoPlayRunnable.release();
                }
            } catch (Exception e) {
                Utils.e(e);
            }

//				 1 MEDIA_ERROR_UNKNOWN
            // 100 MEDIA_ERROR_SERVER_DIED

            return true;
        });

        try {
            // If the data source fails, the file is marked crashed and mMediaPlayer is left null;
            // excute() then hits a NullPointerException on prepare() and returns false.
            mMediaPlayer.setDataSource(ctx, Uri.fromFile(mediaFile.getFile()));
        } catch (Exception e) {
            mediaFile.causeCrashed();
            release();
            return;
        }
        mMediaPlayer.setSurface(surface);
        log(mediaFile, "mediaPlayer.setSurface ready");
    }

	VideoPlayRunnable(BrowseActivity ctx, SurfaceView surfaceView,
                      TextView mSurfaceFileInfo, ImageView mImageView, MediaFile mediaFile, BlockingQueue mQueue) {

		this.mCtx = ctx;
		this.mSurfaceFileInfo = mSurfaceFileInfo;
        this.mMediaFile = mediaFile;
		this.mImageView = mImageView;
		this.mQueue = mQueue;
        this.mSurfaceView = surfaceView;
    }

    protected static String getLabel(MediaFile mediaFile) {
        return mediaFile.getFile().getName() + ": ";
    }

	@Override
	public void run() {

        log(mMediaFile, "mQueue:" + mQueue.size());

		// A file once marked crashed is never tried again by this runnable.
		if (mQueue.size() > 0 || mMediaFile == null || mMediaFile.isCauseCrashed()) {
			return;
		}

		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
		}

		// After the delay, it's time to play it. But if there is another waiting,
		// drop this request.
		if (mQueue.size() > 0) {
			return;
		}

		try {
            log(mMediaFile, "CreateMediaPlayer() Begin.");

            mCtx.runOnUiThread(() -> mSurfaceFileInfo.setText(mCtx.getResources().getString(R.string.loading)));
            mCtx.runOnUiThread(() -> mSurfaceView.setVisibility(View.VISIBLE));

            // On success the file is marked as passed and the image view is hidden so the
            // transparent surface shows the video; on failure the grey placeholder covers it.
            if (excute()) {
                mMediaFile.passExam();
                log(mMediaFile, "CreateMediaPlayer success.");
                mCtx.runOnUiThread(() -> {
                    mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
                    mImageView.setVisibility(View.INVISIBLE);
                });
            } else {
                log(mMediaFile, "CreateMediaPlayer failed.");
                mCtx.runOnUiThread(this::showCrashImageView);
            }
        } catch (Exception e) {
            Utils.e(e);

        } finally {
            // Runs after success, failure or exception, replacing the loading label with the file
            // name.
            mCtx.runOnUiThread(() -> mSurfaceFileInfo.setText(mMediaFile.getFile().getName()));
        }
    }

    private void showCrashImageView() {
        mImageView.setBackground(null);
        mImageView.setBackgroundColor(mCtx.getResources().getColor(R.color.light_grey));

        mImageView.setVisibility(View.VISIBLE);
        mImageView.invalidate();
	}


    // If error on last time, it's time to released.
	private synchronized boolean excute() {

		try {
			release();

            Surface surface = mCtx.getSurface();
            // Without a surface from the activity there is nothing to render into, so no player is
            // created.
            if (surface == null) {
                return false;
            }

            newMediaPlayer(mCtx, mMediaFile, surface);
            // prepare() blocks this worker thread until the player is ready; playback then loops
            // because newMediaPlayer turned looping on.
            mMediaPlayer.prepare();

			mMediaPlayer.start();
            return true;

		} catch (NullPointerException npe) {
			Utils.e(npe);

			return false;

        } catch (IllegalArgumentException e) {
			Utils.e("IllegalArgumentException !!!");
			Utils.e(e);

			return false;

        } catch (Exception e) {
			Utils.e(e);

			mMediaFile.causeCrashed();

            release();

			return false;
        }
    }

    /**
     * The body is empty, so every log call does nothing.
     */
    protected static void log(MediaFile file, String mess) {
    }
}
