/*
 * Tests the static device and network helpers in Tools that Lua calls once the game has started.
 * Each test starts from a cleared network-type cache and a cleared log. Shadowed system services
 * supply the network, Wi-Fi, phone, vibrator and storage state, and every value sent to Lua is
 * read back from the log tag that the bridge writes under, in call order. Signal tests start a
 * listener with a Lua function id, feed it readings, and stop it, which must release that id once.
 * The listener is also stopped after each test.
 */
package org.cocos2dx.lua.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.cocos2dx.lua.AppActivityTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

/** The device and network tools that Lua calls after the start. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    private Activity game;

    @Before
    public void startGame() throws Exception {
        // A fresh process: no network type cached yet.
        ReflectionHelpers.setStaticField(Tools.class, "NetType", -2);
        game = AppActivityTest.start();
        // Clearing the log after the start leaves only the bridge calls that the test itself
        // causes.
        ShadowLog.clear();
    }

    @After
    public void stopSignal() {
        // Stops any listener a test left running, so that it cannot log into the next test.
        Tools.StopNetSignalFunc();
    }

    /**
     * A negative type means no active network at all; any other type gives a connected NetworkInfo
     * with that type and subtype.
     */
    private void connect(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /** What Lua received through the bridge, in order. */
    private static List<String> luaCalls() {
        List<String> calls = new ArrayList<>();
        // Each bridge call is logged under this tag with its function id and value, so the log is
        // the ordered record of what Lua received.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void netTypeFollowsTheActiveNetwork() {
        // The expected codes are 0 with no network, 5 for Wi-Fi, 1 for EDGE, 2 for UMTS, 3 for
        // LTE, and 0 for a non-mobile type such as Bluetooth.
        connect(-1, 0);
        assertEquals(0, Tools.GetNetType());
        connect(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals(5, Tools.GetNetType());
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals(1, Tools.GetNetType());
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals(2, Tools.GetNetType());
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(3, Tools.GetNetType());
        connect(ConnectivityManager.TYPE_BLUETOOTH, 0);
        assertEquals(0, Tools.GetNetType());
        // A mobile subtype that the list does not name, such as 5G, is still a mobile network.
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR);
        // Sets the subtype and its name by reflection on the very NetworkInfo the manager returns,
        // so an unnamed mobile subtype must give code 4.
        ReflectionHelpers.callInstanceMethod(
                ((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo(),
                "setSubtype", ReflectionHelpers.ClassParameter.from(int.class, TelephonyManager.NETWORK_TYPE_NR),
                ReflectionHelpers.ClassParameter.from(String.class, "NR"));
        assertEquals(4, Tools.GetNetType());
    }

    @Test
    public void wifiBarsFollowTheRssiThresholds() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI, 0);
        WifiManager wifi = (WifiManager) game.getSystemService(Context.WIFI_SERVICE);
        // Each RSSI sits on one side of a threshold: -71 gives 0 bars, -70 and -61 give 1, -60 and
        // -51 give 2, and -50 gives 3.
        int[] rssi = {-71, -70, -61, -60, -51, -50};
        List<String> expected = new ArrayList<>();
        String[] bars = {"0", "1", "1", "2", "2", "3"};
        for (int i = 0; i < rssi.length; i++) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setRssi(rssi[i]);
            shadowOf(wifi).setConnectionInfo(info);
            int before = luaCalls().size();
            // The test polls for up to five seconds for a new bridge call, because the reading is
            // not logged before GetNetSignal returns.
            Tools.GetNetSignal(7);
            long deadline = System.currentTimeMillis() + 5000;
            while (luaCalls().size() == before && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            Tools.StopNetSignalFunc();
            // Each reading must produce one value and then one release from the stop, with no
            // repeats.
            expected.add("callLuaFunctionWithString 7 " + bars[i]);
            expected.add("releaseLuaFunction 7");
        }
        assertEquals(expected, luaCalls());
    }

    @Test
    public void mobileBarsFollowEachSignalUpdate() {
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        TelephonyManager phone = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        Tools.GetNetSignal(9);
        // On a UMTS network each GSM RSSI maps to one bar count: -95 gives 0, -85 gives 1, -75
        // gives 2, -65 gives 3 and -55 gives 4, and each update is sent to Lua.
        for (int dbm : new int[] {-95, -85, -75, -65, -55}) {
            shadowOf(phone).setSignalStrength(SignalStrengthBuilder.newBuilder()
                    .setCellSignalStrengths(Arrays.<CellSignalStrength>asList(
                            CellSignalStrengthGsmBuilder.newBuilder().setRssi(dbm).build()))
                    .build());
        }
        // After the switch to LTE, the update is read from RSRP instead, and -75 gives 2 bars.
        shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(phone).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Arrays.<CellSignalStrength>asList(
                        CellSignalStrengthLteBuilder.newBuilder().setRsrp(-75).build()))
                .build());
        Tools.StopNetSignalFunc();
        // This update arrives after the stop and must add nothing, so the list ends with the
        // release.
        shadowOf(phone).setSignalStrength(SignalStrengthBuilder.newBuilder().build());

        assertEquals(Arrays.asList("callLuaFunctionWithString 9 0", "callLuaFunctionWithString 9 1",
                "callLuaFunctionWithString 9 2", "callLuaFunctionWithString 9 3",
                "callLuaFunctionWithString 9 4", "callLuaFunctionWithString 9 2", "releaseLuaFunction 9"),
                luaCalls());
    }

    @Test
    public void noNetworkReleasesTheListenerWithoutACall() {
        connect(-1, 0);
        // With no network, the listener is released at once and no value is ever sent.
        Tools.GetNetSignal(3);
        assertEquals(Arrays.asList("releaseLuaFunction 3"), luaCalls());
    }

    @Test
    public void vibrateDrivesTheVibrator() {
        Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
        // A single duration vibrates for exactly that many milliseconds.
        Tools.Vibrate(300);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());

        long[] pattern = {0, 100, 50, 100};
        // A repeating pattern uses repeat index 1, and a non-repeating one uses -1, the value
        // Vibrator takes as no repeat.
        Tools.Vibrate(pattern, true);
        assertArrayEquals(pattern, shadowOf(vibrator).getPattern());
        assertEquals(1, shadowOf(vibrator).getRepeat());
        Tools.Vibrate(pattern, false);
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }

    @Test
    public void screenSizeAndSdcardState() {
        DisplayMetrics metrics = game.getResources().getDisplayMetrics();
        // The screen size is the display metrics in pixels.
        assertEquals(metrics.widthPixels, Tools.getScreenWidth(game));
        assertEquals(metrics.heightPixels, Tools.getScreenHeight(game));

        // hasSdcard follows the external storage state: mounted is true and removed is false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(Tools.hasSdcard());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(Tools.hasSdcard());
    }

    @Test
    public void compressedPictureIsAnEightyPixelJpegWithinTheLimit() {
        // A fixed seed of 1 fills the image with the same noise on every run, which is hard to
        // compress, so the size limit is really put to the test.
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Random noise = new Random(1);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                picture.setPixel(x, y, 0xff000000 | noise.nextInt(0xffffff));
            }
        }
        File saved = new File(game.getFilesDir(), "portrait.jpg");

        // The third argument is the size limit in kilobytes, checked below as length/1024 <= 3.
        // The 400x300 input comes back as 80x80, so the aspect ratio is not kept.
        Tools.compressBmpToFile(picture, saved.getPath(), 3);

        Bitmap back = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(80, back.getWidth());
        assertEquals(80, back.getHeight());
        assertTrue("saved " + saved.length() + " bytes", saved.length() / 1024 <= 3);
    }
}
