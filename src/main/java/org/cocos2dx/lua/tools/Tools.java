/*
 * Static helpers that the Lua game side calls into Android for network type and signal bars,
 * vibration, clipboard, screen size, JPEG thumbnail saving and a web view placed in the game's
 * layout. InitTools must run first. It stores the Activity that the other helpers read from static
 * fields, adds the web view's FrameLayout to that Activity and gets the clipboard service.
 * GetNetSignal chooses between a Wi-Fi polling timer and a phone-state listener based on NetType.
 * Both report a bar count as a string to the Lua function whose handle sits in
 * SignalListenerFuncID, posting each call onto the GL thread. StopNetSignalFunc tears both down
 * and releases that handle.
 */
package org.cocos2dx.lua.tools;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.igamehelp.wealthy.rummypro.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Tools {

	/**
	 * Set by InitTools. While it is null, GetNetType returns -1 and the signal and vibrate helpers
	 * do nothing.
	 */
	private static Activity Instance;
	private static Context mContext;
    // 剪贴板对象
    private static  ClipboardManager cmb;
    
    // webview 全屏化
    private static Display display;
    /**
     * Built on the first openWebView call and kept afterwards, including after destroyWebView.
     */
    private static WebDialog mWebDialog;    
    /**
     * Holds the logo image and the web view; it is added once to the Activity by InitWebView.
     */
    private static FrameLayout mWebLayout;
    private static ImageView m_imageView;    
    
	/**
	 * At most one Wi-Fi polling timer exists. StopNetSignalFunc cancels it and sets it back to
	 * null.
	 */
	private static Timer WifiTimer;
	/**
	 * Created once and re-registered on later calls. StopNetSignalFunc unregisters it and nulls
	 * it, so the next start builds a new one.
	 */
	private static PhoneStateListener WWANListener;
	
	/**
	 * -2 means never computed. Otherwise it holds the last GetNetType result (-1 to 5).
	 */
	private static int NetType = -2;
	/**
	 * Lua function handle of the current signal listener, or -1 when none is held.
	 */
	private static int SignalListenerFuncID = -1;
	
	public static void GetNetSignal(int ListenerID)
	{
		// Only the first call asks the system. Later calls reuse the cached value, which any
		// direct GetNetType call refreshes, so a network change is not seen otherwise.
		if(NetType == -2) NetType = GetNetType();
		
		// Stored before dispatch because the Wi-Fi task and the phone listener read this field on
		// every tick, not the ListenerID argument; a handle held from an earlier call is released.
		if(SignalListenerFuncID >= 0) Cocos2dxLuaJavaBridge.releaseLuaFunction(SignalListenerFuncID);
		SignalListenerFuncID = ListenerID;
		// 5 is Wi-Fi and 1 to 4 are mobile. 0 (no network) and -1 (not initialised) fall to the
		// last branch, which releases the handle without any callback to Lua.
		if(NetType == 5){
			GetWifiSignal(ListenerID);
		} else if (NetType < 5 && NetType >0) {
			GetWWANSignal(ListenerID);
		} else {
			if(ListenerID >= 0)
			{
				// ListenerID equals SignalListenerFuncID here, so this releases the handle just
				// stored.
				Cocos2dxLuaJavaBridge.releaseLuaFunction(ListenerID);
				SignalListenerFuncID = -1;
			}
		}
	}

	/**
	 * 获取 网络类型
	 * 
	 * -1:未初始化
	 * 0:无网络
	 * 1:2G网络
	 * 2:3G网络
	 * 3:4G网络
	 * 4:其他移动网络
	 * 5:WIFI
	 * */
	public static int GetNetType()
	{
		// Returns -1 before InitTools has set Instance, 0 when disconnected or on a non-Wi-Fi,
		// non-mobile link, 5 for Wi-Fi, 1 to 3 for mobile generations and 4 for other mobile links.
		if(Instance != null){
			ConnectivityManager mConnectivity = (ConnectivityManager) Instance.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = mConnectivity.getActiveNetworkInfo();
			if (ni == null || !ni.isConnected())
			{
				NetType =  0;
				return NetType;
			}
			
			int nType = ni.getType();
			if (nType == ConnectivityManager.TYPE_WIFI)
			{
				NetType = 5;
				return NetType;
			}
			else if (nType == ConnectivityManager.TYPE_MOBILE)
			{
				// The subtype name is read up front because the default branch matches it by text.
				String strNetworkType = ni.getSubtypeName();
	            switch (ni.getSubtype()) 
	            {
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_CDMA:
	            case TelephonyManager.NETWORK_TYPE_1xRTT:
	            case TelephonyManager.NETWORK_TYPE_IDEN: 
	            	NetType = 1;
	            	break;
	            case TelephonyManager.NETWORK_TYPE_EVDO_0:
	            case TelephonyManager.NETWORK_TYPE_EVDO_A: 
	            case TelephonyManager.NETWORK_TYPE_HSDPA:
	            case TelephonyManager.NETWORK_TYPE_HSPA:
	            case TelephonyManager.NETWORK_TYPE_HSUPA:
	            case TelephonyManager.NETWORK_TYPE_UMTS:
	            case TelephonyManager.NETWORK_TYPE_EHRPD:
	            case TelephonyManager.NETWORK_TYPE_EVDO_B:
	            case TelephonyManager.NETWORK_TYPE_HSPAP:
	                NetType = 2;
	                break;
	            case TelephonyManager.NETWORK_TYPE_LTE:
	                NetType = 3;
	                break;             
	            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
	            // An unknown subtype is 3G when its name is one of the three 3G names below, else 4.
	            default:
	                // 中国移动 联通 电信 三种3G制式
	                if (strNetworkType.equalsIgnoreCase("TD-SCDMA")  //中国移动3G
	                        || strNetworkType.equalsIgnoreCase("WCDMA")  //中国联通3G
	                        || strNetworkType.equalsIgnoreCase("CDMA2000")) {   //中国电信3G
                    NetType = 2;
	                } else {
	                    NetType = 4;
	                }
	                break;
	            }
			}
			else
			{
				NetType  = 0;
				return NetType;
			}
	
			// Only the mobile branch reaches here, returning the value its switch set, e.g. LTE
			// gives 3.
			return NetType;
		}
		else
		{
			NetType = -1;
			return NetType;
		}
	}
	
	private static void GetWWANSignal(final int ListenerID)
	{

		if(Instance != null)
		{
			// The listener is built and registered inside a UI-thread runnable, so its callbacks
			// are set up there.
			Instance.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					final TelephonyManager telephoneManager = (TelephonyManager) Instance.getSystemService(Context.TELEPHONY_SERVICE);
					// Because the callback reads SignalListenerFuncID on every change, a newer
					// handle takes effect without building a new listener.
					if(WWANListener == null){
						 WWANListener = new PhoneStateListener(){ 
							 @Override
							 public void onSignalStrengthsChanged(SignalStrength signalStrength) { 
								 super.onSignalStrengthsChanged(signalStrength);
								 if(SignalListenerFuncID >= 0)
								 {
									 // Worked example: an ASU of 20 gives 20*2-113 = -73 dBm. That
									 // is below -70 but not below -80, so Lua receives "2".
									 int asu = signalStrength.getGsmSignalStrength(); //ASU, 范围 0-31, (ASU*2-113)
									 String[] params = signalStrength.toString().split(" "); //用来分割成信号强度
									 // The value stays -200 when no LTE cell strength is listed on
									 // Android 10 and later, and -200 reports 0 bars.
									 int iStrength = -200;
									 
				                     if (telephoneManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) //LTE 时取 RSRP 作为信号强度
				                     {
				                    	 // Before Android 10 the LTE RSRP is the tenth space-separated
				                    	 // token of SignalStrength.toString(); from Android 10 that text
				                    	 // no longer holds it, so it is read from the LTE cell strength.
				                    	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				                    		 for (CellSignalStrengthLte lte : signalStrength.getCellSignalStrengths(CellSignalStrengthLte.class)) iStrength = lte.getRsrp();
				                    	 } else {
				                    		 iStrength = Integer.parseInt(params[9]);
				                    	 }
				                     }
				                     else
				                     {
				                    	 iStrength = asu * 2 -113;
				                     }
									 // Bars step every 10 dBm from -90. For example, -95 gives 0,
									 // -85 gives 1, -55 gives 4 and -45 gives 5.
									 Runnable run;
									 //0无信号,1一格信号, 2二格信号, 3三格信号, 4四格信号, 5五格信号
									 if(iStrength < -90)
									 {
										 run = new Runnable(){
											 @Override
										     public void run() {
												 Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "0");
											   }
										 };
									 }
									 else if (iStrength < -80)
									 {
										 run = new Runnable(){
											 @Override
										     public void run() {
												 Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "1");
											   }
										 };
									 }
									 else if(iStrength < -70)
									 {
										 run = new Runnable(){
											 @Override
										     public void run() {
												 Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "2");
											   }
										 };
									 }
									 else if(iStrength < -60)
									 {
										 run = new Runnable(){
											 @Override
										     public void run() {
												 Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "3");
											   }
										 };
									 }
									 else if(iStrength < -50)
									 {
										 run = new Runnable(){
											 @Override
										     public void run() {
												 Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "4");
											   }
										 };
									 }
									 else
									 {
										 run = new Runnable(){
											 @Override
										     public void run() {
												 Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "5");
											   }
										 };
									 }

									 // The Lua call is posted to the Cocos2d-x GL thread, where
									 // the Lua engine runs. Each runnable reads
									 // SignalListenerFuncID when it runs, not when it was built.
									 Cocos2dxHelper.runOnGLThread(run);
								 }									
							} 
						};
					}
					telephoneManager.listen(WWANListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
				}
			});
			
		}
	}
	
	private static void GetWifiSignal(final int ListenerID)
	{
		if(Instance != null){
			// The Wi-Fi manager is fetched here only to check that connection info exists; each
			// timer tick fetches it again.
			WifiManager mWifiManager = (WifiManager)Instance.getSystemService(Context.WIFI_SERVICE);
			if(mWifiManager != null && mWifiManager.getConnectionInfo() != null)
			{
				//立即开始，每60秒执行一次
				// A timer left from an earlier call is cancelled, so only one task reports.
				if(WifiTimer != null) WifiTimer.cancel();
				WifiTimer = new Timer();
				// Delay 0 and period 60000 ms mean the first report comes at once and then once a
				// minute, on the timer's own thread.
				WifiTimer.schedule(new TimerTask() {
					  @Override
					  public void run() {
						  //0无信号, 1一格信号, 2二格信号, 3三格信号
						  if(SignalListenerFuncID >= 0)
						  {
							  WifiManager mWifiManager = (WifiManager)Instance.getSystemService(Context.WIFI_SERVICE);
							  int signal = mWifiManager.getConnectionInfo().getRssi();
							  Runnable run;
							  // Four Wi-Fi levels from RSSI: -75 gives 0, -65 gives 1, -55 gives 2
							  // and -45 gives 3.
							  if (signal < -70){
								  run = new Runnable(){
									  @Override
								      public void run() {
										 Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "0");
									   }
								 };
							  }
							  else if(signal < -60)
							  {
								  run = new Runnable(){
									  @Override
								      public void run() {
										  Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "1");
									  }
								 };
							  }
							  else if(signal < -50)
							  {
								  run = new Runnable(){
									  @Override
								      public void run() {
										  Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "2");
									  }
								 };
							  }
							  else
							  {
								  run = new Runnable(){
									  @Override
								      public void run() {
										  Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "3");
									  }
								 };
							  }
							  Cocos2dxHelper.runOnGLThread(run);
						  }
					  }
					}, 0, 60000); 
			}
			else
			{
				// Without a Wi-Fi manager or connection info, Lua gets "-1" once. The handle is
				// then released on the GL thread, after that call.
				if(SignalListenerFuncID >= 0)
				{
					//无网络，返回值为-1
					Runnable run = new Runnable(){
						@Override
					    public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SignalListenerFuncID, "-1");
							Cocos2dxLuaJavaBridge.releaseLuaFunction(SignalListenerFuncID);
							SignalListenerFuncID = -1;
						  }
					 };
					 Cocos2dxHelper.runOnGLThread(run);
				}
			}
		}
	}
	
	public static void InitTools(Activity luaActivity)
	{
		// Instance and mContext are set before InitWebView because it builds the layout from
		// mContext.
		Instance = luaActivity;
		mContext = luaActivity;
		InitWebView(luaActivity);
		InitcopyString(luaActivity);
	}
	
	public static void InitWebView(Activity luaActivity)
	{
		mWebLayout = new FrameLayout(mContext);  
        // The layout starts at 800 by 640 pixels, centred, until openWebView replaces its params
        // with the dialog's margins.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(800, 640);  
        p.gravity = Gravity.CENTER;
		luaActivity.addContentView(mWebLayout, p);  
		// Kept for WebDialog, which sizes the web view from this display.
		display = luaActivity.getWindow().getWindowManager().getDefaultDisplay();	
	}
	
	public static void InitcopyString(Activity luaActivity)
	{
		// Stored for copyBoard, which uses cmb without further setup.
		cmb = (ClipboardManager) luaActivity.getSystemService(Context.CLIPBOARD_SERVICE);
	}
	
	public static void Log(String strInfo)
	{
		android.util.Log.i("Tools", strInfo);
	}
	
	/**
	 * Each part is guarded, so calling this when nothing runs changes nothing. LISTEN_NONE
	 * unregisters the phone listener from the telephony service.
	 */
	public static void StopNetSignalFunc() 
	{
		if(WifiTimer != null)
		{
			WifiTimer.cancel();
			WifiTimer = null;
		}
		if(WWANListener != null){
			TelephonyManager telephoneManager = (TelephonyManager) Instance.getSystemService(Context.TELEPHONY_SERVICE);
			telephoneManager.listen(WWANListener, PhoneStateListener.LISTEN_NONE);
			WWANListener = null;
		}
		if(SignalListenerFuncID >= 0)
		{
			Cocos2dxLuaJavaBridge.releaseLuaFunction(SignalListenerFuncID);
			SignalListenerFuncID = -1;
		}
	}
	
	/**
	 * 振动
	 * @param milliseconds 振动时间
	 * */
	public static void Vibrate(int milliseconds)
	{
		if(Instance!=null)
		{
			Vibrator vibrator = (Vibrator) Instance.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(milliseconds);
		}
	}
	/**
	 * 复杂型
	 * @param pattern 振动节奏
	 * @param isRepeat 是否重复
	 * */
	public static void Vibrate(long[] pattern, boolean isRepeat)
	{
		if(Instance!=null)
		{
			Vibrator vibrator = (Vibrator) Instance.getSystemService(Context.VIBRATOR_SERVICE);
			// A repeat index of 1 loops the pattern from its second element after the first pass,
			// while -1 plays it once.
			vibrator.vibrate(pattern, isRepeat ? 1 : -1);
		}
	}

	
	/**
	 * 压缩到多大 保存出来
	 * @param bmp 原图，会被回收
	 * @param path 保存路径
	 * @param maxSize 最大大小(KB)
	 */
	@SuppressWarnings("deprecation")
	public static void compressBmpToFile(Bitmap bmp, String path, int maxSize) {
		// The image is scaled to exactly 80 by 80 whatever its aspect ratio. The source is
		// recycled, so the caller must not use bmp afterwards.
		Bitmap bp = Bitmap.createScaledBitmap(bmp, 80, 80, false);
		bmp.recycle();

	    // Quality starts at 80 and each pass keeps 80 percent of it, truncated: 80, 64, 51, 40, 32
	    // and so on.
	    int options = 80;
	    // 初始化一个流对象
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();

	    // 把压缩后的数据存放到baos中

	    bp.compress(Bitmap.CompressFormat.JPEG, options, bos);

	    // 判断如果图片大于maxSize k,降低质量继续压缩
	    while (bos.toByteArray().length / 1024 > maxSize) {
	    	// The size test divides bytes by 1024 in whole numbers, so with maxSize 1 a 2047-byte
	    	// result counts as 1 KB and passes.
	    	bos.reset();
	    	// 重置baos即清空baos
	        options = (int) (0.8 * options);
	    	// 这里压缩options%，把压缩后的数据存放到baos中
	        bp.compress(Bitmap.CompressFormat.JPEG, options, bos);
	    }

	    // The saved file re-encodes the decoded compressed bytes at the quality found above, so its
	    // size stays that of the bytes that fit maxSize, give or take a few bytes.
	    Bitmap result = FormatTools.bytes2Bitmap(bos.toByteArray());
	    // 释放Bitmap  
	    bp.recycle();
	    
	    // Any existing file at path is deleted and recreated. On IOException the trace is printed,
	    // and the finally block still recycles result.
	    File file = new File(path);  
	      try {  
	            if (file.exists()) {  
	                file.delete();  
	            }  
	            file.createNewFile();  
	            FileOutputStream fos = new FileOutputStream(file);  
	            result.compress(Bitmap.CompressFormat.JPEG, options, fos); 
	            fos.flush();  
	            fos.close();
	            Log.i("Portraits", "srcFileSize:"  
                    + file.length() / 1024);
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        }  
	      finally {
	            result.recycle();
	        }
	}

	/*
	 * 判断sdcard是否存在
	 */
	public static boolean hasSdcard() {
		// Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	// 构建裁剪图片的 Intent，但不会启动
	public void startPhotoZoom(Uri uri) {  
         // The intent asks for a square crop, output at 320 by 320, with the bitmap returned in
         // the result data.
         Intent intent = new Intent("com.android.camera.action.CROP");  
         intent.setDataAndType(uri, "image/*");  
         intent.putExtra("crop", "true");  
         intent.putExtra("aspectX", 1);  
         intent.putExtra("aspectY", 1);  
         intent.putExtra("outputX", 320);  
         intent.putExtra("outputY", 320);  
         intent.putExtra("return-data", true);  
     }
	
	/**
	 * These helpers use the context passed in rather than Instance, so they work before InitTools.
	 */
	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager)   
		context.getSystemService(Context.WINDOW_SERVICE);    
		Display display = wm.getDefaultDisplay(); 

	    //屏幕宽度
		return display.getWidth();

	}

	@SuppressWarnings("deprecation")
	public static int getScreenHeight(Context context) {
	    WindowManager wm = (WindowManager)   
	    context.getSystemService(Context.WINDOW_SERVICE);    
	    Display display = wm.getDefaultDisplay();  
	    //屏幕高
	    return display.getHeight();    

	} 
	
	/**
	 * 复制字符串到剪贴板
	 *
	 */
    public static void  copyBoard(String str) {
        if (str != null) {
            // Uses the clipboard manager from InitcopyString; a null string is only logged.
            cmb.setText(str);
        } else {
            Log.d("输入字符串为空", "输入字符串为空");
        }
    }
	
	public static void openWebView(final String url, final String marginTop, final String marginBottom,final  String marginLeft,final  String marginRight)
	{
		 Instance.runOnUiThread(new Runnable() {
		      public void run(){
		    	  	// Margins arrive as text fractions of the display, e.g. "0.1" on a
		    	  	// 1280-pixel-wide display gives 128 px. Text that is not a number makes
		    	  	// Float.valueOf throw inside this UI runnable.
		    	  	final float fMarginTop = Float.valueOf(marginTop);  
		    		final float fMarginBottom = Float.valueOf(marginBottom);
		    		final float fMarginLeft = Float.valueOf(marginLeft);
		    		final float fMarginRight = Float.valueOf(marginRight);
		    		// The dialog keeps the margins from its first creation. Later calls pass only
		    		// the new url through openWebView.
		    		if (mWebDialog == null){
		    			mWebDialog  = new WebDialog(Instance, url, fMarginTop,fMarginBottom,fMarginLeft,fMarginRight, display);
		    		}
		        	
		    		mWebLayout.setLayoutParams(mWebDialog.getParams()); 
		    		// The logo is added before the web view so it lies beneath it. Each call adds
		    		// another pair, and only destroyWebView clears them.
		    		m_imageView = new ImageView(mContext);  
		    		m_imageView.setImageResource(R.drawable.logo_bg);
		    		m_imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		    		mWebLayout.addView(m_imageView);  
		    		mWebLayout.addView(mWebDialog.openWebView(url));	
		      }
		 });
	}
	
	public static void destroyWebView()
	{
		  // Removes the views and destroys the dialog's web view but keeps mWebDialog, so a later
		  // openWebView reuses it with a fresh WebView.
		  Instance.runOnUiThread(new Runnable() {
	         public void run(){ 
	            if(mWebLayout!=null){  
	                mWebLayout.removeAllViews();  
	            }
	            
	            if (mWebDialog != null) 
	            {
	            	mWebDialog.destroyWebView();
	            }
	         }
	         
	     });	
	}
}
