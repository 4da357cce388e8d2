/*
 * Holds the app ID as a public, mutable static value that setAppId overwrites.
 */
package org.cocos2dx.lua;

public class Constants {

    // APP_ID 替换为你的应用从官方网站申请到的合法appID
	public static  String APP_ID = "APP_ID_PLACEHOLDER";
    public static void setAppId(String appId)
    {
        APP_ID=appId;
    }
}
