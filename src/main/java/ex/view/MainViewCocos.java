/*
 * Hosts the Cocos2d-x game and passes Android events to Lua global functions. These events are
 * purchase results, rewarded and loaded ads, returning from the background, and exit requests.
 * Each Lua call is posted with runOnGLThread. onCreate exits the process if App.ins is null, and
 * sends the user to BootView if the shared G object, its ad or its conf is missing. Otherwise it
 * adds the banner ad at the top and binds the Play billing service. Back-key handling shares the
 * counter App.ins.wantExitCount with App.
 */
package ex.view;

import air.pool.App;

import alib.Language;
import alib.Patch;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.reward.RewardItem;

import ex.G;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class MainViewCocos extends Cocos2dxActivity {
	public G _g;

	private boolean _wasBackground = false;
	private boolean _firstStat1 = false;
	private boolean _firstStat2 = false;
	private Toast _toast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every step below needs the App instance, so without it the activity finishes and the
		// whole process exits.
		if (App.ins == null) {
			this.finish();
			System.exit(0);
			return;
		}

		App.ins.addActivity(this);
		Patch.trace("MainCocos-onCreate");
		_g = App.ins.g;
		// Returning here keeps the code from touching _g.ad, which is used straight after this
		// check.
		if (_g == null || _g.ad == null || _g.conf == null) {
			startActivity(new Intent(this, BootView.class));
			this.finish();
			return;
		}
		
		_g.ad.setContext(this);
		_g.ad.preLoadAll();
		View adView = _g.ad.getViewBy("banner");
		// Android throws if a view that already has a parent is added again, so the banner is
		// attached only when it is not yet in a layout.
		if (adView != null && adView.getParent() == null) {
			RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mFrameLayout.addView(adView, lay);
		}
		
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
			}
		};
		// An explicit package is needed because newer Android versions reject implicit intents for
		// binding services.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mService is set only once the connection succeeds, so unbinding is skipped if the
		// service never connected.
		if (mService != null) {
			unbindService(mServiceConn);
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		if (requestCode == 1001) {
			final int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// A RESPONSE_CODE of 0 means success in Play billing. The signature and purchase data
			// are then joined with a fixed separator into one string for NativeOnBuyGooglePlay.
			// Any other code is ignored.
			if (responseCode == 0) {
				this.runOnGLThread(new Runnable() {
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(
							"NativeOnBuyGooglePlay",
							dataSignature + "```WXD&3LEE`" + purchaseData);
					}
				});
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		App.ins.currentActivity = this;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The noDie statistic, with the milliseconds since _g.startMs, is sent only on the first
		// onStop of this activity instance.
		if (!_firstStat1) {
			_firstStat1 = true;
			if (_g != null && _g.statNoDie != null) {
				_g.noDie("app_exit", "mainView", "onStop", (System.currentTimeMillis() - _g.startMs));
			}
		}
		// This flag makes the next gain of window focus tell Lua that the app has resumed.
		_wasBackground = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		App.ins.currentActivity = this;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The flag is cleared at once, so NativeBridgeCocosOnAppResume fires once for each trip to
		// the background, not on every focus change.
		if (hasFocus && _wasBackground) {
			_wasBackground = false;
			this.runOnGLThread(new Runnable() {
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("NativeBridgeCocosOnAppResume", ""); 
				}
			});
		}
	}
	
	public void notifyRewardAd(final RewardItem rewardItem, final String adName) {
		this.runOnGLThread(new Runnable() {
			public void run() {
				String type = "";
				int value = 0;
				if (rewardItem != null) {
					type = rewardItem.getType();
					value = rewardItem.getAmount();
				}
				// The JSON is built by joining strings. For example, adName "x", type "coins" and
				// amount 5 give {"name":"x","type":"coins","value":5}. A null rewardItem gives
				// type "" and value 0.
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("NativeBridgeCocosOnRewardAd",
					"{" + "\"name\":\"" + adName + "\",\"type\":\"" + type + "\",\"value\":" + value + "}"); 
			}
		});
	}
	
	public void notifyLoadedAd(final String adName) {
		this.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("NativeBridgeCocosOnLoadedAd", adName); 
			}
		});
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (!_firstStat2) {
				_firstStat2 = true;
				_g.noDie("app_exit", "mainView", "onKeyUp", (System.currentTimeMillis() - _g.startMs));
			}
			// Trace of wantExitCount across Back presses: 0 is even, so a hint toast is shown. At
			// 1, the toast is cancelled and Lua's NativeBridgeCocosOnAppExit is called. At 2, the
			// toast is shown again. At 3, the count is odd and not 1, so App.ins.exit runs on the
			// UI thread. The count goes up after every press.
			if (App.ins.wantExitCount % 2 == 0) {
				_toast = Toast.makeText(App.ins, Language.id(2), Toast.LENGTH_LONG);
				_toast.show();
			}
			else if (App.ins.wantExitCount == 1) {
				if (_toast != null) {
					_toast.cancel();
					_toast = null;
				}
				this.runOnGLThread(new Runnable() {
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("NativeBridgeCocosOnAppExit", ""); 
					}
				});
			}
			else if (App.ins.wantExitCount % 2 == 1) {
				this.runOnUiThread(new Runnable() {
					public void run() { App.ins.exit(); }
				});
			}
			App.ins.wantExitCount++;
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Null until the billing service connects, and set back to null when it disconnects.
	 */
	public IInAppBillingService mService;
	public ServiceConnection mServiceConn;
}
