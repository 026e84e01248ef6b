/*
 * Runs a foreground service that keeps a message-reception connection alive while the consent,
 * pause, reception and credential preferences allow it. Network callbacks, screen and power
 * broadcasts and the static entry points all post their work to the main thread through dispatch.
 * Each path then updates the wake lease, informs the connection and republishes readiness and the
 * notification. The package-visible static fields expose the live instance and its state to other
 * code. onCreate builds the lease and connection and registers the listeners, onStartCommand
 * enters the foreground and configures credentials, and onDestroy tears everything down.
 */
package com.teldetec.livechat.nativebridge;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.time.Instant;

import org.json.JSONObject;

public class ReceptionService extends Service {
    /**
     * Serves as both the notification id and the PendingIntent request code, so each notify call
     * replaces the foreground notification instead of adding another.
     */
    private static final int ID = 19523;
    /**
     * Set at the end of onCreate and cleared in onDestroy. The static helpers copy it into a local
     * first, so a concurrent clear cannot null it between the check and the use.
     */
    static volatile ReceptionService current;
    /**
     * Written by state() from connection callbacks and reset to "offline" on destroy; both the
     * notification text and the readiness flag in publish read it.
     */
    static volatile String connectionState = "offline";
    static volatile String error = "";
    static volatile boolean running;
    private ReceptionConnection connection;
    private final ReceptionNetworkState networks = new ReceptionNetworkState();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks in updateWake can cancel the pending
     * renewal before scheduling the next one.
     */
    private final Runnable renewal = this::updateWake;
    private ConnectivityManager connectivity;
    private ReceptionWakeLease wakeLease;
    /**
     * Epoch milliseconds parsed from the push credential's expiresAt; updateWake turns it into the
     * remaining lifetime that caps the lease timeout.
     */
    private long credentialExpires;
    private volatile boolean credentialValid;
    private boolean lastHeld;
    private volatile boolean destroyed;
    private volatile boolean stopping;
    /**
     * When the binding id differs from the last configured one, configure releases the lease
     * before switching.
     */
    private String configuredBinding = "";

    /**
     * Serialises all events on the main thread. Actions that run after onDestroy set destroyed are
     * dropped, which covers posts made after removeCallbacksAndMessages cleared the queue.
     */
    private void dispatch(Runnable action) {
        main.post(() -> {
            if (!destroyed) action.run();
        });
    }

    private static boolean internet(NetworkCapabilities capabilities) {
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * The initial "network_allowed_initial" event only updates the wake lease and the published
     * state; every other event also reaches the connection. A blocked network always reports
     * "network_blocked"; otherwise "network_unblocked" maps to "unblocked" and any other event to
     * "network_changed".
     */
    private void networkEvent(String event) {
        ReceptionDiagnostics.record(this, event);
        updateWake();
        if (!"network_allowed_initial".equals(event)) {
            connection.networkChanged(
                    networks.usable(),
                    Boolean.TRUE.equals(networks.blocked()) ? "network_blocked" : "network_unblocked".equals(event) ? "unblocked" : "network_changed"
            );
        }
        publish();
    }

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            dispatch(() -> {
                // Only the currently active network is tracked; availability of any other network
                // is ignored. An empty event string means there is nothing to report.
                if (network.equals(connectivity.getActiveNetwork())) {
                    String event = networks.available(network, internet(connectivity.getNetworkCapabilities(network)));
                    if (!event.isEmpty()) networkEvent(event);
                }
            });
        }

        @Override
        public void onLost(Network network) {
            dispatch(() -> {
                String event = networks.lost(network);
                if (!event.isEmpty()) networkEvent(event);
            });
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            dispatch(() -> {
                // The network state returns true only when the change is worth reporting;
                // otherwise the callback is silent.
                if (networks.capabilities(network, internet(capabilities)))
                    networkEvent("network_capabilities_changed");
            });
        }

