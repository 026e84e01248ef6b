package com.teldetec.livechat.nativebridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
  @Test
  public void consentGatesPushAndStatusReports() throws Exception {
    try (WebLayer web = new WebLayer()) {
      assertEquals("需要先同意隐私政策", web.reject("initializePush", "{}"));
      assertEquals("请先登录并开启通知", web.reject("startReception", "{}"));
      assertEquals("websocket", web.call("initializePush", "{\"consent\":true}").getString("transport"));
      assertTrue(web.call("notificationStatus").getBoolean("enabled"));
    }
  }

  @Test
  public void notificationPermissionIsAskedThenReported() throws Exception {
    try (WebLayer web = new WebLayer()) {
      String id = web.post("requestNotifications", "{}");
      WebLayer.until("permission request", () -> shadowOf(web.activity).getLastRequestedPermission() != null);
      ShadowActivity.PermissionsRequest asked = shadowOf(web.activity).getLastRequestedPermission();
      assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
      web.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
      WebLayer.until("permission result", () -> !WebLayer.replies(id).isEmpty());
      assertTrue(WebLayer.replies(id).get(0).optJSONObject("data").optBoolean("enabled"));
      assertTrue(web.call("requestNotifications").getBoolean("enabled"));
    }
  }

  private static void resolvable(Intent intent) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "com.android.settings";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
  }

  @Test
  public void settingsPagesOpenOrFallBack() {
    try (WebLayer web = new WebLayer()) {
      ShadowActivity activity = shadowOf(web.activity);
      web.call("openNotificationSettings");
      assertEquals("com.teldetec.livechat", activity.getNextStartedActivity().getStringExtra(Settings.EXTRA_APP_PACKAGE));
      assertEquals("无法打开通知设置，请在系统设置中手动调整。", web.reject("openSoundSettings", "{}"));
      assertEquals("无法打开电池设置，请在系统设置中手动调整。", web.reject("openBatterySettings", "{}"));
      resolvable(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS));
      resolvable(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.teldetec.livechat")));
      web.call("openSoundSettings");
      assertEquals(LiveChatNativePlugin.CHANNEL, activity.getNextStartedActivity().getStringExtra(Settings.EXTRA_CHANNEL_ID));
      web.call("openBatterySettings");
      web.call("openAutostartSettings");
      for (int i = 0; i < 2; i++) assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, activity.getNextStartedActivity().getAction());
      ShadowBuild.setManufacturer("Xiaomi");
      Intent miui = new Intent().setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
      resolvable(miui);
      web.call("openAutostartSettings");
      assertEquals(miui.getComponent(), activity.getNextStartedActivity().getComponent());
    }
  }

  @Test
  public void receptionModeAndOptionsAreCheckedAndStored() throws Exception {
    try (WebLayer web = new WebLayer()) {
      assertEquals("duty", web.call("setReceptionMode", "{\"mode\":\"duty\"}").getString("receptionMode"));
      assertEquals("请选择省电模式或值班模式", web.reject("setReceptionMode", "{\"mode\":\"turbo\"}"));
      JSONObject custom = web.call("setReceptionOptions", "{\"mode\":\"custom\",\"seconds\":30}");
      assertEquals("custom", custom.getString("heartbeatMode"));
      assertEquals(30, custom.getInt("heartbeatSeconds"));
      assertEquals("保活间隔须为 1–300 整数秒", web.reject("setReceptionOptions", "{\"mode\":\"custom\",\"seconds\":30.5}"));
      assertEquals("请选择自动省电或自定义保活", web.reject("setReceptionOptions", "{\"mode\":\"fast\",\"seconds\":30}"));
      assertEquals(30, web.call("receptionStatus").getInt("heartbeatSeconds"));
    }
  }

  @Test
  public void badgeIsClampedAndInstallationIdKept() throws Exception {
    try (WebLayer web = new WebLayer()) {
      web.call("setBadge", "{\"count\":12000}");
      assertEquals(9999, LiveChatNativePlugin.prefs(web.activity).getInt("badge", -1));
      web.call("setBadge", "{\"count\":-3}");
      assertEquals(0, LiveChatNativePlugin.prefs(web.activity).getInt("badge", -1));
      String id = web.call("installation").getString("id");
      assertTrue(id, id.matches("[0-9a-f-]{36}"));
      assertEquals(id, web.call("installation").getString("id"));
    }
  }

  @Test
  public void diagnosticsExportOnlyAllowedKeys() throws Exception {
    try (WebLayer web = new WebLayer()) {
      ReceptionDiagnostics.record(web.activity, "service_started", ReceptionDiagnostics.detail("token", "secret"));
      JSONObject packet = new JSONObject(web.call("exportReceptionDiagnostics").getString("json"));
      JSONObject reception = packet.getJSONObject("reception");
      assertEquals("1.0", packet.getString("versionName"));
      assertTrue(reception.has("connectionState") && reception.has("enabled"));
      assertFalse(reception.has("credentialBindingId") || reception.has("error") || reception.has("manufacturer"));
      assertFalse(reception.getJSONArray("events").getJSONObject(0).getJSONObject("detail").has("token"));
    }
  }

  @Test
  public void notificationTapReportsPushOpened() throws Exception {
    Intent launch = new Intent(RuntimeEnvironment.getApplication(), com.teldetec.livechat.MainActivity.class)
      .putExtra(LiveChatNativePlugin.OPEN, "{\"notificationId\":\"n1\",\"conversationId\":\"c1\"}");
    try (WebLayer web = new WebLayer(launch)) {
      String opened = web.listen("pushOpened");
      WebLayer.until("cold start open", () -> !WebLayer.events(opened).isEmpty());
      assertEquals("c1", WebLayer.events(opened).get(0).getString("conversationId"));
      web.controller.newIntent(new Intent().putExtra(LiveChatNativePlugin.OPEN, "{\"notificationId\":\"bad id!\"}"));
      web.controller.newIntent(new Intent().putExtra(LiveChatNativePlugin.OPEN, "{\"notificationId\":\"n2\"}"));
      WebLayer.until("second open", () -> WebLayer.events(opened).size() > 1);
      assertEquals(2, WebLayer.events(opened).size());
      assertEquals("n2", WebLayer.events(opened).get(1).getString("notificationId"));
    }
  }
}
