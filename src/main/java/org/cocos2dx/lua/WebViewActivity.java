/*
 * Opens a WebView on a URL handed in by a static launcher and passes links it should not load
 * itself to other apps. initWebViewActivity stores the mode flag in a static field and starts the
 * activity with the URL as the "jsonstring" extra. onCreate reads that extra and initWebview loads
 * it. SdkWebViewClient then checks each navigation: in one mode it keeps http and https links in
 * the page, in the other it keeps only alipays links. Everything else goes out as an ACTION_VIEW
 * intent, and the activity finishes.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.igamehelp.wealthy.rummypro.R;

public class WebViewActivity extends Activity {
    private WebView mWebView;
    /**
     * Points at the most recently created instance; the link handler and alert use it rather than
     * this.
     */
    public static WebViewActivity _context;
    /**
     * Static, so the flag is set by initWebViewActivity before the activity exists and is shared
     * by every instance; the last launcher call wins.
     */
    private static boolean isWechat = false;// 是否是微信或支付宝
    final class SdkWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            console("url->" + url);
            console("uri toString->" + Uri.parse(url).toString());
            // Returning false lets the WebView load the URL itself. In the other mode, http and
            // https links fall through to the external-intent path as well.
            if (isWechat) {
                // 微信处理
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }
            } else {
                if (url.startsWith("alipays")) {
                    return false;
                }
            }

            // 处理一下自定义Scheme的情况
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // If no app handles the scheme, the activity stays open and the link is dropped; true
            // is returned either way, so the WebView never loads it.
            try {
                WebViewActivity.this.startActivity(intent);
                _context.finish();
            } catch (ActivityNotFoundException e) {
                console("no app for " + url);
            }
            return true;
        }
    }

    public static void initWebViewActivity(Activity act, String jsonstring,boolean flag) {
        isWechat = flag;
        Intent intent = new Intent(act, WebViewActivity.class);
        intent.putExtra("jsonstring", jsonstring);
        act.startActivity(intent);
    }

    private void initWebview(String pay_info) {
        setContentView(R.layout.sdk_webview);
        mWebView = this.findViewById(R.id.sdkwebview);
        WebSettings settings = mWebView.getSettings();
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        mWebView.setWebViewClient(new SdkWebViewClient());
        mWebView.loadUrl(pay_info);
    }

    public void alert(String msgString) {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle("警告").setMessage(msgString).setPositiveButton("确定",
                null);
        builder.show();
    }

    public void console(String msg) {
        Log.d("JSTOJAVA_INFO", msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _context = this;
        Intent nowIntent = getIntent();
        Bundle nowBundle = nowIntent.getExtras();
        // Expects a launch through initWebViewActivity; with no extras, getExtras returns null and
        // this line throws.
        String pay_info = nowBundle.getString("jsonstring");

        initWebview(pay_info);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("WebViewActivity", "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("WebViewActivity", "Pause");
    }

    @Override
    public void onResume() {
        super.onResume();
        console("onResume");
    }
}
