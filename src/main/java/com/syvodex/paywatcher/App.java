/*
 * Gives WorkManager a default configuration, so it can start on first use from the application
 * object.
 */
package com.syvodex.paywatcher;

import android.app.Application;

import androidx.work.Configuration;

public final class App extends Application implements Configuration.Provider {
    // Lets WorkManager start on first use, also where no provider initialises it.
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
