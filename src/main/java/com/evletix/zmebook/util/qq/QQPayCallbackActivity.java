/*
 * Activity that receives the QQ payment result intent and hands it to the shared IOpenApi, which
 * calls back onOpenResponse. That method sends retcode "1" to the web page only for a successful
 * PayResponse and "0" in every other case, through QQHelper.sendResultToWeb, then closes the
 * activity.
 */
package com.evletix.zmebook.util.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mobileqq.openpay.api.IOpenApiListener;
import com.tencent.mobileqq.openpay.data.base.BaseResponse;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;
import com.evletix.zmebook.R;

public class QQPayCallbackActivity extends Activity implements IOpenApiListener {
	private static final String TAG ="GB"+ QQPayCallbackActivity.class.getSimpleName();
	Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qqpaycallback);
		context = this;
		// getOpenApi builds the api here if none exists yet, for example when this activity starts
		// in a new process.
		QQHelper.getOpenApi(context).handleIntent(getIntent(), this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent in step with the newest result when this
		// activity is reused.
		setIntent(intent);
		QQHelper.getOpenApi(context).handleIntent(intent, this);
	}

	@Override
	public void onOpenResponse(BaseResponse response) {
		
		// These defaults report failure, and they stay as they are for a null response or one that
		// is not a PayResponse.
		String message = "";
		String msg = "支付失败";
		String retcode = "0";
		if (response == null) {
			Log.e(TAG, "QQPAY response null");
		} else {
			if (response instanceof PayResponse) {
				/* 响应用户支付操作  */
				PayResponse payResponse = (PayResponse) response;
				message = " apiName:" + payResponse.apiName + " serialnumber:"
						+ payResponse.serialNumber + " isSucess:" + payResponse.isSuccess() 
						+ " retCode:" + payResponse.retCode + " retMsg:"
						+ payResponse.retMsg;
				if (payResponse.isSuccess()) {
					retcode = "1";
					msg = "支付请求已发送,请稍后查看您的账户";
					Toast.makeText(context, "支付成功 稍后刷新账户", Toast.LENGTH_LONG).show();
					// Transaction details are added to the log message only for payments that were
					// not made through WeChat.
					if (!payResponse.isPayByWeChat()) {
						message += " transactionId:" + payResponse.transactionId
								+ " payTime:" + payResponse.payTime
								+ " callbackUrl:" + payResponse.callbackUrl
								+ " totalFee:" + payResponse.totalFee 
								+ " spData:" + payResponse.spData;
					}
				} else {
					Toast.makeText(context, "支付失败 [retcode="+payResponse.retCode+"]", Toast.LENGTH_LONG).show();
				}
			}  else {
				message = "response is not PayResponse.";
			}
		}
		Log.d(TAG, "QQPAY response message="+message );
		// Each path reaches this point, so the page receives exactly one result before the
		// activity closes.
		QQHelper.sendResultToWeb(retcode, msg);
		finish();
	}
	
}
