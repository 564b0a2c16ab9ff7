/*
 * Dialog-style screen that shows the pending update held in the static VersionItem.versionItem.
 * Its OK button downloads the APK into StoragePaths.appDir and hands the file to the installer.
 * FileDownloader reports back to this activity, which acts as its DownloadListener. onProgress
 * sends a percentage through progressHandler to the progress bar, onFailure brings back the OK
 * button on the UI thread, and onSuccess installs the file and closes. Back and taps outside the
 * window are swallowed. For update_type "2", the cancel button returns isCancel to the caller.
 */
package com.evletix.zmebook.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evletix.zmebook.R;
import com.evletix.zmebook.api.FileDownloader;
import com.evletix.zmebook.model.VersionItem;
import com.evletix.zmebook.util.AppUtils;
import com.evletix.zmebook.util.StoragePaths;
import com.evletix.zmebook.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersionUpdateDialogActivity extends Activity implements
		View.OnClickListener, FileDownloader.DownloadListener {

	private static final String logTag=VersionUpdateDialogActivity.class.getSimpleName();
	
	private Context context;

	private TextView titleView,sizeView,memoView;
	
	private ImageView iconView;

	private ProgressBar progressBar;

	private TextView okButton;
	
	private ImageView cancelButton;
	
	private String apkFileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_version_update_dialog);
		
		context=this;
		
		// The screen needs versionItem and its update to be set before launch; otherwise it shows
		// an error toast and finishes without touching the views.
		if(VersionItem.versionItem==null||VersionItem.versionItem.update==null){
			ToastUtil.showToastRes(this,R.string.paramserror);
			finish();
			return;
		}
		initViews();
		bindVersionInfo();
	}

	private void initViews() {
		titleView = findViewById(R.id.info_name_tv);
		memoView = findViewById(R.id.info_memo_tv);
		iconView = findViewById(R.id.info_icon_iv);
		sizeView = findViewById(R.id.info_num_tv);
		progressBar = findViewById(R.id.progressBar);
		okButton = findViewById(R.id.btn_ok);
		cancelButton=findViewById(R.id.cancel);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	private void bindVersionInfo() {
		// The name is the app name, the version and ".apk", the same name onClick passes to the
		// downloader, so the existence check below finds an earlier download of this version; for
		// version 2.1 it is the app name followed by 2.1.apk.
		apkFileName=context.getResources().getString(R.string.app_name)
				+ VersionItem.versionItem.update.version + ".apk";
		
		new ImageLoadTask(VersionItem.versionItem.update.iconurl, iconView)
				.execute();

		titleView.setText("" + VersionItem.versionItem.update.version);
		memoView.setText("" + VersionItem.versionItem.update.memo);
		// size is parsed as a number and divided by 1024, then formatted to two decimals, so 2048
		// shows as 2.00; a size that is not numeric throws NumberFormatException here.
		sizeView.setText("" + AppUtils.formatDecimal(Double.parseDouble(VersionItem.versionItem.update.size)/1024, 2) + "");	// 转换为M
		
		if(new File(StoragePaths.appDir+apkFileName).exists()){
			okButton.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			
			// The OK button is hidden while downloading so it cannot start a second download;
			// onFailure shows it again.
			progressBar.setVisibility(View.VISIBLE);
			okButton.setVisibility(View.GONE);

			FileDownloader.getInstance().download(
					VersionItem.versionItem.update.apkurl, StoragePaths.appDir,
					context.getResources().getString(R.string.app_name)
							+ VersionItem.versionItem.update.version + ".apk",this);
			if("".equals(okButton.getText().toString()))
				ToastUtil.showToastRes(this, R.string.down_start);
			break;
		case R.id.cancel:	// 取消按钮
			// Only update_type "2" reports a cancel to the caller, and WebviewToShowActivity
			// finishes when it gets one; other types just close the dialog.
			if("2".equals(VersionItem.versionItem.update.update_type)){
				Intent iData = new Intent();
				iData.putExtra("isCancel", true);
				setResult(RESULT_OK,iData);
			}
			finish();
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only an ACTION_DOWN outside the window is consumed, which keeps the dialog open when the
		// user taps beside it.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& isTouchOutside(this, event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	private boolean isTouchOutside(Activity activity, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int slop = ViewConfiguration.get(activity).getScaledWindowTouchSlop();
		View decorView = activity.getWindow().getDecorView();
		// The touch point counts as outside only when it lies more than the scaled window touch
		// slop beyond an edge of the decor view; with a slop of 8 and a width of 600, x=605 is
		// inside but x=609 is outside.
		return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop))
				|| (y > (decorView.getHeight() + slop));
	}

	// 使返回键无效
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			return true;
		default:
			return super.dispatchKeyEvent(event);
		}
	}
	
	/**
	 * The handler is created with the activity on the UI thread's looper, so progress messages
	 * posted by onProgress update the bar on the UI thread.
	 */
	private Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0x111) {
				int progress = msg.arg1;
				progressBar.setProgress(progress);
			}
		};
	};

	/**
	 * Static, so the task holds no implicit reference to the enclosing activity, only to the image
	 * view it fills.
	 */
	private static class ImageLoadTask extends AsyncTask<Object, Object, Object> {
		private String iconUrl;
		
		private Bitmap bitmap;

		private ImageView iconView;

		public ImageLoadTask(String url, ImageView imageView) {
			this.iconUrl = url;
			this.iconView = imageView;
		}

		@Override
		protected Object doInBackground(Object... params) {
			HttpURLConnection conn = null;
			try {
				URL url = new URL(this.iconUrl);
				conn = (HttpURLConnection) url.openConnection();
				// Only an HTTP 200 response is decoded. decodeStream returns null for data it
				// cannot read, which leaves bitmap null and the icon unchanged.
				if(conn.getResponseCode()==200){
					InputStream in=conn.getInputStream();
					bitmap=BitmapFactory.decodeStream(in);
					in.close();
					Log.e(logTag, "图片加载成功!");
				}
				else{
					Log.e(logTag, "");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(conn!=null)
					conn.disconnect();
			}
			// The bitmap is handed over through the field rather than the return value;
			// onPostExecute reads it on the UI thread.
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			Log.e(logTag, ""+bitmap);
			if (bitmap != null)
				iconView.setImageBitmap(bitmap);
		}

	}

	@Override
	public void onProgress(long total, long progress) {
		Message msg=new Message();
		msg.what=0x111;
		// The ratio is computed as a double before the cast, so 512 of 2048 bytes gives 25, where
		// integer division would give 0.
		msg.arg1=(int)(progress*1.0/total*100);
		progressHandler.sendMessage(msg);
	}

	@Override
	public void onFailure() {
		Log.e(logTag, "onError...");
		
		// Views may only be changed on the UI thread, so the toast and the visibility changes are
		// posted there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastUtil.showToastRes(context, R.string.down_error);
				
				okButton.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onSuccess(String path) {
		Log.e(logTag, "onComplete...");
		// 安装
		AppUtils.installApk(context, path);
		// The dialog closes right after handing the file to the installer, and it sets no result,
		// so the caller sees no cancel.
		finish();
	}
}
