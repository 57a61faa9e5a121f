/*
 * Background WorkManager job that, while a session is stored, checks notification-listener access,
 * asks the server for "estado" and stores the returned response. From it, it raises business
 * alerts for new cash closures, a subscription ending within five days, low stock and the
 * afternoon or evening sales total. Closure ids are sent back as confirmed on the next run, and
 * keys in preferences keep each alert from repeating. Jobs.send runs only after a fully processed
 * reply; a 401 or 403 flags reauth and ends without retry, while any other error is logged through
 * Store.error and retried.
 */
package com.syvodex.paywatcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.NotificationListenerService;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HealthWorker extends Worker {
    public HealthWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        JSONObject session = Store.auth(context);
        // With no session there is nothing to check, and success prevents a retry.
        if (session == null) return Result.success();
        SharedPreferences prefs = Store.prefs(context);
        // Access is granted but the listener is not marked connected, so the system is asked to
        // bind it again.
        if (WalletListener.permitted(context) && !prefs.getBoolean("listener_conectado", false)) {
            NotificationListenerService.requestRebind(
                new ComponentName(context, WalletListener.class)
            );
        }
        // Uses the service channel, so the "avisos" preference cannot mute it; the fixed id keeps
        // one notification that each run updates.
        if (!WalletListener.permitted(context)) {
            Alerts.show(
                context, 1001, "Acceso a notificaciones desactivado",
                "Abre VentaApp y habilita el acceso para capturar los avisos seleccionados.", false
            );
        }
        try {
            // Sends the closure ids received on the previous run for this business, or an empty
            // array the first time.
            JSONObject request = new JSONObject().put("accion", "estado")
                .put("cierres_confirmados", new JSONArray(prefs.getString(
                    "cierres_ack_" + session.optLong("empresa_id"), "[]"
                )));
            JSONObject response = Api.post(request, session.getString("token_dispositivo"));
            // Ignore the response if the session changed while the request was running.
            JSONObject current = Store.auth(context);
            if (current == null || !current.optString("token_dispositivo")
                .equals(session.optString("token_dispositivo"))) {
                return Result.success();
            }
            JSONObject summary = response.getJSONObject("resumen");
            // commit writes synchronously, so the summary is stored before any alert is raised
            // from it.
            prefs.edit().putString("resumen", response.toString())
                .putLong("ultimo_estado", System.currentTimeMillis()).commit();
            JSONArray closures = response.getJSONArray("cierres");
            JSONArray acknowledged = new JSONArray();
            // The set returned by getStringSet must not be modified, hence the copy.
            Set<String> shown = new HashSet<>(prefs.getStringSet(
                "cierres_seen_" + session.optLong("empresa_id"), Collections.emptySet()
            ));
            // Every listed closure is recorded and confirmed, whether or not its alert could be
            // shown; acknowledged holds only this reply's ids.
            for (int index = 0; index < closures.length(); index++) {
                JSONObject closure = closures.getJSONObject(index);
                String identifier = String.valueOf(closure.getLong("id"));
                if (!shown.contains(identifier)) {
                    // The id picks the notification slot: id 1234567 gives 1234567 % 1000000 +
                    // 2000 = 236567, so ids differing by 1000000 share a slot.
                    Alerts.show(
                        context, (int) (closure.getLong("id") % 1000000) + 2000,
                        "Cierre de caja", closure.getString("caja") + " · "
                        + closure.getString("sucursal"), true
                    );
                }
                shown.add(identifier);
                acknowledged.put(closure.getLong("id"));
            }
            prefs.edit().putString("cierres_ack_" + session.optLong("empresa_id"),
                acknowledged.toString()
            ).putStringSet("cierres_seen_" + session.optLong("empresa_id"), shown).commit();
            String ending = response.getJSONObject("suscripcion").optString("fecha_fin", "");
            if (!ending.isEmpty()) {
                // Counts calendar days from today in Lima to fecha_fin: an end five days away
                // gives 5 and alerts, a past end is negative and does not; every run inside the
                // window re-posts under id 3001.
                long days = ChronoUnit.DAYS.between(
                    LocalDate.now(ZoneId.of("America/Lima")), LocalDate.parse(ending)
                );
                if (days <= 5 && days >= 0) {
                    Alerts.show(
                        context, 3001, "Vencimiento de suscripción",
                        "La suscripción de " + response.getString("negocio")
                            + " vence el " + ending + ".", true
                    );
                }
            }
            JSONArray low = summary.getJSONArray("stock_bajo");
            // One low-stock alert per summary date and business.
            String stockKey = summary.getString("fecha") + "|"
                + session.optLong("empresa_id");
            // allowed is checked here so the key is not saved while notifications are blocked and
            // the alert is tried again on the next run; a muted "avisos" still saves it.
            if (low.length() > 0 && prefs.getBoolean("stock_avisos", true)
                && !stockKey.equals(prefs.getString("stock_notificado", ""))
                && Alerts.allowed(context)) {
                Alerts.show(
                    context, 3002, "Stock bajo por sucursal",
                    (summary.optBoolean("stock_mas_de_100") ? "Más de 100" : low.length())
                        + " producto(s)/sede(s) en mínimo o agotados. Consulta el detalle en la app.",
                    true
                );
                prefs.edit().putString("stock_notificado", stockKey).apply();
            }
            // Sales summary is sent at most once per afternoon and once per evening.
            int hour = LocalTime.now(ZoneId.of("America/Lima")).getHour();
            // At hour 14 the key ends in "tarde", at 21 in "noche", so one more alert can follow
            // at 20; before 13 the hour check below blocks it.
            String salesKey = summary.getString("fecha") + "|"
                + (hour >= 20 ? "noche" : (hour >= 13 ? "tarde" : ""))
                + "|" + session.optLong("empresa_id");
            if (hour >= 13 && prefs.getBoolean("ventas_avisos", true)
                && !salesKey.equals(prefs.getString("ventas_notificado", ""))
                && Alerts.allowed(context)) {
                Alerts.show(
                    context, 3003, "Ventas de tu negocio",
                    summary.getLong("ventas_cantidad") + " ventas completadas · "
                        + Store.money(summary.getLong("ventas_centimos"))
                        + ". Incluye fiados; no es efectivo en caja.", true
                );
                prefs.edit().putString("ventas_notificado", salesKey).apply();
            }
            Jobs.send(context);
            return Result.success();
        } catch (Exception error) {
            // Access errors keep the queue, set the reauth flag and return success so WorkManager
            // does not keep retrying a refused token.
            if (error instanceof Api.Failure) {
                int status = ((Api.Failure) error).status;
                if (status == 401 || status == 403) {
                    prefs.edit().putBoolean("reauth", true).apply();
                    Alerts.show(
                        context, 1002, "Revisa tu acceso al negocio",
                        "Tu acceso o suscripción necesita revisión. La cola de avisos se conserva.",
                        false
                    );
                    return Result.success();
                }
            }
            // Other API statuses, network errors and missing JSON fields all land here and are
            // retried with WorkManager's backoff.
            Store.error(
                context, "No se pudo actualizar el resumen. Se muestra la última información recibida."
            );
            return Result.retry();
        }
    }
}
