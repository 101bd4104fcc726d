/*
 * Shows a photo after a short debounce. run() returns early if newer requests are queued or a
 * needed view or the file is null. It then waits 100 ms and checks the queue again. Finally, on
 * the UI thread, it hides the video surface, sets the photo as the image view's background and
 * shows the file's name.
 */
package com.zalvetia.vcammini.activity.browsing;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.BlockingQueue;

class PhotoPlayRunnable implements Runnable {

	private File photo;
	private TextView mTextView;
	private ImageView mImageView;
	private Activity ctx;
	private SurfaceView mVideoView;

	private BlockingQueue queue;
	
	PhotoPlayRunnable(Activity ctx, File photo, ImageView imageView,
			TextView mTextView, BlockingQueue queue, SurfaceView videoView) {
		this.mTextView = mTextView;
		this.mImageView = imageView;
		this.photo = photo;
		this.ctx = ctx;
		this.queue = queue;
		this.mVideoView = videoView;
	}

	@Override
	public void run() {

		if (queue.size() > 0 || mImageView == null || photo == null || mTextView == null) {
			return;
		}

		try {
			// The wait lets a burst of requests pile up so only the last one draws; an
			// interruption is ignored and the second queue check still runs.
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}

		if (queue.size() > 0) {
			return;
		}

		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                mVideoView.setVisibility(View.INVISIBLE);
				mImageView.setBackground(Drawable.createFromPath(photo.getAbsolutePath()));
				mImageView.setVisibility(ImageView.VISIBLE);
				mImageView.invalidate();
				mTextView.setText(photo.getName());
			}
		});
	}


	/**
	 * Returns the file name followed by a colon, or a fixed label when there is no photo.
	 */
	protected String getLabel() {
        if (photo != null) {
            return photo.getName() + ":";
        }

        return "No file:";
	}
}
