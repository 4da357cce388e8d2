// Stand-in for the Cocos2d-x engine's helper, which is not part of this project: there is no GL
// thread here, so a Runnable meant for it runs at once on the calling thread.
package org.cocos2dx.lib;

public class Cocos2dxHelper {

    public static void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
