/*
 * Posts and cancels the app's notifications on two channels: one for connection and permission
 * messages, one for business alerts. Android does not display a notification whose channel has not
 * been created, so channels must have run before show posts anything. show returns silently when
 * notifications are blocked or, for business alerts only, when the user has turned off the
 * "avisos" preference; a tap opens MainActivity.
 */
package com.syvodex.paywatcher;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

final class Alerts {
    /**
     * Creating a channel whose id already exists only updates its name, so repeated calls keep the
     * user's own channel settings.
     */
    static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
            "servicio", "Conexión y permisos", NotificationManager.IMPORTANCE_DEFAULT
        ));
        manager.createNotificationChannel(new NotificationChannel(
            "negocio", "Avisos del negocio", NotificationManager.IMPORTANCE_DEFAULT
        ));
    }

    /**
     * Below Android 13, posting needs no runtime permission, so only the app-wide enabled switch
     * is checked there.
     */
    static boolean allowed(Context context) {
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled()
            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED);
    }

    static void show(Context context, int id, String title, String text, boolean business) {
        if (!allowed(context)) return;
        // Business alerts can be muted by the user; service alerts always go through.
        if (business && !Store.prefs(context).getBoolean("avisos", true)) return;
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent; FLAG_IMMUTABLE is required from Android 12 on.
        PendingIntent intent = PendingIntent.getActivity(
            context, 0, new Intent(context, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Private visibility hides the text on a secure lock screen, and alert-once keeps a
        // re-post under the same id silent.
        Notification notification = new Notification.Builder(
            context, business ? "negocio" : "servicio"
        )
            .setSmallIcon(R.drawable.ic_notification).setContentTitle(title)
            .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setColor(Color.rgb(36, 92, 221)).setContentIntent(intent).setOnlyAlertOnce(true)
            .setAutoCancel(true).build();
        // Permission can be revoked between the check and this call; the notification is then
        // dropped.
        try {
            context.getSystemService(NotificationManager.class).notify(id, notification);
        } catch (SecurityException ignored) {
        }
    }

    static void cancel(Context context, int id) {
        context.getSystemService(NotificationManager.class).cancel(id);
    }
}
