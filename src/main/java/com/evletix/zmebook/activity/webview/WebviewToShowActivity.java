/*
 * Hosts the app's full-screen WebView and loads the URL from the launching intent's extras. It
 * exposes native features to the page through a JsBridge, and this activity implements its
 * JsBridgeListener callbacks for sharing, payment, login and device info. Results go back to the
 * page through the static sendResultToJs, which calls the page's resCallback function on the
 * static webView field. After a page finishes loading, it opens VersionUpdateDialogActivity once
 * if the version check stored an update, and it finishes when that dialog reports a cancel.
 * Without a network the page is not loaded, and onResume tries again.
 */
package com.evletix.zmebook.activity.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.evletix.sdk.OrderInfo;
import com.evletix.sdk.SDKCallbackListener;
import com.evletix.shuke.wxapi.WeChatShareHelper;
import com.evletix.zmebook.R;
import com.evletix.zmebook.activity.VersionUpdateDialogActivity;
import com.evletix.zmebook.model.PayInfo;
import com.evletix.zmebook.model.VersionItem;
import com.evletix.zmebook.util.AppPreferences;
import com.evletix.zmebook.util.DeviceInfo;
import com.evletix.zmebook.util.NetworkUtil;
import com.evletix.zmebook.util.ToastUtil;
import com.evletix.zmebook.util.payment.PaymentManager;
import com.evletix.zmebook.util.qq.QQHelper;
import com.evletix.zmebook.util.qq.QQLoginListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView主窗口
 */
@SuppressLint("JavascriptInterface")
public class WebviewToShowActivity extends Activity implements JsBridge.JsBridgeListener{
	private static final String logTag=WebviewToShowActivity.class.getSimpleName();
	private String url=null;
	/**
	 * Static so sendResultToJs can reach the view without an activity instance; onDestroy clears
	 * it only while it still refers to this activity's own view.
	 */
	public static WebView webView;
	private Context context;
	
	private static String errorPageUrl="file:///android_asset/error.html";
	/**
	 * Set as soon as the update dialog is scheduled, so later onPageFinished calls do not open it
	 * again.
	 */
	boolean versionDialogShown;
	
	/**
	 * false means the last loadPage found no network, and onResume then calls loadPage again.
	 */
	boolean needsReload=true;
	
	private ProgressBar progressBar;
	
	/**
	 * Time of the last Back press that showed the exit toast; a second press within exitIntervalMs
	 * exits.
	 */
	private long lastBackPressTime=0;
	
