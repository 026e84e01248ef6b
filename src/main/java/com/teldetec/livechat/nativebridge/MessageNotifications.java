package com.teldetec.livechat.nativebridge;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.teldetec.livechat.R;

import org.json.JSONObject;

/** Visitor message notifications from the reception service, on the plugin's channel. */
final class MessageNotifications {
  // Each message is tagged with its notificationId under this id, apart from the reception
  // service's ongoing notification.
  private static final int MESSAGE = 1;

  static boolean enabled(Context context) {
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    NotificationChannel channel = context.getSystemService(NotificationManager.class)
      .getNotificationChannel(LiveChatNativePlugin.CHANNEL);
    return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  static void clearMessages(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    for (StatusBarNotification item : manager.getActiveNotifications()) {
      if (item.getId() == MESSAGE && item.getTag() != null) manager.cancel(item.getTag(), MESSAGE);
    }
  }

  /** Returns false, so no ack is sent, when the message's binding is no longer the logged-in one. */
  static boolean receive(Context context, JSONObject message, String bindingId) throws Exception {
    // The lock that writeCredentials and clearNotifications hold, so a message for an account
    // that is being logged out is never shown.
    synchronized (MessageNotifications.class) {
      if (!MessageSound.bound(context, bindingId)) return false;
      String notificationId = message.getString("notificationId");
      String conversationId = message.optString("conversationId");
      String messageId = message.optString("messageId");
      // The conversation on screen already shows the message, and the web layer plays its sound.
      if (MessageSound.showing(conversationId, bindingId)) return true;
      String extras = new JSONObject()
        .put("notificationId", notificationId)
        .put("conversationId", conversationId)
        .toString();
      Intent open = PushReceiver.openIntent(context, extras);
      LiveChatNativePlugin.channel(context);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, LiveChatNativePlugin.CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_livechat)
        .setContentTitle(message.optString("title").isEmpty() ? "访客新消息" : message.optString("title"))
        .setContentText("收到新访客消息")
        .setGroup("conversation:" + message.optString("conversationId", notificationId))
        .setNumber(LiveChatNativePlugin.prefs(context).getInt("badge", 0))
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH);
      if (open != null) {
        // As in PushReceiver: a data URI and request code per notificationId keep each
        // notification's extras apart.
        open.setData(Uri.parse("livechat://notification/" + notificationId));
        builder.setContentIntent(PendingIntent.getActivity(
          context,
          notificationId.hashCode(),
          open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        ));
      }
      context.getSystemService(NotificationManager.class).notify(notificationId, MESSAGE, builder.build());
      if (MessageSound.claim(context, messageId, conversationId, bindingId, false)) MessageSound.play(context, false);
      return true;
    }
  }
}
