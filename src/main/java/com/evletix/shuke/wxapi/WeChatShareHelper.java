/*
 * Starts WeChat share and login requests through the WeChat SDK and does the image and HTTP work
 * they need. shareWebpage and sendAuthRequest each create and register a new SDK handle in the
 * static wxApi, check the installed WeChat with checkWXSupport, and then send a request; WeChat's
 * reply comes back through WXEntryActivity. A share first downloads the cover image in
 * ShareThumbnailTask, shrinks it with scaleForShare and compressToLimit, and crops it to square
 * JPEG bytes before the message is sent. fetchUserInfo, called by WXEntryActivity after a login,
 * exchanges the authorization code for an access token and then for the user's profile with two
 * blocking GET requests.
 */
package com.evletix.shuke.wxapi;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.evletix.zmebook.app.MyApp;
import com.evletix.zmebook.model.UserItem;
import com.evletix.zmebook.util.BitmapUtil;
import com.evletix.zmebook.util.ToastUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 微信分享功能帮助类
 */
public class WeChatShareHelper {


    // 日志消息标记
    private static final String LOG_TAG = WeChatShareHelper.class.getSimpleName();

    /**
     * Shared by every request: it is replaced on each shareWebpage or sendAuthRequest call and
     * read by checkWXSupport and later by ShareThumbnailTask. The task therefore sends through
     * whichever handle was created last.
     */
    private static IWXAPI wxApi;

    // 是否为分享到微信朋友圈
    public static boolean timelineShare;

    /**
     * Records which kind of request was started last: SHARE_TEXT for a share, AUTH_TEXT for a
     * login, and 0 until either has run.
     */
    public static int authType = 0;

    public static final int AUTH_TEXT = 2;

    public static final int SHARE_TEXT = 1;

    /**
     * One client reused for every httpGet call.
     */
    private static final OkHttpClient httpClient=new OkHttpClient();

    /**
     * 分享一个网页到微信
     *
     * @param timeline   是否分享到朋友圈
     * @param title      标题
     * @param des        副标题
     * @param iconUrl    封面图片地址
     * @param webpageUrl 网页地址
     */
    public static void shareWebpage(boolean timeline, String title, String des, final String iconUrl, String webpageUrl) {
        wxApi = WXAPIFactory.createWXAPI(MyApp.getAppContext(), WECHAT_APP_ID);
        wxApi.registerApp(WECHAT_APP_ID);
        // When WeChat is missing or too old, nothing is sent and the flags keep their old values;
        // checkWXSupport has already shown the reason.
        if (checkWXSupport()) {
            authType = SHARE_TEXT;
            timelineShare = timeline;
            final WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = webpageUrl; // 设置网址
            final WXMediaMessage msg = new WXMediaMessage(webpageObject);
            msg.title = title;
            msg.description = des;
            Log.e(LOG_TAG, "分享title:" + msg.title);
            Log.e(LOG_TAG, "分享subtitle:" + msg.description);
            Log.e(LOG_TAG, "分享的图片url" + iconUrl);
            Log.e(LOG_TAG, "分享的url" + webpageUrl);
            // The message can only be sent once the cover image has been fetched, so the send
            // happens in the task's onPostExecute.
            new ShareThumbnailTask(timelineShare, iconUrl, msg).execute();
        }
    }

    public static void sendAuthRequest() {
        wxApi = WXAPIFactory.createWXAPI(MyApp.getAppContext(), WECHAT_APP_ID);
        wxApi.registerApp(WECHAT_APP_ID);
        if (checkWXSupport()) {
            authType = AUTH_TEXT;
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_zmlogin";
            // The reply comes back to WXEntryActivity.onResp as a SendAuth.Resp holding the code
            // that fetchUserInfo needs.
            wxApi.sendReq(req);
        }
    }

    /**
     * 分享任务
     */
    private static class ShareThumbnailTask extends AsyncTask<Object,Object,Object> {

        // 分享的缩略图Bitmap对象
        private Bitmap thumbnail;

        private boolean timeline;
        private WXMediaMessage message;
        private String imageUrl;

        public ShareThumbnailTask(boolean timeline, String imgUrl, WXMediaMessage msg) {
            this.imageUrl = imgUrl;
            this.timeline = timeline;
            this.message = msg;
        }

