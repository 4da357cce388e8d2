/*
 * Launcher activity that, on creation, passes itself first to Tools.InitTools and then to
 * FileSdcard.init.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Bundle;

import org.cocos2dx.lua.tools.FileSdcard;
import org.cocos2dx.lua.tools.Tools;

public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.InitTools(this);
        FileSdcard.init(this);
    }
}
