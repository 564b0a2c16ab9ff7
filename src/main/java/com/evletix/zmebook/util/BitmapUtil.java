/*
 * Downloads, saves and shrinks bitmaps. downloadIcon fetches an image over HTTP, decodes it and
 * passes it to saveBitmap, which writes it as a PNG to the given path. compressToSize picks a
 * sampling factor from the target size, decodes at lower resolution in RGB_565, and then passes
 * the result through compressJpeg. All network and file work runs on the calling thread.
 */
package com.evletix.zmebook.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtil {
    private static final String tag = BitmapUtil.class.getSimpleName();

    /**
     * Returns true only when the server answers 200 and the body decodes to a bitmap; whether
     * saveBitmap succeeds does not affect the result.
     */
    public static boolean downloadIcon(final String savepath, final String iconurl) {
        Log.e("XRF", "iconurl:" + iconurl);
        Log.e("XRF", "savepath:" + savepath);
        boolean isOK = true;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(iconurl);
            //打开到服务器的连接
            urlConnection = (HttpURLConnection) url.openConnection();
            //获取服务器响应码
            int code = urlConnection.getResponseCode();
            // Any other status, such as 404, returns false without reading the body.
            if (code == 200) {
                //inputStream就是从服务器得到的数据
                InputStream inputStream = urlConnection.getInputStream();
                //使用工厂把流转化成Bitmap
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                Log.e("XRF", "图片加载成功!");
                if (bitmap != null) {
                    saveBitmap(savepath, bitmap);
                }
                // A body that is not a decodable image gives a null bitmap, so nothing is saved
                // and the method returns false.
                isOK = bitmap != null;
            } else {
                Log.e("XRF", "图片加载失败!");
                isOK = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isOK = false;
        } finally {
            // Releases the connection on every path, including exceptions.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return isOK;
    }

    /**
     * @param filePath 文件路径，如.../abc.png
     * @param bitmap   需要保存的bitmap
     */
    public static void saveBitmap(String filePath, Bitmap bitmap) {
        // Replaces any existing file. Failures are only logged, so callers cannot tell whether the
        // write happened.
        File f = new File(filePath);
        Log.e("XRF", "开始保存!" + filePath);
        if (f.exists()) {
            f.delete();
        }
        try {
            // A bare file name has no parent, so getParentFile returns null, and the resulting
            // exception ends in the catch block's log.
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            f.createNewFile();
            try (FileOutputStream fOut = new FileOutputStream(f)) {
                // PNG is lossless, so the quality value 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
            }
            Log.e("XRF", "保存成功!" + filePath);
        } catch (Exception e) {
            Log.e(tag, "saveBitmap Exception" + e.getMessage());
        }
    }

    /**
     * Encodes to JPEG at the given quality and decodes the bytes again. The result keeps its
     * dimensions but carries JPEG artifacts and loses any transparency.
     */
    public static Bitmap compressJpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        bitmap = BitmapFactory.decodeStream(isBm, null, null);
        return bitmap;
    }


    /**
     * 按照一定的图片像素压缩
     */
    public static Bitmap compressToSize(Bitmap source, int pixelH, int pixelW, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(isBm, null, options);

        options.inJustDecodeBounds = false;
        int w = options.outWidth;
        int h = options.outHeight;
        // 比例
        int sampleSize = 1;
        // The longer side sets the factor, and the cast truncates. Example: 1000x800 with pixelW
        // 400 gives 1000 / 400 = 2.5, so sampleSize is 2.
        if (w >= h && w > pixelW) {
            sampleSize = (int) (options.outWidth / (float) pixelW);
        } else if (w < h && h > pixelH) {
            sampleSize = (int) (options.outHeight / (float) pixelH);
        }
        // Keeps the factor at least 1 when the target size is negative.
        if (sampleSize <= 0) sampleSize = 1;
        // BitmapFactory rounds inSampleSize down to a power of two, so 3 behaves like 2.
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.RGB_565;// 降低图片从ARGB888到RGB565

        // A fresh stream is needed because the bounds pass consumed the first one.
        isBm = new ByteArrayInputStream(baos.toByteArray());
        Bitmap scaled = BitmapFactory.decodeStream(isBm, null, options);
        // The downsampled bitmap is JPEG-encoded a second time at the same quality.
        return compressJpeg(scaled, quality);
    }

}
