// Stand-in for the Cocos2d-x engine's Lua bridge, which is not part of this project: there is no
// Lua state here, so each call is written to the Android log with its function id and value.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

    public static void callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i("Cocos2dxLuaJavaBridge", "callLuaFunctionWithString " + luaFunctionId + " " + value);
    }

    /**
     * Frees nothing, unlike the engine's native release.
     */
    public static void releaseLuaFunction(int luaFunctionId) {
        Log.i("Cocos2dxLuaJavaBridge", "releaseLuaFunction " + luaFunctionId);
    }
}
