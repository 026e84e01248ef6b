/*
 * Acts as a trampoline for tapped push notifications: it reads the JSON payload from the intent's
 * data or its JMessageExtra extra, prefers the nested n_extras object, and hands that to
 * PushReceiver.openIntent to launch the app.
 */
package com.teldetec.livechat.nativebridge;

import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.service.JNotifyActivity;

import org.json.JSONObject;

public class PushOpenActivity extends JNotifyActivity {
    @Override protected void onCreate(Bundle state) { super.onCreate(state); open(getIntent()); }
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); open(intent); }
    private void open(Intent intent) {
        try {
            String message = intent.getData() != null ? intent.getData().toString() : intent.getStringExtra("JMessageExtra");
            JSONObject root = new JSONObject(message == null ? "{}" : message);
            JSONObject extras = root.optJSONObject("n_extras");
            Intent launch = PushReceiver.openIntent(this, (extras == null ? root : extras).toString());
            if (launch != null) startActivity(launch);
        } catch (Exception ignored) {}
        // Runs even when parsing or launching failed, so this activity always closes.
        finish();
    }
}
