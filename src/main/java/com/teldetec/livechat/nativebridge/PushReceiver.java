/*
 * Bridges JPush callbacks into the app: registration IDs and connection changes go to
 * LiveChatNativePlugin, and connection state is also saved to its preferences. Notifications are
 * rebuilt as private, high-priority entries whose tap, like a directly opened notification,
 * relaunches the app carrying the raw extras under LiveChatNativePlugin.OPEN.
 */
package com.teldetec.livechat.nativebridge;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import org.json.JSONObject;

public class PushReceiver extends JPushMessageReceiver {
    @Override public void onRegister(Context context, String registrationId) {
        LiveChatNativePlugin.registered(registrationId);
    }

    @Override
    public void onConnected(Context context, boolean connected) {
        // Keeps the latest state with its time in milliseconds; apply() writes asynchronously.
        LiveChatNativePlugin.prefs(context).edit().putBoolean("jpushConnected", connected)
            .putLong("jpushConnectionAt", System.currentTimeMillis()).apply();
        LiveChatNativePlugin.connection(connected);
    }

    /**
     * Returns null when the package has no launch activity. CLEAR_TOP with SINGLE_TOP hands the
     * intent to a running instance instead of stacking a new one.
     */
    static Intent openIntent(Context context, String extras) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) return null;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(LiveChatNativePlugin.OPEN, extras);
        return intent;
    }

    @Override public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        Intent intent = openIntent(context, message.notificationExtras);
        if (intent != null) context.startActivity(intent);
    }

    @Override public Notification getNotification(Context context, NotificationMessage message) {
        try {
            LiveChatNativePlugin.channel(context);
            JSONObject extras = new JSONObject(message.notificationExtras);
            Intent intent = openIntent(context, message.notificationExtras);
            if (intent == null) return null;
            String notificationId = extras.optString("notificationId");
            intent.setData(Uri.parse("livechat://notification/" + notificationId));
            PendingIntent pending = PendingIntent.getActivity(context, notificationId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // getIdentifier gives 0 for a missing drawable, hence the email icon fallback; the
            // group uses notificationId when conversationId is absent, and malformed extras JSON
            // lands in the catch returning null.
            int smallIcon = context.getResources().getIdentifier("ic_stat_livechat", "drawable", context.getPackageName());
            return new NotificationCompat.Builder(context, LiveChatNativePlugin.CHANNEL)
                .setSmallIcon(smallIcon != 0 ? smallIcon : android.R.drawable.ic_dialog_email)
                .setContentTitle(message.notificationTitle)
                .setContentText("收到新访客消息")
                .setGroup("conversation:" + extras.optString("conversationId", notificationId))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH).setContentIntent(pending).build();
        } catch (Exception ignored) { return null; }
    }
}