	private long exitIntervalMs=2000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_show_layout);
		context=this;
		
		if(getIntent().getExtras()!=null){
			url=getIntent().getExtras().getString("showurl");
			
			String urlParam=getIntent().getExtras().getString("urlparam");
			if(urlParam!=null&&!"".equals(urlParam)){
				// urlparam is joined with & when the URL already has a query and with ? otherwise,
				// so showurl a?x=1 with urlparam y=2 becomes a?x=1&y=2.
				if(url.contains("?"))	// 如果有给定参数
					url+="&"+urlParam;
				else
					url+="?"+urlParam;
			}
		}
		progressBar=findViewById(R.id.newsload_pro);
		webView = findViewById(R.id.deal_url_webView);	
		webView.setHorizontalScrollBarEnabled(true);
		webView.setBackgroundColor(Color.TRANSPARENT);

		webView.requestFocus();
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		WebSettings webSettings=webView.getSettings();
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false); 
		webSettings.setBuiltInZoomControls(true);
		webSettings.setBlockNetworkImage(false);   
		webSettings.setDomStorageEnabled(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // On API 15 and above, images load at once. On older versions they are held back until
        // onPageFinished turns them on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
        	webSettings.setLoadsImagesAutomatically(true);  
        }else {
        	webSettings.setLoadsImagesAutomatically(false);  
		}
         
        webSettings.setPluginState(WebSettings.PluginState.ON);
		
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				// This turns on images that were held back on older versions, after the first page
				// has finished.
				if(!webView.getSettings().getLoadsImagesAutomatically()){
					webView.getSettings().setLoadsImagesAutomatically(true);
				}
				
				// 检测版本更新
				if(VersionItem.versionItem!=null&&VersionItem.versionItem.update!=null&&!versionDialogShown){
					versionDialogShown=true;
					// The dialog opens two seconds after the page finishes; request code 273 is
					// matched again in onActivityResult.
					webView.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent=new Intent(context,VersionUpdateDialogActivity.class);
							startActivityForResult(intent, 273);
						}
					}, 2000L);
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				webView.loadDataWithBaseURL(errorPageUrl, "", "text/html", "utf-8",null);
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				progressBar.postInvalidate();
				// The bar is hidden at 100, and nothing in this class makes it visible again for
				// later loads.
				if(newProgress==100){
					progressBar.setVisibility(View.GONE);
				}
			}
		});
		
		// The bridge gets the final URL, including any urlparam, and calls back into this activity
		// through setCallback.
		JsBridge bridge=new JsBridge(this,url);
		bridge.setCallback(this);
        // Downloads the page starts are handed to whatever app handles ACTION_VIEW for that URL
        // instead of being saved here.
        webView.setDownloadListener(new DownloadHandler());
        webView.addJavascriptInterface(bridge, "");
		
		loadPage();
		
		// 初始化支付
		PaymentManager.getInstance(this).init();
		
		// 初始化QQ
		QQHelper.getOpenApi(context);
		
		if(AppPreferences.getInstance().isFirstLaunch())
			AppPreferences.getInstance().setFirstLaunch(false);
		
		PushAgent.getInstance(this).onAppStart();
	}
	
	private void loadPage(){
		
		// The view is hidden first and made visible only when the network is available.
		webView.setVisibility(View.GONE);

		if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			webView.setVisibility(View.GONE);
			needsReload=false;
			
		}
		else{
			webView.setVisibility(View.VISIBLE);
			needsReload=true;
			if(url.contains("?"))
				url+=""+System.currentTimeMillis();
			else
				url+=""+System.currentTimeMillis();
			
			Log.e(logTag, "weburl "+url);
			
			webView.loadUrl(url);
		}
	}
	
	
	class DownloadHandler implements DownloadListener {  
	    @Override  
	    public void onDownloadStart(String url, String userAgent,  
	            String contentDisposition, String mimetype, long contentLength) {  
	    	Uri uri = Uri.parse(url);  
	        Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
	        startActivity(intent);
	    }  
	} 
		
	@Override  
    protected void onResume() {  
        // A reload happens only when the previous attempt found no network; a page that did load
        // is not reloaded on resume.
        if(!needsReload){
        	loadPage();
        }  
        super.onResume();  
        MobclickAgent.onResume(this);
    }

	@Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			// Back first walks the page history. At the root it needs two presses within
			// exitIntervalMs: presses 1500 ms apart exit, while presses 2500 ms apart only show
			// the toast twice.
			if(webView.canGoBack())
				webView.goBack();
			else{
				long currentTime=System.currentTimeMillis();
				if(currentTime-lastBackPressTime<exitIntervalMs){
					finish();
					// Killing the process ends everything running in it, not only this screen.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				else{
					showToast(getString(R.string.clickexit));
					lastBackPressTime=currentTime;
				}
			}
		}
		// Every Back event, down or up, is consumed, so the default handling never closes the
		// activity; other keys pass through.
		return event.getKeyCode()==KeyEvent.KEYCODE_BACK||super.dispatchKeyEvent(event);
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view is looked up again and compared with the static field, so the field is cleared
		// only when it still refers to this activity's view; the activity's own view is destroyed
		// either way.
		WebView ownWebView=findViewById(R.id.deal_url_webView);
		if(webView==ownWebView)
			webView=null;
		ownWebView.destroy();
	}
	
	@Override
	public void onShare(boolean isToTimeline, String title, String subtitle,
			String iconUrl, String webpageUrl) {
		Log.e(logTag, "startWxShare...");
		WeChatShareHelper.shareWebpage(isToTimeline, title, subtitle, iconUrl, webpageUrl);
	}
	
	@Override
	public void onPay(final PayInfo payInfo) {
		Log.e(logTag, "starPay...");
		// QQ payments go through QQHelper on the UI thread; every other payMethod goes to
		// PaymentManager.
		if(PayInfo.PAYMETHOD_QQ==payInfo.payMethod){	// QQ钱包支付
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					QQHelper.payWithQQ(context, payInfo);
				}
			});
		}
		
		else{
			// fee is parsed as a number and divided by 100, so a fee of 1250 is passed as the
			// string 12.5; a fee that is not numeric throws NumberFormatException.
			PaymentManager.getInstance(context).pay(context,payInfo.payMethod,""+Double.parseDouble(payInfo.fee)/100,payInfo.payName,payInfo.feeid,new SDKCallbackListener(){
				
				@Override
				public void callback(int resultCode, Object object) {
					handleResult(resultCode,(OrderInfo)object);
				}
				
				public void handleResult(int resultCode,OrderInfo orderInfo){
					String retMsg="";
					String retCode="";
					// The result code picks retcode and msg; -2 and unlisted codes leave both at
					// their starting values.
					switch (resultCode) {
					case 0:
						retMsg="";
						retCode="";
						break;
					case -2:
						break;
					case -1000:
						retMsg="";
						retCode="";
						break;
					case -1:
						retMsg="";
						retCode="";
						break;
					default:
						break;
					}
					
					
					JSONObject result=new JSONObject();
					try {
						result.put("retcode", retCode);
						result.put("msg", retMsg);
						result.put("", payInfo.payMethod==1?"":"");
						result.put("callback", payInfo.payMethod==1?"":"");
						
						// The JSON reaches the page through sendResultToJs, which posts to the
						// static webView.
						sendResultToJs(result.toString());
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			
		}
	}

	@Override
	public void onWxLogon() {
		Log.e(logTag, "startWXLogin...");
		WeChatShareHelper.sendAuthRequest();
	}

	@Override
	public String provideDeviceInfo() {
		JSONObject deviceInfo=new JSONObject();
		try {
			deviceInfo.put("imsi", DeviceInfo.getInstance().subscriberId);
			deviceInfo.put("imei", DeviceInfo.getInstance().deviceId);
			// Set to 1 when the installed QQ supports the pay API and to 0 otherwise.
			deviceInfo.put("issupportqqpay", QQHelper.getOpenApi(context).isMobileQQSupportApi("pay")?"1":"0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(logTag, "return deviceInfo:"+deviceInfo.toString());
		return deviceInfo.toString();
	}
	
	public static void sendResultToJs(final String result){
		Log.e(logTag, "resCallback:"+result);
		// Nothing is sent when the view is gone or result is empty. The call is posted to the
		// view, so any thread may use this method. The result is inserted into the script
		// unquoted, so it must be a valid JavaScript expression, such as a JSON object string.
		if(webView!=null&&!TextUtils.isEmpty(result)){
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("javascript:resCallback("+result+");");
			    }
			});
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode==11101){	// QQLOGIN
			Log.e(logTag, "LoginActivity QQLOGIN...");
			// The QQ login result is passed to the shared QQLoginListener.
			Tencent.handleResultData(data, QQLoginListener.getInstance(this));
		}

		// A cancel from the update dialog, which it returns only for update_type "2", closes this
		// screen too.
		if(requestCode == 273&&resultCode == RESULT_OK){	// 版本更新
			if(data!=null){
				boolean isCancel=data.getBooleanExtra("isCancel", false);
				Log.e(logTag, "版本更新回调 isCancel:"+isCancel);
				if(isCancel)
					finish();
			}
		}
	}
	
	/**
	 * The toast goes through runOnUiThread, so this method can be called from any thread.
	 */
	private void showToast(final String msg){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastUtil.showToast(context, msg);
			}
		});
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the stored intent is replaced; the page is not reloaded with the new extras.
		setIntent(intent);
	}
}
