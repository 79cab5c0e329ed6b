/*
 * Shows a web page inside the app. onCreate reads the "url" and "title" extras from the launching
 * Intent, puts the title in the action bar with an up arrow, and sets up the WebView with a chrome
 * client, a JavaScript object named "app" and a client that keeps navigation in the view, then
 * loads the url. Both the Back key and the action-bar home item finish the activity.
 */
package ex.view;

import air.pool.R;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LinkView extends MyActivity {
	// 接口
	// :params.url String 地址
	public WebView _webView;
	private MyWebChromeClient _myWebChromeClient;
	private String _title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_link);
		
		_webView = findViewById(R.id._webView);
		
		Intent intent = this.getIntent();
		String url = intent.getStringExtra("url");
		_title = intent.getStringExtra("title");
		
		ActionBar actionBar = this.getActionBar();
		actionBar.setTitle(_title);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		_myWebChromeClient = new MyWebChromeClient(null);
		_webView.setWebChromeClient(_myWebChromeClient);
		_webView.addJavascriptInterface(new MyJavascriptInterface(), "app");
		_webView.setWebViewClient(new WebViewClient() {
			// Counts pages started but not yet finished: onPageStarted adds one and onPageFinished
			// subtracts one.
			private int loading = 0;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link in this same view and returning true keeps navigation inside
				// the WebView instead of handing the url to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				System.out.printf("onPageStarted:%s\r\n", url);
				loading++;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				System.out.printf("onPageFinished:%s\r\n", url);
				loading--;
			}

		});
		_webView.requestFocus();
		_webView.cancelLongPress(); // 取消长按事件
		_webView.setLongClickable(false); // 禁止长按事件
		WebSettings webSetting = _webView.getSettings();
		webSetting.setUseWideViewPort(true); // 设置此属性，可任意比例缩放。
		webSetting.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		webSetting.setAllowFileAccess(true);
		webSetting.setJavaScriptEnabled(true);

		_webView.loadUrl(url);
	}

	// 按返回键时关闭页面
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back closes the page at once, even when the WebView has history it could go back
		// through.
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// This is the up arrow turned on by setHomeButtonEnabled and setDisplayHomeAsUpEnabled in
		// onCreate.
		case android.R.id.home:
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
