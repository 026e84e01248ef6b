package com.teldetec.livechat.nativebridge;

import static com.teldetec.livechat.nativebridge.WebLayer.TOKEN;
import static com.teldetec.livechat.nativebridge.WebLayer.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import com.teldetec.livechat.stubs.PushHub;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceptionConnectionTest {
  static final class States implements ReceptionConnection.Listener {
    volatile String last = "";
    public void state(String state, String detail) { last = state; }
    public boolean notification(JSONObject message, String bindingId) { return true; }
  }

  @Test
  public void rejectedCredentialsEndInAuthRequired() throws Exception {
    try (PushHub hub = new PushHub()) {
      hub.token(TOKEN, "b1");
      // Ready for another binding, a token the hub closes with 4401, an origin with a path.
      String[][] cases = {{hub.origin(), TOKEN, "b2"}, {hub.origin(), "x", "b1"}, {hub.origin() + "/api", TOKEN, "b1"}};
      for (String[] c : cases) {
        States states = new States();
        try (ReceptionConnection connection = new ReceptionConnection(states, 5_000)) {
          connection.configure(c[0], c[1], c[2], Long.MAX_VALUE, "auto", 60, true);
          until(String.join(" ", c), () -> "auth_required".equals(states.last));
        }
      }
      assertEquals("the origin with a path is never dialled", 2, hub.connections());
    }
  }

  @Test
  public void badMessagesAndMissedPongsReconnect() throws Exception {
    States states = new States();
    try (PushHub hub = new PushHub(); ReceptionConnection connection = new ReceptionConnection(states, 2_000)) {
      hub.token(TOKEN, "b1");
      connection.configure(hub.origin(), TOKEN, "b1", Long.MAX_VALUE, "custom", 1, true);
      until("connected", () -> "connected".equals(states.last));
      // A valid pong only too long, then a well-formed message of unknown type.
      hub.send("{\"type\":\"pong\",\"pad\":\"" + "x".repeat(16_384) + "\"}");
      until("reconnect after oversized", () -> hub.connections() == 2 && "connected".equals(states.last));
      hub.send("{\"type\":\"hello\"}");
      until("reconnect after unknown", () -> hub.connections() == 3 && "connected".equals(states.last));
      hub.answerPings(false);
      until("missed pong", () -> connection.snapshot().optInt("reconnectCount") == 3);
      assertEquals("retried after a backoff, not at once", 3, hub.connections());
      until("reconnect after missed pong", () -> hub.connections() == 4);
    }
  }

  @Test
  public void dutyReceptionFollowsTheNetwork() throws Exception {
    try (PushHub hub = new PushHub(); WebLayer web = new WebLayer()) {
      hub.token(TOKEN, "b1");
      web.receive(hub.origin());
      until("connected", () -> "connected".equals(ReceptionService.connectionState));
      web.call("setReceptionMode", "{\"mode\":\"duty\"}");
      String duty = "connected  true 值班模式 · 已连接，可及时接收访客消息";
      assertEquals(duty, status(web));
      ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
      Network active = manager.getActiveNetwork();
      for (NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) callback.onLost(active);
      until("offline", () -> "offline".equals(ReceptionService.connectionState));
      assertEquals("offline 网络不可用，恢复联网后自动连接 false 正在恢复消息连接", status(web));
      for (NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) callback.onAvailable(active);
      until("connected again", () -> hub.connections() == 2 && "connected".equals(ReceptionService.connectionState));
      assertEquals(duty, status(web));
    }
  }

  /** State, error, wake lock held, and the ongoing notification's text. */
  private static String status(WebLayer web) {
    JSONObject status = web.call("receptionStatus");
    NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    return status.optString("connectionState") + " " + status.optString("error") + " " + status.optBoolean("wakeLockHeld") + " "
      + shadowOf(notifications).getNotification(19523).extras.getCharSequence("android.text");
  }
}
