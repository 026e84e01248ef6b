/*
 * Bounds and sanitizes diagnostic events: each entry is rebuilt with only a timestamp, a checked
 * event name and listed detail fields holding booleans, numbers or short token strings, and the
 * log keeps the newest LIMIT entries.
 */
package com.teldetec.livechat.nativebridge;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReceptionEventLog {
  static final int LIMIT = 200;
  private static final String[] FIELDS = {
    "connectionId", "notificationId", "source", "reason", "lagMs", "lastTrafficAt",
    "reconnectCount", "exitReason", "exitStatus", "exitAt", "importance",
    "deviceIdle", "powerSave", "screenOn", "batteryExempt", "wakeLockHeld",
    "networkBlocked", "elapsedRealtime", "uptimeMillis"
  };

  static JSONObject clean(JSONObject event) throws Exception {
    String name = event.optString("event");
    JSONObject result = new JSONObject()
      .put("at", event.optLong("at"))
      .put("event", name.matches("[a-zA-Z0-9_]{1,100}") ? name : "unknown");
    JSONObject source = event.optJSONObject("detail");
    JSONObject detail = new JSONObject();
    if (source != null) for (String field : FIELDS) {
      Object value = source.opt(field);
      // Strings must be 0–64 letters, digits, underscores or hyphens, so free text and nested
      // values are dropped.
      if (value instanceof Boolean || value instanceof Number ||
        value instanceof String && ((String) value).matches("[a-zA-Z0-9_-]{0,64}")) detail.put(field, value);
    }
    return result.put("detail", detail);
  }

  static JSONArray append(JSONArray source, JSONObject event) throws Exception {
    JSONArray result = new JSONArray();
    // Keeps the newest LIMIT−1 old entries plus the new one: with 200 stored, indices 1–199
    // survive and the total stays 200.
    for (int index = Math.max(0, source.length() - LIMIT + 1); index < source.length(); index += 1) {
      JSONObject current = source.optJSONObject(index);
      if (current != null) result.put(clean(current));
    }
    return result.put(clean(event));
  }
}
