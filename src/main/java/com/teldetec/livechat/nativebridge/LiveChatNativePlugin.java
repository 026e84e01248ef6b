/*
 * Bridges the web layer to native Android services for a live-chat app through a Capacitor plugin.
 * Its methods cover the notification channel, the background reception service, stored login and
 * push credentials, system settings screens and app updates. State is shared through the private
 * preferences store returned by prefs(), through static fields of ReceptionService and
 * MessageSound, and through the weak static instance that lets connection() and registered() raise
 * events from outside the plugin. load() must run first, since it creates the updater and
 * publishes the instance. Update calls are queued on one background thread, and credential changes
 * and clearNotifications() lock on MessageNotifications.class.
 */
package com.teldetec.livechat.nativebridge;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.ref.WeakReference;
import java.time.Instant;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(
  name = "LiveChatNative",
  permissions = { @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }) }
)
public class LiveChatNativePlugin extends Plugin {
  // Id of the current channel, created by channel() and read back by receptionState() and
  // openSoundSettings().
  static final String CHANNEL = "livechat_visitor";
  // Intent extra key holding a JSON payload; consumeOpen() reads it and then removes it.
  static final String OPEN = "livechat.notification";
  // Held weakly so static callers can reach the loaded plugin without keeping it alive; until
  // load() runs it is empty, and connection() and registered() return early.
  private static WeakReference<LiveChatNativePlugin> instance = new WeakReference<>(null);
  // Each id is deleted once the current channel exists; before that, the first two entries are
  // read as sources of settings to carry over.
  private static final String[] LEGACY_CHANNELS = {
    "livechat_messages_v2",
    "livechat_messages",
    "livechat_reception",
    "livechat_alerts"
  };
  // Created in load(); every use of it is wrapped in a task on the updates executor.
  private AppUpdater updater;
  // One thread, so update requests run one at a time in submission order, off the calling thread.
  private final ExecutorService updates = Executors.newSingleThreadExecutor();

