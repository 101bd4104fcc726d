/*
 * Runs off the UI thread and, unless a request is already waiting in the shared queue or there is
 * no image view, posts a UI-thread update that paints the image view light grey, makes it visible
 * and shows the photo's file name.
 */
package com.zalvetia.vcammini.activity.browsing;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvetia.vcammini.R;

import java.io.File;
import java.util.concurrent.BlockingQueue;

class CrashPhotoRunnable implements Runnable {

	private File photo;
	private TextView surfaceFileInfo;
	private ImageView imageView;
	private Activity ctx;

	private BlockingQueue queue;
	
	CrashPhotoRunnable(Activity ctx, File photo, ImageView imageView,
			TextView surfaceFileInfo, BlockingQueue queue) {
		this.surfaceFileInfo = surfaceFileInfo;
		this.imageView = imageView;
		this.photo = photo;
		this.ctx = ctx;
		this.queue = queue;
	}

	@Override
	public void run() {

		// A non-empty queue means a newer request exists, so this one is dropped without touching
		// any view.
		if (queue.size() > 0 || imageView == null) {
			return;
		}

		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				imageView.setBackgroundColor(
						ctx.getResources().getColor(R.color.light_grey));
				imageView.setVisibility(ImageView.VISIBLE);
				surfaceFileInfo.setText(photo.getName()); 
			}
		});
	}
}
