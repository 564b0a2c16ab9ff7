/*
 * Shows long-duration toasts built from a styled TextView. The public methods choose bottom or
 * centered placement and take the text either directly or as a string resource id. All of them go
 * through showToastAt, so the Context must be able to resolve the app's drawable, color and string
 * resources.
 */
package com.evletix.zmebook.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.evletix.zmebook.R;

public class ToastUtil {
	/** 显示自定义toast */
	private static void showToastAt(Context context, String msg, int gravity) {
		Toast toast = new Toast(context);
		TextView tv = new TextView(context);

		tv.setBackgroundResource(R.drawable.toastbg);
		// Padding values are raw pixels, not density-independent units.
		tv.setPadding(30, 20, 30, 20);
		tv.setText(msg);
		tv.setTextSize(14);
		tv.setTextColor(context.getResources().getColor(R.color._df_f));
		tv.setGravity(Gravity.CENTER);
		toast.setView(tv);
		// The 100-pixel y offset is applied relative to the chosen gravity.
		toast.setGravity(gravity, 0, 100);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/** 第二个参数为R.string.*系列 */
	public static void showToastRes(Context context, int resId) {
		showToastAt(context, context.getResources().getString(resId), Gravity.BOTTOM);
	}

	/** 底部显示toast */
	public static void showToast(Context context, String msg) {
		showToastAt(context, msg, Gravity.BOTTOM);
	}

	/** 居中显示 */
	public static void showCenterToast(Context context, String msg) {
		showToastAt(context, msg, Gravity.CENTER);
	}
}
