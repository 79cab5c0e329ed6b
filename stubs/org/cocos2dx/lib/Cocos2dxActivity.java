package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for the Cocos2d-x engine's host activity: no engine, GL view or Lua runs here. It shows
 * mFrameLayout, runs the stand-in renderer's frame loop while resumed, and runs GL-thread work on
 * the main thread.
 */
public class Cocos2dxActivity extends Activity {
	/** Where the engine library would be loaded from; set by the boot's library update. */
	public static String cocos2dluaLoadUri;
	protected FrameLayout mFrameLayout;
	private Cocos2dxRenderer mRenderer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFrameLayout = new FrameLayout(this);
		setContentView(mFrameLayout);
		mRenderer = new Cocos2dxRenderer(mFrameLayout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pause();
	}

	public void runOnGLThread(Runnable runnable) {
		mRenderer.queueEvent(runnable);
	}

	/** Stops the game's frames; logged under the tag "Cocos2dx". */
	public void pause() {
		Log.d("Cocos2dx", "pause");
		mRenderer.stop();
	}

	/** Starts the game's frames again; logged under the tag "Cocos2dx". */
	public void resume() {
		Log.d("Cocos2dx", "resume");
		mRenderer.start();
	}
}
