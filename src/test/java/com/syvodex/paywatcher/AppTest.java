/*
 * Robolectric tests drive the app against PosServer, a local HTTPS server backed by one business's
 * JSON data, which the tests read and edit between steps. Jobs run as real WorkManager work on its
 * own threads. ran waits until every run of a unique work has ended or is waiting to retry, and
 * reports the set of states. until pumps the main looper while it waits. Each test pairs either by
 * writing a session preference or through the screen, then checks preferences, posted alerts and
 * server data.
 */
package com.syvodex.paywatcher;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import pos.PosServer;

@RunWith(RobolectricTestRunner.class)
public final class AppTest {
    private static final String YAPE = "com.bcp.innovacxion.yapeapp";
    private static final ZoneId LIMA = ZoneId.of("America/Lima");
    private Application app;
    private SharedPreferences prefs;
    private ShadowNotificationManager alerts;
    private PosServer server;

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps statics between tests: WorkManager starts again, through App.
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        WorkManagerImpl.setDelegate(null);
        app = RuntimeEnvironment.getApplication();
        prefs = Store.prefs(app);
        alerts = shadowOf(app.getSystemService(NotificationManager.class));
        // Granted by default; one test revokes the permission mid-test.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void bootSchedulesTheStatusCheckWhichSkipsWithoutSession() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // SUCCEEDED with no server running shows that the status work skips when unpaired.
        assertEquals("[SUCCEEDED]", ran("actualizar"));
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("estado").get()
            .isEmpty());
    }

    @Test
    public void alertsNeedTheGrantAndOnlyBusinessOnesMute() {
        prefs.edit().putBoolean("avisos", false).commit();
        // The last argument marks a business alert: the "avisos" switch mutes only those, while
        // every alert needs the permission grant.
        Alerts.show(app, 1, "", "", false);
        Alerts.show(app, 2, "", "", true);
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
        Alerts.show(app, 3, "", "", false);
        assertNotNull(alerts.getNotification(1));
        assertNull(alerts.getNotification(2));
        assertNull(alerts.getNotification(3));
    }

    @Test
    public void statusRetriesWithoutServer() throws Exception {
        session();
        // ENQUEUED rather than FAILED: without a server, the status work records an error and
        // waits to retry.
        assertEquals("[ENQUEUED]", refresh());
        assertNotNull(prefs.getString("error", null));
    }

    @Test
    public void screenSavesSwitchesAndPairs() throws Exception {
        serve();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.ventas_avisos)).performClick();
        assertFalse(prefs.getBoolean("ventas_avisos", true));
        // Robolectric grants no listener access, so the status text ends with this line.
        assertTrue(status(activity).endsWith("\nAcceso a notificaciones desactivado"));
        // 0000 does not match the served code 1234, so the server answers 401 and no session is
        // saved.
        pair(activity, "0000");
        // The JDK's client drops a 401's body when streaming, so Api's own message shows.
        until(() -> status(activity).startsWith("No pudimos conectar"));
        assertNull(Store.auth(app));
        pair(activity, "1234");
        until(() -> status(activity).startsWith("Rosa"));
        // One sale of 2550 centimos dated today, and Arroz at stock 2 against a minimum of 5, make
        // this exact summary.
        assertTrue(status(activity).contains(": 1 · S/ 25.50\nStock bajo:\nArroz · Centro: 2\n"));
    }

    @Test
    public void statusAlertsOnceAndAsksToPairAgainWhenExpired() throws Exception {
        // An end date three days ahead keeps the subscription valid for the first two runs.
        JSONObject data = serve().put("fecha_fin", LocalDate.now(LIMA).plusDays(3).toString());
        session();
        assertEquals("[SUCCEEDED]", refresh());
        assertNotNull(alerts.getNotification(458789));
        assertNotNull(alerts.getNotification(3001));
        assertNotNull(alerts.getNotification(3002));
        // Alert 3003 is expected only from 13:00 Lima time onward.
        assertEquals(LocalTime.now(LIMA).getHour() >= 13, alerts.getNotification(3003) != null);
        app.getSystemService(NotificationManager.class).cancelAll();
        refresh();
        // The second run confirmed the closure; low stock alerts once per date.
        assertEquals(0, data.getJSONArray("cierres").length());
        assertNull(alerts.getNotification(3002));
        // A past end date makes the server answer 403. The status work then sets reauth and raises
        // alert 1002.
        data.put("fecha_fin", "2020-01-01");
        assertEquals("[SUCCEEDED]", refresh());
        assertTrue(prefs.getBoolean("reauth", false));
        assertNotNull(alerts.getNotification(1002));
    }

    @Test
    public void listenerSendsOnlyWalletNoticesAndKeepsThemWhenRejected() throws Exception {
        JSONObject data = serve();
        session();
        WalletListener listener = Robolectric.setupService(WalletListener.class);
        listener.onListenerConnected();
        assertTrue(prefs.getBoolean("listener_conectado", false));
        // A notice from another package is dropped, so only one notice reaches the server.
        listener.onNotificationPosted(posted("com.otra.app"));
        listener.onNotificationPosted(posted(YAPE));
        assertEquals("[SUCCEEDED]", ran("enviar"));
        JSONObject sent = data.getJSONArray("avisos").getJSONObject(0);
        assertEquals(1, data.getJSONArray("avisos").length());
        assertEquals("Yape: S/ 5", sent.getString("titulo") + ": " + sent.getString("texto"));
        assertEquals(0, Store.queue(app).length());
        // With no tokens left, the stored token is refused with a 401. The send still succeeds,
        // sets reauth and leaves the new notice queued.
        data.put("tokens", new JSONArray());
        listener.onNotificationPosted(posted(YAPE));
        assertEquals("[SUCCEEDED]", ran("enviar"));
        assertTrue(prefs.getBoolean("reauth", false));
        assertEquals(1, Store.queue(app).length());
    }

    private JSONObject serve() throws Exception {
        // org.json accepts this lenient form with unquoted keys and values. The sale is dated
        // today in Lima, the same zone the server uses to pick today's sales.
        JSONObject data = new JSONObject("{codigo:1234,empresa_id:7,negocio:Rosa,fecha_fin:'',"
            + "tokens:[t7],avisos:[],ventas:[{fecha:'" + LocalDate.now(LIMA) + "',centimos:2550}],"
            + "productos:[{producto:Arroz,sucursal:Centro,stock:2,minimo:5}],"
            + "cierres:[{id:3456789,caja:Caja,sucursal:Centro}]}");
        server = new PosServer(data);
        return data;
    }

    private void session() {
        // t7 is in the served tokens, so this session is accepted without pairing.
        prefs.edit().putString("auth", "{token_dispositivo:t7,empresa_id:7}").commit();
    }

    private StatusBarNotification posted(String wallet) {
        Notification notification = new Notification.Builder(app, "x").setContentTitle("Yape")
            .setContentText("S/ 5").build();
        return new StatusBarNotification(
            wallet, wallet, 1, null, 0, 0, notification, Process.myUserHandle(), null, 5L
        );
    }

    private static void pair(MainActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.codigo)).setText(code);
        activity.findViewById(R.id.vincular).performClick();
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.estado)).getText().toString();
    }

    // The main looper runs what WorkManager's threads post back.
    private static void until(Callable<Boolean> condition) throws Exception {
        // A 20-second cap makes a condition that never holds fail the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < deadline);
            // Runs tasks posted to the main thread, such as runOnUiThread error text and
            // preference listeners.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private String refresh() throws Exception {
        Jobs.refresh(app);
        return ran("actualizar");
    }

    // A unique work's states once every run has ended or awaits its retry.
    private String ran(String name) throws Exception {
        // A TreeSet sorts states and drops duplicates, so two runs that both succeeded read
        // "[SUCCEEDED]".
        TreeSet<WorkInfo.State> states = new TreeSet<>();
        until(() -> {
            states.clear();
            WorkManager work = WorkManager.getInstance(app);
            for (WorkInfo info : work.getWorkInfosForUniqueWork(name).get()) {
                // && binds tighter than ||, so this means running, or never attempted and not
                // finished. A work waiting for its retry has attempts above zero and counts as
                // settled.
                if (info.getState() == WorkInfo.State.RUNNING || info.getRunAttemptCount() == 0
                    && !info.getState().isFinished()) return false;
                states.add(info.getState());
            }
            // Empty means the unique work has not been enqueued yet, so keep waiting.
            return !states.isEmpty();
        });
        return states.toString();
    }
}
