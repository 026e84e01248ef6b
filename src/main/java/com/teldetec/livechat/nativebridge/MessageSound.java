package com.teldetec.livechat.nativebridge;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;

import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONObject;

/**
 * The message channel is silent, so this is the only sound a visitor message makes, whether it
 * arrives through the web layer or the reception service.
 */
final class MessageSound {
  private static final int RECENT = 500;
  static volatile boolean foreground;
  private static final LinkedHashSet<String> claimed = new LinkedHashSet<>();
  private static String viewingConversation = "";
  private static String viewingBinding = "";

  static boolean bound(Context context, String bindingId) {
    if (bindingId.isEmpty()) return false;
    try {
      String session = NativeSecrets.read(context, "credentials");
      return !session.isEmpty() && bindingId.equals(new JSONObject(session).optString("bindingId"));
    } catch (Exception error) {
      return false;
    }
  }

  static synchronized void viewing(String conversationId, String bindingId) {
    viewingConversation = conversationId;
    viewingBinding = bindingId;
  }

  /** True while the app is in front with this conversation of this binding on screen. */
  static synchronized boolean showing(String conversationId, String bindingId) {
    return foreground && !viewingConversation.isEmpty()
      && viewingConversation.equals(conversationId) && viewingBinding.equals(bindingId);
  }

  static boolean claim(Context context, String messageId, String conversationId, String bindingId, boolean suppressed) {
    if (messageId.isEmpty()) return false;
    // The web layer and the native path claim the same message under the same key, so whichever
    // comes second stays quiet; a suppressed claim is remembered too.
    synchronized (claimed) {
      if (!claimed.add(bindingId + "\n" + conversationId + "\n" + messageId)) return false;
      if (claimed.size() > RECENT) {
        Iterator<String> oldest = claimed.iterator();
        oldest.next();
        oldest.remove();
      }
    }
    return !suppressed && alertsEnabled(context);
  }

  static void play(Context context, boolean preview) {
    MediaPlayer player = new MediaPlayer();
    try {
      player.setAudioAttributes(
        new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build()
      );
      player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
      player.setOnPreparedListener(MediaPlayer::start);
      // Each player plays the sound once and is then released.
      player.setOnCompletionListener(MediaPlayer::release);
      player.setOnErrorListener((failed, what, extra) -> {
        failed.release();
        return true;
      });
      player.prepareAsync();
    } catch (Exception error) {
      player.release();
    }
  }

  static boolean alertsEnabled(Context context) {
    if (!MessageNotifications.enabled(context)) return false;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    NotificationChannel channel = context.getSystemService(NotificationManager.class)
      .getNotificationChannel(LiveChatNativePlugin.CHANNEL);
    // A user who lowered the channel below default importance asked for no sound.
    return channel == null || channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT;
  }
}
