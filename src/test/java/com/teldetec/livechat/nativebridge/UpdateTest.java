/*
 * Checks the in-app update flow over the bridge: version info, downloading an APK from a local
 * MockWebServer, handing it to the system installer, and the validation, failure and cancel paths.
 * The helpers share one server, started before and closed after each test, and status polls
 * because the download runs in the background.
 */
package com.teldetec.livechat.nativebridge;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import java.io.File;
import java.net.InetAddress;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private final MockWebServer server = new MockWebServer();

  /**
   * Port 0 picks a free port on loopback.
   */
  @Before public void start() throws Exception { server.start(InetAddress.getByName("127.0.0.1"), 0); }

  @After public void stop() throws Exception { server.close(); }

  /**
   * Queues exactly one response, so each download call consumes its own. The URL path is the
   * release id.
   */
  void download(WebLayer web, String id, MockResponse response) {
    server.enqueue(response);
    web.call("downloadUpdate", "{\"releaseId\":\"" + id + "\",\"url\":\"" + server.url(id) + "\"}");
  }

  /**
   * The array keeps the last polled status, so the caller gets the one that matched.
   */
  static JSONObject status(WebLayer web, String state) {
    JSONObject[] status = {null};
    WebLayer.until(state, () -> state.equals((status[0] = web.call("updateDownloadStatus")).optString("state")));
    return status[0];
  }

  static JSONObject install(WebLayer web, int resultCode) {
    var activity = shadowOf(web.activity);
    // Posted rather than called, because the reply only arrives after the installer activity
    // returns.
    var call = web.post("installUpdate", "{\"releaseId\":\"r1\"}");
    WebLayer.until("start", () -> activity.peekNextStartedActivityForResult() != null);
    var installer = activity.getNextStartedActivityForResult().intent;
    // The expected installer intent points at updates/r1.apk through the app's file provider,
    // grants read access (flag 0x1) and asks for a result.
    assertEquals("content://com.teldetec.livechat.fileprovider/updates/r1.apk#Intent;action=android.intent.action.INSTALL_PACKAGE;"
      + "launchFlags=0x1;B.android.intent.extra.RETURN_RESULT=true;end", installer.toUri(0));
    // Feeding the result code back is what completes the pending call.
    activity.receiveResult(installer, resultCode, null);
    return WebLayer.replies(call).get(0);
  }

  @Test
  public void appInfoGivesVersion() {
    try (WebLayer web = new WebLayer()) {
      assertEquals("{\"versionName\":\"1.0\",\"buildNumber\":1}", web.call("appInfo").toString());
    }
  }

  @Test
  public void downloadsAndInstallsUpdate() {
    try (WebLayer web = new WebLayer()) {
      // 10000 repeats of three bytes give 30000, so received and total must both be 30000.
      download(web, "r1", new MockResponse().setBody("apk".repeat(10_000)));
      assertEquals("{\"releaseId\":\"r1\",\"state\":\"downloaded\",\"receivedBytes\":30000,\"totalBytes\":30000}",
        status(web, "downloaded").toString());
      var packages = shadowOf(web.activity.getPackageManager());
      // Without install permission the call rejects and opens this package's unknown-sources
      // settings.
      packages.setCanRequestPackageInstalls(false);
      assertEquals("请允许此来源安装应用，返回后再次点击安装更新。", web.reject("installUpdate", "{\"releaseId\":\"r1\"}"));
      // Plain starts are listed here too.
      assertEquals("package:com.teldetec.livechat#Intent;action=android.settings.MANAGE_UNKNOWN_APP_SOURCES;end",
        shadowOf(web.activity).getNextStartedActivityForResult().intent.toUri(0));
      packages.setCanRequestPackageInstalls(true);
      assertEquals(true, install(web, Activity.RESULT_OK).optBoolean("success"));
      // A cancelled install still replies, with an error message, so the user can retry.
      assertEquals("安装已取消或未完成，可再次点击安装更新。", install(web, Activity.RESULT_CANCELED).optJSONObject("error").optString("message"));
      // r2 was never downloaded, so installing it must reject.
      web.reject("installUpdate", "{\"releaseId\":\"r2\"}");
    }
  }

  @Test
  public void downloadFailsOrIsCancelled() {
    try (WebLayer web = new WebLayer()) {
      // A release id with a path separator and a non-HTTP URL are refused before any download.
      assertEquals("无法识别更新版本，请重新检查更新。", web.reject("downloadUpdate", "{\"releaseId\":\"../r\",\"url\":\"http://x/\"}"));
      assertEquals("更新下载地址无效，请重新检查更新。", web.reject("downloadUpdate", "{\"releaseId\":\"r1\",\"url\":\"file:///a\"}"));
      download(web, "r1", new MockResponse().setResponseCode(404));
      assertEquals("下载更新失败（HTTP 404），请稍后重试。", status(web, "failed").optString("error"));
      // Throttled to 1024 bytes per second, so the 30000-byte body takes about 30 s and the cancel
      // lands mid-download.
      download(web, "r2", new MockResponse().setBody("apk".repeat(10_000)).throttleBody(1024, 1, SECONDS));
      WebLayer.until("bytes", () -> web.call("updateDownloadStatus").optLong("receivedBytes") > 0);
      web.call("cancelUpdate");
      status(web, "idle");
      // After the cancel no files may remain. list() returns null if the folder itself were gone.
      assertEquals(0, new File(web.activity.getFilesDir(), "updates").list().length);
    }
  }
}
