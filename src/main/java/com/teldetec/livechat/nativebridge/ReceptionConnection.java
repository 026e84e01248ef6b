/*
 * Keeps one OkHttp WebSocket to the push hub open for the current credential and reports state
 * changes, diagnostic events and incoming notifications to a Listener. The entry points configure,
 * networkChanged, probe and invalidate hand their work to a single-thread scheduled worker, and
 * socket callbacks post back onto it. Callbacks are dropped when the generation they captured is
 * no longer current. One pending timer at a time drives the connect timeout, heartbeat pings, pong
 * timeouts and backoff reconnects. Nothing connects until configure supplies a token, and lost()
 * sends each failure either to auth_required with the token cleared or to a jittered reconnect.
 */
package com.teldetec.livechat.nativebridge;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

final class ReceptionConnection implements AutoCloseable {
  /**
   * The three-argument state and two-argument event overloads fall back to the shorter forms, so
   * an implementation overrides only the level it needs; notification must be implemented, and a
   * true result makes the connection send an ack.
   */
  interface Listener {
    default void state(String state, String detail, int configuration) { state(state, detail); }
    default void state(String state, String detail) {}
    default void event(String event, JSONObject detail) { event(event); }
    default void event(String event) {}
    boolean notification(JSONObject message, String bindingId) throws Exception;
  }

