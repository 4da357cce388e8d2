/*
 * Starts the game the way a device launches it and checks that the start has prepared the tools
 * Lua calls. start() asks the package manager for this package's launch intent, loads the activity
 * class that intent names, and runs it through its full setup, so every other test class begins
 * from the same started game. The single test proves the start's effect by copying text through
 * Tools and reading it back from the clipboard.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.cocos2dx.lua.tools.Tools;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the manifest's launcher activity, started as a device starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /** Starts the activity that the manifest's launcher intent names, as a device does. */
    @SuppressWarnings("unchecked")
    public static Activity start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // This is null if the manifest declares no launcher activity, and the getComponent call
        // below would then throw.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    @Test
    public void startInitialisesTheToolsForLua() throws Exception {
        Activity game = start();

        // This copy only reaches the clipboard if the start has already initialised Tools.
        Tools.copyBoard("invite code 42");

        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite code 42", clipboard.getText().toString());
    }
}
