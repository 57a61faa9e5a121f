/*
 * Posts every queued wallet notice to the server in one "avisos" request carrying the device
 * token, then drops just those from the queue. Without a session, or with an empty queue, it ends
 * at once. A 401 or 403 sets reauth and stops, and any other failure stores the error and asks
 * WorkManager to retry.
 */
package com.syvodex.paywatcher;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SendWorker extends Worker {
    public SendWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        JSONObject session = Store.auth(context);
        // Success rather than retry, because nothing can be sent until pairing; the notices stay
        // queued.
        if (session == null) return Result.success();
        JSONArray queue = Store.queue(context);
        if (queue.length() == 0) return Result.success();
        try {
            Api.post(new JSONObject().put("accion", "avisos").put("avisos", queue),
                session.getString("token_dispositivo"));
            // Only what was posted; notices captured during the request stay queued.
            Store.dequeue(context, queue.length());
            return Result.success();
        } catch (Exception error) {
            // A rejected token would be rejected again: the queue waits for a new pairing.
            int status = error instanceof Api.Failure ? ((Api.Failure) error).status : 0;
            if (status == 401 || status == 403) {
                Store.prefs(context).edit().putBoolean("reauth", true).apply();
                return Result.success();
            }
            Store.error(context, error.getMessage());
            return Result.retry();
        }
    }
}
