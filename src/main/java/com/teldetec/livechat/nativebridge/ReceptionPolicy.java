/*
 * Pure rules for the heartbeat interval, reconnect backoff and the lag alert.
 */
package com.teldetec.livechat.nativebridge;

final class ReceptionPolicy {
  static int seconds(String mode, int customInterval) {
    if (!"auto".equals(mode) && !"custom".equals(mode))
      throw new IllegalArgumentException("请选择自动省电或自定义保活");
    // The custom interval is checked even in auto mode, which then returns 60.
    if (customInterval < 1 || customInterval > 300)
      throw new IllegalArgumentException("保活间隔须为 1–300 整数秒");
    return "auto".equals(mode) ? 60 : customInterval;
  }

  static long retryMillis(int attempt, double unitJitter) {
    // Attempt 2 with jitter 0.5 gives 4 000 ms; attempt 6 doubles to 64 000, capped at 60 000, and
    // jitter factor 0.8–1.2 cannot push it above the cap.
    long base = Math.min(60_000L, 1_000L << Math.min(6, Math.max(0, attempt)));
    double jitter = 0.8 + 0.4 * Math.max(0, Math.min(1, unitJitter));
    return Math.min(60_000L, (long) (base * jitter));
  }

  static boolean alert(boolean deviceIdle, boolean powerSave, long heartbeatLagMs) {
    // Lag is ignored while idle or power saving.
    return !deviceIdle && !powerSave && heartbeatLagMs >= 2_000L;
  }
}
