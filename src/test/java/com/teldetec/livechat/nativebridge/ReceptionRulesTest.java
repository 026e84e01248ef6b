/*
 * Unit checks for the reception rules that run without the service: interval and retry delays, the
 * stored event log, network state changes and the wake lock lease. Robolectric supplies the
 * application whose shared preferences the log test writes directly, so it controls exactly what
 * the statically imported read and record find.
 */
package com.teldetec.livechat.nativebridge;

import static com.teldetec.livechat.nativebridge.ReceptionDiagnostics.*;
import static com.teldetec.livechat.nativebridge.ReceptionPolicy.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceptionRulesTest {
  @Test
  public void policyBoundsIntervalAndBacksOff() {
    // Auto mode ignores the given value and yields 60, while custom keeps both ends of the 1–300
    // range.
    assertEquals(asList(60, 1, 300), asList(seconds("auto", 5), seconds("custom", 1), seconds("custom", 300)));
    // Only the empty-mode case carries 60, which selects the mode message; 0 and 301 must give the
    // range message.
    for (Object[] bad : new Object[][] {{"custom", 0}, {"custom", 301}, {"", 60}})
      assertEquals(bad[1].equals(60) ? "请选择自动省电或自定义保活" : "保活间隔须为 1–300 整数秒", assertThrows(
        IllegalArgumentException.class, () -> seconds((String) bad[0], (int) bad[1])).getMessage());
    // The test expects doubling from 1000 ms (attempt 3 gives 8000) and a 60000 cap for attempt 6
    // (64000) and for attempt 40, where a raw power of two would overflow. Jitter 0.5 leaves the
    // delay unchanged, jitter 3 gives 1200 (×1.2), and -1 with -3 gives 800 (×0.8), so
    // out-of-range arguments act as their nearest bound.
    assertEquals(asList(1_000L, 8_000L, 60_000L, 60_000L, 800L, 1_200L),
      asList(retryMillis(0, .5), retryMillis(3, .5), retryMillis(6, .5),
        retryMillis(40, 1), retryMillis(-1, -3), retryMillis(0, 3)));
  }

  @Test
  public void eventLogKeepsSafeNewestEntries() throws Exception {
    // The expected string relies on org.json keeping insertion order. An invalid event name
    // becomes "unknown", and the token and reason keys are dropped from detail while source and
    // lagMs stay.
    assertEquals("{\"at\":5,\"event\":\"unknown\",\"detail\":{\"source\":\"ws-1\",\"lagMs\":7}}", ReceptionEventLog.clean(
      new JSONObject("{at:5,event:'bad name',detail:{token:'x',source:'ws-1',reason:'a b',lagMs:7}}")).toString());
    var context = RuntimeEnvironment.getApplication();
    var prefs = LiveChatNativePlugin.prefs(context);
    var key = "receptionEvents";
    var stored = new JSONArray();
    // 250 entries stored, 50 over the cap, so read must return only the newest 200, starting at
    // e50.
    for (int index = 0; index < 250; index += 1) stored.put(new JSONObject().put("event", "e" + index));
    prefs.edit().putString(key, stored.toString()).commit();
    assertEquals(asList(200, "e50"), asList(read(context).length(), read(context).getJSONObject(0).get("event")));
    // Recording drops the oldest entry (e50) and appends at index 199, so the stored array stays
    // at 200.
    record(context, "new");
    var log = new JSONArray(prefs.getString(key, ""));
    assertEquals(asList("e51", "new"), asList(log.getJSONObject(0).get("event"), log.getJSONObject(199).get("event")));
    // An unparsable stored log is removed on the next record rather than rewritten with the new
    // event.
    prefs.edit().putString(key, "[{").commit();
    record(context, "after");
    assertFalse(prefs.contains(key));
  }

  @Test
  public void networkStateFollowsActiveNetwork() {
    var state = new ReceptionNetworkState();
    // Expected order: not usable at first; the first report for a network gives network_available,
    // and the first blocked report after it is active gets the _initial suffix. Repeats and
    // reports about a network that is not active give "". Switching to b gives network_switched,
    // and losing a after that gives "". Losing b gives network_lost.
    assertEquals(asList(false, "network_available", true, "network_blocked_initial", "", false, "", "network_switched",
        false, "network_allowed_initial", "network_blocked", "", "network_lost"),
      asList(state.usable(), state.available("a", true), state.usable(), state.blocked("a", true), state.available("a", true),
        state.usable(), state.blocked("b", false), state.available("b", false), state.usable(), state.blocked("b", false),
        state.blocked("b", true), state.lost("a"), state.lost("b")));
  }

  @Test
  public void wakeLeaseFollowsDutyAndCredential() {
    // Records whether the lock is held and the last timeout passed to acquire, so the test can
    // check both without a real wake lock.
    class FakeLock implements ReceptionWakeLease.Lock {
      boolean held; long timeout;
      public boolean held() { return held; }
      public void acquire(long value) { held = true; timeout = value; }
      public void release() { held = false; }
    }
    var lock = new FakeLock();
    try (var lease = new ReceptionWakeLease(lock)) {
      // The first update returns 300000 and acquires with 600000. At 120000 it returns 180000. A
      // third argument of 60000 caps the result, and at 300000 it also caps the lock timeout to
      // 60000. At 310000 with 900000 it is back to 300000 and 600000.
      assertEquals(asList(300_000L, 600_000L, 180_000L, 60_000L, 60_000L, 60_000L, 300_000L, 600_000L),
        asList(lease.update(true, 0, 900_000), lock.timeout,
          lease.update(true, 120_000, 900_000), lease.update(true, 120_000, 60_000),
          lease.update(true, 300_000, 60_000), lock.timeout, lease.update(true, 310_000, 900_000), lock.timeout));
      // Each pass first holds the lock, then breaks one condition of the six-argument update: the
      // mode is balanced, one of the three flags is false, the last argument is 0, or the lease is
      // closed. Each must return 0 and leave the lock released. The try block then closes the
      // lease a second time, so close must tolerate repeats.
      for (int off = 0; off < 6; off += 1) {
        lease.update(true, 0, 900_000);
        if (off == 5) { lease.close(); assertFalse(lock.held); }
        assertEquals(0, lease.update(off == 0 ? "balanced" : "duty", off != 1, off != 2, off != 3, 0, off == 4 ? 0 : 900_000));
        assertFalse(lock.held);
      }
    }
  }
}