        /**
         * Runs off the UI thread. It leaves thumbnail null when the response code is not 200, when
         * the bytes do not decode, or when an IOException is thrown. The connection is
         * disconnected whenever it was opened.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(imageUrl);
                connection = (HttpURLConnection) url.openConnection();
                if (connection.getResponseCode() == 200) {
                    InputStream inputStream = connection.getInputStream();
                    thumbnail = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    Log.e(LOG_TAG, "图片加载成功!");
                } else {
                    Log.e(LOG_TAG, "图片加载失败!");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            Log.e(LOG_TAG, "分享封面b" + thumbnail);
            if (thumbnail == null) {
                ToastUtil.showToast(MyApp.getAppContext(), "分享失败!");
            } else {
                // The image is shrunk first and then cropped to a square JPEG; passing true
                // recycles the shrunk bitmap once it has been drawn.
                message.thumbData = toSquareJpegBytes(scaleForShare(thumbnail), true);
                Log.e(LOG_TAG, "分享封面a" + thumbnail);
                final SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransactionId("webpage");
                req.message = message;
                // 如果分享到朋友圈
                if (timeline) {
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                } else {
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                }
                // false means the request did not reach WeChat; the actual share result arrives
                // later in WXEntryActivity.onResp.
                boolean result = wxApi.sendReq(req);
                if (!result) {
                    ToastUtil.showToast(MyApp.getAppContext(), "分享失败!");
                } else {
                    ToastUtil.showToast(MyApp.getAppContext(), "正在打开微信...");
                }
                Log.e(LOG_TAG, "result: " + result);
            }
        }

    }

    /**
     * 采取 Bitmap 裁剪的方式将图片变为正方形
     *
     * @param bitmap  原始的图像资源
     * @param recycle 是否回收原始资源占用的空间
     * @return byte字节
     */
    public static byte[] toSquareJpegBytes(Bitmap bitmap, boolean recycle) {
        // The square's side is the shorter dimension, and the region copied is the top-left
        // square, not the centre: a 600x400 bitmap yields the 400x400 block starting at 0,0.
        int height, width;
        if (bitmap.getHeight() > bitmap.getWidth()) {
            height = bitmap.getWidth();
            width = bitmap.getWidth();
        } else {
            height = bitmap.getHeight();
            width = bitmap.getHeight();
        }
        // RGB_565 has no alpha channel, which JPEG cannot store anyway.
        Bitmap picture = Bitmap.createBitmap(height, width, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(picture);
        canvas.drawBitmap(bitmap, new Rect(0, 0, height, width), new Rect(0, 0, height, width), null);
        if (recycle) {
            bitmap.recycle();
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Encodes at a fixed JPEG quality of 50 and then frees the cropped bitmap, so the returned
        // array is the only remaining copy of the image.
        picture.compress(Bitmap.CompressFormat.JPEG, 50, output);
        picture.recycle();
        byte[] result = output.toByteArray();
        try {
            output.close();
            Log.e(LOG_TAG, "size:" + output.toByteArray().length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Bitmap compressThumbnail(Bitmap image) {
        // Caps the image at 20 KB of JPEG data.
        return compressToLimit(image, 20);
    }

    /**
     * 压缩图片到指定大小(以KB为单位)
     *
     * @param image            原始图片
     * @param limitMemInKBytes 压缩的内存限制
     * @return 压缩后的图片
     */
    public static Bitmap compressToLimit(Bitmap image, int limitMemInKBytes) {
        // Works in two stages, first lowering JPEG quality and then shrinking the dimensions.
        // Sizes are compared in whole kilobytes, so with a 20 KB limit an encoding of 21,400 bytes
        // passes, because 21400/1024 = 20.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        float scale = 1.0f;
        image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // Each pass re-encodes at the current quality and then lowers it by 10, trying 100, 90,
        // down to 0. After the pass at 0, quality becomes -10 and the loop stops even if the data
        // is still too large.
        while (baos.toByteArray().length / 1024 > limitMemInKBytes) {
            Log.e(LOG_TAG, "Size:" + baos.toByteArray().length / 1024 + "kb");
            Log.e(LOG_TAG, "quality:" + quality);
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 10;
            if (quality < 0) {
                break;
            }
        }

        // Still too large at quality 0: each pass asks BitmapUtil.compressToSize for the width and
        // height times scale, re-encodes at quality 0 and lowers scale by 0.1. image is replaced
        // every pass, so if each call returns the requested size, the factors compound: from 1000
        // px wide the requests are 1000, 900, 720, 504.
        while (baos.toByteArray().length / 1024 > limitMemInKBytes) {
            Log.e(LOG_TAG, "Size:" + baos.toByteArray().length / 1024 + "kb");
            Log.e(LOG_TAG, "width:" + image.getWidth() * scale + " height:" + image.getHeight() * scale);
            baos.reset();
            image = BitmapUtil.compressToSize(image, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), 0);
            image.compress(Bitmap.CompressFormat.JPEG, 0, baos);
            scale -= 0.1;
        }
        Log.e(LOG_TAG, "final size:" + baos.toByteArray().length / 1024);
        // The returned bitmap is decoded from the last encoding, so it carries that encoding's
        // JPEG loss.
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
        // quality equals -10 only when the first loop reached quality 0, so only then is the
        // decoded bitmap passed through compressToSize again with dimensions read from image.
        if(quality==-10){
            Log.e(LOG_TAG, "取缩放..."+":"+scale);
            bitmap=BitmapUtil.compressToSize(bitmap,image.getHeight(),image.getWidth(),0);
        }
        return bitmap;
    }

    /**
     * 分享图片前压缩
     * @param image 原始图片
     * @return 压缩后的图片
     */
    public static Bitmap scaleForShare(Bitmap image){
        // An encoding above 1024 KB is first re-encoded at quality 50. That encoding is then
        // measured without decoding pixels (inJustDecodeBounds) to choose a sample size.
        int limitMemInKBytes=1024;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        if (baos.toByteArray().length / 1024 > limitMemInKBytes) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float maxHeight = 800f;
        float maxWidth = 480f;
        int sampleSize = 1;
        // Landscape or square images wider than 480 px are divided by width/480, and portrait
        // images taller than 800 px by height/800, truncated: 1920x1080 gives 4, 1080x2400 gives
        // 3, and 400x300 keeps 1.
        if (w >= h && w > maxWidth) {
            sampleSize = (int) (newOpts.outWidth / maxWidth);
        } else if (w < h && h > maxHeight) {
            sampleSize = (int) (newOpts.outHeight / maxHeight);
        }
        if (sampleSize <= 0)
            sampleSize = 1;
        newOpts.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, newOpts);
        // The sampled bitmap is then squeezed to compressThumbnail's 20 KB limit.
        bitmap = compressThumbnail(bitmap);
        return bitmap;
    }


    /**
     * 生成一个唯一标志
     *
     * @param type 分享类型
     * @return 事务标志
     */
    private static String buildTransactionId(String type) {
        // The result is type followed by the current time in milliseconds, or only the
        // milliseconds when type is null; two calls in the same millisecond get the same id.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * 检验微信是否安装或支持API
     *
     * @return 是否支持
     */
    private static boolean checkWXSupport() {
        // Reads the static wxApi, so callers must assign it first. A value of 0 or below is
        // treated as WeChat not being installed, and anything between that and the required
        // minimum as too old; each case shows its own toast here.
        boolean supported = false;
        int wxSdkVersion = wxApi.getWXAppSupportAPI();
        // 所需的最低微信API版本
        if (wxSdkVersion >= 0x21020001) {
            supported = true;
        } else if (wxSdkVersion <= 0) {
            ToastUtil.showToast(MyApp.getAppContext(), "未安装微信");
        } else {
            ToastUtil.showToast(MyApp.getAppContext(), "微信版本过低");
        }
        return supported;
    }


    /**
     * 发送get请求
     * @param url 请求的url地址
     * @return 响应内容，失败时为null
     */
    private static String httpGet(String url){
        // execute() blocks until the response arrives, so this must not run on the UI thread;
        // WXEntryActivity reaches it through fetchUserInfo on its own thread.
        Request request=new Request.Builder().url(url).build();
        Response response=null;
        String body=null;
        try {
            response=httpClient.newCall(request).execute();
            // Only successful responses yield a body; other codes and IOExceptions return null.
            // The response is closed in finally whether or not its body was read.
            if(response.isSuccessful()){
                body=response.body().string();
                Log.e(LOG_TAG, "body length:"+body.length());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return body;
    }

    /**
     * 获取微信用户信息
     * @param code 授权码
     * @return UserItem，失败时为null
     */
    public static UserItem fetchUserInfo(String code){
        UserItem userItem = null;
        // The code from SendAuth.Resp is first exchanged for access_token and openid, and those
        // two then request the profile.
        String response=httpGet("https://api.weixin.qq.com/sns/oauth2/access_token?appid="+ WECHAT_APP_ID+"&secret="+WECHAT_APP_SECRET+"&code="+ code+"&grant_type=authorization_code");
        try {
            if(!TextUtils.isEmpty(response)){
                JSONObject tokens=new JSONObject(response);
                Log.e(LOG_TAG, "WX return tokens");
                // Without both values the method returns null.
                if(!tokens.isNull("access_token")&&!tokens.isNull("openid")){
                    String userinfo=httpGet("https://api.weixin.qq.com/sns/userinfo?access_token="+tokens.getString("access_token")+"&openid="+tokens.getString("openid"));
                    Log.e(LOG_TAG, "WX return userinfos:"+userinfo);
                    // A failed profile request leaves userinfo null, and parsing it then fails;
                    // every exception is caught below, and the method returns null.
                    JSONObject userinfos=new JSONObject(userinfo);
                    UserItem item=new UserItem();
                    // Fields that are absent or JSON null in the profile are left unset on the
                    // item; sex is read as an int and stored as its decimal string, such as "1".
                    if(!userinfos.isNull("unionid")){
                        item.unionid=userinfos.getString("unionid");
                    }
                    if(!userinfos.isNull("headimgurl")){
                        item.headimgurl=userinfos.getString("headimgurl");
                    }
                    if(!userinfos.isNull("sex")){
                        item.sex=userinfos.getInt("sex")+"";
                    }
                    if(!userinfos.isNull("nickname")){
                        item.nickname=userinfos.getString("nickname");
                    }
                    userItem=item;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userItem;
    }


    // 微信分享与登陆
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    // 微信分享与登陆
    public static final String WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET";

}
