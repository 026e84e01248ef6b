/*
 * End-to-end checks of notification reception through the bridge: WebLayer launches the activity
 * and calls the plugin as the page would, while PushHub serves the push socket on loopback. Each
 * test opens both in try-with-resources, so the service, activity and hub are torn down even when
 * an assertion fails. Waiting goes through WebLayer.until, which keeps draining the main looper,
 * because socket traffic arrives on other threads.
 */
package com.teldetec.livechat.nativebridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import com.teldetec.livechat.stubs.PushHub;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReceptionTest {
  /**
   * Builds a notification frame for binding b1. The id becomes notificationId, the tag of the
   * shown notification and the suffix of messageId, so acks and lookups can match it.
   */
  private static String message(String id, String conversation) {
    return "{\"type\":\"notification\",\"bindingId\":\"b1\",\"notificationId\":\"" + id
      + "\",\"conversationId\":\"" + conversation + "\",\"messageId\":\"m" + id + "\",\"title\":\"访客 " + id + "\"}";
  }

  @Test
  public void visitorMessagesArriveAsNotifications() throws Exception {
    try (PushHub hub = new PushHub(); WebLayer web = new WebLayer()) {
      ShadowNotificationManager shown = shadowOf(web.activity.getSystemService(NotificationManager.class));
      // The listener is added before reception starts, so the connection event is not missed.
      String connection = web.listen("pushConnection");
      // Without this token the hub closes the socket as unauthorized, as the next test relies on.
      hub.token(WebLayer.TOKEN, "b1");
      // The badge count set here must appear later as the visitor notification's number.
      web.call("setBadge", "{\"count\":4}");
      web.receive(hub.origin());
      WebLayer.until("connected", () -> "connected".equals(ReceptionService.connectionState));
      assertEquals("connected", web.call("receptionStatus").getString("connectionState"));
      WebLayer.until("pushConnection", () -> WebLayer.events(connection).toString().contains("true"));
      // The ongoing reception notification is looked up by its fixed id 19523.
      assertEquals("LiveChat 接待中", shown.getNotification(19523).extras.getString(Notification.EXTRA_TITLE));
      hub.send(message("n1", "c1"));
      assertEquals("n1", hub.ack(10));
      // Visitor notifications are keyed by the notificationId as tag with id 1.
      Notification visitor = shown.getNotification("n1", 1);
      assertEquals(LiveChatNativePlugin.CHANNEL, visitor.getChannelId());
      assertEquals("访客 n1", visitor.extras.getString(Notification.EXTRA_TITLE));
      assertEquals(4, visitor.number);
      // The tap intent carries the open payload as a JSON string, which must name the
      // conversation.
      JSONObject extras = new JSONObject(shadowOf(visitor.contentIntent).getSavedIntent().getStringExtra(LiveChatNativePlugin.OPEN));
      assertEquals("c1", extras.getString("conversationId"));
      assertEquals(1, WebLayer.sounds.size());
      // While c2 is being viewed, its message is still acked but must not be shown.
      web.call("setViewingConversation", "{\"conversationId\":\"c2\",\"bindingId\":\"b1\"}");
      hub.send(message("n2", "c2"));
      assertEquals("n2", hub.ack(10));
      assertNull(shown.getNotification("n2", 1));
      // Stopping must both report disabled and actually stop the service, and stopped() also
      // destroys it.
      assertFalse(web.call("stopReception").getBoolean("enabled"));
      assertTrue(WebLayer.stopped());
      assertFalse(ReceptionService.running);
    }
  }

  @Test
  public void unknownTokenEndsInAuthRequired() throws Exception {
    // No token is registered, so the hub closes with 4401 and the service must settle in
    // auth_required.
    try (PushHub hub = new PushHub(); WebLayer web = new WebLayer()) {
      web.receive(hub.origin());
      WebLayer.until("auth_required", () -> "auth_required".equals(ReceptionService.connectionState));
      assertEquals("通知连接已失效，请打开 App 恢复", web.call("receptionStatus").getString("error"));
    }
  }

  @Test
  public void clearingNotificationsPausesPush() throws Exception {
    try (PushHub hub = new PushHub(); WebLayer web = new WebLayer()) {
      hub.token(WebLayer.TOKEN, "b1");
      web.receive(hub.origin());
      WebLayer.until("connected", () -> "connected".equals(ReceptionService.connectionState));
      hub.send(message("n1", "c1"));
      assertEquals("n1", hub.ack(10));
      // Clearing stops the service, removes every notification and deletes the stored push
      // credential. startReception then rejects until initializePush is called again.
      web.call("clearNotifications");
      assertTrue(WebLayer.stopped());
      assertEquals(0, shadowOf(web.activity.getSystemService(NotificationManager.class)).size());
      assertFalse(LiveChatNativePlugin.prefs(web.activity).contains("pushCredential"));
      assertEquals("请先登录并开启通知", web.reject("startReception", "{}"));
      web.call("initializePush", "{\"consent\":true}");
      assertTrue(web.call("startReception").getBoolean("enabled"));
    }
  }

  @Test
  public void messageSoundPlaysOncePerMessageForTheBoundAccount() throws Exception {
    try (WebLayer web = new WebLayer()) {
      web.login("b1");
      // A preview plays without a message id and counts as the first sound.
      web.call("playMessageSound", "{\"bindingId\":\"b1\",\"preview\":true}");
      assertEquals(1, WebLayer.sounds.size());
      String sound = "{\"bindingId\":\"b1\",\"conversationId\":\"c1\",\"messageId\":\"%s\",\"suppressed\":%s}";
      // Only the first m1 plays. The suppressed m2 still marks m2 as handled, so its unsuppressed
      // repeat stays silent, and an empty id or another binding plays nothing. That leaves two
      // sounds.
      web.call("playMessageSound", String.format(sound, "m1", false));
      web.call("playMessageSound", String.format(sound, "m1", false));
      web.call("playMessageSound", String.format(sound, "m2", true));
      web.call("playMessageSound", String.format(sound, "m2", false));
      web.call("playMessageSound", String.format(sound, "", false));
      web.call("playMessageSound", String.format(sound, "m3", false).replace("b1", "b9"));
      assertEquals(2, WebLayer.sounds.size());
      WebLayer.until("sound started", () -> WebLayer.sounds.get(1).getState() == ShadowMediaPlayer.State.STARTED);
      // With the activity paused, a new message must not start a sound.
      web.controller.pause();
      web.call("playMessageSound", String.format(sound, "m4", false));
      assertEquals(2, WebLayer.sounds.size());
      web.controller.resume();
    }
  }
}