  // Single private store shared with other classes; keys used here include consent, pushPaused,
  // reception, heartbeatMode, heartbeatSeconds, receptionMode, badge and installation.
  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("livechat_native", Context.MODE_PRIVATE);
  }

  // Order matters: the updater and instance are ready before any event or call, the channel exists
  // before the service starts, and a launch intent from a notification tap is delivered on cold
  // start.
  @Override
  public void load() {
    updater = new AppUpdater(getContext());
    instance = new WeakReference<>(this);
    channel(getContext());
    consumeOpen(getActivity().getIntent());
    ReceptionService.start(getContext());
  }

  // Idempotent and a no-op below Android O. If the current channel exists it only sweeps legacy
  // ids; otherwise it creates it, seeding importance, vibration and badge from a legacy channel,
  // e.g. an old channel at IMPORTANCE_DEFAULT yields a new one at DEFAULT rather than HIGH.
  static void channel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager.getNotificationChannel(CHANNEL) != null) {
      for (String id : LEGACY_CHANNELS) {
        if (manager.getNotificationChannel(id) != null) {
          // A failed delete is swallowed so the remaining legacy ids are still tried.
          try {
            manager.deleteNotificationChannel(id);
          } catch (Exception ignored) {}
        }
      }
      return;
    }
    // Carry over the user's settings from the previous message channel, if any.
    NotificationChannel old = manager.getNotificationChannel("livechat_messages_v2");
    // The v2 channel is preferred; the older one is only consulted when v2 is absent.
    if (old == null) old = manager.getNotificationChannel("livechat_messages");
    NotificationChannel alert = new NotificationChannel(
      CHANNEL,
      "访客新消息",
      old == null ? NotificationManager.IMPORTANCE_HIGH : old.getImportance()
    );
    alert.setDescription("访客新消息提醒；「LiveChat 接待中」常驻通知也在这里，静音显示");
    alert.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    // The channel carries no sound of its own, whatever the old channel had.
    alert.setSound(null, null);
    if (old == null) {
      alert.enableVibration(true);
    } else {
      long[] pattern = old.getVibrationPattern();
      // An empty or null pattern is not copied, leaving the platform default pattern.
      if (pattern != null && pattern.length > 0) alert.setVibrationPattern(pattern);
      alert.enableVibration(old.shouldVibrate());
      alert.setShowBadge(old.canShowBadge());
    }
    // Legacy channels are deleted only after this point, so their settings have already been read.
    manager.createNotificationChannel(alert);
    for (String id : LEGACY_CHANNELS) {
      if (manager.getNotificationChannel(id) == null) continue;
      try {
        manager.deleteNotificationChannel(id);
      } catch (Exception ignored) {}
    }
  }

  private boolean enabled() {
    return MessageNotifications.enabled(getContext());
  }

  // registrationId, transport and soundProfileVersion are fixed values; only enabled and error
  // reflect live state.
  private JSObject status() {
    JSObject result = new JSObject();
    result.put("registrationId", "");
    result.put("transport", "websocket");
    result.put("soundProfileVersion", 1);
    result.put("enabled", enabled());
    result.put("error", ReceptionService.error);
    return result;
  }

  @PluginMethod
  public void initializePush(PluginCall call) {
    // Null or false consent both reject; only an explicit true proceeds.
    if (!Boolean.TRUE.equals(call.getBoolean("consent"))) {
      call.reject("需要先同意隐私政策");
      return;
    }
    // commit() writes synchronously before resolving; clearing pushPaused undoes
    // clearNotifications() so startReception() can succeed again.
    prefs(getContext()).edit().putBoolean("consent", true).putBoolean("pushPaused", false).commit();
    call.resolve(status());
  }

  @Override
  protected void handleOnResume() {
    // This flag gates playMessageSound(), so sounds only play while the activity is resumed.
    MessageSound.foreground = true;
    ReceptionService.probe("app_resume");
  }

  @Override
  protected void handleOnPause() {
    MessageSound.foreground = false;
  }

  @PluginMethod
  public void setViewingConversation(PluginCall call) {
    String bindingId = call.getString("bindingId", "");
    // The conversation is recorded only when MessageSound.bound accepts the given binding; the
    // call resolves either way.
    if (MessageSound.bound(getContext(), bindingId)) {
      MessageSound.viewing(call.getString("conversationId", ""), bindingId);
    }
    call.resolve();
  }

  @PluginMethod
  public void playMessageSound(PluginCall call) {
    String bindingId = call.getString("bindingId", "");
    if (MessageSound.foreground && MessageSound.bound(getContext(), bindingId)) {
      boolean preview = Boolean.TRUE.equals(call.getBoolean("preview"));
      // A preview skips the claim check; otherwise claim() decides whether this message may sound.
      // The call resolves even when nothing plays.
      if (preview || MessageSound.claim(
        getContext(),
        call.getString("messageId", ""),
        call.getString("conversationId", ""),
        bindingId,
        Boolean.TRUE.equals(call.getBoolean("suppressed"))
      )) {
        MessageSound.play(getContext(), preview);
      }
    }
    call.resolve();
  }

  @PluginMethod
  public void notificationStatus(PluginCall call) {
    call.resolve(status());
  }

  @PluginMethod
  public void requestNotifications(PluginCall call) {
    // The runtime permission only exists from API 33; on older versions, or when it is already
    // granted, the current status is returned at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && getPermissionState("notifications") != PermissionState.GRANTED) {
      // The last argument must match the name of the @PermissionCallback method below.
      requestPermissionForAlias("notifications", call, "notificationPermission");
      return;
    }
    call.resolve(status());
  }

  @PermissionCallback
  private void notificationPermission(PluginCall call) {
    // Resolves whether or not the user granted it; the caller reads the result from the enabled
    // field.
    call.resolve(status());
  }

  @PluginMethod
  public void openNotificationSettings(PluginCall call) {
    Intent intent = new Intent(
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? Settings.ACTION_APP_NOTIFICATION_SETTINGS
        : Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    );
    // From O the package is passed as an extra; older versions open the app details page via a
    // package: URI.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
    } else {
      intent.setData(Uri.parse("package:" + getContext().getPackageName()));
    }
    getActivity().startActivity(intent);
    call.resolve();
  }

  @PluginMethod
  public void clearNotifications(PluginCall call) {
    // Locks the same monitor as writeCredentials(), so a clear cannot interleave with a credential
    // change. pushPaused stays set until initializePush() clears it, so startReception() rejects
    // meanwhile.
    synchronized (MessageNotifications.class) {
      prefs(getContext()).edit().putBoolean("pushPaused", true).apply();
      prefs(getContext()).edit().putBoolean("reception", false).apply();
      ReceptionService.stop(getContext());
      prefs(getContext()).edit().remove("pushCredential").commit();
      NotificationManagerCompat.from(getContext()).cancelAll();
      call.resolve();
    }
  }

  @PluginMethod
  public void startReception(PluginCall call) {
    SharedPreferences state = prefs(getContext());
    // Reception needs recorded consent and no pause set by clearNotifications().
    if (!state.getBoolean("consent", false) || state.getBoolean("pushPaused", false)) {
      call.reject("请先登录并开启通知");
      return;
    }
    // The flag is persisted synchronously before the service is started.
    state.edit().putBoolean("reception", true).commit();
    ReceptionService.start(getContext());
    call.resolve(receptionState());
  }

  @PluginMethod
  public void stopReception(PluginCall call) {
    prefs(getContext()).edit().putBoolean("reception", false).commit();
    ReceptionService.stop(getContext());
    call.resolve(receptionState());
  }

  @PluginMethod
  public void receptionStatus(PluginCall call) {
    call.resolve(receptionState());
  }

  // Gathers preference values, service status, credential metadata, power state, diagnostics and
  // channel visibility; defaults are auto, balanced and 60 seconds when nothing is stored.
  private JSObject receptionState() {
    JSObject state = new JSObject();
    state.put("enabled", prefs(getContext()).getBoolean("reception", false));
    state.put("running", ReceptionService.running);
    state.put("connectionState", ReceptionService.connectionState);
    state.put("error", ReceptionService.error);
    state.put("heartbeatMode", prefs(getContext()).getString("heartbeatMode", "auto"));
    state.put("receptionMode", prefs(getContext()).getString("receptionMode", "balanced"));
    state.put("heartbeatSeconds", prefs(getContext()).getInt("heartbeatSeconds", 60));
    try {
      String raw = NativeSecrets.read(getContext(), "pushCredential");
      // An empty stored value gives an empty object, so both fields become empty strings; a read
      // or parse failure does the same through the catch.
      JSONObject credential = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
      state.put("credentialBindingId", credential.optString("bindingId"));
      state.put("credentialExpiresAt", credential.optString("expiresAt"));
    } catch (Exception ignored) {
      state.put("credentialBindingId", "");
      state.put("credentialExpiresAt", "");
    }
    PowerManager powerManager = getContext().getSystemService(PowerManager.class);
    state.put("deviceIdle", powerManager != null && powerManager.isDeviceIdleMode());
    state.put("powerSave", powerManager != null && powerManager.isPowerSaveMode());
    state.put("screenOn", powerManager != null && powerManager.isInteractive());
    // Diagnostics keys are copied after the earlier entries, so a diagnostics key with the same
    // name replaces them, while the entries put after this loop replace any diagnostics key of the
    // same name.
    JSONObject diagnostics = ReceptionService.diagnostics();
    Iterator<String> items = diagnostics.keys();
    while (items.hasNext()) {
      String key = items.next();
      state.put(key, diagnostics.opt(key));
    }
    state.put(
      "batteryUnrestricted",
      powerManager != null && powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName())
    );
    state.put("notificationsEnabled", enabled());
    state.put("soundEnabled", MessageSound.alertsEnabled(getContext()));
    NotificationChannel channel = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      channel = getContext().getSystemService(NotificationManager.class).getNotificationChannel(CHANNEL);
    }
    // Below O the channel is null and this reports true; otherwise it is false only for
    // VISIBILITY_SECRET.
    state.put("lockscreenVisible", channel == null || channel.getLockscreenVisibility() != Notification.VISIBILITY_SECRET);
    state.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT));
    state.put("events", ReceptionDiagnostics.read(getContext()));
    return state;
  }

  @PluginMethod
  public void setReceptionMode(PluginCall call) {
    try {
      // ReceptionWakeLease.mode turns the input into the value stored; an IllegalArgumentException
      // from it has its message passed to JS by the first catch.
      String next = ReceptionWakeLease.mode(call.getString("mode", ""));
      // A failed commit throws IllegalStateException, which falls to the generic catch and its
      // fixed message.
      if (!prefs(getContext()).edit().putString("receptionMode", next).commit()) throw new IllegalStateException();
      ReceptionDiagnostics.record(getContext(), "mode_" + next);
      // Notified only after the new mode is on disk.
      ReceptionService.optionsChanged();
      call.resolve(receptionState());
    } catch (IllegalArgumentException error) {
      call.reject(error.getMessage());
    } catch (Exception error) {
      call.reject("无法保存运行模式");
    }
  }

  @PluginMethod
  public void exportReceptionDiagnostics(PluginCall call) {
    try {
      JSONObject snapshot = receptionState();
      JSONObject reception = new JSONObject();
      // Whitelist of fields to export: credential fields, error and the manufacturer field of the
      // snapshot are left out, and keys missing from the snapshot are skipped.
      for (String key : new String[] {
        "enabled", "running", "connectionState", "receptionMode", "heartbeatMode",
        "heartbeatSeconds", "batteryUnrestricted", "notificationsEnabled", "soundEnabled",
        "lockscreenVisible", "deviceIdle", "powerSave", "screenOn", "wakeLockHeld",
        "networkBlocked", "networkAvailable", "connectionId", "lastTrafficAt",
        "heartbeatLagMs", "heartbeatOverdue", "reconnectCount", "events"
      }) {
        if (snapshot.has(key)) reception.put(key, snapshot.get(key));
      }
      PackageInfo info = getContext()
        .getPackageManager()
        .getPackageInfo(getContext().getPackageName(), 0);
      JSONObject packet = new JSONObject()
        .put("formatVersion", 1)
        .put("exportedAt", System.currentTimeMillis())
        .put("versionName", info.versionName)
        .put(
          "buildNumber",
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode
        )
        .put("manufacturer", Build.MANUFACTURER)
        .put("model", Build.MODEL)
        .put("androidRelease", Build.VERSION.RELEASE)
        .put("androidApi", Build.VERSION.SDK_INT)
        .put("exitInfoSupported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        .put("reception", reception);
      JSObject result = new JSObject();
      // Indented by two spaces.
      result.put("json", packet.toString(2));
      call.resolve(result);
    } catch (Exception error) {
      call.reject("无法导出连接诊断，请重试");
    }
  }

  // Returns false instead of throwing when no activity resolves or the start fails, so callers can
  // chain fallbacks with ||.
  private boolean launch(Intent intent) {
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (intent.resolveActivity(getContext().getPackageManager()) == null) return false;
    try {
      getActivity().startActivity(intent);
      return true;
    } catch (Exception error) {
      return false;
    }
  }

  private Intent details() {
    return new Intent(
      Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      Uri.parse("package:" + getContext().getPackageName())
    );
  }

  @PluginMethod
  public void openBatterySettings(PluginCall call) {
    Intent battery = new Intent(
      Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
      Uri.parse("package:" + getContext().getPackageName())
    );
    // Short-circuits at the first screen that opens: the exemption request, then the optimization
    // list, then the app details page.
    if (launch(battery) || launch(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) || launch(details())) {
      call.resolve();
      return;
    }
    call.reject("无法打开电池设置，请在系统设置中手动调整。");
  }

  @PluginMethod
  public void openSoundSettings(PluginCall call) {
    // Ensures the channel exists before its settings screen is requested.
    channel(getContext());
    if (
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        launch(
          new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
            .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL)
        )) ||
      launch(details())
    ) {
      call.resolve();
      return;
    }
    call.reject("无法打开通知设置，请在系统设置中手动调整。");
  }

  @PluginMethod
  public void openAutostartSettings(PluginCall call) {
    // Matching is by lowercase substring, so any manufacturer string containing a listed name
    // selects that list.
    String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
    String[][] targets;
    if (maker.contains("xiaomi") || maker.contains("redmi")) {
      targets = new String[][] {
        { "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity" }
      };
    } else if (maker.contains("huawei")) {
      targets = new String[][] {
        { "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity" },
        { "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity" }
      };
    } else if (maker.contains("honor")) {
      targets = new String[][] {
        { "com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity" },
        { "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity" }
      };
    } else if (maker.contains("oppo") || maker.contains("realme") || maker.contains("oneplus")) {
      targets = new String[][] {
        { "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity" },
        { "com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity" },
        { "com.oplus.safecenter", "com.oplus.safecenter.startupapp.StartupAppListActivity" }
      };
    } else if (maker.contains("vivo") || maker.contains("iqoo")) {
      targets = new String[][] {
        { "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity" },
        { "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager" }
      };
    } else {
      // Unknown manufacturers get no candidates and go straight to the app details page.
      targets = new String[][] {};
    }
    // Candidate components are tried in order until one launches.
    for (String[] item : targets) {
      if (launch(new Intent().setComponent(new ComponentName(item[0], item[1])))) {
        call.resolve();
        return;
      }
    }
    if (launch(details())) {
      call.resolve();
      return;
    }
    call.reject("无法打开设置，请在系统设置中手动允许自启动。");
  }

  @PluginMethod
  public void setBadge(PluginCall call) {
    prefs(getContext())
      .edit()
      .putInt("badge", Math.max(0, Math.min(9999, call.getInt("count", 0))))
      .apply();
    call.resolve();
  }

  @PluginMethod
  public void setReceptionOptions(PluginCall call) {
    try {
      String mode = call.getString("mode", "auto");
      Object value = call.getData().opt("seconds");
      // Rejects non-numbers and fractions, e.g. 12.5 fails because its intValue 12 differs; a JSON
      // string "30" also fails.
      if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue()) {
        throw new IllegalArgumentException("保活间隔须为 1–300 整数秒");
      }
      int seconds = ((Number) value).intValue();
      // Called before anything is saved, so a value it rejects with IllegalArgumentException
      // leaves the stored settings unchanged and its message reaches JS.
      ReceptionPolicy.seconds(mode, seconds);
      boolean saved = prefs(getContext())
        .edit()
        .putString("heartbeatMode", mode)
        .putInt("heartbeatSeconds", seconds)
        .commit();
      if (!saved) throw new Exception();
      // The service is started only when ReceptionService.allowed agrees.
      if (ReceptionService.allowed(getContext())) ReceptionService.start(getContext());
      call.resolve(receptionState());
    } catch (IllegalArgumentException error) {
      call.reject(error.getMessage());
    } catch (Exception error) {
      call.reject("无法保存保活设置");
    }
  }

  @PluginMethod
  public void configureReception(PluginCall call) {
    try {
      String token = call.getString("token", "");
      String bindingId = call.getString("bindingId", "");
      String expiresAt = call.getString("expiresAt", "");
      String session = NativeSecrets.read(getContext(), "credentials");
      // Requires a 64-character alphanumeric token, stored login credentials, a bindingId matching
      // theirs and an ISO-8601 expiry in the future. An unparsable expiresAt such as "" throws
      // inside Instant.parse and gets the save-failure message rather than the mismatch one.
      if (
        !token.matches("[a-zA-Z0-9]{64}") ||
        session.isEmpty() ||
        !bindingId.equals(new JSONObject(session).optString("bindingId")) ||
        Instant.parse(expiresAt).toEpochMilli() <= System.currentTimeMillis()
      ) {
        call.reject("通知凭证与当前账号不匹配");
        return;
      }
      // Stored as JSON with token, bindingId and expiresAt; receptionState() exposes only
      // bindingId and expiresAt.
      NativeSecrets.write(
        getContext(),
        "pushCredential",
        new JSONObject().put("token", token).put("bindingId", bindingId).put("expiresAt", expiresAt).toString()
      );
      if (ReceptionService.allowed(getContext())) ReceptionService.start(getContext());
      call.resolve(receptionState());
    } catch (Exception error) {
      call.reject("无法安全保存通知凭证");
    }
  }

  @PluginMethod
  public void installation(PluginCall call) {
    // Generated lazily on first request and persisted, so later calls return the same id.
    String id = prefs(getContext()).getString("installation", "");
    if (id.isEmpty()) {
      id = UUID.randomUUID().toString();
      prefs(getContext()).edit().putString("installation", id).commit();
    }
    JSObject result = new JSObject();
    result.put("id", id);
    call.resolve(result);
  }

  @PluginMethod
  public void appInfo(PluginCall call) {
    // Runs on the update thread; an exception's message becomes the rejection text.
    updates.execute(() -> {
      try {
        call.resolve(updater.info());
      } catch (Exception error) {
        call.reject(error.getMessage());
      }
    });
  }

  @PluginMethod
  public void downloadUpdate(PluginCall call) {
    updates.execute(() -> {
      try {
        call.resolve(updater.download(call.getData()));
      } catch (Exception error) {
        call.reject(error.getMessage());
      }
    });
  }

  @PluginMethod
  public void updateDownloadStatus(PluginCall call) {
    updates.execute(() -> {
      try {
        call.resolve(updater.status());
      } catch (Exception error) {
        call.reject(error.getMessage());
      }
    });
  }

  @PluginMethod
  public void cancelUpdate(PluginCall call) {
    updates.execute(() -> {
      try {
        updater.cancel();
        call.resolve();
      } catch (Exception error) {
        call.reject(error.getMessage());
      }
    });
  }

  @PluginMethod
  public void installUpdate(PluginCall call) {
    updates.execute(() -> {
      try {
        // installation() returns either the unknown-sources settings intent or an install intent;
        // activities are then started on the UI thread.
        final Intent intent = updater.installation(call.getString("releaseId", ""));
        getActivity().runOnUiThread(() -> {
          try {
            // The permission screen is opened and the call rejected, asking the user to return and
            // retry.
            if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
              getActivity().startActivity(intent);
              call.reject("请允许此来源安装应用，返回后再次点击安装更新。");
            } else {
              // The result is routed to updateInstalled() by name.
              startActivityForResult(call, intent, "updateInstalled");
            }
          } catch (Exception error) {
            call.reject("无法打开系统安装界面，请检查设备设置。");
          }
        });
      } catch (Exception error) {
        call.reject(error.getMessage());
      }
    });
  }

  @ActivityCallback
  private void updateInstalled(PluginCall call, ActivityResult result) {
    // With no call to settle, the result is ignored.
    if (call == null) return;
    if (result.getResultCode() == Activity.RESULT_OK) call.resolve();
    else call.reject("安装已取消或未完成，可再次点击安装更新。");
  }

  @Override
  protected void handleOnDestroy() {
    // shutdown() lets already queued update tasks finish but refuses new ones.
    updates.shutdown();
  }

  // An empty value means logout and a different bindingId means an account switch; either stops
  // reception, erases the push credential, clears stored messages and resets the viewed
  // conversation before the new value is written.
  @PluginMethod
  public void writeCredentials(PluginCall call) {
    try {
      synchronized (MessageNotifications.class) {
        String next = call.getString("value", "");
        String old = "";
        // An unreadable old value counts as empty, so any new value with a non-empty bindingId
        // triggers the reset.
        try {
          old = NativeSecrets.read(getContext(), "credentials");
        } catch (Exception ignored) {}
        String oldId = old.isEmpty() ? "" : new JSONObject(old).optString("bindingId");
        // Invalid JSON in the new value throws here, before anything is changed, and the call is
        // rejected.
        String nextId = next.isEmpty() ? "" : new JSONObject(next).optString("bindingId");
        // A logout or account switch drops everything tied to the previous binding.
        if (next.isEmpty() || !oldId.equals(nextId)) {
          ReceptionService.stop(getContext());
          NativeSecrets.write(getContext(), "pushCredential", "");
          MessageNotifications.clearMessages(getContext());
          MessageSound.viewing("", "");
        }
        NativeSecrets.write(getContext(), "credentials", next);
        call.resolve();
      }
    } catch (Exception error) {
      call.reject("无法安全保存登录凭证");
    }
  }

  @PluginMethod
  public void readCredentials(PluginCall call) {
    String value = "";
    try {
      value = NativeSecrets.read(getContext(), "credentials");
    } catch (Exception error) {
      // On a read failure the preference entries under these keys are removed and reception stops,
      // and JS receives an empty value.
      prefs(getContext()).edit().remove("credentials").remove("pushCredential").commit();
      ReceptionService.stop(getContext());
    }
    JSObject result = new JSObject();
    result.put("value", value);
    call.resolve(result);
  }

  // Static entry for other classes; raises pushConnection only while a plugin instance is alive.
  static void connection(boolean connected) {
    LiveChatNativePlugin plugin = instance.get();
    if (plugin == null) return;
    JSObject payload = new JSObject();
    payload.put("connected", connected);
    plugin.notifyListeners("pushConnection", payload);
  }

  static void registered(String registrationId) {
    LiveChatNativePlugin plugin = instance.get();
    // As with connection: nobody to tell when no plugin is loaded.
    if (plugin == null) return;
    JSObject payload = new JSObject();
    payload.put("registrationId", registrationId);
    plugin.notifyListeners("pushRegistration", payload);
  }

  // A notification tap while the app is already running arrives here instead of through load().
  @Override
  protected void handleOnNewIntent(Intent intent) {
    consumeOpen(intent);
  }

  // The extra is removed before parsing, so the same intent is not handled twice. Payloads whose
  // notificationId is not 1 to 64 letters, digits, underscores or hyphens, or that fail to parse,
  // are dropped silently. Passing true retains the event until a listener is attached.
  private void consumeOpen(Intent intent) {
    if (intent == null) return;
    String value = intent.getStringExtra(OPEN);
    if (value == null) return;
    intent.removeExtra(OPEN);
    try {
      JSObject detail = new JSObject(value);
      if (detail.optString("notificationId").matches("[a-zA-Z0-9_-]{1,64}")) {
        notifyListeners("pushOpened", detail, true);
      }
    } catch (Exception ignored) {}
  }
}
