package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos2d-x Lua bridge: Lua is not run; each call is logged under the tag "Lua"
 * as name(value).
 */
public class Cocos2dxLuaJavaBridge {
	public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		Log.d("Lua", luaFunctionName + "(" + value + ")");
		// Always 0 here; the engine's bridge returns what the Lua function returned.
		return 0;
	}
}
