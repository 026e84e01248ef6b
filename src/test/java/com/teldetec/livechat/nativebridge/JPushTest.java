package com.teldetec.livechat.nativebridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import cn.jpush.android.api.NotificationMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JPushTest {
  final android.app.Application app = RuntimeEnvironment.getApplication();
  final PushReceiver receiver = new PushReceiver();

  static NotificationMessage message(String extras) {
    var message = new NotificationMessage();
    message.notificationExtras = extras;
    return message;
  }

  boolean finishes(String jMessageExtra) {
    return Robolectric.buildActivity(PushOpenActivity.class, new Intent().putExtra("JMessageExtra", jMessageExtra))
      .setup().get().isFinishing();
  }

  @Test
  public void registrationAndConnectionReachThePlugin() {
    try (WebLayer web = new WebLayer()) {
      String registration = web.listen("pushRegistration"), connection = web.listen("pushConnection");
      web.call("receptionStatus"); // calls run in order: listeners are set now
      receiver.onRegister(app, "r1");
      receiver.onConnected(app, true);
      var prefs = LiveChatNativePlugin.prefs(app);
      assertTrue(prefs.getBoolean("jpushConnected", false) && prefs.contains("jpushConnectionAt"));
      assertEquals("[{\"registrationId\":\"r1\"}]", WebLayer.events(registration).toString());
      assertEquals("[{\"connected\":true}]", WebLayer.events(connection).toString());
    }
  }

  @Test
  public void notificationOpensTheConversation() {
    String extras = "{\"notificationId\":\"n1\",\"conversationId\":\"c1\"}";
    var notification = receiver.getNotification(app, message(extras));
    var open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals("livechat_visitor conversation:c1 .MainActivity",
      notification.getChannelId() + " " + notification.getGroup() + " " + open.getComponent().getShortClassName());
    assertEquals(extras, open.getStringExtra(LiveChatNativePlugin.OPEN));
    assertNull(receiver.getNotification(app, message("not json")));
  }

  @Test
  public void openedNotificationReachesThePlugin() {
    try (WebLayer web = new WebLayer()) {
      String opened = web.listen("pushOpened");
      receiver.onNotifyMessageOpened(app, message("{\"notificationId\":\"n2\"}"));
      web.controller.newIntent(shadowOf(app).getNextStartedActivity());
      assertTrue(finishes("{\"n_extras\":{\"notificationId\":\"n2\"}}"));
      web.controller.newIntent(shadowOf(app).getNextStartedActivity());
      String twice = "[{\"notificationId\":\"n2\"}, {\"notificationId\":\"n2\"}]";
      WebLayer.until(twice, () -> WebLayer.events(opened).toString().equals(twice));
      assertTrue(finishes("not json"));
      assertNull(shadowOf(app).getNextStartedActivity());
    }
  }
}
