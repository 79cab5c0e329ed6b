package org.cocos2dx.lib;

/**
 * Stand-in for the Cocos2d-x helper: only the folder the engine would read its assets from.
 */
public class Cocos2dxHelper {
	public static String sAssetUri = "";
}
