/*
 * Keeps a capped, sanitized diagnostic event log in the plugin's SharedPreferences, adding clock
 * readings and power state to each entry. record and read lock on the class so a read-modify-write
 * of the stored array does not interleave. captureExits copies new process-exit records from
 * ActivityManager into the same log, storing the newest exit timestamp so each exit is logged
 * once.
 */
package com.teldetec.livechat.nativebridge;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReceptionDiagnostics {
  private static final String KEY = "receptionEvents";

  static JSONObject detail(String name, Object value) {
    JSONObject result = new JSONObject();
    try { result.put(name, value); } catch (Exception ignored) { }
    return result;
  }

  static void record(Context context, String name) { record(context, name, new JSONObject()); }

  /**
   * The caller's detail object is modified. Any failure, such as stored text that is not a JSON
   * array, deletes the whole log so a bad value cannot block later writes.
   */
  static synchronized void record(Context context, String name, JSONObject detail) {
    SharedPreferences prefs = LiveChatNativePlugin.prefs(context);
    try {
      PowerManager power = context.getSystemService(PowerManager.class);
      detail.put("elapsedRealtime", SystemClock.elapsedRealtime())
        .put("uptimeMillis", SystemClock.uptimeMillis());
      if (power != null) {
        detail.put("deviceIdle", power.isDeviceIdleMode())
        .put("powerSave", power.isPowerSaveMode())
        .put("screenOn", power.isInteractive())
        .put("batteryExempt", power.isIgnoringBatteryOptimizations(context.getPackageName()));
      }
      JSONArray events = new JSONArray(prefs.getString(KEY, "[]"));
      events = ReceptionEventLog.append(events, new JSONObject()
      .put("at", System.currentTimeMillis())
      .put("event", name)
      .put("detail", detail));
      prefs.edit().putString(KEY, events.toString()).apply();
    } catch (Exception error) {
      prefs.edit().remove(KEY).apply();
    }
  }

  static synchronized JSONArray read(Context context) {
    try {
      JSONArray source = new JSONArray(LiveChatNativePlugin.prefs(context).getString(KEY, "[]"));
      JSONArray result = new JSONArray();
      // Returns at most the newest LIMIT entries, each cleaned again, skipping non-objects; any
      // error gives an empty array.
      for (int index = Math.max(0, source.length() - ReceptionEventLog.LIMIT); index < source.length(); index += 1) {
        if (source.optJSONObject(index) != null) result.put(ReceptionEventLog.clean(source.getJSONObject(index)));
      }
      return result;
    } catch (Exception ignored) { return new JSONArray(); }
  }

  static void captureExits(Context context) {
    // Process exit history is only available from API 30.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
    try {
      SharedPreferences prefs = LiveChatNativePlugin.prefs(context);
      long previous = prefs.getLong("lastExitRecorded", 0L);
      long newest = previous;
      for (ApplicationExitInfo exit : context.getSystemService(ActivityManager.class)
        .getHistoricalProcessExitReasons(context.getPackageName(), 0, 8)) {
        // Up to 8 recent exits; those of other processes or not newer than the stored timestamp
        // are skipped. On failure the stored timestamp is left as it was.
        if (!context.getPackageName().equals(exit.getProcessName()) ||
          exit.getTimestamp() <= previous) continue;
        record(context, "process_exit", new JSONObject()
          .put("exitAt", exit.getTimestamp())
          .put("exitReason", exit.getReason())
          .put("exitStatus", exit.getStatus())
          .put("importance", exit.getImportance()));
        newest = Math.max(newest, exit.getTimestamp());
      }
      prefs.edit().putLong("lastExitRecorded", newest).apply();
    } catch (Exception ignored) { record(context, "exit_info_unavailable"); }
  }
}
