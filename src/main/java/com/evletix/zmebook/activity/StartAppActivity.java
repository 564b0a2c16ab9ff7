/*
 * Shows a full-screen splash image for a fixed delay, then opens WebviewToShowActivity and
 * finishes itself. While the splash is up it sends a version-check request, and the parsed
 * VersionItem is stored in the static VersionItem.versionItem, which the web view screen later
 * reads to decide whether to show the update dialog. When the response names a new starturl, that
 * image is downloaded on a background thread into START_IMAGE_FILE. Its URL is saved in
 * preferences only if the download succeeds, so later launches show the cached file and later
 * checks skip the same URL.
 */
package com.evletix.zmebook.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.umeng.message.PushAgent;
import com.evletix.zmebook.R;
import com.evletix.zmebook.activity.webview.WebviewToShowActivity;
import com.evletix.zmebook.api.ApiManager;
import com.evletix.zmebook.api.ResponseCallback;
import com.evletix.zmebook.model.UserData;
import com.evletix.zmebook.model.VersionItem;
import com.evletix.zmebook.util.AppInfo;
import com.evletix.zmebook.util.AppPreferences;
import com.evletix.zmebook.util.BitmapUtil;
import com.evletix.zmebook.util.StoragePaths;
import com.evletix.zmebook.util.StringUtil;

import java.io.File;

import org.json.JSONObject;

public class StartAppActivity extends Activity {
	
	private final static String logTag=StartAppActivity.class.getSimpleName();
	
	/**
	 * Static, so it is shared by every instance. The web view screen opens this many milliseconds
	 * after showSplash runs, whether or not the version check has returned.
	 */
	private static long splashDelayMs=2000;	// 闪屏展示时长
	
	private ImageView splashIcon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_start_app);
		
		showSplash();
		
		PushAgent.getInstance(this).onAppStart();
	}
	
	private void showSplash(){
		splashIcon=  findViewById(R.id.starticon);
		
		File file=new File(StoragePaths.START_IMAGE_FILE);
		// The cached image is used only after the first launch. On the first launch, or when no
		// file exists, the bundled image is shown and the saved startup URL is overwritten; that
		// saved value is what the version check compares starturl against.
		if(file.exists()&&!AppPreferences.getInstance().isFirstLaunch()){
			Drawable drawable = Drawable.createFromPath(StoragePaths.START_IMAGE_FILE);
			// createFromPath returns null when the file cannot be decoded, so a broken download
			// falls back to the bundled image.
			if(drawable!=null)
				splashIcon.setBackgroundDrawable(drawable);
			else
				splashIcon.setBackgroundResource(R.drawable.startup);
		}
		else{
			splashIcon.setBackgroundResource(R.drawable.startup);
			
			AppPreferences.getInstance().setStartupUrl("");
		}
		
		checkVersion();
		
		// Posted through the view's handler, so openWebView runs on the UI thread once
		// splashDelayMs has passed.
		splashIcon.postDelayed(new Runnable() {
			@Override
			public void run() {
				openWebView();
			}
		}, splashDelayMs);
	}
	
	private void openWebView(){
		Intent intent=new Intent(StartAppActivity.this,WebviewToShowActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("showurl", "");
		bundle.putString("titlename","");
		intent.putExtras(bundle);
		startActivity(intent);
		// Finishing removes the splash from the back stack, so Back in the web view screen cannot
		// return here.
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed during the splash so it cannot interrupt the delayed launch; other
		// keys get the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK)
			return true;
		else return super.onKeyDown(keyCode, event);
	}

	/**
	 * 版本更新检查
	 */
	private void checkVersion(){
		Pair<ApiManager.ParamKey,String> typeParam=new Pair<ApiManager.ParamKey, String>(ApiManager.ParamKey.TYPE,"3");
		Pair<ApiManager.ParamKey,String> channelIdParam=new Pair<ApiManager.ParamKey, String>(ApiManager.ParamKey.CHANNELID, StringUtil.valueOrDefault(AppInfo.getInstance().marketChannel, ""));
		Pair<ApiManager.ParamKey,String> h5ChannelIdParam=new Pair<ApiManager.ParamKey, String>(ApiManager.ParamKey.H5CHANNELID,StringUtil.valueOrDefault("", ""));	//	固定为空
		JSONObject params=ApiManager.getInstance().buildParams(typeParam,channelIdParam,h5ChannelIdParam);
		// The request is asynchronous, and onSuccess may arrive before or after openWebView, so
		// the next screen must cope with versionItem still being null.
		ApiManager.getInstance().requestUnion("versionCheck",params, VersionItem.class, new ResponseCallback.ResponseCallbackAdapter(){
			@Override
			public void onSuccess(String method, Object result) {
				Log.e(logTag, "versioncheck onComplete...");
				if(result!=null){
					Log.e(logTag, "result:"+result);
					if(result instanceof VersionItem){
						// This static field is shared with VersionUpdateDialogActivity and
						// WebviewToShowActivity, which read the update from it.
						VersionItem.versionItem=(VersionItem)result;
						if(!TextUtils.isEmpty(VersionItem.versionItem.pid)){	// 保存payId
							UserData.getInstance().pid=VersionItem.versionItem.pid;
							UserData.getInstance().saveToSDCard();
						}
						
						final String startUrl=VersionItem.versionItem.starturl;
						
						if(!TextUtils.isEmpty(startUrl)&&!startUrl.equals(AppPreferences.getInstance().getStartupUrl())){
							// The download runs off the UI thread. The URL is saved only on
							// success, so a failed download is tried again by a later check.
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									if(BitmapUtil.downloadIcon(StoragePaths.START_IMAGE_FILE, startUrl)){
										AppPreferences.getInstance().setStartupUrl(startUrl);
									}
								}
							}).start();
						}
						
						Log.e(logTag, "versionItem:"+VersionItem.versionItem.toString());
						
					}
				}
			}
		}); 
	}
}