  /**
   * Every posted action and timer runs on this one thread in order, which is why plain fields such
   * as socket, generation and token are used without locks.
   */
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "livechat-reception"));
  private final Listener listener;
  private final LongSupplier clock;
  /**
   * Read timeout 0 and ping interval 0 turn off OkHttp's own idle checks; liveness comes from the
   * JSON ping/pong heartbeat instead.
   */
  private final OkHttpClient client = new OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(0, TimeUnit.SECONDS)
    .pingInterval(0, TimeUnit.SECONDS)
    .build();
  private final AtomicBoolean closed = new AtomicBoolean();
  /**
   * Counts configure and invalidate calls; activeConfiguration is the last one the worker applied,
   * so a posted configuration older than the newest request is skipped.
   */
  private final AtomicInteger requestedConfiguration = new AtomicInteger();
  private final long responseTimeout;
  private final long probeTimeout;
  private String origin = "";
  private String token = "";
  private String binding = "";
  private volatile String state = "offline";
  private volatile String connectionId = "";
  private long expires;
  private int interval = 60;
  private volatile int activeConfiguration;
  private boolean online;
  private WebSocket socket;
  /**
   * Tags the current socket; disconnect bumps it, so callbacks from a cancelled socket see a
   * different value and are ignored. timerGeneration does the same for timer actions.
   */
  private int generation;
  private int timerGeneration;
  private ScheduledFuture<?> timer;
  /**
   * Clock time the pending timer should fire, or 0 when none; comparing now() with it shows how
   * late a timer ran, for example after device sleep.
   */
  private volatile long deadline;
  private volatile long lastTraffic;
  private volatile long lastTrafficAt;
  private volatile long heartbeatLagMs;
  private volatile int reconnectCount;
  private boolean waitingPong;
  private volatile boolean suspect;
  private int attempts;

  ReceptionConnection(Listener listener) { this(listener, 20_000L); }
  ReceptionConnection(Listener listener, long responseTimeout) {
    // Monotonic milliseconds for timers and traffic; credential expiry instead uses
    // currentTimeMillis because expiresAt is wall-clock time.
    this(listener, responseTimeout, () -> System.nanoTime() / 1_000_000L);
  }

  ReceptionConnection(Listener listener, long responseTimeout, LongSupplier clock) {
    this.listener = listener;
    this.responseTimeout = responseTimeout;
    // With the default 20 000 ms the probe wait is 8 000 ms; with 5 000 ms it stays 5 000 ms.
    this.probeTimeout = Math.min(responseTimeout, 8_000L);
    this.clock = clock;
  }

  private long now() {
    return clock.getAsLong();
  }

  /**
   * Closed is checked both before queuing and when the action runs, so work queued just before
   * close() is dropped; rejection after shutdown is swallowed.
   */
  private void post(Runnable action) {
    if (closed.get()) return;
    try {
      worker.execute(() -> {
        if (!closed.get()) action.run();
      });
    } catch (RejectedExecutionException ignored) {
    }
  }

  // Only one timer is pending at a time; the delay never runs past the credential expiry.
  private void later(Runnable action, long delay) {
    cancelTimer();
    int captured = timerGeneration;
    // Example: a 60 000 ms heartbeat with the credential expiring in 5 000 ms fires after 5 000
    // ms, then valid() fails and reports the expiry; the 1 ms floor covers an already-passed
    // expiry.
    long bounded = Math.max(1, Math.min(delay, expires - System.currentTimeMillis()));
    deadline = now() + bounded;
    timer = worker.schedule(() -> {
      // The generation check makes a replaced timer do nothing even if its cancellation came too
      // late.
      if (closed.get() || captured != timerGeneration) return;
      recordDelay();
      if (valid()) action.run();
    }, bounded, TimeUnit.MILLISECONDS);
  }

  private void cancelTimer() {
    timerGeneration += 1;
    if (timer != null) timer.cancel(false);
    timer = null;
    deadline = 0L;
  }

  private void state(String next, String detail) {
    state = next;
    listener.state(next, detail, activeConfiguration);
  }

  boolean currentState(String expected, int configuration) {
    return !closed.get() && configuration == requestedConfiguration.get()
      && configuration == activeConfiguration && expected.equals(state);
  }

  private void recordDelay() {
    // Lateness above 1 s is logged and kept as the maximum lag; deadline 10 000 and now 13 500
    // record 3 500.
    long current = deadline == 0L ? 0L : Math.max(0L, now() - deadline);
    if (current > 1_000L) {
      heartbeatLagMs = Math.max(heartbeatLagMs, current);
      event("timer_delayed", "lagMs", current);
    }
  }

  private void event(String event, String name, Object value) {
    try {
      listener.event(event, new JSONObject()
        .put(name, value)
        .put("connectionId", connectionId)
        .put("reconnectCount", reconnectCount));
    } catch (Exception ignored) {
    }
  }

  JSONObject snapshot() {
    JSONObject result = new JSONObject();
    try {
      // Reads only volatile fields, so it can be called from any thread; overdue means connected
      // and either a suspect heartbeat or a pending timer more than 1 s late.
      long current = deadline == 0L ? 0L : Math.max(0L, now() - deadline);
      result.put("connectionId", connectionId)
        .put("lastTrafficAt", lastTrafficAt)
        .put("heartbeatLagMs", Math.max(heartbeatLagMs, current))
        .put("heartbeatOverdue", "connected".equals(state) && (suspect || current > 1_000L))
        .put("reconnectCount", reconnectCount);
    } catch (Exception ignored) {
    }
    return result;
  }

  /**
   * Has a side effect: an empty token or passed expiry calls lost(true), which clears the token
   * and reports auth_required.
   */
  private boolean valid() {
    if (!token.isEmpty() && expires > System.currentTimeMillis()) return true;
    lost(true, "credential_expired");
    return false;
  }

  void configure(String apiOrigin, String mobileToken, String bindingId, long expiresAt, String heartbeatMode, int seconds, boolean networkAvailable) {
    // Validation runs on the caller's thread, so a bad mode or interval throws before the
    // configuration counter moves.
    int normalizedInterval = ReceptionPolicy.seconds(heartbeatMode, seconds);
    int next = requestedConfiguration.incrementAndGet();
    post(() -> {
      if (next != requestedConfiguration.get()) return;
      activeConfiguration = next;
      boolean identityChanged = !token.equals(mobileToken) || !origin.equals(apiOrigin) || !binding.equals(bindingId);
      origin = apiOrigin;
      token = mobileToken;
      binding = bindingId;
      expires = expiresAt;
      this.interval = normalizedInterval;
      online = networkAvailable;
      // Same identity, online and valid keeps the socket and only reschedules the heartbeat with
      // the new interval unless a pong is awaited; otherwise backoff is reset and a fresh socket
      // opened.
      if (socket != null && !identityChanged && networkAvailable && valid()) {
        if (!waitingPong && "connected".equals(state)) scheduleHeartbeat();
        return;
      }
      disconnect();
      attempts = 0;
      connect();
    });
  }

  void networkChanged(boolean available) {
    networkChanged(available, "network_changed");
  }

  void networkChanged(boolean available, String reason) {
    post(() -> {
      online = available;
      if (token.isEmpty()) return;
      // Going offline drops the socket and reports offline; coming online connects when there is
      // no socket, force-pings a connected one, or abandons an overdue connect attempt and
      // connects at once.
      if (!available) {
        disconnect();
        state("offline", "network_blocked".equals(reason)
          ? "系统限制了 App 联网"
          : "网络不可用，恢复联网后自动连接");
        return;
      }
      if (!valid()) return;
      if (socket == null) {
        attempts = 0;
        connect();
      } else if ("connected".equals(state)) {
        verify(reason, true);
      } else if (deadline > 0L && now() >= deadline) {
        recordDelay();
        lost(false, "connect_timeout");
        // connect() cancels the backoff timer that lost() just scheduled, so reconnection is
        // immediate.
        connect();
      }
    });
  }

  void probe(String reason) {
    post(() -> {
      if (!online || token.isEmpty() || !valid()) return;
      if (socket == null) {
        attempts = 0;
        connect();
      } else if (!"connected".equals(state)) {
        // A connect attempt still within its timeout is left alone.
        if (deadline > 0L && now() >= deadline) {
          recordDelay();
          lost(false, "connect_timeout");
          connect();
        }
      } else {
        // Not forced: verify pings only if the link has been idle 10 s or the timer is due.
        verify(reason, false);
      }
    });
  }

  void invalidate() {
    // Bumping the counter makes any configure still queued be skipped.
    int next = requestedConfiguration.incrementAndGet();
    post(() -> {
      if (next != requestedConfiguration.get()) return;
      activeConfiguration = next;
      disconnect();
      token = "";
      state("auth_required", "请打开 App 恢复通知连接");
    });
  }

  private void disconnect() {
    // Generation is bumped before cancel so callbacks the cancelled socket still delivers are
    // ignored.
    generation += 1;
    cancelTimer();
    waitingPong = false;
    suspect = false;
    WebSocket current = socket;
    socket = null;
    if (current != null) current.cancel();
  }

  private void connect() {
    cancelTimer();
    if (!valid()) return;
    if (!online) {
      state("offline", "网络不可用，恢复联网后自动连接");
      return;
    }
    try {
      HttpUrl parsed = HttpUrl.parse(origin);
      if (parsed == null || !parsed.encodedPath().equals("/") || parsed.query() != null
        || !parsed.username().isEmpty() || !parsed.password().isEmpty()) {
        lost(true, "invalid_origin");
        return;
      }
      int current = ++generation;
      connectionId = "";
      // attempts is reset only by a ready message or a new configuration, so repeated failures
      // report reconnecting.
      state(attempts == 0 ? "connecting" : "reconnecting", "");
      Request request = new Request.Builder()
        .url(parsed.newBuilder().encodedPath("/hubs/mobile-push").build())
        .header("Authorization", "Push " + token)
        .build();
      socket = client.newWebSocket(request, new WebSocketListener() {
        @Override public void onMessage(WebSocket webSocket, String text) {
          post(() -> { if (current == generation) received(webSocket, text); });
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
          // Runs on the OkHttp thread to answer the close handshake right away, not after the
          // worker queue drains. A close frame without a status (1005, reserved) is answered with 1000.
          webSocket.close(code == 1005 ? 1000 : code, null);
          // Server reason text is mapped to fixed codes so free text never reaches the event log;
          // close code 4401 counts as an invalid credential.
          post(() -> {
            if (current != generation) return;
            String reasonCode = "Idle connection".equals(reason) ? "idle"
              : "Server restarting".equals(reason) ? "restarting"
              : "Connection replaced".equals(reason) ? "replaced" : "other";
            event("server_close_reason", "reason", reasonCode);
            lost(code == 4401, "server_closed_" + code);
          });
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable error, Response response) {
          // HTTP 401 or 403 during the handshake counts as a rejected credential; other failures
          // retry.
          String reason = response != null ? "http_" + response.code()
            : "failure_" + error.getClass().getSimpleName();
          post(() -> {
            if (current == generation) lost(response != null
              && (response.code() == 401 || response.code() == 403), reason);
          });
        }
      });
      // Unless ready arrives within responseTimeout the attempt is lost and retried; ready
      // replaces this timer via scheduleHeartbeat.
      later(() -> { if (current == generation && !"connected".equals(state)) lost(false, "connect_timeout"); }, responseTimeout);
    } catch (Exception error) {
      lost(false, "connect_error");
    }
  }

  private void received(WebSocket webSocket, String text) {
    if (activeConfiguration != requestedConfiguration.get() || !valid()) return;
    try {
      // Oversized text, bad JSON, unknown types, a pong before ready and malformed notification
      // ids all throw and end in invalid_message with a reconnect.
      if (text.length() > 16_384) throw new IOException();
      JSONObject message = new JSONObject(text);
      String type = message.optString("type");
      if ("ready".equals(type)) {
        if (!binding.equals(message.optString("bindingId"))) { lost(true, "binding_mismatch"); return; }
        String id = message.optString("connectionId");
        // The id is kept only when it fits 1–64 token characters, since it is written into the
        // event log.
        connectionId = id.matches("[a-zA-Z0-9_-]{1,64}") ? id : "";
        attempts = 0;
        lastTraffic = now();
        lastTrafficAt = System.currentTimeMillis();
        suspect = false;
        state("connected", "");
        event("connected", "connectionId", connectionId);
      } else if ("notification".equals(type)) {
        if (!"connected".equals(state) || !binding.equals(message.optString("bindingId"))) { lost(true, "binding_mismatch"); return; }
        String notificationId = message.optString("notificationId");
        if (!notificationId.matches("[a-zA-Z0-9_-]{1,64}")) throw new IOException();
        event("notification_received", "notificationId", notificationId);
        // An exception from the listener is caught below as invalid_message; an ack the socket
        // refuses to queue triggers a reconnect.
        if (listener.notification(message, binding)) {
          boolean queued = webSocket.send(new JSONObject()
            .put("type", "ack")
            .put("notificationId", notificationId)
            .toString());
          if (!queued) {
            lost(false, "send_failed");
            return;
          }
          event("ack_queued", "notificationId", notificationId);
        }
      } else if (!"pong".equals(type) || !"connected".equals(state)) throw new IOException();
      // Ready, notification and pong all count as traffic: the pong wait ends, the heartbeat
      // restarts from now, and a suspect link is reported connected again.
      boolean wasSuspect = suspect;
      lastTraffic = now();
      lastTrafficAt = System.currentTimeMillis();
      waitingPong = false;
      suspect = false;
      scheduleHeartbeat();
      if (wasSuspect) state("connected", "");
    } catch (Exception error) {
      lost(false, "invalid_message");
    }
  }

  private void scheduleHeartbeat() {
    if (socket != null && "connected".equals(state)) {
      // Interval 60 s with traffic 45 s ago waits 15 000 ms; a negative result is floored to 1 ms
      // by later.
      later(this::heartbeat, interval * 1_000L - (now() - lastTraffic));
    }
  }

  private void heartbeat() {
    if (socket == null) return;
    long idle = now() - lastTraffic;
    // Newer traffic means the wait is not over; otherwise ping, marked suspect when over 1 s late,
    // e.g. idle 61 500 ms with a 60 s interval.
    if (idle < interval * 1_000L) {
      scheduleHeartbeat();
      return;
    }
    ping("pong_timeout", responseTimeout, idle > interval * 1_000L + 1_000L);
  }

  private void ping(String reason, long timeout, boolean markSuspect) {
    // Suspect stays set until traffic clears it; the pong timeout replaces the pending timer.
    suspect |= markSuspect;
    waitingPong = true;
    if (!socket.send("{\"type\":\"ping\"}")) { lost(false, "send_failed"); return; }
    later(() -> { if (waitingPong) lost(false, reason); }, timeout);
    if (suspect) state("connected", "连接待验证");
  }

  private void verify(String reason, boolean force) {
    if (socket == null || !"connected".equals(state)) return;
    recordDelay();
    // An awaited pong whose timeout has passed without the timer firing, for example after sleep,
    // is treated as lost at once.
    if (waitingPong) {
      if (deadline > 0L && now() >= deadline) {
        heartbeatLagMs = Math.max(heartbeatLagMs, now() - deadline);
        lost(false, "resume_pong_timeout");
        connect();
      }
    } else if (force || now() - lastTraffic >= 10_000L || deadline <= now()) {
      ping(reason + "_timeout", probeTimeout, true);
    }
  }

  /**
   * Credential failures clear the token and stop; offline waits for networkChanged; otherwise
   * retry with backoff, passing the current attempts before incrementing it.
   */
  private void lost(boolean invalid, String reason) {
    event(reason, "lastTrafficAt", lastTrafficAt);
    disconnect();
    if (invalid) {
      token = "";
      state("auth_required", "通知连接已失效，请打开 App 恢复");
      return;
    }
    if (!online) {
      state("offline", "网络不可用，恢复联网后自动连接");
      return;
    }
    reconnectCount += 1;
    state("reconnecting", "连接中断，正在自动重连");
    later(this::connect, ReceptionPolicy.retryMillis(attempts++, Math.random()));
  }

  @Override public void close() {
    if (!closed.compareAndSet(false, true)) return;
    // Executed directly rather than through post, which refuses work once closed.
    worker.execute(() -> {
      disconnect();
      client.dispatcher().executorService().shutdown();
      client.connectionPool().evictAll();
      worker.shutdown();
    });
  }
}
