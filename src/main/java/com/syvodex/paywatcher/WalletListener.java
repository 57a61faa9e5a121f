/*
 * Captures notifications only from the packages in WALLETS. Each one becomes a JSON notice of app,
 * title, text and post time, is appended to the stored queue, and triggers a send job. The
 * connection state is mirrored into the "listener_conectado" preference. permitted reports whether
 * the user has granted this app notification access.
 */
package com.syvodex.paywatcher;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationManagerCompat;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class WalletListener extends NotificationListenerService {
    private static final Set<String> WALLETS = Set.of("com.bcp.innovacxion.yapeapp");

    static boolean permitted(Context context) {
        return NotificationManagerCompat.getEnabledListenerPackages(context)
            .contains(context.getPackageName());
    }

    @Override
    public void onListenerConnected() {
        Store.prefs(this).edit().putBoolean("listener_conectado", true).apply();
        // Withdraws alert 1001 as soon as the listener is connected.
        Alerts.cancel(this, 1001);
    }

    @Override
    public void onListenerDisconnected() {
        Store.prefs(this).edit().putBoolean("listener_conectado", false).apply();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification posted) {
        if (!WALLETS.contains(posted.getPackageName())) return;
        Bundle extras = posted.getNotification().extras;
        // Map.of rejects null values, hence the "" defaults when a title or text is missing. hora
        // is the post time in epoch milliseconds.
        Store.enqueue(this, new JSONObject(Map.of(
            "app", posted.getPackageName(),
            "titulo", extras.getCharSequence(Notification.EXTRA_TITLE, "").toString(),
            "texto", extras.getCharSequence(Notification.EXTRA_TEXT, "").toString(),
            "hora", posted.getPostTime()
        )));
        // Each capture queues a send. Sends are chained, so a later one posts whatever remains
        // after the earlier one dequeued its part.
        Jobs.send(this);
    }
}
