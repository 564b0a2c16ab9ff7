// Stand-in for the WeChat SDK (sign-in and share; not the vendor's code). WeChat answers as on a phone:
// it starts <package>.wxapi.WXEntryActivity with its answer in the intent (an auth code that the
// WeChat OAuth replacement exchanges, or success for a share); handleIntent turns that intent back
// into a response, or into a request from WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import stubserver.WeChatAccount;

public class IWXAPI {
    public static final String EXTRA_COMMAND = "_wxapi_command";
    public static final String EXTRA_TYPE = "_wxapi_type";
    public static final String EXTRA_ERR_CODE = "_wxapi_errcode";
    public static final String EXTRA_CODE = "_wxapi_code";
    private final Context context;
    private final String appId;

    IWXAPI(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public boolean registerApp(String appId) {
        return true;
    }

    public int getWXAppSupportAPI() {
        return 0x21020001;
    }

    public boolean sendReq(BaseReq req) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
        intent.putExtra(EXTRA_TYPE, req.getType());
        intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
        if (req instanceof SendAuth.Req) {
            intent.putExtra(EXTRA_CODE, WeChatAccount.authCode(appId));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent.hasExtra(EXTRA_COMMAND)) {
            final int command = intent.getIntExtra(EXTRA_COMMAND, 0);
            handler.onReq(new BaseReq() {
                @Override
                public int getType() {
                    return command;
                }
            });
            return true;
        }
        if (!intent.hasExtra(EXTRA_TYPE)) {
            return false;
        }
        BaseResp resp;
        if (intent.getIntExtra(EXTRA_TYPE, 0) == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = intent.getStringExtra(EXTRA_CODE);
            resp = auth;
        } else {
            resp = new BaseResp();
        }
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
        handler.onResp(resp);
        return true;
    }
}
