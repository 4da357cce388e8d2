/*
 * Tests three ways the game shows web content, each after a fresh start of the game: a full
 * payment activity, a web view laid over the game's own screen, and a dialog holding a page. The
 * payment tests open the page through its static opener, then build the activity from the intent
 * the game recorded, and check which links the page keeps and which it hands to another app. The
 * embedded view and dialog tests read margins back from layout params as fractions of the display,
 * and they follow the spinner, the history and the orientation through later calls.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.igamehelp.wealthy.rummypro.R;

import org.cocos2dx.lua.tools.Tools;
import org.cocos2dx.lua.tools.WebDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The payment page, the web view inside the game's screen and the web dialog. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * The started launcher activity, rebuilt before each test, from which every page here is
     * opened.
     */
    private Activity game;

    @Before
    public void startGame() throws Exception {
        game = AppActivityTest.start();
    }

    /**
     * Robolectric records started activities rather than launching them, so the opener's intent is
     * taken back from the game and the page is built from it by hand.
     */
    private WebViewActivity openPayment(String url, boolean isWechat) {
        WebViewActivity.initWebViewActivity(game, url, isWechat);
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void paymentPageLoadsTheUrlAndAlerts() {
        WebViewActivity page = openPayment("https://pay.test/order/1", false);

        WebView view = page.findViewById(R.id.sdkwebview);
        // The page loads exactly the URL it was given.
        assertEquals("https://pay.test/order/1", shadowOf(view).getLastLoadedUrl());
        // The message passed in becomes the text of the latest alert dialog, which must be
        // showing.
        page.alert("支付失败");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("支付失败", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void paymentPageKeepsOnlyItsOwnSchemes() {
        // With the flag false, a link in a custom scheme stays in the web view and starts nothing,
        // while an https link goes out as ACTION_VIEW and closes the page.
        WebViewActivity alipay = openPayment("https://pay.test/alipay", false);
        WebView view = alipay.findViewById(R.id.sdkwebview);
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(view, "alipays://platformapi/startapp?id=1"));
        assertNull(shadowOf(alipay).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(view, "https://pay.test/next"));
        Intent handedOn = shadowOf(alipay).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handedOn.getAction());
        assertEquals("https://pay.test/next", handedOn.getDataString());
        assertTrue(alipay.isFinishing());

        // With the flag true the rule is reversed: http and https links stay in the page, and only
        // the custom scheme is handed on, after which the page finishes.
        WebViewActivity wechat = openPayment("https://pay.test/wechat", true);
        view = wechat.findViewById(R.id.sdkwebview);
        client = shadowOf(view).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(view, "https://pay.test/next"));
        assertFalse(client.shouldOverrideUrlLoading(view, "http://pay.test/next"));
        assertNull(shadowOf(wechat).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(wechat).getNextStartedActivity().getDataString());
        assertTrue(wechat.isFinishing());

        // With no app for the scheme, the page stays open.
        shadowOf(game.getApplication()).checkActivities(true);
        // Because checkActivities(true) makes an unresolved start throw, the handed-on link cannot
        // open. The client still returns true, but the page must not finish.
        WebViewActivity noApp = openPayment("https://pay.test/wechat", true);
        view = noApp.findViewById(R.id.sdkwebview);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=2"));
        assertFalse(noApp.isFinishing());
    }

    @Test
    public void embeddedWebViewOpensAtTheMarginsAndIsDestroyed() {
        // The strings are fractions of the display. By the assertions, top is 0.1, bottom 0.2,
        // left 0.25 and right 0.05, so the width is 1-0.25-0.05 = 0.7 of the display and the
        // height is 1-0.1-0.2 = 0.7.
        Tools.openWebView("https://news.test/1", "0.1", "0.2", "0.25", "0.05");

        ViewGroup content = game.findViewById(android.R.id.content);
        // The web view's container is the newest child of the activity's content view.
        FrameLayout layout = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        Display display = game.getWindowManager().getDefaultDisplay();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
        assertEquals((int) (display.getWidth() * 0.7f), params.width);
        assertEquals((int) (display.getHeight() * 0.7f), params.height);
        assertEquals((int) (display.getWidth() * 0.25f), params.leftMargin);
        assertEquals((int) (display.getHeight() * 0.1f), params.topMargin);
        // The background image is child 0 and the page is child 1, so the page draws on top of the
        // image.
        ImageView background = (ImageView) layout.getChildAt(0);
        assertEquals(R.drawable.logo_bg, shadowOf(background.getDrawable()).getCreatedFromResId());
        WebView page = (WebView) layout.getChildAt(1);
        assertEquals("https://news.test/1", shadowOf(page).getLastLoadedUrl());
        // A device calls onPageStarted on the first load: the spinner shows, then goes.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://news.test/1", null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // When the page finishes loading, the same dialog must be dismissed, not just covered.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://news.test/1");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Destroying empties the container but leaves it attached, so the next open refills this
        // same layout instead of adding another one.
        Tools.destroyWebView();
        assertEquals(0, layout.getChildCount());

        Tools.openWebView("https://news.test/2", "0.1", "0.2", "0.25", "0.05");
        assertEquals(2, layout.getChildCount());
        assertEquals("https://news.test/2", shadowOf((WebView) layout.getChildAt(1)).getLastLoadedUrl());
    }

    @Test
    public void webDialogShowsThePageWithCloseAndBack() {
        // Here the fractions are floats. The last two, 0.2 and 0.2, set the horizontal margins,
        // which leaves 1-0.2-0.2 = 0.6 of the display width for the page.
        WebDialog dialog = new WebDialog(game, "https://help.test/", 0.1f, 0.1f, 0.2f, 0.2f);
        dialog.show();
        // The dialog's content holds the page at index 0 and the Close button at index 1.
        ViewGroup content = dialog.findViewById(android.R.id.content);
        WebView page = (WebView) content.getChildAt(0);
        Button close = (Button) content.getChildAt(1);
        Display display = game.getWindowManager().getDefaultDisplay();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) page.getLayoutParams();
        assertEquals((int) (display.getWidth() * 0.2f), params.leftMargin);
        assertEquals((int) (display.getWidth() * (1 - 0.2f - 0.2f)), params.width);
        assertEquals("https://help.test/", shadowOf(page).getLastLoadedUrl());
        assertEquals("Close", close.getText().toString());

        // A link stays in the dialog; back returns to the first page before it closes.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://help.test/faq"));
        // The link is loaded in the same view rather than handed to another app.
        assertEquals("https://help.test/faq", shadowOf(page).getLastLoadedUrl());
        // Two history entries are pushed so that goBack has a page to return to. The first back
        // press must go back within the page and keep the dialog open, and only the second press
        // dismisses it.
        shadowOf(page).pushEntryToHistory("https://help.test/");
        shadowOf(page).pushEntryToHistory("https://help.test/faq");
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertEquals("https://help.test/", page.getOriginalUrl());
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        // Dismissing the dialog puts the game back in user-landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, game.getRequestedOrientation());

        // The orientation is changed to portrait first, so the next check proves that Close itself
        // restores landscape instead of merely leaving the earlier value in place.
        game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        dialog.show();
        close.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, game.getRequestedOrientation());
    }
}
