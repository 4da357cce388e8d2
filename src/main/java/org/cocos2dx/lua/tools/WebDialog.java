/*
 * Holds the settings for showing a web page (url, display and margins as fractions of the display)
 * and builds WebViews from them. Tools uses getParams and openWebView to place the view in its own
 * layout without showing the dialog. Showing the dialog instead runs onCreate, which fills the
 * dialog window with a view sized by the same params and adds a Close button. A PageClient keeps
 * links inside the view and drives a progress spinner.
 */
package org.cocos2dx.lua.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.igamehelp.wealthy.rummypro.R;

public class WebDialog extends Dialog{

	/** The Activity this dialog was opened on. */
	private Activity context;
	
	private String mUrl;
	private WebView mWebView;
	private ProgressDialog mSpinner;
	
	private boolean opened;
	
	private float marginTop;
	private float marginBottom;
	private float marginLeft;
	private float marginRight;
	private Display display;
	
	public WebDialog(Activity context, String mUrl, float marginTop, float marginBottom, float marginLeft, float marginRight) {
		// Falls back to the Activity's default display.
		this(context, mUrl, marginTop, marginBottom, marginLeft, marginRight, context.getWindowManager().getDefaultDisplay());
	}

	public WebDialog(Activity context, String mUrl, float marginTop, float marginBottom, float marginLeft, float marginRight, Display display) {
		super(context, R.style.WebviewDialog);
		this.display = display;
		this.mUrl = mUrl;
		this.marginBottom = marginBottom;
		this.marginLeft = marginLeft;
		this.marginRight = marginRight;
		this.marginTop = marginTop;
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setUpProgressDialog();
		setUpWebView();
		this.setContentView(mWebView, getParams());
		setCloseButton();
	}

	/** The web view's size and place in the window, from the margins. */
	public FrameLayout.LayoutParams getParams() {
		// Example: a 1000 by 800 display with margins top 0.1, bottom 0.1, left 0.2 and right 0.2
		// gives a 600 by 640 view, with left margin 200 and top margin 80.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(	 
				(int)(display.getWidth() * (1 - marginLeft - marginRight)),
				(int)(display.getHeight() * (1 - marginTop - marginBottom)));

		layoutParams.bottomMargin = (int)(display.getHeight() * marginBottom);
		layoutParams.leftMargin = (int)(display.getWidth() * marginLeft);  
		layoutParams.topMargin = (int)(display.getHeight() * marginTop); 
		layoutParams.rightMargin = (int)(display.getWidth() * marginRight);
		return layoutParams;
	}

	/** Builds a new web view on url, for Tools to place in the game's own layout. */
	public View openWebView(String url) {
		mUrl = url;
		setUpProgressDialog();
		setUpWebView();
		return mWebView;
	}

	/**
	 * Needs mSpinner and mWebView from openWebView or onCreate beforehand.
	 */
	public void destroyWebView() {
		mSpinner.dismiss();
		mWebView.destroy();
	}
	
	 private void setCloseButton() {
		Button button = new Button(this.getContext());  
		this.addContentView(button, new FrameLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT));
		
		button.setText("Close");

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing by this button or by back sets the Activity to user landscape.
				context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
				WebDialog.this.dismiss();
			}
		});
    }
	
	/**
	 * Each call makes a new spinner, replacing the previous one.
	 */
	private void setUpProgressDialog(){
		mSpinner = new ProgressDialog(this.getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView(){
		mWebView = new WebView(this.getContext());
		mWebView.setWebViewClient(new PageClient());
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		FrameLayout.LayoutParams webViewLayoutParm = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		
		mWebView.setLayoutParams(webViewLayoutParm);
	
		mWebView.loadUrl(mUrl);
	}
	
	private class PageClient extends WebViewClient{
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link loads in this same view; returning true tells the WebView the load is
			// handled.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The opened flag is never reset, so the spinner is shown only for the first page
			// start of this dialog. Every page finish dismisses it.
			if(!opened){
				opened = true;
				mSpinner.show();
			}
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mSpinner.dismiss();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back walks the page history first; only when there is none does the dialog close.
		if(mWebView.canGoBack()) mWebView.goBack();
		else 
		{
			super.onBackPressed();
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
		}
	}
	
	
}
