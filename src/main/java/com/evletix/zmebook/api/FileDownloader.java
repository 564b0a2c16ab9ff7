/*
 * Downloads a URL into a file inside a directory with OkHttp, reporting progress, success or
 * failure to a DownloadListener. download returns at once. A file that already exists is reported
 * as done without any request. Otherwise the body is streamed into a .tmp file on OkHttp's
 * callback thread and renamed to the final name only after the whole body has been written.
 */
package com.evletix.zmebook.api;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class FileDownloader {
  private static FileDownloader instance = null;
  private static final String TAG = FileDownloader.class.getSimpleName();

  private static final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();

  public static FileDownloader getInstance() {
    if (instance == null) {
      instance = new FileDownloader();
    }
    return instance;
  }

  /**
   * 文件下载
   * <p>
   * 本地文件已存在时也会通知{@link DownloadListener#onSuccess(String)}，其中提供的本地路径=dir + fileName
   * 
   * @param url 请求地址
   * @param dir 本地保存目录
   * @param fileName 本地保存文件名称
   * @param listener 结果回调
   */
  public void download(String url, final String dir, final String fileName, final DownloadListener listener) {
    final File dirFile = new File(dir);
    if (!dirFile.exists()) {
      dirFile.mkdirs();
    }
    final File file = new File(dir, fileName);
    // An existing final file counts as a finished download, whatever its content.
    if (file.exists()) {
      if (listener != null) {
        listener.onSuccess(dir + fileName);
        Log.e(TAG, dir + fileName + "文件已存在...下载完成!");
      }
      return;
    }
    final File tmpFile = new File(dir, fileName + ".tmp");
    // A leftover .tmp from an interrupted attempt is removed before starting.
    if (tmpFile.exists()) {
      tmpFile.delete();
    }

    // 发事件
    Request request = new Request.Builder().url(url).build();
    client.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        if (listener != null) {
          listener.onFailure();
        }
        Log.e(TAG, dir + fileName + "下载失败:" + e.toString());
      }

      @Override
      public void onResponse(Call call, Response response) {
        // Non-2xx replies are closed and routed through onFailure with an IOException naming the
        // status code, so both kinds of failure reach the listener the same way.
        if (!response.isSuccessful()) {
          response.close();
          onFailure(call, new IOException("HTTP " + response.code()));
          return;
        }
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        try {
          // contentLength is -1 when the server sends no length, so onProgress can receive an
          // unknown total.
          long total = response.body().contentLength();
          Log.e(TAG, "total------>" + total);
          long current = 0;
          is = response.body().byteStream();
          fos = new FileOutputStream(tmpFile);
          // Progress is reported after every chunk of up to 2048 bytes, with current as the
          // running byte count.
          while ((len = is.read(buf)) != -1) {
            current += len;
            fos.write(buf, 0, len);
            Log.e(TAG, "current------>" + current);
            if (listener != null) {
              listener.onProgress(total, current);
            }
          }
          fos.flush();
          tmpFile.renameTo(file);
          if (listener != null) {
            listener.onSuccess(dir + fileName);
          }
          Log.e(TAG, dir + fileName + "下载完成!");
        } catch (IOException e) {
          // A failed stream deletes the partial .tmp, leaving the final name free for a later
          // attempt.
          tmpFile.delete();
          if (listener != null) {
            listener.onFailure();
          }
          Log.e(TAG, dir + fileName + "下载失败:" + e.getMessage());
        } finally {
          try {
            if (is != null) {
              is.close();
            }
            if (fos != null) {
              fos.close();
            }
          } catch (IOException e) {
            Log.e(TAG, e.toString());
          }
        }
      }
    });
  }

  public interface DownloadListener {
    void onFailure();

    void onProgress(long total, long current);

    void onSuccess(String path);
  }
}
