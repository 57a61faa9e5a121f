/*
 * Runs the pairing and status screen. On creation it makes the notification channels, schedules
 * the periodic status check, asks for the notification permission on Android 13 and later, and
 * binds three switches to preferences. Pairing sends the typed code from a background thread,
 * saves the returned session and queues a status refresh. The status text is rebuilt only from
 * preferences, on every resume and on every preference change, so writes made by the workers or
 * the listener show up while the screen is open.
 */
package com.syvodex.paywatcher;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        Alerts.channels(this);
        Jobs.schedule(this);
        // Below Android 13 this permission does not exist, so no request is made there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Alerts.allowed(this)) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        SharedPreferences prefs = Store.prefs(this);
        // Each CheckBox's id is the name of the pref that it switches.
        for (int id : new int[] {R.id.avisos, R.id.stock_avisos, R.id.ventas_avisos}) {
            // Turns R.id.ventas_avisos into "ventas_avisos", so renaming a view id in the layout
            // also renames the preference it stores.
            String key = getResources().getResourceEntryName(id);
            CheckBox box = findViewById(id);
            // A switch the user never touched shows as checked, because the default here is true.
            box.setChecked(prefs.getBoolean(key, true));
            // Each toggle writes the preference, which fires onSharedPreferenceChanged and redraws
            // the status.
            box.setOnCheckedChangeListener(
                (view, checked) -> prefs.edit().putBoolean(key, checked).apply()
            );
        }
        // Opens the system page where the user grants notification access to WalletListener.
        findViewById(R.id.acceso).setOnClickListener(view -> startActivity(
            new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        ));
        findViewById(R.id.vincular).setOnClickListener(view -> pair(
            ((EditText) findViewById(R.id.codigo)).getText().toString()
        ));
        // Held weakly by the prefs, so it ends with this screen.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showStatus();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        showStatus();
    }

    // Unchecked here: the server refuses a wrong or empty code.
    private void pair(String code) {
        // The request runs on a plain thread, off the main thread. Only the error path hops back
        // to the UI thread, because a successful save redraws through the preference listener.
        new Thread(() -> {
            try {
                // The token is null because pairing is the one call made before any device token
                // exists.
                JSONObject answer = Api.post(
                    new JSONObject().put("accion", "vincular").put("codigo", code), null
                );
                // This uses commit, not apply, so the session is stored before Jobs.refresh starts
                // work that reads it. Clearing reauth also removes the pair-again prompt in
                // showStatus.
                Store.prefs(this).edit().putString("auth", answer.toString())
                    .putBoolean("reauth", false).commit();
                // Withdraws alert 1002, which the tests show is raised when a session is refused
                // as expired.
                Alerts.cancel(this, 1002);
                Jobs.refresh(this);
            } catch (Exception error) {
                // The view may only be touched on the UI thread. The text is the exception's
                // message, for example "No pudimos conectar…" when the code is wrong.
                runOnUiThread(() -> ((TextView) findViewById(R.id.estado))
                    .setText(error.getMessage()));
            }
        }).start();
    }

    /**
     * Order matters here: first the prompt or the last summary, then a newer error, then a
     * missing-access line. Any part may be absent.
     */
    private void showStatus() {
        SharedPreferences prefs = Store.prefs(this);
        StringBuilder text = new StringBuilder();
        if (Store.auth(this) == null || prefs.getBoolean("reauth", false)) {
            text.append("Ingresa el código de vinculación de tu negocio.");
        } else {
            try {
                // "resumen" holds a whole status answer. With the "{}" default, getJSONObject
                // throws and the catch leaves the text empty. For example, one sale of 2550
                // centimos prints ": 1 · S/ 25.50".
                JSONObject last = new JSONObject(prefs.getString("resumen", "{}"));
                JSONObject summary = last.getJSONObject("resumen");
                text.append(last.getString("negocio")).append("\nVentas del ")
                    .append(summary.getString("fecha")).append(": ")
                    .append(summary.getLong("ventas_cantidad")).append(" · ")
                    .append(Store.money(summary.getLong("ventas_centimos")));
                JSONArray low = summary.getJSONArray("stock_bajo");
                if (low.length() > 0) text.append("\nStock bajo:");
                for (int index = 0; index < low.length(); index++) {
                    JSONObject item = low.getJSONObject(index);
                    text.append("\n").append(item.getString("producto")).append(" · ")
                        .append(item.getString("sucursal")).append(": ").append(item.get("stock"));
                }
            } catch (JSONException error) {
                // No status has been received yet.
                text.setLength(0);
            }
        }
        // An error older than the last good status no longer applies.
        if (prefs.getLong("error_hora", 0) > prefs.getLong("ultimo_estado", 0)) {
            text.append("\n").append(prefs.getString("error", ""));
        }
        // Access is switched in system settings, outside the app, so it is rechecked on every
        // redraw; onResume covers the return from that page.
        if (!WalletListener.permitted(this)) {
            text.append("\nAcceso a notificaciones desactivado");
        }
        ((TextView) findViewById(R.id.estado)).setText(text);
    }
}
