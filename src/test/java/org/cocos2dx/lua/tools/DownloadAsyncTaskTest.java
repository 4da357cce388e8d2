/*
 * Tests DownloadAsyncTask against a small HTTP server on loopback that serves a fixed byte array
 * at a single path. Each download runs the task with a URL, a folder and a file name, waits for
 * its background work, then idles the main looper so the result step runs. The first run shows the
 * task opening the unknown-sources settings screen while installs are not allowed. Once an
 * installer is registered and installs are allowed, a second run hands the saved file to the
 * installer as a content URI. A path the server does not serve must end in a failure toast.
 */
package org.cocos2dx.lua.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lua.AppActivityTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The APK download, served from this machine's loopback, and its hand-over to the installer. */
@RunWith(RobolectricTestRunner.class)
public class DownloadAsyncTaskTest {

    /**
     * Only the length and the exact bytes of this array are checked, never its content as an APK.
     */
    private static final byte[] APK = "not really an apk, but bytes to save".getBytes();

    private Activity game;
    private HttpServer server;
    private String base;
    private String folder;

    @Before
    public void startGameAndServer() throws Exception {
        game = AppActivityTest.start();
        // Port 0 lets the operating system pick a free port, which is read back to build the base
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served; HttpServer answers any other path with 404.
        server.createContext("/game.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            OutputStream body = exchange.getResponseBody();
            body.write(APK);
            body.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        folder = Environment.getExternalStorageDirectory() + "/download/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void download(String url) throws Exception {
        DownloadAsyncTask task = new DownloadAsyncTask(game);
        // get waits up to ten seconds for the background work. Idling the main looper then runs
        // the AsyncTask result step, which is where the toast and any started activity come from.
        task.execute(url, folder, "game.apk");
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadedApkGoesToTheInstallerOnceInstallsAreAllowed() throws Exception {
        // On this first run installs are not yet allowed, so the task sends the user to the
        // settings screen instead of to an installer.
        download(base + "/game.apk");

        assertEquals("Download completed", ShadowToast.getTextOfLatestToast());
        assertEquals(APK.length, new File(folder, "game.apk").length());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(game).getNextStartedActivity().getAction());

        // This registers an activity that can view the APK MIME type and allows package installs,
        // so the next run can reach an installer.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallerActivity");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter apks = new IntentFilter(Intent.ACTION_VIEW);
        apks.addDataType("application/vnd.android.package-archive");
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(installer, apks);
        shadowOf(game.getPackageManager()).setCanRequestPackageInstalls(true);

        // The same file now goes to the installer through a file-provider content URI, and reading
        // it back gives the bytes that were served.
        download(base + "/game.apk");

        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        Uri apk = install.getData();
        assertEquals("com.igamehelp.wealthy.rummypro.fileProvider", apk.getAuthority());
        byte[] saved = new byte[APK.length];
        new DataInputStream(game.getContentResolver().openInputStream(apk)).readFully(saved);
        assertArrayEquals(APK, saved);
    }

    @Test
    public void failedDownloadSaysSo() throws Exception {
        // The server answers 404 here, and the task reports the download as failed.
        download(base + "/missing.apk");

        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }
}
