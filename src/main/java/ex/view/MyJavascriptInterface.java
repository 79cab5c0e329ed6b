/*
 * Lets page scripts call test(text), which returns text followed by "123".
 */
package ex.view;

import android.webkit.JavascriptInterface;

public class MyJavascriptInterface {
	@JavascriptInterface
	public String test(String text) {
		return text + "123";
	}
}
