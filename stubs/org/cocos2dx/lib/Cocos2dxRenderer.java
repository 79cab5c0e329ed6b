package org.cocos2dx.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Stand-in for the Cocos2d-x renderer: no GL scene is drawn. Its frame loop runs on the main
 * looper; a frame is a picture of the host's view, handed once to a set snapshot callback.
 */
public class Cocos2dxRenderer {
	public interface SnapshotCallback {
		void onComplete(Bitmap bitmap);
	}

	/** Taken by the next frame, then cleared. */
	public static SnapshotCallback snapshot;

	private static final long FRAME_MS = 16;
	private final View mView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mRunning = false;
	private final Runnable mFrame = new Runnable() {
		public void run() {
			onDrawFrame();
			mHandler.postDelayed(this, FRAME_MS);
		}
	};

	Cocos2dxRenderer(View view) {
		mView = view;
	}

	void start() {
		if (mRunning) return;
		mRunning = true;
		mHandler.post(mFrame);
	}

	void stop() {
		mRunning = false;
		mHandler.removeCallbacks(mFrame);
	}

	void queueEvent(Runnable runnable) {
		mHandler.post(runnable);
	}

	private void onDrawFrame() {
		SnapshotCallback callback = snapshot;
		if (callback == null) return;
		snapshot = null;
		DisplayMetrics dm = mView.getResources().getDisplayMetrics();
		int w = mView.getWidth() > 0 ? mView.getWidth() : dm.widthPixels;
		int h = mView.getHeight() > 0 ? mView.getHeight() : dm.heightPixels;
		Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mView.draw(new Canvas(frame));
		callback.onComplete(frame);
	}
}
