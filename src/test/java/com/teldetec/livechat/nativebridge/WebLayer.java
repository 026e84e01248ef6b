package com.teldetec.livechat.nativebridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import com.teldetec.livechat.MainActivity;
import com.teldetec.livechat.stubs.DeviceKeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/** Launches MainActivity and calls LiveChatNative through the bridge, as the web layer does. */
final class WebLayer implements AutoCloseable {
  /** Keeps every script the bridge evaluates (robolectric.properties), so no reply is missed. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  static final String TOKEN = "a".repeat(64);
  private static ServiceController<ReceptionService> service;
  /** Every message sound started since the last launch. */
  static final List<ShadowMediaPlayer> sounds = new CopyOnWriteArrayList<>();
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  private final Object bridge;
  private int calls;

  /** The app's API origin setting, pointed at a server on this machine. */
  static void origin(String value) {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
      .getInternalMutablePackageInfo("com.teldetec.livechat").applicationInfo.metaData.putString("LiveChatApiOrigin", value);
  }

  /** Robolectric's default network lacks internet; this one has it. */
  static void online() {
    ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
  }

  /** Runs the ReceptionService that the plugin asked for last, as the system would. */
  static ServiceController<ReceptionService> service() {
    Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertNotNull("no service started", start);
    if (service == null || ReceptionService.current != service.get()) {
      service = Robolectric.buildService(ReceptionService.class, start).create();
    }
    return service.withIntent(start).startCommand(0, 1);
  }

  /** True when the plugin stopped the service, which the system then destroys. */
  static boolean stopped() {
    boolean stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null;
    if (stopped && service != null && ReceptionService.current == service.get()) service.destroy();
    return stopped;
  }

  WebLayer() { this(null); }

  WebLayer(Intent launch) {
    DeviceKeyStore.install();
    Page.scripts.clear();
    sounds.clear();
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(100, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "124.0.6367.82";
    ShadowWebView.setCurrentWebViewPackage(webView);
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = controller.get();
    bridge = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
  }

  /** Posts a call and returns its callback id; options is a JSON object. */
  String post(String method, String options) {
    String id = "c" + ++calls;
    try {
      bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, new JSONObject()
        .put("type", "message").put("callbackId", id).put("pluginId", "LiveChatNative")
        .put("methodName", method).put("options", new JSONObject(options)).toString());
    } catch (Exception error) {
      throw new AssertionError(error);
    }
    return id;
  }

  /** Every reply so far to a callback: one for a call, one per event for a listener. */
  static List<JSONObject> replies(String id) {
    shadowOf(Looper.getMainLooper()).idle();
    List<JSONObject> result = new ArrayList<>();
    for (String script : Page.scripts) {
      try {
        JSONObject reply = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        if (id.equals(reply.optString("callbackId"))) result.add(reply);
      } catch (Exception ignored) {}
    }
    return result;
  }

  private JSONObject reply(String method, String options, boolean success) {
    String id = post(method, options);
    until(method, () -> !replies(id).isEmpty());
    JSONObject reply = replies(id).get(0);
    assertEquals(method + ": " + reply, success, reply.optBoolean("success"));
    return reply;
  }

  /** The resolved data of a call; fails when it rejects. */
  JSONObject call(String method, String options) {
    JSONObject data = reply(method, options, true).optJSONObject("data");
    return data == null ? new JSONObject() : data;
  }

  JSONObject call(String method) { return call(method, "{}"); }

  /** The message a call rejects with; fails when it resolves. */
  String reject(String method, String options) {
    return reply(method, options, false).optJSONObject("error").optString("message");
  }

  /** Logs in as the web layer does after sign-in. */
  void login(String bindingId) {
    call("writeCredentials", "{\"value\":" + JSONObject.quote("{\"bindingId\":\"" + bindingId + "\"}") + "}");
  }

  /** Consent, login as b1, push credential TOKEN, then reception started against the origin. */
  ServiceController<ReceptionService> receive(String apiOrigin) {
    origin(apiOrigin);
    online();
    call("initializePush", "{\"consent\":true}");
    login("b1");
    call("configureReception", "{\"token\":\"" + TOKEN + "\",\"bindingId\":\"b1\",\"expiresAt\":\"2099-01-01T00:00:00Z\"}");
    call("startReception");
    return service();
  }

  /** Adds a listener as the web layer does; events() then gives what reached it. */
  String listen(String event) {
    return post("addListener", "{\"eventName\":\"" + event + "\"}");
  }

  static List<JSONObject> events(String listener) {
    List<JSONObject> result = new ArrayList<>();
    for (JSONObject reply : replies(listener)) result.add(reply.optJSONObject("data"));
    return result;
  }

  @Override
  public void close() {
    if (service != null && ReceptionService.current == service.get()) service.destroy();
    service = null;
    controller.pause().stop().destroy();
  }

  /** Runs the main looper until the condition holds, for up to 10 s. */
  static void until(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      try { Thread.sleep(20); } catch (InterruptedException error) { throw new AssertionError(error); }
    }
    fail("timed out waiting for " + what);
  }
}
