package com.teldetec.livechat.nativebridge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The plugin calls this only from its single update thread; the transfer itself runs on OkHttp's
 * thread, so every field it touches is guarded by this object's monitor.
 */
final class AppUpdater {
  private final Context context;
  private final OkHttpClient client = new OkHttpClient();
  private final File folder;
  private String releaseId = "";
  private String state = "idle";
  private long receivedBytes;
  private long totalBytes;
  private String error = "";
  private Call transfer;
  private File partial;

  AppUpdater(Context context) {
    this.context = context.getApplicationContext();
    // Inside the FileProvider's files-path "updates/".
    folder = new File(this.context.getFilesDir(), "updates");
  }

  JSObject info() throws Exception {
    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    JSObject result = new JSObject();
    result.put("versionName", info.versionName);
    result.put("buildNumber", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
    return result;
  }

  synchronized JSObject download(JSObject data) {
    String id = data.getString("releaseId", "");
    String url = data.getString("url", "");
    if (!id.matches("[a-zA-Z0-9_-]{1,64}")) throw new IllegalArgumentException("无法识别更新版本，请重新检查更新。");
    // HttpUrl accepts only http and https.
    HttpUrl address = HttpUrl.parse(url);
    if (address == null) throw new IllegalArgumentException("更新下载地址无效，请重新检查更新。");
    if (id.equals(releaseId) && ("downloading".equals(state) || "downloaded".equals(state))) return status();
    cancel();
    releaseId = id;
    state = "downloading";
    // Each transfer writes its own partial file, so a late write from a cancelled one cannot touch
    // the next.
    File part = new File(folder, id + "." + System.nanoTime() + ".part");
    partial = part;
    Call call = client.newCall(new Request.Builder().url(address).build());
    transfer = call;
    // Enqueued rather than executed, so status and cancel on the update thread never wait for it.
    call.enqueue(new Callback() {
      @Override
      public void onFailure(Call failed, IOException reason) {
        finish(call, part, "下载中断，请检查网络后重试。");
      }

      @Override
      public void onResponse(Call done, Response response) {
        try (ResponseBody body = response.body()) {
          if (!response.isSuccessful()) {
            finish(call, part, "下载更新失败（HTTP " + response.code() + "），请稍后重试。");
            return;
          }
          synchronized (AppUpdater.this) {
            if (transfer != call) return;
            totalBytes = Math.max(0, body.contentLength());
          }
          folder.mkdirs();
          byte[] buffer = new byte[16_384];
          try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
            for (int count; (count = in.read(buffer)) != -1; ) {
              out.write(buffer, 0, count);
              synchronized (AppUpdater.this) {
                if (transfer != call) break;
                receivedBytes += count;
              }
            }
          }
          finish(call, part, null);
        } catch (IOException reason) {
          finish(call, part, "下载中断，请检查网络后重试。");
        }
      }
    });
    return status();
  }

  private synchronized void finish(Call call, File part, String failure) {
    // A cancelled or replaced transfer only removes what it wrote.
    if (transfer != call) {
      part.delete();
      return;
    }
    transfer = null;
    // Only a complete file becomes the update; a short one is a broken transfer.
    if (failure == null && totalBytes > 0 && receivedBytes != totalBytes) failure = "下载中断，请检查网络后重试。";
    if (failure == null && part.renameTo(file(releaseId))) {
      state = "downloaded";
      return;
    }
    part.delete();
    state = "failed";
    error = failure == null ? "无法保存更新文件，请检查存储空间后重试。" : failure;
  }

  synchronized JSObject status() {
    JSObject result = new JSObject();
    result.put("releaseId", releaseId);
    result.put("state", state);
    result.put("receivedBytes", receivedBytes);
    result.put("totalBytes", totalBytes);
    if ("failed".equals(state)) result.put("error", error);
    return result;
  }

  synchronized void cancel() {
    if (transfer != null) transfer.cancel();
    transfer = null;
    if (partial != null) partial.delete();
    if (!releaseId.isEmpty()) file(releaseId).delete();
    releaseId = "";
    state = "idle";
    receivedBytes = 0;
    totalBytes = 0;
    error = "";
  }

  synchronized Intent installation(String id) {
    if (!id.equals(releaseId) || !"downloaded".equals(state) || !file(id).isFile()) {
      throw new IllegalStateException("更新尚未下载完成，请先下载更新。");
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
      return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
    }
    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file(id));
    return new Intent(Intent.ACTION_INSTALL_PACKAGE)
      .setData(uri)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      .putExtra(Intent.EXTRA_RETURN_RESULT, true);
  }

  private File file(String id) {
    return new File(folder, id + ".apk");
  }
}