        @Override
        public void onBlockedStatusChanged(Network network, boolean blocked) {
            dispatch(() -> {
                String event = networks.blocked(network, blocked);
                if (!event.isEmpty()) networkEvent(event);
            });
        }
    };
    /**
     * Screen-on and unlock go through the static probe with their own reason. Screen-off,
     * idle-mode and power-save changes are recorded, re-evaluate the lease and probe with
     * "power_changed".
     */
    private final BroadcastReceiver screen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
                probe(Intent.ACTION_USER_PRESENT.equals(action) ? "unlock" : "screen_on");
                return;
            }
            ReceptionDiagnostics.record(
                    ReceptionService.this,
                    Intent.ACTION_SCREEN_OFF.equals(action) ? "screen_off" : "power_state_changed"
            );
            updateWake();
            connection.probe("power_changed");
            publish();
        }
    };

    /**
     * Does nothing when no instance is live. The work still runs through the instance's dispatch,
     * so it is skipped once that instance is destroyed.
     */
    static void probe(String reason) {
        ReceptionService item = current;
        if (item != null) {
            item.dispatch(() -> {
                item.updateWake();
                item.connection.probe(reason);
                item.publish();
            });
        }
    }

    static void optionsChanged() {
        ReceptionService item = current;
        if (item != null) {
            item.dispatch(() -> {
                item.updateWake();
                item.publish();
            });
        }
    }

    /**
     * All four conditions must hold: consent given, push not paused, reception enabled and a
     * non-empty stored credentials string.
     */
    static boolean allowed(Context context) {
        var prefs = LiveChatNativePlugin.prefs(context);
        return prefs.getBoolean("consent", false) && !prefs.getBoolean("pushPaused", false) && prefs.getBoolean("reception", false) && !prefs.getString("credentials", "").isEmpty();
    }

    static void start(Context context) {
        start(context, "app");
    }

    /**
     * The source extra is logged by onStartCommand. A failed foreground start is recorded instead
     * of propagating to the caller.
     */
    static void start(Context context, String source) {
        if (!allowed(context)) return;
        try {
            ContextCompat.startForegroundService(
                    context,
                    new Intent(context, ReceptionService.class).putExtra("source", source)
            );
        } catch (Exception e) {
            ReceptionDiagnostics.record(context, "service_start_rejected");
        }
    }

    /**
     * Synchronising on the instance keeps this block from interleaving with the synchronized
     * updateWake. It releases the lease and invalidates the connection at once, before onDestroy
     * runs, and the stopping flag keeps later updates from re-acquiring the lease.
     */
    static void stop(Context context) {
        ReceptionService item = current;
        if (item != null) {
            synchronized (item) {
                item.stopping = true;
                item.credentialValid = false;
                if (item.wakeLease != null) item.wakeLease.update(false, SystemClock.elapsedRealtime(), 0);
                if (item.connection != null) item.connection.invalidate();
            }
        }
        context.stopService(new Intent(context, ReceptionService.class));
    }

    /**
     * Text precedence: a blocked network, then auth_required, then an overdue heartbeat, then
     * connected, else recovering. A held lease prefixes the duty-mode label.
     */
    private Notification notification() {
        LiveChatNativePlugin.channel(this);
        var launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        var heartbeatOverdue = connection != null && connection.snapshot().optBoolean("heartbeatOverdue");
        var text = Boolean.TRUE.equals(networks.blocked())
                ? "系统限制了 App 联网"
                : "auth_required".equals(connectionState)
                ? "通知连接已失效，请打开 App 恢复"
                : heartbeatOverdue
                ? "连接待验证"
                : "connected".equals(connectionState)
                ? "已连接，可及时接收访客消息"
                : "正在恢复消息连接";
        if (wakeLease != null && wakeLease.held()) text = "值班模式 · " + text;
        var builder = new NotificationCompat.Builder(this, LiveChatNativePlugin.CHANNEL)
                .setContentTitle("LiveChat 接待中")
                .setContentText(text)
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET);
        // The icon is resolved by name at runtime; 0 means the drawable is absent, so a system
        // icon is used.
        int icon = getResources().getIdentifier("ic_stat_livechat", "drawable", getPackageName());
        builder.setSmallIcon(icon == 0 ? android.R.drawable.ic_dialog_email : icon);
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(
                    this,
                    ID,
                    launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            ));
        }
        return builder.build();
    }

    /**
     * Readiness requires all three: connected state, no overdue heartbeat, and a network not known
     * to be blocked. The plugin is told every time, but the notification is posted only while the
     * service is running, so an ongoing notification is not re-posted after shutdown.
     */
    private void publish() {
        boolean heartbeatOverdue = connection != null && connection.snapshot().optBoolean("heartbeatOverdue");
        boolean ready = "connected".equals(connectionState)
                && !heartbeatOverdue
                && !Boolean.TRUE.equals(networks.blocked());
        LiveChatNativePlugin.connection(ready);
        if (!running || destroyed) return;
        getSystemService(NotificationManager.class).notify(ID, notification());
    }

    /**
     * auth_required clears credentialValid before updateWake, so the lease is released and
     * incoming notifications are refused from then on.
     */
    private void state(String value, String text) {
        connectionState = value;
        error = text;
        if ("auth_required".equals(value)) credentialValid = false;
        updateWake();
        publish();
    }

    /**
     * Cancels any pending renewal, then asks the lease whether it is wanted and how long to wait
     * before the next check. Example: an acquisition in duty mode with 30 minutes of credential
     * left returns a 300000 ms delay (RENEW_AFTER); with 2 minutes left the timeout and the delay
     * are both 120000 ms. A thrown update leaves the delay at 0, so no renewal is scheduled.
     */
    private synchronized void updateWake() {
        main.removeCallbacks(renewal);
        if (wakeLease == null) return;
        long delay = 0;
        try {
            delay = wakeLease.update(
                    LiveChatNativePlugin.prefs(this).getString("receptionMode", "balanced"),
                    !destroyed && !stopping && running && allowed(this),
                    credentialValid,
                    networks.usable(),
                    SystemClock.elapsedRealtime(),
                    credentialExpires - System.currentTimeMillis()
            );
        } catch (Exception e) {
            ReceptionDiagnostics.record(this, "wake_lock_failed");
        }
        boolean held = wakeLease.held();
        // Logs only transitions, using lastHeld, so repeated renewals do not flood the
        // diagnostics.
        if (held != lastHeld) {
            lastHeld = held;
            ReceptionDiagnostics.record(this, held ? "wake_lock_acquired" : "wake_lock_released");
        }
        if (delay > 0 && !destroyed) main.postDelayed(renewal, delay);
    }

    /**
     * Starts from the connection snapshot when available and adds lease and network fields.
     * networkBlocked is JSONObject.NULL when the blocked state is unknown or no service exists.
     */
    static JSONObject diagnostics() {
        var item = current;
        var value = item == null || item.connection == null ? new JSONObject() : item.connection.snapshot();
        try {
            value.put("wakeLockHeld", item != null && item.wakeLease != null && item.wakeLease.held());
            value.put("networkBlocked", item == null || item.networks.blocked() == null ? JSONObject.NULL : item.networks.blocked());
            value.put("networkAvailable", item != null && item.networks.usable());
        } catch (Exception ignored) {
        }
        return value;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        var power = getSystemService(PowerManager.class);
        var lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LiveChat:reception");
        // Not reference-counted, so one release drops the lock however many times the lease
        // re-acquired it.
        lock.setReferenceCounted(false);
        wakeLease = new ReceptionWakeLease(new ReceptionWakeLease.Lock() {
            public boolean held() { return lock.isHeld(); }
            public void acquire(long timeout) { lock.acquire(timeout); }
            public void release() { lock.release(); }
        });
        connection = new ReceptionConnection(new ReceptionConnection.Listener() {
            public void state(String value, String text, int configuration) {
                dispatch(() -> {
                    // A state is applied only if the service is not stopping and the connection
                    // confirms it is current for the configuration that produced it.
                    if (!stopping && connection.currentState(value, configuration)) {
                        ReceptionService.this.state(value, text);
                    }
                });
            }
            // Runs on the caller's thread rather than through dispatch, so it re-checks every
            // volatile flag and consent before showing a message.
            public boolean notification(JSONObject message, String bindingId) throws Exception {
                return !destroyed && !stopping && credentialValid && allowed(ReceptionService.this)
                        && MessageNotifications.receive(ReceptionService.this, message, bindingId);
            }
            public void event(String name, JSONObject metadata) {
                if (!destroyed) ReceptionDiagnostics.record(ReceptionService.this, name, metadata);
            }
        }, 20_000L, SystemClock::elapsedRealtime);
        ReceptionDiagnostics.record(this, "service_created");
        ReceptionDiagnostics.captureExits(this);
        connectivity = getSystemService(ConnectivityManager.class);
        Network active = connectivity.getActiveNetwork();
        // Seeds the network state from the active network before the callback is registered. The
        // returned event is ignored here.
        if (active != null) networks.available(active, internet(connectivity.getNetworkCapabilities(active)));
        connectivity.registerDefaultNetworkCallback(networkCallback);
        var filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
        filter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
        ContextCompat.registerReceiver(this, screen, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Published last, so static helpers never see an instance whose lease, connection or
        // receivers are not yet set up.
        current = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Preferences may have changed since the start was requested or the sticky restart was
        // scheduled, so they are checked again.
        if (!allowed(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // Android 14 and later require an explicit foreground service type; earlier versions
            // use the untyped call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else startForeground(ID, notification());
        } catch (Exception e) {
            ReceptionDiagnostics.record(this, "foreground_start_rejected");
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeat start on a running service is logged as a reconfiguration. A null intent means
        // the system restarted the sticky service.
        ReceptionDiagnostics.record(
                this,
                running ? "service_reconfigured" : "service_started",
                ReceptionDiagnostics.detail("source", intent == null ? "system_restart" : intent.getStringExtra("source"))
        );
        running = true;
        // Runs on every start command, so fresh credentials or preferences take effect without
        // recreating the service.
        configure();
        return START_STICKY;
    }

    /**
     * Both stored secrets must be present and carry the same binding id. Any failure, such as a
     * missing secret, a mismatch, unparseable JSON or a bad expiresAt, invalidates the credential
     * and the connection, but the lease and notification are still refreshed. An expiresAt already
     * in the past configures the connection but leaves credentialValid false.
     */
    private void configure() {
        if (destroyed || !allowed(this)) {
            stopSelf();
            return;
        }
        try {
            String pushText = NativeSecrets.read(this, "pushCredential");
            String sessionText = NativeSecrets.read(this, "credentials");
            if (pushText.isEmpty() || sessionText.isEmpty()) throw new IllegalStateException();
            var push = new JSONObject(pushText);
            var bindingId = push.optString("bindingId");
            if (!bindingId.equals(new JSONObject(sessionText).optString("bindingId"))) {
                throw new IllegalStateException();
            }
            if (!configuredBinding.equals(bindingId)) {
                // Drops a timed lock acquired under the previous binding so it cannot carry over
                // to the new one.
                wakeLease.update(false, SystemClock.elapsedRealtime(), 0);
                configuredBinding = bindingId;
            }
            credentialExpires = Instant.parse(push.getString("expiresAt")).toEpochMilli();
            credentialValid = credentialExpires > System.currentTimeMillis();
            var metadata = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            var prefs = LiveChatNativePlugin.prefs(this);
            connection.configure(
                    metadata.metaData.getString("LiveChatApiOrigin", ""),
                    push.getString("token"),
                    bindingId,
                    credentialExpires,
                    prefs.getString("heartbeatMode", "auto"),
                    prefs.getInt("heartbeatSeconds", 60),
                    networks.usable()
            );
        } catch (Exception e) {
            credentialValid = false;
            connection.invalidate();
        }
        updateWake();
        publish();
    }

    @Override
    public void onDestroy() {
        // Flags are set first so queued actions and listener callbacks stop acting. Removing all
        // main-thread messages then drops pending renewals, and closing the lease makes any later
        // update only release.
        destroyed = true;
        credentialValid = false;
        running = false;
        connectionState = "offline";
        // A newer instance may already have replaced current; only this instance's own reference
        // is cleared.
        if (current == this) current = null;
        main.removeCallbacksAndMessages(null);
        if (wakeLease != null) wakeLease.close();
        ReceptionDiagnostics.record(this, "service_stopped");
        // Unregistering failures are ignored so teardown always reaches connection.close and
        // super.onDestroy.
        try { connectivity.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {}
        try { unregisterReceiver(screen); } catch (Exception ignored) {}
        if (connection != null) connection.close();
        super.onDestroy();
    }
}
