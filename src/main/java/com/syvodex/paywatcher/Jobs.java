/*
 * Enqueues all background work under fixed unique names. These are a periodic HealthWorker run
 * every fifteen minutes, an on-demand HealthWorker run, and a SendWorker run that posts queued
 * notices.
 */
package com.syvodex.paywatcher;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

final class Jobs {
    // No network constraint: a failed request already retries.
    static void schedule(Context context) {
        // KEEP leaves an existing schedule untouched, so calling this each time the screen opens
        // never restarts the fifteen-minute period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "estado", ExistingPeriodicWorkPolicy.KEEP,
            new PeriodicWorkRequest.Builder(HealthWorker.class, 15, TimeUnit.MINUTES).build()
        );
    }

    static void refresh(Context context) {
        // APPEND_OR_REPLACE chains a new refresh behind one that is pending or running. It
        // replaces the chain only when the earlier work failed or was cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "actualizar", ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequest.from(HealthWorker.class)
        );
    }

    // Appended, so two sends never post the same notices at once.
    static void send(Context context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "enviar", ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequest.from(SendWorker.class)
        );
    }
}
